package com.syledor.tapatalkmuslmah.activity.directory.me;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.syledor.tapatalkmuslmah.activity.R;

/**
 * Me tab: the favorite forums above the recommended ones, both child screens resumed together. It owns
 * dialog 0, the progress shown while the favorites reload (the favorites adapter dismisses it).
 */
public class TabMeActivity extends ActivityGroup {

    public TabMeActivity() {
        // Passing false turns off single-activity mode, so both embedded child screens are resumed
        // together rather than only one.
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The favorites child's id is the account_tab string, the same key favorites() looks it up
        // by.
        add(layout, getString(R.string.account_tab), FavoriateForumActivity.class);
        add(layout, "RecommendForumActivity", RecommendForumActivity.class);
        setContentView(layout);
    }

    private void add(LinearLayout layout, String id, Class<?> c) {
        // Each child's decor view is given height 0 and weight 1, so the two screens split the
        // height equally.
        View v = getLocalActivityManager().startActivity(id, new Intent(this, c)).getDecorView();
        layout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
    }

    private FavoriateForumActivity favorites() {
        return (FavoriateForumActivity) getLocalActivityManager().getActivity(getString(R.string.account_tab));
    }

    public void refresh() {
        // The progress dialog is shown before the reload starts; building it is left to
        // onCreateDialog below.
        showDialog(0);
        favorites().refresh();
    }

    public void getFavorites() {
        favorites().getFavorites();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 0) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.connecting_to_server));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }
}
