/*
 * Shows one private message through a PMContentAdapter and builds the options menu from the
 * forum's permissions and the message's state. onCreate reads the forum status and the message
 * from the intent. When no message object is passed, it falls back to a bare message that holds
 * only the id. Menu choices for reply, refresh and report go to the adapter, and onDestroy
 * releases it. updateUI posts to a handler whose handleMessage does nothing.
 */
package com.syledor.tapatalkmuslmah.activity.forum;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.TabActivityInterface;
import com.syledor.tapatalkmuslmah.adapter.forum.PMContentAdapter;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.PrivateMessage;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;

public class PMContentActivity extends Activity implements ForumActivityStatus,TabActivityInterface {
	private PMContentAdapter mAdapter;
	private PMContentActivity mActivity;
	private ForumStatus forumStatus;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The "forumStatus" extra must be present: it is dereferenced for getUrl when the adapter
		// is built, and for isCanSendPm on every menu preparation.
		forumStatus = (ForumStatus)getIntent().getSerializableExtra("forumStatus");
        // Window features must be requested before any content is added, so this runs before
        // super.onCreate and before the adapter is created.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
		mActivity = this;
		PrivateMessage pm = (PrivateMessage)getIntent().getSerializableExtra("pm");
		// When the caller sent only a "pmid" string, a fresh PrivateMessage carrying just that id
		// is handed to the adapter.
		if(pm==null) {
			pm= new PrivateMessage();
			pm.setMsgid(getIntent().getStringExtra("pmid"));
		}
		mAdapter = new PMContentAdapter(mActivity,forumStatus.getUrl(),pm);
	}

	@Override
	public ForumStatus getForumStatus() {
		return forumStatus;
	}


	@Override
	public void updateUI(int actionType, Object data) {
		Message msg = mUIhandler.obtainMessage();
		msg.what = actionType;
		msg.obj = data;
		mUIhandler.sendMessage(msg);		
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Refresh is outside group 0, so it is added once and never cleared.
        menu.add(1, MENU_FORCE_RELOAD_ALL, 0, R.string.forumnavigateactivity_menu_refresh).setIcon(R.drawable.menu_refresh_new);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem pmItem;
        // Build.VERSION.SDK is a string, so it is parsed to an int and compared with Gingerbread
        // to pick between two icon sets.
        int sdk = new Integer(Build.VERSION.SDK).intValue();
        // onPrepareOptionsMenu runs each time the menu opens, so group 0 is cleared and rebuilt;
        // without this the reply and report items would be added again on every open.
        menu.removeGroup(0);
        if (forumStatus.isCanSendPm()){
            pmItem = menu.add(0, MENU_REPLY_ALL, 0,mActivity.getString(R.string.forumnavigateactivity_menu_reply_no_quote));
            if (sdk >= Build.VERSION_CODES.GINGERBREAD){
                pmItem.setIcon(R.drawable.pm_reply_new);
            }else {
                pmItem.setIcon(R.drawable.pm_reply);
            }
            // Reply-all is offered only for more than one recipient: a msgTo list of size 2 adds
            // it, while size 1 does not.
            if (mAdapter.getCurPm().getMsgTo().size()>1) {
            	pmItem = menu.add(0, MENU_REPLY_ALL_EXCEPT_ME, 0,mActivity.getString(R.string.forumnavigateactivity_menu_reply_all_no_quote));
	            if (sdk >= Build.VERSION_CODES.GINGERBREAD){
	                pmItem.setIcon(R.drawable.pm_reply_all_new);
	            }else {
	                pmItem.setIcon(R.drawable.pm_reply_all);
	            }	            	
            }
        }
        // Reporting is offered only for inbox messages, and only when the is_proboards resource is
        // false.
        if (mAdapter.getCurPm().isInbox() && !getResources().getBoolean(R.bool.is_proboards)){
            pmItem = menu.add(0, MENU_REPORT_PM, 0,mActivity.getString(R.string.forumnavigateactivity_menu_report_pm));
            if (sdk >= Build.VERSION_CODES.GINGERBREAD){
                pmItem.setIcon(R.drawable.menu_report_new);
            }else {
                pmItem.setIcon(R.drawable.menu_report);
            }
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back closes the adapter's full view if it is showing and otherwise finishes the
        // activity. Other keys return false without calling super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	if(mAdapter.full!=null&&mAdapter.full.isShowing()) {
        		mAdapter.full.hide();
        	} else {
        	    finish();
        	}
            handled = true;
        }
        return handled;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case MENU_REPLY_ALL:
            // The values 4 and 5 are passed unchanged to createReplyPMIntent, which builds the
            // reply.
            mAdapter.createReplyPMIntent(4);
            return true;
        case MENU_REPLY_ALL_EXCEPT_ME:
            mAdapter.createReplyPMIntent(5);
            return true;
        case MENU_REPORT_PM:
        	// showDialog leads to onCreateDialog, which asks the adapter for the report dialog.
        	showDialog(DIALOG_REPORT);
        	return true;
        case MENU_FORCE_RELOAD_ALL:
        	mAdapter.refresh();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Menu ids must stay distinct from each other; all but Refresh share group 0.
	 */
	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_REPORT = 20;
	private static final int MENU_REPLY_ALL = 11;
	private static final int MENU_REPLY_ALL_EXCEPT_ME = 18;
	private static final int MENU_REPORT_PM = 19;
	private static final int MENU_FORCE_RELOAD_ALL = 12;
	
	public void showProgress() {
		// Any exception from showDialog is caught and printed rather than thrown.
		try {
			mActivity.showDialog(DIALOG_PROGRESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_REPORT produces a dialog; every other id returns null.
		return id == DIALOG_REPORT ? mAdapter.getReportDialog() : null;
	}
	
	public void closeProgress() {
		// Exceptions are swallowed, for example the IllegalArgumentException that dismissDialog
		// throws for a dialog id that was never shown.
		try {
			mActivity.dismissDialog(DIALOG_PROGRESS);
		} catch (Exception e) {
		}
	}

	@Override
	public void updateDialog(int dialogId) {
	}
	
    /**
     * Created during field initialisation, so it is bound to the thread that constructs the
     * activity; messages from updateUI are consumed without effect.
     */
    private Handler mUIhandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
        }
    };


	public void tabChangeAction() {
		
	}
	
	
	@Override
	protected void onDestroy() {
	    // mAdapter is still null if onCreate stopped before the adapter was built.
	    if (mAdapter != null) {
	        mAdapter.destory();
	        
	    }
	    super.onDestroy();
	}
}
