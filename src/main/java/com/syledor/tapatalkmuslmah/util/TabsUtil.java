package com.syledor.tapatalkmuslmah.util;

import android.app.Activity;
import android.widget.TabHost;

public class TabsUtil {
    /** Sets the tab's label and icon; the caller adds the tab. */
    public static void getTab(TabHost.TabSpec spec, String label, int iconRes, Activity act, TabHost host) {
        spec.setIndicator(label, act.getResources().getDrawable(iconRes));
    }
}
