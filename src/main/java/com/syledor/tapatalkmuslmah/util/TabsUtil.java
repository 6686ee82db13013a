package com.syledor.tapatalkmuslmah.util;

import android.app.Activity;
import android.view.View;
import android.widget.TabHost;

public class TabsUtil {
    /** Sets the tab's label and icon; the caller adds the tab. */
    public static void getTab(TabHost.TabSpec spec, String label, int iconRes, Activity act, TabHost host) {
        spec.setIndicator(label, act.getResources().getDrawable(iconRes));
    }

    /** Adds a tab labelled labelRes whose content is the given view. */
    public static void initialTab(TabHost host, Activity act, int labelRes, final View content) {
        String label = act.getString(labelRes);
        host.addTab(host.newTabSpec(label).setIndicator(label).setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return content;
            }
        }));
    }
}
