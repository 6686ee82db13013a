/*
 * Holds one topic from a get_topic response and does the topic actions a forum screen offers:
 * drawing its row, subscribing, unsubscribing and sharing. The subscribe and unsubscribe calls go
 * through TapatalkEngine. The result comes back to the Activity, which must implement
 * ForumActivityStatus, as updateUI code 16. Every map value is read defensively, so missing fields
 * become null, 0 or false.
 */
package com.syledor.tapatalkmuslmah.bean;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.ForumActivityStatus;
import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.adapter.forum.ForumRootAdapter;
import com.syledor.tapatalkmuslmah.ui.GifImageView;
import com.syledor.tapatalkmuslmah.util.AvatarTool;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;
import com.syledor.tapatalkmuslmah.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/** A topic of get_topic (TOPIC struct). */
public class Topic implements Serializable {
    private String id;
    private String forumId;
    private String forumName;
    private String title;
    private String authorName;
    private String authorDisplayName;
    private String iconUrl;
    private int replyCount;
    private boolean newPost;
    /**
     * Moderation rights from the server; each is false unless the map holds Boolean true.
     */
    private boolean canApprove, canClose, canDelete, canStick, canMove;

    /** From a TOPIC struct. */
    public static Topic getTopic(HashMap m) {
        Topic t = new Topic();
        t.id = TapatalkEngine.str(m.get("topic_id"));
        t.forumId = TapatalkEngine.str(m.get("forum_id"));
        t.forumName = TapatalkEngine.str(m.get("forum_name"));
        t.title = TapatalkEngine.str(m.get("topic_title"));
        t.authorName = TapatalkEngine.str(m.get("topic_author_name"));
        t.authorDisplayName = TapatalkEngine.str(m.get("topic_author_display_name"));
        t.iconUrl = TapatalkEngine.str(m.get("icon_url"));
        // The reply count is 0 unless the value is an Integer.
        t.replyCount = m.get("reply_number") instanceof Integer ? (Integer) m.get("reply_number") : 0;
        t.newPost = Boolean.TRUE.equals(m.get("new_post"));
        t.canApprove = Boolean.TRUE.equals(m.get("can_approve"));
        t.canClose = Boolean.TRUE.equals(m.get("can_close"));
        t.canDelete = Boolean.TRUE.equals(m.get("can_delete"));
        t.canStick = Boolean.TRUE.equals(m.get("can_stick"));
        t.canMove = Boolean.TRUE.equals(m.get("can_move"));
        return t;
    }

    /** Row: avatar, title (bold and marked when new), author and reply count. */
    public View getTopicView(int position, View convertView, ViewGroup parent, ForumStatus fs, Activity act,
                             ForumRootAdapter adapter, boolean flag) {
        LinearLayout row;
        // A convertView is reused only when it carries the "topicRow" tag; any other view is
        // replaced by a new row.
        if (convertView != null && "topicRow".equals(convertView.getTag())) {
            row = (LinearLayout) convertView;
        } else {
            // pad is 6dp in pixels; at density 2 it is 12 px, so the avatar is 84 px square (pad
            // times 7).
            int pad = (int) (6 * act.getResources().getDisplayMetrics().density);
            row = new LinearLayout(act);
            row.setTag("topicRow");
            row.setPadding(pad, pad, pad, pad);
            // Child 0 is the avatar, child 1 the text column and child 2 the new marker; the code
            // below finds them by these indices.
            row.addView(new GifImageView(act), new LinearLayout.LayoutParams(pad * 7, pad * 7));
            LinearLayout col = new LinearLayout(act);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(pad, 0, 0, 0);
            col.addView(new TextView(act));
            col.addView(new TextView(act));
            // A width of 0 with weight 1 lets the column take all the width the avatar and marker
            // leave.
            row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            TextView mark = new TextView(act);
            mark.setText(R.string.forum_new);
            mark.setTextColor(0xffff8800);
            row.addView(mark);
        }
        AvatarTool.showAvatar(act, adapter, (GifImageView) row.getChildAt(0), iconUrl, position, id);
        LinearLayout col = (LinearLayout) row.getChildAt(1);
        TextView t = (TextView) col.getChildAt(0);
        t.setText(title);
        t.setTypeface(null, newPost ? Typeface.BOLD : Typeface.NORMAL);
        // The display name is preferred; a null or empty one falls back to the author name.
        String author = authorDisplayName != null && authorDisplayName.length() > 0 ? authorDisplayName : authorName;
        ((TextView) col.getChildAt(1)).setText(act.getString(R.string.forum_topic_info, author, replyCount));
        // GONE rather than INVISIBLE, so an old topic's column also takes the marker's space.
        row.getChildAt(2).setVisibility(newPost ? View.VISIBLE : View.GONE);
        return row;
    }

    /** The forum's subscription modes; the chosen one subscribes. */
    public Dialog getSubscribeDialog(BaseAdapter adapter, final Activity act, boolean flag) {
        // Each mode is a numeric string that indexes forum_subscribe_modes. For example, modes "1"
        // and " 2" give labels all[1] and all[2]. A non-numeric or out-of-range mode throws.
        final ArrayList<String> modes = ((ForumActivityStatus) act).getForumStatus().getSubscribeTopicMode();
        String[] all = act.getResources().getStringArray(R.array.forum_subscribe_modes);
        String[] labels = new String[modes.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = all[Integer.parseInt(modes.get(i).trim())];
        }
        return new AlertDialog.Builder(act).setTitle(R.string.forum_subscribe_title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped item's index selects the same mode string, which is sent as
                        // an Integer.
                        subscribe(act, Integer.valueOf(modes.get(which).trim()));
                    }
                }).create();
    }

    public void subscribeTopic(BaseAdapter adapter, Activity act) {
        // Subscribes with no mode argument, so the request carries only the topic id.
        subscribe(act, null);
    }

    private void subscribe(Activity act, Integer mode) {
        ArrayList<Object> para = new ArrayList<Object>();
        // Parameters are the topic id, then the mode when one is given.
        para.add(id);
        if (mode != null) {
            para.add(mode);
        }
        send(act, "subscribe_topic", para);
    }

    public void unSubscribeTopic(BaseAdapter adapter, Activity act) {
        ArrayList<Object> para = new ArrayList<Object>();
        para.add(id);
        send(act, "unsubscribe_topic", para);
    }

    /**
     * Result to the screen as code 16: map {result, result_text}; a successful unsubscribe sends
     * false, so the screen shows no "subscribed" message.
     */
    private void send(Activity act, final String method, ArrayList para) {
        // The Activity must implement ForumActivityStatus, or this cast throws.
        final ForumActivityStatus screen = (ForumActivityStatus) act;
        new TapatalkEngine(new CallBackInterface() {
            public void callBack(ArrayList list) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                // The callback list holds the reply at index 1 and a Boolean success flag at index
                // 2. The reply counts only when the flag is true and the reply is a map.
                boolean ok = (Boolean) list.get(2) && list.get(1) instanceof HashMap;
                HashMap r = ok ? (HashMap) list.get(1) : new HashMap();
                map.put("result", ok && Boolean.TRUE.equals(r.get("result")));
                // On failure the text is the string form of whatever sits at index 1.
                map.put("result_text", ok ? TapatalkEngine.str(r.get("result_text")) : String.valueOf(list.get(1)));
                // A successful unsubscribe sends Boolean.FALSE instead of the map; anything else,
                // including a failed unsubscribe, sends the map.
                if ((Boolean) map.get("result") && method.equals("unsubscribe_topic")) {
                    screen.updateUI(16, Boolean.FALSE);
                } else {
                    screen.updateUI(16, map);
                }
            }

            // This request is never cancelled.
            public boolean isOpCancel() {
                return false;
            }

            public void setOpCancel(boolean cancel) {
            }

            public void updateSubclassDialog(int tag) {
            }
        }, screen.getForumStatus(), act).call(method, para);
    }

    public void actionShareTopic(ForumStatus fs, Activity act) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The shared text is the topic URL, a CRLF, then the title.
        intent.putExtra(Intent.EXTRA_TEXT, Util.getTopicUrl(fs, id, title) + "\r\n" + title);
        act.startActivity(Intent.createChooser(intent, act.getString(R.string.action_share)));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getForumId() {
        return forumId;
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    public String getTitle() {
        return title;
    }

    public void setForumName(String forumName) {
        this.forumName = forumName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public boolean isNewPost() {
        return newPost;
    }

    public void setNewPost(boolean newPost) {
        this.newPost = newPost;
    }

    public boolean isCanApprove() {
        return canApprove;
    }

    public boolean isCanClose() {
        return canClose;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public boolean isCanStick() {
        return canStick;
    }

    public boolean isCanMove() {
        return canMove;
    }
}
