/*
 * Builds the moderator's action menu for a topic from the topic's permission flags, then maps the
 * tapped row back to a mod call on the ThreadAdapter. Every action except delete sends its call
 * directly. Delete opens activity dialog 27 instead. The move entry first asks for the forum tree
 * through get_forum. showMoveDialog takes such a tree, flattens it with addForums into indented
 * names, and sends m_move_topic for the chosen forum.
 */
package com.syledor.DialogUtil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.ThreadActivity;
import com.syledor.tapatalkmuslmah.adapter.forum.ThreadAdapter;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.Topic;

import java.util.ArrayList;
import java.util.HashMap;

import static com.syledor.DialogUtil.DialogUtil.para;
import static com.syledor.tapatalkmuslmah.util.TapatalkEngine.str;

/** Dialog 31: what a moderator may do with the topic (stick, close, move, approve, delete). */
public class ModerationDialogAdapter {

    public static Dialog getModerateDialog(final ThreadActivity act, ForumStatus fs, final ThreadAdapter adapter,
                                           final Topic topic) {
        // Only an explicit TRUE counts as closed, so a missing key means open. For approval only
        // an explicit FALSE counts as unapproved, so a missing key means approved.
        final boolean closed = Boolean.TRUE.equals(adapter.threadInfo.get("is_closed"));
        final boolean approved = !Boolean.FALSE.equals(adapter.threadInfo.get("is_approved"));
        // ids runs parallel to labels and keeps each shown row's action code. For example, a topic
        // that may only be closed and deleted gets ids [1, 4], and tapping row 1 runs action 4.
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        ArrayList<String> labels = new ArrayList<String>();
        if (topic.isCanStick()) {
            ids.add(0);
            // The label shows the opposite of the adapter's current sticky state.
            labels.add(act.getString(adapter.sticky ? R.string.mod_unstick : R.string.mod_stick));
        }
        if (topic.isCanClose()) {
            ids.add(1);
            labels.add(act.getString(closed ? R.string.mod_open : R.string.mod_close));
        }
        if (topic.isCanMove()) {
            ids.add(2);
            labels.add(act.getString(R.string.mod_move));
        }
        if (topic.isCanApprove()) {
            ids.add(3);
            labels.add(act.getString(approved ? R.string.mod_unapprove : R.string.mod_approve));
        }
        if (topic.isCanDelete()) {
            ids.add(4);
            labels.add(act.getString(R.string.mod_delete_topic));
        }
        return new AlertDialog.Builder(act).setTitle(R.string.ThreadActivity_menu_moderate)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String id = topic.getId();
                        switch (ids.get(which)) {
                            // Sends 2 when the topic is already sticky and 1 otherwise, matching
                            // the label chosen above.
                            case 0: adapter.mod("m_stick_topic", para(id, adapter.sticky ? 2 : 1)); break;
                            // Here the order is reversed: 1 when closed, 2 when open.
                            case 1: adapter.mod("m_close_topic", para(id, closed ? 1 : 2)); break;
                            // get_forum takes no arguments; the tree it returns is what
                            // showMoveDialog expects.
                            case 2: adapter.mod("get_forum", new ArrayList()); break;
                            case 3: adapter.mod("m_approve_topic", para(id, approved ? 2 : 1)); break;
                            // Action 4 (delete) lands here. removeDialog drops the activity's
                            // cached instance so that dialog 27 is built anew for this topic.
                            default: act.removeDialog(27); act.showDialog(27);
                        }
                    }
                }).create();
    }

    /** The forums of get_forum's tree that take topics; the chosen one receives the topic. */
    public static void showMoveDialog(final ThreadActivity act, final ThreadAdapter adapter, Object[] tree) {
        // ids and names are filled in step by addForums, so the row index of a name is also the
        // index of its forum id.
        final ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> names = new ArrayList<String>();
        addForums(tree, "", ids, names);
        new AlertDialog.Builder(act).setTitle(R.string.mod_move)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The topic id comes from the activity's mTopic at click time.
                        adapter.mod("m_move_topic", para(act.mTopic.getId(), ids.get(which)));
                    }
                }).show();
    }

    /**
     * Walks the tree depth first, listing each forum before its children and adding two spaces of
     * indent per level. A sub_only forum is left out, but its children are still walked. For
     * example, [A(sub_only, child [B])] yields only "  B". Every element must be a HashMap, or the
     * cast fails.
     */
    static void addForums(Object[] list, String indent, ArrayList<String> ids, ArrayList<String> names) {
        for (Object o : list) {
            HashMap f = (HashMap) o;
            if (!Boolean.TRUE.equals(f.get("sub_only"))) {
                ids.add(str(f.get("forum_id")));
                names.add(indent + str(f.get("forum_name")));
            }
            if (f.get("child") instanceof Object[]) {
                addForums((Object[]) f.get("child"), indent + "  ", ids, names);
            }
        }
    }
}
