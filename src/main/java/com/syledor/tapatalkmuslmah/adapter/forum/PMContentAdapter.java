/*
 * Builds PMContentActivity's screen in code as a scroll view holding an avatar row, sender,
 * recipients, date and body, then fills it from the PrivateMessage. A message without a body is
 * fetched with get_message; parseCallBack copies the answer into the same PrivateMessage object
 * and then calls show. The same object feeds the reply intents, and the report dialog sends
 * report_pm with its id. The BaseAdapter methods report no rows, because the content is set
 * directly with setContentView.
 */
package com.syledor.tapatalkmuslmah.adapter.forum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.PMComposeActivity;
import com.syledor.tapatalkmuslmah.activity.forum.PMContentActivity;
import com.syledor.tapatalkmuslmah.bean.PrivateMessage;
import com.syledor.tapatalkmuslmah.ui.FullView;
import com.syledor.tapatalkmuslmah.ui.GifImageView;
import com.syledor.tapatalkmuslmah.util.AvatarTool;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/** Builds PMContentActivity's screen for one message, loading it by id when only the id is known. */
public class PMContentAdapter extends ForumRootAdapter {
    private PrivateMessage pm;
    private GifImageView avatar;
    private TextView subject, from, to, date, body;
    public FullView full;

    public PMContentAdapter(PMContentActivity act, String forumUrl, PrivateMessage pm) {
        super(act, forumUrl);
        this.pm = pm;
        // Starts with no image. A tap on the avatar copies the avatar's drawable into it.
        full = new FullView(act, null);
        LinearLayout ll = new LinearLayout(act);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(12, 12, 12, 12);
        LinearLayout head = new LinearLayout(act);
        avatar = new GifImageView(act);
        // The avatar is 64 by 64 pixels. The subject sits next to it in the horizontal head row.
        head.addView(avatar, new LinearLayout.LayoutParams(64, 64));
        subject = text(head, 20);
        ll.addView(head);
        from = text(ll, 14);
        to = text(ll, 14);
        date = text(ll, 12);
        body = text(ll, 16);
        body.setPadding(0, 16, 0, 0);
        avatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                full.image.setImageDrawable(avatar.getDrawable());
                full.show(baseContext.getWindow().getDecorView());
            }
        });
        ScrollView sv = new ScrollView(act);
        sv.addView(ll);
        // Replaces the activity's content view, so this adapter owns the whole screen.
        act.setContentView(sv);
        // A null body means only the id and box are known, so the message is loaded first.
        if (pm.getBody() == null) {
            refresh();
        } else {
            show();
        }
    }

    /**
     * Creates a TextView with the given size in sp, adds it to parent, and returns it so it can be
     * filled later.
     */
    private TextView text(ViewGroup parent, float size) {
        TextView tv = new TextView(baseContext);
        tv.setTextSize(size);
        parent.addView(tv);
        return tv;
    }

    /**
     * Prefers the name the server returned at login, falling back to the stored user name.
     * Reply-all uses it to drop me, and parseCallBack uses it to choose inbox or sent.
     */
    private String me() {
        String u = forumStatus.getmUserNameReturn();
        return u != null && u.length() > 0 ? u : forumStatus.getUser();
    }

    private void show() {
        subject.setText(pm.getSubject());
        from.setText(baseContext.getString(R.string.pm_from, pm.getSender()));
        to.setText(baseContext.getString(R.string.pm_to, TextUtils.join(", ", pm.getMsgTo())));
        // A null date leaves the line empty; otherwise the date is formatted in the device's
        // default locale.
        date.setText(pm.getDate() == null ? "" : DateFormat.getDateTimeInstance().format(pm.getDate()));
        body.setText(pm.getBody());
        AvatarTool.showAvatar(baseContext, this, avatar, pm.getIconUrl(), 0, null);
    }

    public PrivateMessage getCurPm() {
        return pm;
    }

    /** 4: reply to the sender; 5: to the sender and all recipients but me. */
    public void createReplyPMIntent(int mode) {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        names.add(pm.getSender());
        if (mode == 5) {
            names.addAll(pm.getMsgTo());
            names.remove(me());
        }
        String s = pm.getSubject() == null ? "" : pm.getSubject();
        Intent intent = new Intent(baseContext, PMComposeActivity.class);
        intent.putExtra("forumStatus", forumStatus);
        intent.putExtra("to", TextUtils.join(", ", names));
        // "Re: " is added once: "Hi" becomes "Re: Hi", and "Re: Hi" stays as it is. The check is
        // case-sensitive, so "RE: Hi" gets a second prefix.
        intent.putExtra("subject", s.startsWith("Re: ") ? s : "Re: " + s);
        intent.putExtra("pmid", pm.getMsgid());
        // The mode doubles as the request code, so the activity's result handler sees 4 or 5.
        baseContext.startActivityForResult(intent, mode);
    }

    /** Dialog 20 of PMContentActivity: asks for a reason and reports the message. */
    public Dialog getReportDialog() {
        // The reason field belongs to this dialog only. Its text is read when the positive button
        // is pressed.
        final EditText reason = new EditText(baseContext);
        reason.setHint(R.string.pm_report_hint);
        return new AlertDialog.Builder(baseContext).setTitle(R.string.forumnavigateactivity_menu_report_pm)
                .setView(reason).setNegativeButton(R.string.dlg_negative_button, null)
                .setPositiveButton(R.string.report_dialog_postive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // report_pm takes the message id, then the reason. Its answer reaches
                        // parseCallBack.
                        ArrayList<Object> p = new ArrayList<Object>();
                        p.add(pm.getMsgid());
                        p.add(reason.getText().toString());
                        engine.call("report_pm", p);
                    }
                }).create();
    }

    public void refresh() {
        // The body shows a placeholder until get_message answers.
        body.setText(R.string.receiving_from_server);
        ArrayList<Object> p = new ArrayList<Object>();
        p.add(pm.getMsgid());
        // get_message takes the message id, then the box id.
        p.add(pm.getBoxId());
        engine.call("get_message", p);
    }

    public void parseCallBack(List list) {
        // Layout of the list: index 0 is the method name, 1 the answer, 2 the engine's success
        // flag.
        Object r = list.get(1);
        // Short-circuit: when the flag is false, r is not cast, so a plain text error can still
        // reach the toast below.
        if (!(Boolean) list.get(2) || Boolean.FALSE.equals(((HashMap) r).get("result"))) {
            String err = r instanceof HashMap ? TapatalkEngine.str(((HashMap) r).get("result_text")) : (String) r;
            Toast.makeText(baseContext, err, Toast.LENGTH_LONG).show();
            return;
        }
        // A successful report_pm only shows a toast. Every other successful answer is treated as
        // get_message.
        if ("report_pm".equals(list.get(0))) {
            Toast.makeText(baseContext, R.string.pm_reported, Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap m = (HashMap) r;
        pm.setSender(TapatalkEngine.str(m.get("msg_from")));
        pm.setSubject(TapatalkEngine.str(m.get("msg_subject")));
        pm.setBody(TapatalkEngine.str(m.get("text_body")));
        pm.setIconUrl(TapatalkEngine.str(m.get("icon_url")));
        pm.setDate((Date) m.get("sent_date"));
        // The recipients are replaced, not appended. msg_to is an array of structs, each with a
        // username.
        pm.getMsgTo().clear();
        for (Object o : (Object[]) m.get("msg_to")) {
            pm.getMsgTo().add(TapatalkEngine.str(((HashMap) o).get("username")));
        }
        // The box follows from the recipients: if my name is among them the message counts as
        // inbox, otherwise as sent.
        pm.setBoxId(pm.getMsgTo().contains(me()) ? "inbox" : "sent");
        show();
    }

    /**
     * Marks the adapter cancelled and hides the full-screen view.
     */
    public void destory() {
        setOpCancel(true);
        full.hide();
    }

    /**
     * No rows; the screen is built directly in the constructor.
     */
    public int getCount() {
        return 0;
    }

    public Object getItem(int position) {
        return pm;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
