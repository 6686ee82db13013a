/*
 * Lists the forums of one category, read from the "tapatalkCategory" extra, through a
 * DirectoryAdapter built with "DATE". A short tap on a row past the first stores the position and
 * asks the parent to show dialog 2, and getForum then returns the forum at that stored position. A
 * long tap opens DirectoryDialogAdapter's dialog for that forum instead. Background results arrive
 * by updateUI, whose handler refreshes icons on code 14 or toasts an error on 13, and Back pops
 * the parent TabNetworkActivityGroup.
 */
package com.syledor.tapatalkmuslmah.activity.directory.network;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.syledor.DialogUtil.DirectoryDialogAdapter;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.directory.DirectoryActivityInterface;
import com.syledor.tapatalkmuslmah.activity.forum.ForumActivityStatus;
import com.syledor.tapatalkmuslmah.adapter.directory.DirectoryAdapter;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.TapatalkCategory;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.ui.StyleList;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;

import java.util.HashMap;
import java.util.Map;

public class DirectoryActivity extends ActivityGroup implements DirectoryActivityInterface, ForumActivityStatus{
	
	Handler mUIhandler;
	private int mFocusItemPosition ;
	public ListView _byNameListView;
	DirectoryAdapter _byNameAdapter = null;
	TabHost  tabhost;
	DirectoryActivity mActivity;
	private TapatalkCategory tapatalkCategory;
	
	@Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    ThemeUtil.setTheme(this);
  	super.onCreate(savedInstanceState);
  	mActivity = this;
  	// The category comes from SubCategoryActivity's click listener and is handed to the adapter as
  	// is, null if the extra is absent.
  	tapatalkCategory = (TapatalkCategory)getIntent().getSerializableExtra("tapatalkCategory");
  	// The list is built before doDirectory, which sets it as the content view and attaches the
  	// adapter to it.
  	_byNameListView = StyleList.get(getContext());
   	mUIhandler = new Handler(){
   	    public void handleMessage(Message msg) {
   	     	super.handleMessage(msg);
   	     	// Only codes 14 and 13 are acted on; any other code, including 31 from updateDialog,
   	     	// falls through.
   	     	if(14 == msg.what){
	   	    		_byNameAdapter.updateIcons();
	   	    	}
   	    	else if(13 == msg.what){
	   	    		Map<String,Object> obj = (HashMap<String,Object>)msg.obj;
	   	    		String errorMsg = getResources().getString(R.string.directory_error_msg);
	   	    		Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
	   	    	}
   	    }
   	};
  	// Runs after the handler exists, since updateUI dereferences mUIhandler.
  	doDirectory();
  }
	private Activity getContext(){
		return this;
	}
	/**
	 * Back pops this activity off the parent group's stack rather than finishing it.
	 */
	public void onBackPressed() {
		((TabNetworkActivityGroup)getParent()).pop();
	}
	
	public void updateDialog(int type){
    	Message msg  = mUIhandler.obtainMessage();
		msg.what = 31;
		msg.obj = new Integer(type);
		mUIhandler.sendMessage(msg);
	}
	
	public void doDirectory(){
    setContentView(_byNameListView);
    // SubCategoryActivity builds the same adapter with an empty string in place of "DATE".
    _byNameAdapter = new DirectoryAdapter(getContext(), "DATE",_byNameListView, tapatalkCategory);
    _byNameListView.setAdapter(_byNameAdapter);
    _byNameListView.setOnItemClickListener(new DirectoryOnItemListener());
    _byNameListView.setOnItemLongClickListener(new OnItemLongClickListener() {


			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) return true; // the header row, as in the click listener
				TapatalkForum forum = (TapatalkForum) getItem(position);
				// The dialog is shown in the parent group's context, not in this embedded
				// activity.
				DirectoryDialogAdapter.showDialog(forum, mActivity.getParent());
				return true;
			}
		});
 	}
	
	public Object getItem(int pos){
		return _byNameAdapter.getItem(pos);
	}
  @Override
	public void updateUI(int actionType, Object data){
		Message msg  = mUIhandler.obtainMessage();
		msg.what = actionType;
		msg.obj = data;
		mUIhandler.sendMessage(msg);
	}

	public void closeProgress() {
		// do nothing
	}

	public ForumStatus getForumStatus() {
		return null;
	}

	public void showProgress() {
		//do nothing
	}
	public TapatalkForum getForum() {
		// Uses the position stored by the last short tap, 0 before any tap.
		return (TapatalkForum) _byNameAdapter.getItem(mFocusItemPosition);
	}

	public void refresh() {
		
	}
	
	class DirectoryOnItemListener implements OnItemClickListener{

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			 // Stored for every tap, including position 0, which then shows no dialog.
			 mFocusItemPosition = position;
    	 if(position>0){
    			 try {
						// showDialog reuses a dialog it built earlier under the same id, so
						// removing it first makes the parent rebuild dialog 2 for the new
						// position; the exception when none exists is ignored.
						getContext().getParent().removeDialog(2);
						} catch (Exception e) {

						}
    			 getContext().getParent().showDialog(2);
    	 } 			
		}   
	 }
}
