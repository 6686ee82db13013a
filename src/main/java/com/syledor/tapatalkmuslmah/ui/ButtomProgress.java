/*
 * Builds a centered list footer holding a small spinning progress bar.
 */
package com.syledor.tapatalkmuslmah.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/** List footer showing that more rows are loading. */
public class ButtomProgress {
    public static LinearLayout get(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setGravity(Gravity.CENTER);
        // pad is 8dp converted to pixels by the screen density.
        int pad = (int) (8 * c.getResources().getDisplayMetrics().density);
        l.setPadding(pad, pad, pad, pad);
        l.addView(new ProgressBar(c, null, android.R.attr.progressBarStyleSmall));
        return l;
    }
}
