/*
 * Saves two favourite forums with alice's credentials and has bob send a message on Forum A
 * through TapatalkEngine. It then schedules pings with NotificationAlarmService.setupPings, fires
 * the one alarm through Robolectric's alarm shadow and reads the notification shadow. Forum B, at
 * the second loopback address, gets no message, so a single notification naming only Forum A is
 * expected.
 */
package com.syledor.tapatalkmuslmah.extra;

import static com.syledor.tapatalkmuslmah.StubServers.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.syledor.tapatalkmuslmah.StubServers;
import com.syledor.tapatalkmuslmah.TapatalkApp;
import com.syledor.tapatalkmuslmah.alarm.NotificationAlarmService;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.sqlhelper.FavoriateSqlHelper;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** A ping over two favorite forums, one with an unread message (Forum A) and one without (Forum B). */
@RunWith(RobolectricTestRunner.class)
public class PingTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Saves the forum with alice's credentials to the favourites table and returns it as the
     * source for a ForumStatus.
     */
    TapatalkForum favorite(String id, String name, String url) {
        TapatalkForum f = new TapatalkForum();
        f.setId(id);
        f.setName(name);
        f.setUrl(url);
        f.setUserName("alice");
        f.setPassword("alicepass");
        new FavoriateSqlHelper(app, TapatalkApp.database_name, null, 1).saveFavoriate(f);
        return f;
    }

    @Test
    public void pingNotifiesOnlyTheForumWithNews() throws Exception {
        StubServers.start();
        // bob writes to alice on Forum A, so A has an unread message whatever ran before
        ForumStatus a = ForumStatus.initialForumStatus(app, favorite("9701", "Forum A", "http://127.0.0.1/"));
        // bob logs in on A's status first, so the message is sent as bob; its recipients go as an
        // array.
        TapatalkEngine.callSync(a, "login", Arrays.asList("bob", "bobpass"));
        TapatalkEngine.callSync(a, "create_message", Arrays.asList(new Object[]{"alice"}, "Ping", "News"));
        favorite("9702", "Forum B", "http://127.0.0.2/board/");

        NotificationAlarmService.setupPings(app);
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        // One alarm covers both favourites.
        assertEquals(1, am.getScheduledAlarms().size());
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // Firing the scheduled alarm starts the ping.
        am.fireAlarm(am.peekNextScheduledAlarm());
        waitFor(() -> nm.size() > 0); // posted once, after both forums are checked
        assertEquals(1, nm.size());
        String text = nm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
        // The text doubles as the failure message, and its ending names the forum that has news.
        assertTrue(text, text.endsWith(": Forum A"));
    }
}
