// Plain stand-in for the GCM client library's GCMRegistrar (the library is not on Maven Central).
// There is no push service: register() makes a registration id itself and keeps it in SharedPreferences,
// so the app's server registration call runs on the next start.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
    }

    public static void checkDevice(Context c) {
    }

    public static void checkManifest(Context c) {
    }

    public static String getRegistrationId(Context c) {
        return prefs(c).getString("regId", "");
    }

    public static void register(Context c, String... senderIds) {
        prefs(c).edit().putString("regId", UUID.randomUUID().toString()).commit();
    }

    public static boolean isRegisteredOnServer(Context c) {
        return false;
    }

    public static void onDestroy(Context c) {
    }
}
