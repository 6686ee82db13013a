/*
 * Builds a bold white section title on the theme's section color.
 */
package com.syledor.tapatalkmuslmah.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.util.ThemeUtil;

/** A section title row of a list. */
public class Subsectiontitle {
    public static TextView getSubSectionTitle(Context c) {
        TextView t = new TextView(c);
        int pad = (int) (4 * c.getResources().getDisplayMetrics().density);
        // Left padding is 8dp, and the other sides 4dp.
        t.setPadding(pad * 2, pad, pad, pad);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(Color.WHITE);
        // ThemeUtil supplies a color resource id, which getColor resolves.
        t.setBackgroundColor(c.getResources().getColor(ThemeUtil.getSectionTitleColor(c)));
        return t;
    }
}
