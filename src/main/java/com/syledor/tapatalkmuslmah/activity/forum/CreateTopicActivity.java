/*
 * Lets the user reply to or edit a post and sends it with TapatalkEngine, which delivers the
 * answer to callBack. onCreate fills subject and body from the extras and places the cursor. send
 * checks the body, builds the parameters in the order the chosen method needs and shows a progress
 * dialog, which callBack dismisses. On success callBack finishes with RESULT_OK; for a reply whose
 * state is 0 it also returns the new post as a map.
 */
package com.syledor.tapatalkmuslmah.activity.forum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Reply (modifytype 2: reply_post) or edit (modifytype 5: save_raw_post) of a post. RESULT_OK on
 * success; a visible reply comes back as the "post" extra in get_thread's POST form.
 */
public class CreateTopicActivity extends Activity implements CallBackInterface {
    private ForumStatus forumStatus;
    private EditText subject, body;
    private int type;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        forumStatus = (ForumStatus) i.getSerializableExtra("forumStatus");
        // A missing extra gives 2, so any value other than 5 is handled as a reply.
        type = i.getIntExtra("modifytype", 2);
        subject = new EditText(this);
        subject.setHint(R.string.thread_subject);
        subject.setText(i.getStringExtra("posttitle"));
        body = new EditText(this);
        body.setHint(R.string.thread_body);
        body.setGravity(Gravity.TOP);
        // An edit starts from the post's own text, a reply from any quoted text.
        String text = i.getStringExtra(type == 5 ? "postcontent" : "quotecontent");
        if (text != null) {
            body.setText(text);
            // The cursor goes to firstQuotePosition but never past the end, since setSelection
            // throws beyond it: with 10 characters and a position of 25 it lands at 10; a missing
            // extra puts it at the end.
            body.setSelection(Math.min(i.getIntExtra("firstQuotePosition", text.length()), text.length()));
        }
        Button send = new Button(this);
        send.setText(R.string.thread_send);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send();
            }
        });
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        l.addView(subject);
        // Height 0 with weight 1 lets the body take all space left between the subject and the
        // button.
        l.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        l.addView(send);
        setContentView(l);
    }

    void send() {
        String text = body.getText().toString();
        // A blank or whitespace-only body stops here before any request; an empty subject is still
        // sent.
        if (text.trim().length() == 0) {
            Toast.makeText(this, R.string.thread_empty_body, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<Object> para = new ArrayList<Object>();
        Intent i = getIntent();
        // An edit sends postid, subject, body; a reply sends forumid, topicid, subject, body.
        if (type == 5) {
            para.add(i.getStringExtra("postid"));
        } else {
            para.add(i.getStringExtra("forumid"));
            para.add(i.getStringExtra("topicid"));
        }
        para.add(subject.getText().toString());
        para.add(text);
        // progress is set before the call so callBack can dismiss it.
        progress = ProgressDialog.show(this, null, getString(R.string.sending_request_to_server));
        new TapatalkEngine(this, forumStatus, this).call(type == 5 ? "save_raw_post" : "reply_post", para);
    }

    public void callBack(ArrayList list) {
        progress.dismiss();
        // list.get(1) is the server's answer; anything but a map is shown as text through
        // String.valueOf.
        HashMap m = list.get(1) instanceof HashMap ? (HashMap) list.get(1) : null;
        if (m == null || !Boolean.TRUE.equals(m.get("result"))) {
            Toast.makeText(this, m == null ? String.valueOf(list.get(1)) : TapatalkEngine.str(m.get("result_text")),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent data = new Intent();
        // equals is false when state is missing or not an Integer, so then no post extra is added.
        if (type == 2 && Integer.valueOf(0).equals(m.get("state"))) {
            HashMap<String, Object> post = new HashMap<String, Object>();
            post.put("post_id", m.get("post_id"));
            // The body is HTML-escaped and its newlines become <br /> tags, so the returned post
            // carries HTML content as the server's posts do.
            post.put("post_content", TextUtils.htmlEncode(body.getText().toString()).replace("\n", "<br />"));
            post.put("post_author_name", forumStatus.getUser());
            post.put("post_time", new Date());
            post.put("can_edit", Boolean.TRUE);
            data.putExtra("post", post);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    public boolean isOpCancel() {
        return false;
    }

    public void setOpCancel(boolean cancel) {
    }

    public void updateSubclassDialog(int tag) {
    }
}
