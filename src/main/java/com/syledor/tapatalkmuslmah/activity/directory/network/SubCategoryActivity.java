/*
 * Shows one category as two tab pages in a TabHost whose tab bar is hidden: a browse page of
 * subcategories from SubCategoryAdapter and a popular page of forums from DirectoryAdapter. Both
 * are built from the "categoryItem" extra. onCreate builds the lists and their layouts, then the
 * handler, then the tab host, then fills the browse list and installs the tab listener, which
 * makes the popular adapter only on the first switch to tab 1. Tapping a subcategory pushes
 * DirectoryActivity onto the TabNetworkActivityGroup one or two levels up, and Back pops that same
 * group. Tapping a popular forum opens it at once, while dialog 2 asks before opening the forum at
 * the last popular tap.
 */
package com.syledor.tapatalkmuslmah.activity.directory.network;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.directory.DirectoryActivityInterface;
import com.syledor.tapatalkmuslmah.adapter.directory.DirectoryAdapter;
import com.syledor.tapatalkmuslmah.adapter.directory.SubCategoryAdapter;
import com.syledor.tapatalkmuslmah.bean.TapatalkCategory;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.ui.StyleList;
import com.syledor.tapatalkmuslmah.util.TabsUtil;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;

import java.util.ArrayList;

public class SubCategoryActivity extends ActivityGroup implements DirectoryActivityInterface{

	TabHost  tabhost;
	SubCategoryAdapter _categoryAdapter;
	DirectoryAdapter _popularAdapter;
	ArrayList<TapatalkCategory> currentSubCategorys = null;
	public ListView _popularListView;
	public ListView _categoryListView;
	TabHost.TabSpec _popularSpec,_categorySpec;
	private RelativeLayout _popularLayout=null,_categoryLayout =null;
	protected Handler mUIhandler;
	SubCategoryActivity _mActivity;
	private int mFocusItemPosition ;
	private TapatalkCategory tapatalkCategory;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtil.setTheme(this);
		super.onCreate(savedInstanceState);
		_mActivity = this;
		// The key matches the extra that CategoryActivity's click listener puts in the bundle.
		tapatalkCategory = (TapatalkCategory)_mActivity.getIntent().getSerializableExtra("categoryItem");
		// Must run before createTabHost, which hands _categoryLayout and _popularLayout to the
		// tabs; before initUI they are still null.
		initUI();
		// Only code 14 is acted on, to refresh subcategory icons; other codes posted through
		// updateUI have no effect.
		mUIhandler = new Handler(){
			public void handleMessage(Message msg) {
				if(14 == msg.what){
   	    		_categoryAdapter.updateIcons();
   	    	}
			}
		};
		createTabHost();
		doSubCategory();
		tabChange();
	}
	//tab control
	public void createTabHost(){
		// Called here, before setContentView at the end of this method, as window features must be
		// requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		tabhost =  (TabHost) LayoutInflater.from(this).inflate(R.layout.tabs2,  null);
	  // setup must run before any tab is added; the activity manager comes from this
	  // ActivityGroup.
	  tabhost.setup(getLocalActivityManager());
	  // Browse is added first and so has index 0, popular index 1, which the switch in tabChange
	  // relies on.
	  TabsUtil.initialTab(tabhost, this, R.string.browser_tab, _categoryLayout);
	  TabsUtil.initialTab(tabhost, this, R.string.popular_tab, _popularLayout);
	  // With the tab bar hidden the first tab, browse, is the page shown at start.
	  tabhost.getTabWidget().setVisibility(View.GONE);
	  setContentView(tabhost);
	}
	
	public void initUI(){
		_categoryListView = StyleList.get(_mActivity);
		_popularListView = StyleList.get(_mActivity);
		_categoryLayout = new RelativeLayout(_mActivity);
		_popularLayout = new RelativeLayout(_mActivity);
		// Each page fills the width and wraps its height inside the tab content.
		_categoryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		_popularLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		_categoryLayout.addView(_categoryListView);
		_popularLayout.addView(_popularListView);
	 }
	
	//do for category
	 public void doSubCategory(){
		 // The browse adapter is made here, so the null check in tabChange's case 0 finds it
		 // already set after onCreate.
		 _categoryAdapter = new SubCategoryAdapter(_mActivity,tapatalkCategory);
    	 _categoryListView.setAdapter(_categoryAdapter);
       _categoryListView.setOnItemClickListener(new CategoryOnItemListener());
	 }
	 class CategoryOnItemListener implements OnItemClickListener{

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Unlike the popular list, position 0 is not skipped here and is used directly as the
			// adapter index.
			TapatalkCategory tapatalkCategory = (TapatalkCategory)_categoryAdapter.getItem(position);

			// DirectoryActivity reads the category back under "tapatalkCategory" in its onCreate.
			Intent intent = new Intent(_mActivity,DirectoryActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle b = new Bundle();
			b.putSerializable("tapatalkCategory", tapatalkCategory);
			intent.putExtras(b);
			// Pushed on whichever level is the TabNetworkActivityGroup, as onBackPressed pops it.
			((TabNetworkActivityGroup)(getParent().getParent() instanceof TabNetworkActivityGroup ? getParent().getParent() : getParent())).push("DirectoryActivity",intent);
		}
		 
	 }
	 /*
	* do for popular
	*/
	 public int getCurrentTabId(){
			return tabhost.getCurrentTab();
		}
	 public void tabChange(){
			
			tabhost.setOnTabChangedListener(new OnTabChangeListener() {
				
				public void onTabChanged(String tabId) {
					// Switches on the current tab index, not on tabId, so the order in which
					// createTabHost adds the tabs decides which case runs.
					switch(getCurrentTabId()){
					case 0:
						if(_categoryAdapter == null){
							_categoryAdapter = new SubCategoryAdapter(_mActivity,tapatalkCategory);
						}
						_categoryListView.setAdapter(_categoryAdapter);
					  _categoryListView.setOnItemClickListener(new CategoryOnItemListener());
						break;
					case 1:
						if(_popularAdapter == null){
							// Built lazily on the first switch to popular, with an empty string
							// where DirectoryActivity passes "DATE".
							_popularAdapter = new DirectoryAdapter(_mActivity,"",_popularListView, tapatalkCategory);
						}
						_popularListView.setAdapter(_popularAdapter);
						_popularListView.setOnItemClickListener(new PopularOnItemListener());
						break;
					}
			  }
			});
		}

	/**
	 * Pops whichever ancestor is the group, grandparent first; if neither is one, the cast throws
	 * a ClassCastException.
	 */
	public void onBackPressed() {
		if(getParent().getParent() instanceof TabNetworkActivityGroup){
			((TabNetworkActivityGroup)getParent().getParent()).pop();
		}
		else{
			((TabNetworkActivityGroup)getParent()).pop();
		}		
	}
	   
	 class PopularOnItemListener implements OnItemClickListener{

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			 mFocusItemPosition = position;
    	 // Position 0 is ignored, as in DirectoryActivity; mFocusItemPosition is still updated for
    	 // onCreateDialog.
    	 if(position>0){
    		 TapatalkForum tapatalkForum = (TapatalkForum)_popularAdapter.getItem(mFocusItemPosition);
				 // Opens the forum straight away, with no confirmation dialog.
				 tapatalkForum.openTapatalkForum(_mActivity, false);
    	 }
			
		} 
     
	 }
	 
	 public void updateUI(int actionType, Object data){
    	 Message msg  = mUIhandler.obtainMessage();
    	 msg.what = actionType;
    	 msg.obj = data;
    	 mUIhandler.sendMessage(msg);
     }
   
     
     @Override
    protected Dialog onCreateDialog(int id){
        // Only id 2 builds a dialog; any other id, or an exception while building id 2, falls
        // through to return null.
        switch (id) {
		    case 2 :
		    	try {
		    		// The forum is read from the popular adapter when the dialog is built and kept
		    		// final so the positive button opens that same forum.
		    		final TapatalkForum tapatalkForum = (TapatalkForum)_popularAdapter.getItem(mFocusItemPosition);
					return new AlertDialog.Builder(this)
		       			.setMessage(String.format(_mActivity.getString(R.string.connect_confirm_message), tapatalkForum.getUrl()))
		       			.setTitle(_mActivity.getString(R.string.notice))
		       			.setPositiveButton(_mActivity.getString(R.string.dlg_positive_button), new DialogInterface.OnClickListener() {
		       				
		       				   public void onClick(DialogInterface dialog, int whichButton) {
		       				  	 tapatalkForum.openTapatalkForum(_mActivity, false);
		       				   }
		       				 }
		       			)
		       			.setNegativeButton(_mActivity.getString(R.string.dlg_negative_button), new DialogInterface.OnClickListener() {
		       				
		       				   public void onClick(DialogInterface dialog, int whichButton) {
		       					 
		       				   }
		       				 }
		       			)
		       			.create();
						
		    		} catch (Exception e) {
		    		}
		    	
		         
		     
      }
      // A null return tells Android no dialog could be made for this id.
      return null;
 }

	/**
	 * Always null here, unlike DirectoryActivity, which returns the forum at its last tapped
	 * position.
	 */
	public TapatalkForum getForum() {
		return null;
	}

	public void refresh() {
		
	}
	
}
