/*
 * Writes a private message: three fields are filled from the extras of the same names, and the
 * send button splits the recipients and calls create_message through one engine made in onCreate,
 * whose answer reaches callBack. On success callBack toasts, returns RESULT_OK and closes;
 * otherwise it shows the server's result_text or the error string and keeps the form for another
 * try.
 */
package com.syledor.tapatalkmuslmah.activity.forum;

import android.app.Activity;
import android.os.Bundle;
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
import java.util.HashMap;

/** Writes a private message (extras forumStatus, to, subject, body, pmid for a reply); RESULT_OK once sent. */
public class PMComposeActivity extends Activity implements CallBackInterface {
    private EditText to, subject, body;
    private TapatalkEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        setTitle(R.string.pm_compose_title);
        // One engine serves every press of send.
        engine = new TapatalkEngine(this, (ForumStatus) getIntent().getSerializableExtra("forumStatus"), this);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        to = field(ll, "to", R.string.pm_to_hint);
        subject = field(ll, "subject", R.string.pm_subject_hint);
        body = field(ll, "body", R.string.pm_body_hint);
        body.setMinLines(5);
        Button send = new Button(this);
        send.setText(R.string.pm_send);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<Object> names = new ArrayList<Object>();
                // Names are split on commas, trimmed and blanks dropped: "ann, ,bob," gives [ann,
                // bob]; an empty field still sends an empty list.
                for (String n : to.getText().toString().split(",")) {
                    if (n.trim().length() > 0) names.add(n.trim());
                }
                ArrayList<Object> p = new ArrayList<Object>();
                p.add(names);
                p.add(subject.getText().toString());
                p.add(body.getText().toString());
                // For a reply, 1 and the pmid follow the body, giving names, subject, body, 1,
                // pmid.
                if (getIntent().hasExtra("pmid")) {
                    p.add(1);
                    p.add(getIntent().getStringExtra("pmid"));
                }
                engine.call("create_message", p);
            }
        });
        ll.addView(send);
        setContentView(ll);
    }

    private EditText field(LinearLayout ll, String extra, int hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        // A missing extra leaves the field empty.
        e.setText(getIntent().getStringExtra(extra));
        ll.addView(e);
        return e;
    }

    public void callBack(ArrayList list) {
        Object r = list.get(1);
        // Success needs both the success flag and a result of exactly TRUE; the payload is cast to
        // a map only when the flag is true.
        if ((Boolean) list.get(2) && Boolean.TRUE.equals(((HashMap) r).get("result"))) {
            Toast.makeText(this, R.string.pm_sent, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, r instanceof HashMap ? TapatalkEngine.str(((HashMap) r).get("result_text"))
                    : (String) r, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isOpCancel() {
        return isFinishing();
    }

    public void setOpCancel(boolean isOpCanceled) {
    }

    public void updateSubclassDialog(int tag) {
    }
}
