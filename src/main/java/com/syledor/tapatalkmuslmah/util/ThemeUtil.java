package com.syledor.tapatalkmuslmah.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkmuslmah.ui.Subsectiontitle;

/** Light or dark look, chosen in the settings. */
public class ThemeUtil {
    public static void setTheme(Activity act) {
        act.setTheme(TapPreferenceActivity.isLightTheme(act) ? R.style.AppTheme_Light : R.style.AppTheme);
    }

    /** A colour resource id. */
    public static int getSectionTitleColor(Context c) {
        return TapPreferenceActivity.isLightTheme(c) ? android.R.color.darker_gray : android.R.color.background_dark;
    }

    public static void setListViewStyle(ListView lv, Activity act) {
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setBackgroundColor(TapPreferenceActivity.isLightTheme(act) ? Color.WHITE : Color.BLACK);
    }

    public static TextView getSectionTitle(Activity act) {
        return Subsectiontitle.getSubSectionTitle(act);
    }
}
