/*
 * Shows the settings screen from the preferences_dir resource and offers static boolean readers of
 * the same stored values, so any code with a Context can read a setting without this screen. Each
 * reader passes its own fallback, used until the user stores a value: show_avatar and auto_add_fav
 * default to true, the others to false.
 */
package com.syledor.tapatalkmuslmah.activity.forum;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.syledor.tapatalkmuslmah.activity.R;

/** The app settings (res/xml/preferences_dir.xml) and static readers of them, defaults as in that file. */
public class TapPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_dir);
    }

    /**
     * Reads the default shared preferences, the store this screen writes, so each key here must
     * match the key in the XML.
     */
    private static boolean get(Context ctx, String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, def);
    }

    public static boolean isShowAvatar(Context ctx) {
        return get(ctx, "show_avatar", true);
    }

    public static boolean isEnableEnglish(Context ctx) {
        return get(ctx, "enable_english", false);
    }

    public static boolean isAutoAddFav(Context ctx) {
        return get(ctx, "auto_add_fav", true);
    }

    public static boolean isCloudAccount(Context ctx) {
        return get(ctx, "cloud_account", false);
    }

    public static boolean isLightTheme(Context ctx) {
        return get(ctx, "light_theme", false);
    }
}
