/*
 * Builds a centered text row with the no-topic drawable above the message, for a forum list that
 * has no topics.
 */
package com.syledor.tapatalkmuslmah.bean;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.activity.R;

import java.io.Serializable;

/** The row shown in place of topics when a forum has none. */
public class NoTopicView implements Serializable {
    public View getItemView(Activity act) {
        TextView tv = new TextView(act);
        tv.setGravity(Gravity.CENTER);
        // Padding is 40 raw pixels top and bottom, not scaled by screen density.
        tv.setPadding(0, 40, 0, 40);
        tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.message_no_topic, 0, 0);
        tv.setText(R.string.forum_no_topic);
        return tv;
    }
}
