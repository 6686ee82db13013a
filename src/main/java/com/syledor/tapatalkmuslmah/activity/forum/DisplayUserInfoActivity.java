/*
 * Shows a member's profile: onCreate builds a column with a default avatar and text rows, shows
 * the name from the extra at once and requests get_user_info for it. callBack fills the rows from
 * the returned map, or shows the error in a toast. When the map has an icon_url, a background
 * thread fetches the picture and the avatar is replaced on the UI thread. isOpCancel reports true
 * once the activity is finishing.
 */
package com.syledor.tapatalkmuslmah.activity.forum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;
import com.syledor.tapatalkmuslmah.util.ThemeUtil;
import com.syledor.tapatalkmuslmah.util.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** A member's profile (extras forumStatus, iconusername): avatar, name, posts, registration, last activity. */
public class DisplayUserInfoActivity extends Activity implements CallBackInterface {
    private ImageView avatar;
    private TextView name, posts, registered, lastActive, text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtil.setTheme(this);
        super.onCreate(savedInstanceState);
        String user = getIntent().getStringExtra("iconusername");
        setTitle(user);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(16, 16, 16, 16);
        avatar = new ImageView(this);
        avatar.setImageResource(R.drawable.default_avatar);
        // Layout sizes here and the padding above are raw pixels, not density-scaled.
        ll.addView(avatar, new LinearLayout.LayoutParams(128, 128));
        name = add(ll, 22);
        name.setText(user);
        posts = add(ll, 16);
        registered = add(ll, 16);
        lastActive = add(ll, 16);
        text = add(ll, 16);
        setContentView(ll);
        ArrayList<Object> p = new ArrayList<Object>();
        p.add(user);
        new TapatalkEngine(this, (ForumStatus) getIntent().getSerializableExtra("forumStatus"), this)
                .call("get_user_info", p);
    }

    private TextView add(LinearLayout ll, float size) {
        TextView tv = new TextView(this);
        tv.setTextSize(size);
        ll.addView(tv);
        return tv;
    }

    private String date(Object d) {
        // A missing or non-Date value gives an empty string, so that label shows no time.
        return d instanceof Date ? DateFormat.getDateTimeInstance().format((Date) d) : "";
    }

    public void callBack(ArrayList list) {
        Object r = list.get(1);
        // list.get(2) is the success flag and list.get(1) the payload; a failed call, or a result
        // of exactly FALSE, shows the result_text, or the payload when it is a string, and leaves
        // the rows as they are. A missing result counts as success.
        if (!(Boolean) list.get(2) || Boolean.FALSE.equals(((HashMap) r).get("result"))) {
            Toast.makeText(this, r instanceof HashMap ? TapatalkEngine.str(((HashMap) r).get("result_text"))
                    : (String) r, Toast.LENGTH_LONG).show();
            return;
        }
        HashMap m = (HashMap) r;
        name.setText(TapatalkEngine.str(m.get("display_name")));
        // post_count is passed as the format argument of the string resource.
        posts.setText(getString(R.string.profile_posts, m.get("post_count")));
        registered.setText(getString(R.string.profile_registered, date(m.get("reg_time"))));
        lastActive.setText(getString(R.string.profile_last_active, date(m.get("last_activity_time"))));
        text.setText(TapatalkEngine.str(m.get("display_text")));
        final String url = TapatalkEngine.str(m.get("icon_url"));
        // A missing or empty icon_url skips the download and keeps the default avatar.
        if (url != null && url.length() > 0) {
            new Thread() {
                public void run() {
                    // The image is fetched off the UI thread; views may only be changed on it,
                    // hence runOnUiThread below.
                    final Bitmap b = Util.getRemotePic(url);
                    // When no picture comes back, the default avatar stays.
                    if (b != null) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                avatar.setImageBitmap(b);
                            }
                        });
                    }
                }
            }.start();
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
