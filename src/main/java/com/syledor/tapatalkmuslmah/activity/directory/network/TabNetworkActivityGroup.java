package com.syledor.tapatalkmuslmah.activity.directory.network;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.directory.DirectoryActivityInterface;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;

import java.util.ArrayList;

/**
 * Network tab: a stack of directory screens (categories, sub-categories, forums), the top one shown as
 * this group's content. It owns dialog 2, the connect confirmation for the top screen's forum.
 */
public class TabNetworkActivityGroup extends ActivityGroup {
    private ArrayList<String> stack = new ArrayList<String>();

    public void push(String id, Intent intent) {
        stack.remove(id);
        stack.add(id);
        setContentView(getLocalActivityManager().startActivity(id, intent).getDecorView());
    }

    /** Closes the top screen and shows the one below; at the bottom Back leaves the app. */
    public void pop() {
        if (stack.size() < 2) {
            getParent().finish();
            return;
        }
        getLocalActivityManager().destroyActivity(stack.remove(stack.size() - 1), true);
        String id = stack.get(stack.size() - 1);
        // Same intent without CLEAR_TOP: the manager resumes the screen instead of building it again.
        Intent i = new Intent(getLocalActivityManager().getActivity(id).getIntent()).setFlags(0);
        setContentView(getLocalActivityManager().startActivity(id, i).getDecorView());
    }

    public int getStackSize() {
        return stack.size();
    }

    public void statcNetwork() {
        push("CategoryActivity", new Intent(this, CategoryActivity.class));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2) {
            return null;
        }
        final TapatalkForum forum = ((DirectoryActivityInterface) getCurrentActivity()).getForum();
        return new AlertDialog.Builder(this)
                .setTitle(getString(R.string.notice))
                .setMessage(String.format(getString(R.string.connect_confirm_message), forum.getUrl()))
                .setPositiveButton(getString(R.string.dlg_positive_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        forum.openTapatalkForum(TabNetworkActivityGroup.this, false);
                    }
                })
                .setNegativeButton(getString(R.string.dlg_negative_button), null)
                .create();
    }
}
