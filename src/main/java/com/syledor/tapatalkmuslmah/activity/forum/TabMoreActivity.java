package com.syledor.tapatalkmuslmah.activity.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ViewAnimator;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.adapter.forum.MoreAdapter;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;

/**
 * The more tab of the forum screen (extra "forumStatus", the screen's own instance): MoreAdapter's
 * list, who's-online layout, search animator and inbox at children 0, 1, 2, 3 of a ViewAnimator.
 */
public class TabMoreActivity extends Activity implements ForumActivityStatus {
    public MoreAdapter adapter;
    public ViewAnimator container;
    /** The forum screen hosting this tab (set by it); it hears the results, such as a logout. */
    public ForumActivityStatus screen;

    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        container = new ViewAnimator(this);
        setContentView(container);
        build();
    }

    /** (Re)builds the rows from the forum's current flags. */
    public void build() {
        container.removeAllViews();
        adapter = new MoreAdapter(this, getForumStatus().getUrl(), container);
        container.setDisplayedChild(MoreAdapter.ENTRYINMORE);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && container.getDisplayedChild() != MoreAdapter.ENTRYINMORE) {
            container.setDisplayedChild(MoreAdapter.ENTRYINMORE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this).setMessage(R.string.forum_no_mod)
                .setPositiveButton(R.string.dlg_positive_button, null).create();
    }

    /** The progress dialog is the forum screen's. */
    public void showProgress() {
        screen.showProgress();
    }

    public void closeProgress() {
        screen.closeProgress();
    }

    public void updateUI(int actionType, Object data) {
        screen.updateUI(actionType, data);
    }

    public void updateDialog(int dialogId) {
    }

    public ForumStatus getForumStatus() {
        return (ForumStatus) getIntent().getSerializableExtra("forumStatus");
    }
}
