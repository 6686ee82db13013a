package com.syledor.tapatalkmuslmah.adapter.forum;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.DisplayUserInfoActivity;
import com.syledor.tapatalkmuslmah.ui.GifImageView;
import com.syledor.tapatalkmuslmah.util.AvatarTool;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Who's online: fills the container with "N members and M guests online" and a row per member. */
public class WhosOnlineAdapter extends ForumRootAdapter {
    private LinearLayout container;
    private Object[] users = new Object[0];
    private int members, guests;

    public WhosOnlineAdapter(Activity baseContext, String forumUrl, LinearLayout container) {
        super(baseContext, forumUrl);
        this.container = container;
        if (container.getParent() instanceof ViewAnimator) {
            ((ViewAnimator) container.getParent()).setDisplayedChild(MoreAdapter.ONLINEINMORE);
        }
        refresh();
    }

    public void refresh() {
        engine.call("get_online_users", new ArrayList<Object>());
    }

    public void parseCallBack(List list) {
        if (!(Boolean) list.get(2)) {
            Toast.makeText(baseContext, R.string.forum_error_msg, Toast.LENGTH_LONG).show();
            return;
        }
        HashMap m = (HashMap) list.get(1);
        users = (Object[]) m.get("list");
        members = (Integer) m.get("member_count");
        guests = (Integer) m.get("guest_count");
        updateIcons();
    }

    /** Rebuilds the rows; avatars already loaded show at once. */
    public void updateIcons() {
        container.removeAllViews();
        LinearLayout rows = new LinearLayout(baseContext);
        rows.setOrientation(LinearLayout.VERTICAL);
        TextView head = new TextView(baseContext);
        head.setText(baseContext.getString(R.string.online_count, members, guests));
        head.setPadding(8, 8, 8, 8);
        rows.addView(head);
        for (int i = 0; i < users.length; i++) {
            rows.addView(getView(i, null, rows));
        }
        ScrollView sv = new ScrollView(baseContext);
        sv.addView(rows);
        container.addView(sv);
    }

    public int getCount() {
        return users.length;
    }

    public Object getItem(int position) {
        return users[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final HashMap u = (HashMap) users[position];
        LinearLayout row = new LinearLayout(baseContext);
        row.setPadding(8, 4, 8, 4);
        GifImageView icon = new GifImageView(baseContext);
        row.addView(icon, new LinearLayout.LayoutParams(48, 48));
        AvatarTool.showAvatar(baseContext, this, icon, TapatalkEngine.str(u.get("icon_url")), position, null);
        TextView tv = new TextView(baseContext);
        tv.setPadding(8, 0, 0, 0);
        tv.setText(TapatalkEngine.str(u.get("display_name")) + "\n" + TapatalkEngine.str(u.get("display_text")));
        row.addView(tv);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(baseContext, DisplayUserInfoActivity.class);
                intent.putExtra("forumStatus", forumStatus);
                intent.putExtra("iconusername", TapatalkEngine.str(u.get("username")));
                baseContext.startActivity(intent);
            }
        });
        return row;
    }
}
