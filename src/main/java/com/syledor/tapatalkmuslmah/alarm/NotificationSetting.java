package com.syledor.tapatalkmuslmah.alarm;

import android.content.Context;
import android.preference.PreferenceManager;

/** The notifications switch of the settings screen (on by default). */
public class NotificationSetting {
    public static boolean getNotificationFlag(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("notification", true);
    }
}
