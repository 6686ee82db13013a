/*
 * Shows a list of categories in a styled list with a progress row at the bottom, and opens a
 * category's subcategories when a row is tapped. Results reach the screen through updateUI, which
 * posts a Message to a handler made on the UI thread. Code 41 refreshes the list and drops the
 * progress row, 14 refreshes icons, and 13 shows an error toast. A tapped row is pushed as
 * SubCategoryActivity onto the parent TabNetworkActivityGroup, with the chosen category and its
 * forum count.
 */
package com.syledor.tapatalkmuslmah.activity.directory.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.directory.DirectoryActivityInterface;
import com.syledor.tapatalkmuslmah.adapter.directory.CategoryAdapter;
import com.syledor.tapatalkmuslmah.bean.TapatalkCategory;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.ui.ButtomProgress;
import com.syledor.tapatalkmuslmah.ui.StyleList;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;

import java.util.HashMap;
import java.util.Map;

public class CategoryActivity extends Activity implements DirectoryActivityInterface {
	
	@Override
    protected Dialog onCreateDialog(int id){
        return null;
    }

    @SuppressWarnings("deprecation")
		@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The search key starts a search on the grandparent, two levels up from this nested
    	// activity, and the event is still passed to super.
    	if (event.getKeyCode()==KeyEvent.KEYCODE_SEARCH){    		
    		getParent().getParent().startSearch(null, false, null, false);
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    private Activity getContext(){
		return this;
	}

	protected ListView networkItemList = null;
	CategoryAdapter mNetworkAdapter = null;
	protected Handler mUIhandler;
	private LinearLayout footProgressView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which runs at the end of
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ThemeUtil.setTheme(this);
		super.onCreate(savedInstanceState);
		// Made on the UI thread in onCreate, so handleMessage runs there and can touch the adapter
		// even when updateUI is called from another thread.
		mUIhandler = new Handler(){
			public void handleMessage(Message msg) {
				if (msg.what == 41){
					mNetworkAdapter.notifyDataSetChanged();
					// The progress row is removed only once the list reports child views, so it
					// stays while nothing is shown.
					if(networkItemList.getChildCount()>0){
						networkItemList.removeFooterView(footProgressView);
					}
				}
				else if(14 == msg.what){
					mNetworkAdapter.updateIcons();
	   	    	}
	   	    	else if(13 == msg.what){
	   	    		Map<String,Object> obj = (HashMap<String,Object>)msg.obj;
	   	    		String errorMsg = getContext().getResources().getString(R.string.directory_error_msg);
	   	    		Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
	   	    	}
			}
		};
		// The footer is added before setAdapter, which older Android list views require for
		// addFooterView.
		footProgressView = ButtomProgress.get(this);
		networkItemList = StyleList.get(this);
		networkItemList.addFooterView(footProgressView);
		mNetworkAdapter = new CategoryAdapter(this);
		networkItemList.setAdapter(mNetworkAdapter);
		networkItemList.setOnItemClickListener(new CategoryOnItemClickListener());
		setContentView(networkItemList);
	}

	
	/**
	 * Posts code 31 with the type boxed as the message object, through the same handler as
	 * updateUI.
	 */
	public void updateDialog(int type){
    	Message msg  = mUIhandler.obtainMessage();
		msg.what = 31;
		msg.obj = new Integer(type);
		mUIhandler.sendMessage(msg);
		
	}
	public TapatalkForum getForum() {
		return null;
	}

	public void refresh() {
		
	}

 	/**
 	 * Any action code and data go to the handler unchanged, and only codes 41, 14 and 13 have an
 	 * effect there.
 	 */
 	public void updateUI(int actionType, Object data) {
 		Message msg  = mUIhandler.obtainMessage();
		msg.what = actionType;
		msg.obj = data;
		mUIhandler.sendMessage(msg);
	}
	
	class CategoryOnItemClickListener implements OnItemClickListener{

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try{
				// The click position is used directly as the adapter index; any exception, such as
				// a failed cast, is caught and the click does nothing.
				TapatalkCategory categoryItem = (TapatalkCategory) mNetworkAdapter.getItem(position);
				// SubCategoryActivity reads the category under "categoryItem"; CLEAR_TOP drops any
				// copy already above it in the stack.
				Intent intent = new Intent(getParent().getParent(),SubCategoryActivity.class);
				Bundle b = new Bundle();
				b.putInt("numOfForumsOnNetwork",categoryItem.getNumberOfForums());
				b.putSerializable("categoryItem", categoryItem);
				intent.putExtras(b);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				((TabNetworkActivityGroup)getParent()).push("SubCategoryActivity",intent);
			}
			catch(Exception e){
			}
		}
	}
}
