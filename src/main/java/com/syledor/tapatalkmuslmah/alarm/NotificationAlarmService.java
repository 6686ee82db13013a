package com.syledor.tapatalkmuslmah.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.syledor.tapatalkmuslmah.TapatalkApp;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.directory.EntryActivity;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.sqlhelper.FavoriateSqlHelper;
import com.syledor.tapatalkmuslmah.util.Prefs;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Notification pings: a repeating inexact alarm wakes this receiver, which logs in to each favorite forum
 * with saved credentials and notifications on, reads its inbox statistics and posts one notification
 * when there is news.
 */
public class NotificationAlarmService extends BroadcastReceiver {
    static final String CHANNEL = "forum_news";

    public static void setupPings(Context ctx) {
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, NotificationAlarmService.class),
                PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, pi);
    }

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        if (!NotificationSetting.getNotificationFlag(ctx)) {
            return;
        }
        final PendingResult result = goAsync();
        new Thread() {
            public void run() {
                try {
                    check(ctx.getApplicationContext());
                } finally {
                    result.finish();
                }
            }
        }.start();
    }

    static void check(Context ctx) {
        SharedPreferences prefs = Prefs.get(ctx);
        ArrayList<TapatalkForum> forums = new FavoriateSqlHelper(ctx, TapatalkApp.database_name, null,
                Integer.parseInt(TapatalkApp.database_version)).getFavrivate();
        int pms = 0, topics = 0;
        String names = "";
        for (TapatalkForum f : forums) {
            // Same defaults as the favorites list: an id flag decides, else a missing url flag counts as on.
            String id = f.getId();
            boolean pm = prefs.contains(id + "|notification") ? prefs.getBoolean(id + "|notification", false)
                    : prefs.getBoolean(f.getUrl() + "|notification", true);
            boolean sub = prefs.getBoolean(id + "|sub_notification", true);
            String user = prefs.getString(id + "|username", f.getUserName());
            String password = prefs.getString(id + "|password", f.getPassword());
            if (!(pm || sub) || user == null || user.length() == 0 || password == null || password.length() == 0) {
                continue;
            }
            try {
                ForumStatus fs = ForumStatus.initialForumStatus(ctx, f);
                ArrayList params = new ArrayList();
                params.add(user.getBytes("UTF-8"));
                params.add(password.getBytes("UTF-8"));
                TapatalkEngine.callSync(fs, "login", params);
                HashMap stat = (HashMap) TapatalkEngine.callSync(fs, "get_inbox_stat", new ArrayList());
                int p = pm ? count(stat.get("inbox_unread_count")) : 0;
                int t = sub ? count(stat.get("subscribed_topic_unread_count")) : 0;
                if (p + t > 0) {
                    pms += p;
                    topics += t;
                    names += (names.length() > 0 ? ", " : "") + f.getName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (names.length() > 0) {
            notify(ctx, ctx.getString(R.string.dir_notify_text, pms, topics, names));
        }
    }

    private static int count(Object v) {
        return v instanceof Integer ? (Integer) v : v == null ? 0 : Integer.parseInt(TapatalkEngine.str(v));
    }

    private static void notify(Context ctx, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, ctx.getString(R.string.dir_notify_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(ctx, CHANNEL);
        } else {
            b = new Notification.Builder(ctx);
        }
        Intent open = new Intent(ctx, EntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nm.notify(1, b.setSmallIcon(R.drawable.icon).setContentTitle(ctx.getString(R.string.dir_notify_title))
                .setContentText(text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE)).build());
    }
}
