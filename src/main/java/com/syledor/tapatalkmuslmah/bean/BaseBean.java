package com.syledor.tapatalkmuslmah.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

/** A list bean with an icon that Util.BitMapLoader fills in. */
public class BaseBean implements Serializable {
    String id;
    String name;
    private transient Bitmap icon;
    private String localIconUri;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public String getLocalIconUri() {
        return localIconUri;
    }

    public void setLocalIconUri(String localIconUri) {
        this.localIconUri = localIconUri;
    }

    /** A row built in code: icon, title, subtitle. convertView is reused when it is such a row. */
    static LinearLayout row(Context c, View convertView, Bitmap icon, String title, String sub) {
        LinearLayout row;
        if (convertView != null && "beanRow".equals(convertView.getTag())) {
            row = (LinearLayout) convertView;
        } else {
            int pad = (int) (6 * c.getResources().getDisplayMetrics().density);
            row = new LinearLayout(c);
            row.setTag("beanRow");
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.addView(new ImageView(c), new LinearLayout.LayoutParams(pad * 7, pad * 7));
            LinearLayout col = new LinearLayout(c);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(pad, 0, 0, 0);
            TextView t = new TextView(c);
            t.setTextSize(17);
            col.addView(t);
            TextView s = new TextView(c);
            s.setTextSize(12);
            col.addView(s);
            row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        ((ImageView) row.getChildAt(0)).setImageBitmap(icon);
        LinearLayout col = (LinearLayout) row.getChildAt(1);
        ((TextView) col.getChildAt(0)).setText(title);
        ((TextView) col.getChildAt(1)).setText(sub);
        return row;
    }
}
