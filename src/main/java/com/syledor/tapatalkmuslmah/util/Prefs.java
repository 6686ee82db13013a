package com.syledor.tapatalkmuslmah.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's preferences are the default shared preferences. */
public class Prefs {
    public static SharedPreferences get(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }
}
