/*
 * Helpers shared by the forum screen tests. Before each test the stub servers are started and
 * Util's cache is cleared. open() builds a ForumNavigationActivity the way the app starts it, and
 * the other helpers read or drive that activity's list. Rows are read through activeAdapter, which
 * holds the list on show, while subAdapter supplies the header and signals that the first load has
 * finished.
 */
package com.syledor.tapatalkmuslmah.forum;

import static com.syledor.tapatalkmuslmah.StubServers.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.StubServers;
import com.syledor.tapatalkmuslmah.activity.ForumNavigationActivity;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.bean.Topic;
import com.syledor.tapatalkmuslmah.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Opens the forum screen as the app does (Util.openForum*) and reads its list. */
abstract class ForumBase {
    /**
     * The first stub forum's address, the forum that most tests open.
     */
    static final String A = "http://127.0.0.1/";

    @Before
    public void stubs() {
        StubServers.start();
        // Runs before each test, so results cached by an earlier test are not reused.
        Util.cleanCache();
    }

    static ForumNavigationActivity open(String url, String user, String pass, HashMap<String, String> ids)
            throws InterruptedException {
        TapatalkForum tf = new TapatalkForum();
        tf.setUrl(url);
        tf.setName("Forum");
        tf.setUserName(user);
        tf.setPassword(pass);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ForumStatus fs = ForumStatus.initialForumStatus(from, tf);
        // With no ids the forum opens at its top level. With ids such as tid or fid it goes
        // straight to a topic or a forum.
        if (ids == null) {
            Util.openForumByUrl(from, fs, false);
        } else {
            Util.openForumByIds(from, fs, ids, false);
        }
        // Util only starts an intent, which Robolectric records; building the activity from that
        // intent runs the screen.
        Intent i = shadowOf(from).getNextStartedActivity();
        final ForumNavigationActivity a = Robolectric.buildActivity(ForumNavigationActivity.class, i).setup().get();
        // Loading is asynchronous, so this waits until the first rows have arrived.
        waitFor(() -> a.subAdapter != null && a.subAdapter.getCount() > 0);
        return a;
    }

    static ShadowActivity sh(Activity a) {
        return shadowOf(a);
    }

    /** The texts of each row of the shown list. */
    static ArrayList<String> rows(ForumNavigationActivity a) {
        ArrayList<String> r = new ArrayList<String>();
        ListAdapter ad = a.activeAdapter;
        // A null convertView makes the adapter build a fresh row every time.
        for (int i = 0; i < ad.getCount(); i++) r.add(text(ad.getView(i, null, a.list)));
        return r;
    }

    /** The row numbers of the topics in the shown list (a sponsored row sits among each page). */
    static ArrayList<Integer> topicRows(ForumNavigationActivity a) {
        ArrayList<Integer> r = new ArrayList<Integer>();
        for (int i = 0; i < a.activeAdapter.getCount(); i++) if (a.activeAdapter.getItem(i) instanceof Topic) r.add(i);
        return r;
    }

    static String header(ForumNavigationActivity a) {
        return ((TextView) a.subAdapter.llay.getChildAt(0)).getText().toString();
    }

    /** A tap on item n of the shown list (after its header). */
    static void tap(ForumNavigationActivity a, int n) {
        // The list's positions count its header views, so n is shifted past them; the id passed is
        // n.
        a.list.performItemClick(null, n + a.list.getHeaderViewsCount(), n);
    }

    /** A layout pass on a tall screen: the list shows every row and asks for the next page. */
    static void layout(ForumNavigationActivity a) {
        // Measure comes before layout, so the list has its 480 by 6000 size when it places rows.
        a.list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        a.list.layout(0, 0, 480, 6000);
    }

    static String text(View v) {
        // Hidden TextViews count as empty, and views that are neither TextViews nor groups give an
        // empty string.
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
        String s = "";
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                // Non-empty texts are joined with a bar, so a row of "Chat topic 27" and "bob · 0
                // replies" reads "Chat topic 27|bob · 0 replies".
                if (t.length() > 0) s += (s.length() > 0 ? "|" : "") + t;
            }
        }
        return s;
    }
}
