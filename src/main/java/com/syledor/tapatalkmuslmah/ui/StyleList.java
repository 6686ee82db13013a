/*
 * Builds a ListView with a transparent cache color hint.
 */
package com.syledor.tapatalkmuslmah.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.ListView;

/** The app's plain list view. */
public class StyleList {
    public static ListView get(Context c) {
        ListView lv = new ListView(c);
        // A transparent hint keeps scrolling from painting an opaque color over the background.
        lv.setCacheColorHint(Color.TRANSPARENT);
        return lv;
    }
}
