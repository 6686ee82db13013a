/*
 * Takes a search entry map and a forum status from the intent, checks the keyword against the
 * forum's minimum search length, and records the query in static ForumStatus fields. A
 * SearchController is then built with the same map. Errors arrive through updateUI as DISPLAYERROR
 * messages, which close the progress dialog and show a toast. onCreateDialog creates the progress
 * dialog, and its title is kept in mProgressDlgTitle so showProgressDlg can retitle it.
 */
package com.syledor.tapatalkmuslmah.activity.forum;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.controller.SearchController;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;

import java.util.HashMap;

public class SearchPostActivity extends Activity implements ForumActivityStatus {
    public static final int DIALOG_PROGRESS = 0;

    /**
     * These are actionType values for updateUI; the handler acts only on DISPLAYERROR.
     */
    public static final int DISPLAYERROR = 3;

    public static final int UPDATEPOST = 1;

    private ListView searchPost = null;

    private String queryString;

    private String forumId;

    private String forumName;

    private SearchPostActivity mActivity;

    private ForumStatus forumStatus;

    private SearchController mSearchController;

    private HashMap<String, Object> map;

    private String mProgressDlgTitle = "";

    ProgressDialog mProgressDialog = null;

    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        Intent queryIntent = getIntent();
        mActivity = this;
        forumStatus = (ForumStatus) queryIntent.getSerializableExtra("forumStatus");
        map = (HashMap<String, Object>) queryIntent.getSerializableExtra("map");
        // The map must hold a String under "keyword"; doSearchQuery calls length() on it.
        queryString = (String) map.get("keyword");
        // finish() inside doSearchQuery does not end onCreate, so the controller and handler below
        // are still created when the query is rejected.
        doSearchQuery(queryIntent, queryIntent.getAction());
        mSearchController = new SearchController(mActivity, forumStatus, map);
        // updateUI sends through this handler, so it depends on the assignment made here in
        // onCreate.
        mUIhandler = new Handler() {
            public void handleMessage(Message msg) {
                HashMap<String, Object> results = new HashMap<String, Object>();
                switch (msg.what) {
                case DISPLAYERROR:
                    results = (HashMap<String, Object>) msg.obj;
                    String errorMessage = (String) results.get("errormessage");
                    // The progress dialog was registered by onCreateDialog when the search began.
                    mActivity.dismissDialog(DIALOG_PROGRESS);
                    // The toast shows the generic forum error string.
                    Toast.makeText(mActivity, mActivity.getString(R.string.forum_error_msg), Toast.LENGTH_LONG).show();
                    break;
                }
            }
        };
    }

    private void doSearchQuery(Intent queryIntent, String action) {
        // isSearch and searchQuery are static, so they are shared by every ForumStatus user rather
        // than held per instance.
        ForumStatus.isSearch = true;
        // Example: with a minimum length of 3, the keyword "ab" (length 2) shows the formatted
        // error and finishes the activity, while "abc" passes and is stored.
        if (queryString.length() < forumStatus.getMinSearchLength()) {
            Toast.makeText(mActivity, String.format(mActivity.getString(R.string.SearchDirectoryActivity_querystr_error), forumStatus.getMinSearchLength()),
                    Toast.LENGTH_LONG).show();
            mActivity.finish();
            return;
        }
        ForumStatus.searchQuery = queryString;
    }

    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_PROGRESS) {
            // The activity calls this once per id and then reuses the dialog. The title comes from
            // mProgressDlgTitle, which showProgressDlg sets before calling showDialog.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(mProgressDlgTitle);
            return mProgressDialog;
        }
        return null;
    }

    /** The handler we use to pass status messages between threads. */
    private Handler mUIhandler;

    public void updateUI(int actionType, Object data) {
        // obtainMessage takes a pooled Message already targeted at this handler.
        Message msg = mUIhandler.obtainMessage();
        msg.what = actionType;
        msg.obj = data;
        mUIhandler.sendMessage(msg);
    }

    public void showProgressDlg(String title) {
        mProgressDlgTitle = title;
        // After the first creation onCreateDialog is not called again, so an existing dialog is
        // retitled directly.
        if (mProgressDialog != null) {
            mProgressDialog.setTitle(mProgressDlgTitle);
        }
        mActivity.showDialog(DIALOG_PROGRESS);
    }

    public void showProgress() {
    }

    public void closeProgress() {
        // showProgressDlg ran first, so onCreateDialog has registered the dialog.
        mActivity.dismissDialog(DIALOG_PROGRESS);

    }

    public ForumStatus getForumStatus() {
        return forumStatus;
    }

    public void updateDialog(int dialogId) {

    }
}
