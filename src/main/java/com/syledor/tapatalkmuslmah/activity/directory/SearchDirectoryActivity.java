/*
 * Runs a forum directory search started by a search intent: the query from the intent is checked,
 * saved as a recent suggestion and given to SearchDirectoryAdapter, which backs the list while a
 * progress dialog is shown. Callers report back through updateUI and updateDialog. These post
 * messages to a handler created in onCreate, so the handling runs on the main thread. Tapping a
 * row records its position and opens a confirm dialog that saves the forum as a favorite and opens
 * it. A long press shows a separate forum dialog.
 */
package com.syledor.tapatalkmuslmah.activity.directory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.syledor.DialogUtil.DirectoryDialogAdapter;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.adapter.directory.SearchDirectoryAdapter;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.ui.StyleList;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;

import java.util.HashMap;
import java.util.Map;

public class SearchDirectoryActivity extends Activity {
	/**
	 * Message code for which the handler shows the directory error toast.
	 */
	public static final int DISPLAYERROR = 3;
	
    private SearchDirectoryActivity mActivity;
    private ListView searchForum = null;
    BaseAdapter mSearchAdapter = null;
    private String queryString;
    /**
     * Taken from the search's APP_DATA bundle and passed to openTapatalkForum; it stays false when
     * the bundle or its account key is absent.
     */
    private boolean shouldLogin = false;
    /**
     * Row last tapped. The click listener sets it, and dialog 2 reads it both when it is built and
     * when its positive button saves the favorite.
     */
    private int mFocusItemPosition;
    private Handler mUIhandler;
    /**
     * Kept so showProgressDlg can title the progress dialog once it exists.
     */
    private String mProgressDlgTitle = "";
    ProgressDialog mProgressDialog = null;
    
    /**
     * Posts code 31 with the action type boxed as the message object, so it reaches the handler on
     * the main thread whatever thread calls this.
     */
    public void updateDialog(int actionType){
		Message msg = mUIhandler.obtainMessage();
		msg.what = 31;
		msg.obj = new Integer(actionType);
		mUIhandler.sendMessage(msg);
    }
    
    
    @Override
    protected void onCreate(Bundle icicle) {
        // Window features must be requested before any content view is set, which doSearchQuery
        // does later.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The theme is applied before super.onCreate so it is in place before any view is
        // inflated.
        ThemeUtil.setTheme(this);
        super.onCreate(icicle);
        
        Intent queryIntent = getIntent();
        String queryAction = queryIntent.getAction(); 
		mActivity = this;	

        // Created on the main thread with no explicit looper, so it is bound to the main looper
        // and every message below is handled there.
        mUIhandler = new Handler() {        	        	
            public void handleMessage(Message msg) {
            	if(DISPLAYERROR == msg.what) {
            		HashMap<String,Object> obj = (HashMap<String, Object>) msg.obj;
            		String errorMsg = getApplicationContext().getResources().getString(R.string.directory_error_msg);
            		Toast.makeText(mActivity,errorMsg, Toast.LENGTH_LONG).show();
            	} else if(14 == msg.what) {
                	// icons finished loading
                	((SearchDirectoryAdapter)mSearchAdapter).updateIcons();          	
                }
            }
        };
        
        //If this is a Search String
        if(Intent.ACTION_SEARCH.equals(queryAction)){
        	// Only search intents fill the screen; any other action leaves no content view set.
        	doSearchQuery(queryIntent,"onCreate()");
        }
    }
    
    private void doSearchQuery(Intent queryIntent, String from){ //Searching
        
        searchForum = StyleList.get(this);
        mActivity.setContentView(searchForum);
        searchForum.setOnItemClickListener(new SearchOnItemClickListener());
        // Returning true consumes the long press, so the row's normal click does not also fire.
        searchForum.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				TapatalkForum forum = (TapatalkForum)mSearchAdapter.getItem(position);
				DirectoryDialogAdapter.showDialog(forum,mActivity);
				return true;
			}
        });
        
        queryString = queryIntent.getStringExtra(SearchManager.QUERY); 
        Bundle b = queryIntent.getBundleExtra(SearchManager.APP_DATA);
        if(b != null && b.containsKey("account")){
        	shouldLogin = b.getBoolean("account");
        }
        
        // Queries shorter than three characters are rejected. For "ab", the error formatted with 3
        // is shown and the activity finishes before any suggestion or adapter is created.
        if(queryString.length() < 3) {
        	
        	Toast.makeText(mActivity, 
        			String.format(mActivity
        					.getString(R.string.SearchDirectoryActivity_querystr_error),Integer.valueOf(3)), 
        			Toast.LENGTH_LONG).show();
        	mActivity.finish();
        	return ;
        } 
        
        // The authority string must match the suggestion provider. Only the query line is stored,
        // so the second line is null.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                "com.syledor.tapatalkmuslmah.directory.SearchDirectorySuggestionProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(queryString, null);        
        mSearchAdapter = new SearchDirectoryAdapter(mActivity, queryString, false);
        searchForum.setAdapter(mSearchAdapter);
        // Stores the loading title and shows dialog 0, whose back key also cancels the adapter.
        mActivity.showProgressDlg(mActivity.getString(R.string.SearchDirectoryActivity_loadingsearch));        
    }
    

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 is the progress dialog and id 2 the open-forum confirmation; any other id, or an
		// exception while building dialog 2, returns null.
		switch(id){
		case 0:
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(mActivity.getString(R.string.connecting_to_server));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);        
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        	@Override
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
	        		// Back cancels the adapter's work. Returning false lets the cancelable dialog
	        		// still handle the key and close.
	        		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {	        	
	        			((SearchDirectoryAdapter)mSearchAdapter).cancel(true);
	        		} 
					return false;
				}       	
	        });        
            return mProgressDialog;
		case 2:
			try {
				// The forum is read from mFocusItemPosition when the dialog is built, so a cached
				// dialog would keep showing the old forum's URL.
				final TapatalkForum tapatalkForum = 
					(TapatalkForum)mSearchAdapter.getItem(mFocusItemPosition);
				return new AlertDialog.Builder(SearchDirectoryActivity.this)
                .setMessage(
                		String.format(mActivity.
                				getString(R.string.connect_confirm_message),
                				tapatalkForum.getUrl()))
                .setTitle(mActivity.getString(R.string.notice))
                .setPositiveButton(mActivity.getString(R.string.dlg_positive_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	((SearchDirectoryAdapter)mSearchAdapter).saveFavoriate(mFocusItemPosition, mActivity);
                    	tapatalkForum.openTapatalkForum(mActivity,shouldLogin);
                    }
                })
                .setNegativeButton(mActivity.getString(R.string.dlg_negative_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
			} catch(Exception e) {
				break;
			}	
		}
		return null;
	}    
    
    
    class SearchOnItemClickListener implements AdapterView.OnItemClickListener { 
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {	
        	mFocusItemPosition = position;
        	// Row 0 opens nothing; for any later row the position is kept and dialog 2 is shown
        	// for it.
        	if(position > 0) {
        		try {
        			// showDialog reuses a dialog already built for an id, so dialog 2 is removed
        			// first to rebuild it for the newly tapped row.
        			mActivity.removeDialog(2);
        		} catch (Exception e) {}
            	mActivity.showDialog(2);      		
        	} 
        }
    }  
    
    /**
     * Posts the action type as the message code with the map as its object. Code 3 shows the error
     * toast and 14 refreshes icons, both on the main thread.
     */
    public void updateUI(int actionType, Map data){
    	Message msg = mUIhandler.obtainMessage();
    	msg.what = actionType;
    	msg.obj = data;
    	mUIhandler.sendMessage(msg);
    }
    
    public void showProgressDlg(String dialogTitle){
		mProgressDlgTitle = dialogTitle;
		// On the first call the dialog does not exist yet; showDialog(0) then builds it through
		// onCreateDialog.
		if (mProgressDialog != null) {
			mProgressDialog.setTitle(mProgressDlgTitle);
		}
		mActivity.showDialog(0);
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	try {
    		// Both dialogs are taken down before state is saved. dismissDialog throws
    		// IllegalArgumentException when dialog 0 was never shown; the catch absorbs it, and
    		// removeDialog(2) is then skipped.
    		dismissDialog(0);
    		removeDialog(2);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	super.onSaveInstanceState(outState);
    }
}
