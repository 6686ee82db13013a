/*
 * Builds a confirmation dialog for one directory forum and shows it at once. The title is the
 * forum name, and the positive button hands the forum and host activity to openTapatalkForum.
 */
package com.syledor.DialogUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;

/** Long-press dialog of a directory forum: name, URL, description, and a button that opens it. */
public class DirectoryDialogAdapter {
    public static void showDialog(final TapatalkForum forum, final Activity host) {
        String d = forum.getDescription();
        new AlertDialog.Builder(host)
                .setTitle(forum.getName())
                .setMessage(forum.getUrl() + (d == null || d.length() == 0 ? "" : "\n\n" + d))
                .setPositiveButton(R.string.dlg_positive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        forum.openTapatalkForum(host, false);
                    }
                })
                .setNegativeButton(R.string.dlg_negative_button, null)
                .show();
    }
}
