/*
 * Holds app-wide static settings and, on startup, points Util's cache locations at folders inside
 * the app's cache directory. Util's fields are set in onCreate, so they are in place before any
 * activity starts.
 */
package com.syledor.tapatalkmuslmah;

import android.app.Application;

import com.syledor.tapatalkmuslmah.util.Util;

import java.io.File;

public class TapatalkApp extends Application {
    public static String database_name = "favorite_forums.db";
    public static String database_version = "1";
    public static String rate_url = "market://details?id=com.syledor.tapatalkmuslmah.activity";
    /** Base URL of the forum directory service (one setting). */
    public static String directory_url = System.getProperty("tapatalk.directory", "http://127.0.0.1:8470/");

    @Override
    public void onCreate() {
        super.onCreate();
        File root = getCacheDir();
        Util.cacheRoot = root;
        // The paths are joined as strings. The logo paths end with a slash, but remoteImageCache
        // does not.
        Util.accountsLogo = root + "/longterm/accountsLogo/";
        Util.favoriteForumLogo = root + "/longterm/forumLogo/";
        Util.remoteImageCache = root + "/longterm/remoteImage";
    }
}
