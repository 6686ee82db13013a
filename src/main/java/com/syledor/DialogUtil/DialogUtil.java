/*
 * Builds AlertDialogs that each wrap one moderation call. Each positive button packs its arguments
 * with para and passes a call name and that list to a ThreadAdapter's mod. The returned dialogs
 * are only created, so the caller decides when to show them. Cancel buttons have no listener and
 * just close the dialog. The delete-all-posts dialog takes no adapter parameter and goes through
 * the activity's mThreadAdapter field.
 */
package com.syledor.DialogUtil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.ThreadActivity;
import com.syledor.tapatalkmuslmah.adapter.forum.ThreadAdapter;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.Topic;

import java.util.ArrayList;
import java.util.Arrays;

/** The thread screen's moderation dialogs; each sends its call through the thread's adapter. */
public class DialogUtil {

    /**
     * Copies the varargs into a new ArrayList, because Arrays.asList alone gives a fixed-size
     * view. For example, para("12", 2, "spam") gives a three-element list that callers may still
     * append to.
     */
    public static ArrayList<Object> para(Object... v) {
        return new ArrayList<Object>(Arrays.asList(v));
    }

    /** Delete topic: soft or hard and a reason, as the forum allows. */
    public static Dialog getDeleteDialog(ThreadActivity act, final Topic topic, final ThreadAdapter adapter) {
        // The forum's capability flags decide which parts of the shared delete layout stay
        // visible.
        ForumStatus fs = act.getForumStatus();
        LinearLayout v = (LinearLayout) LayoutInflater.from(act).inflate(R.layout.deletetopic, null);
        final RadioButton hard = (RadioButton) v.findViewById(R.id.hard_delete);
        final EditText reason = (EditText) v.findViewById(R.id.delete_reason);
        // The option to delete other posts is always hidden here, since this dialog only deletes a
        // whole topic.
        v.findViewById(R.id.delete_other_post).setVisibility(View.GONE);
        // When the type row is hidden, the mode sent is whatever checked state hard_delete has
        // from the layout.
        if (!fs.isAdvanceDelete())
            v.findViewById(R.id.delete_type).setVisibility(View.GONE);
        if (!fs.isDeleteReason())
            reason.setVisibility(View.GONE);
        return new AlertDialog.Builder(act).setTitle(R.string.mod_delete_topic).setView(v)
                .setPositiveButton(R.string.report_dialog_postive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the topic id, then 2 when hard delete is checked and 1 otherwise,
                        // then the reason text.
                        adapter.mod("m_delete_topic", para(topic.getId(), hard.isChecked() ? 2 : 1,
                                reason.getText().toString()));
                    }
                }).setNegativeButton(R.string.dlg_negative_button, null).create();
    }

    public static Dialog getBanDialog(ThreadActivity act, final String realName, final ThreadAdapter adapter) {
        // A bare EditText created in code serves as the dialog's only view for the reason.
        final EditText reason = new EditText(act);
        reason.setHint(R.string.thread_reason);
        return new AlertDialog.Builder(act).setTitle(act.getString(R.string.ban_button) + " " + realName)
                .setView(reason)
                .setPositiveButton(R.string.report_dialog_postive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The middle argument is always 1 here; only the name and the reason vary.
                        adapter.mod("m_ban_user", para(realName, 1, reason.getText().toString()));
                    }
                }).setNegativeButton(R.string.dlg_negative_button, null).create();
    }

    /** login_mod with a name and password (the user's name filled in). */
    public static Dialog getLoginModDialog(ThreadActivity act, ForumStatus fs, final ThreadAdapter adapter) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(act).inflate(R.layout.textentry, null);
        // The textentry layout must keep its two EditTexts as children 1 and 3, or these casts
        // fail.
        final EditText user = (EditText) v.getChildAt(1);
        final EditText pass = (EditText) v.getChildAt(3);
        // Only the user name is prefilled from the forum status; the password starts empty.
        user.setText(fs.getUser());
        return new AlertDialog.Builder(act).setTitle(R.string.thread_login_mod).setView(v)
                .setPositiveButton(R.string.forumnavigateactivity_menu_login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.mod("login_mod", para(user.getText().toString(), pass.getText().toString()));
                    }
                }).setNegativeButton(R.string.dlg_negative_button, null).create();
    }

    public static Dialog getDeleteAllPostDialog(final ThreadActivity act, final String realName) {
        // The name is passed as a format argument to the string resource, and a question mark is
        // appended.
        return new AlertDialog.Builder(act).setMessage(act.getString(R.string.thread_delete_all, realName) + "?")
                .setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the activity's adapter at click time, not when the dialog is
                        // built.
                        act.mThreadAdapter.mod("m_delete_post_by_user", para(realName));
                    }
                }).setNegativeButton(R.string.dlg_negative_button, null).create();
    }
}
