/*
 * Base class of the directory screen tests: before each test it makes sure the stub servers run,
 * and its static helpers start EntryActivity and reach lists by walking view trees. row() asks the
 * adapter for a new view, so what it shows is the adapter's current data, whether or not the list
 * has been laid out again.
 */
package com.syledor.tapatalkmuslmah.directory;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.syledor.tapatalkmuslmah.StubServers;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.directory.EntryActivity;
import com.syledor.tapatalkmuslmah.activity.directory.network.TabNetworkActivityGroup;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the directory tests: start the app, find lists, read rows, wait for worker threads. */
abstract class DirBase {
    @Before
    public void stubs() {
        StubServers.start();
    }

    static EntryActivity start() {
        EntryActivity a = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // Advancing the main looper 2 s lets the splash timer run, so the tabs and their child
        // activities exist when tests look them up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // splash
        return a;
    }

    static TabNetworkActivityGroup network(EntryActivity a) {
        return (TabNetworkActivityGroup) a.getLocalActivityManager().getActivity(a.getString(R.string.network_tab));
    }

    static ListView list(Activity a) {
        return (ListView) find(a.getWindow().getDecorView());
    }

    private static View find(View v) {
        // Depth-first search for the first ListView; it does not descend into a ListView, and a
        // tree without one gives null.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof ListView) && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return v instanceof ListView ? v : null;
    }

    static View row(ListView l, int pos) {
        return l.getAdapter().getView(pos, null, l);
    }

    /** All texts of a view tree, joined by "|". */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            // The "|" goes only between two non-empty texts: children "a", "" and "b" give "a|b".
            s += (s.length() > 0 && t.length() > 0 ? "|" : "") + t;
        }
        return s;
    }

    static void click(ListView l, int pos) {
        // The position doubles as the row id, so listeners that read the id get the position.
        l.performItemClick(row(l, pos), pos, pos);
    }

    /** Presses OK on the latest dialog; its listener runs on the main looper. */
    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the app started last (from any of its screens). */
    static Intent next() {
        // getNextStartedActivity takes the intent off the queue, so each call gives the next one,
        // and null once none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
