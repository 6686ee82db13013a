/*
 * Provides shared helpers for thread-screen tests. fs() builds a ForumStatus for a forum URL and
 * runs get_config and, when a user is given, login as blocking calls before any activity starts.
 * open() starts ThreadActivity with topic and post extras and waits until a page is loaded. The
 * dialog helpers act on the latest AlertDialog, so they must follow the click that shows it.
 * compose() stores the composer request and activity in the static req and compose fields, which
 * field() and send() read, so send() needs an earlier compose().
 */
package com.syledor.tapatalkmuslmah.thread;

import static com.syledor.tapatalkmuslmah.StubServers.waitFor;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.syledor.tapatalkmuslmah.StubServers;
import com.syledor.tapatalkmuslmah.activity.forum.*;
import com.syledor.tapatalkmuslmah.bean.*;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.util.*;

import org.robolectric.*;
import org.robolectric.shadows.*;

/** ThreadActivity started as the forum screen does, on Forum A (only read) or B, as guest or user. */
abstract class ThreadBase {
    /**
     * Base URLs of the two forums: per the class note, A is only read and B takes changes.
     */
    static final String A = "http://127.0.0.1/", B = "http://127.0.0.2/board/";
    /**
     * Set by compose() and read by send() and field(); because they are static, they always hold
     * the last composer opened.
     */
    static Intent req;
    static CreateTopicActivity compose;

    static ForumStatus fs(String url, String user, String pass) throws Exception {
        StubServers.start();
        TapatalkForum f = new TapatalkForum();
        f.setUrl(url);
        f.setUserName(user);
        f.setPassword(pass);
        ForumStatus fs = ForumStatus.initialForumStatus(RuntimeEnvironment.getApplication(), f);
        fs.setConfig((HashMap) call(fs, "get_config"));
        if (user != null) {
            // The login answer is also passed to setConfig, after the get_config answer.
            fs.setConfig((HashMap) call(fs, "login", user, pass));
            fs.setLogin(true);
        }
        return fs;
    }

    static ThreadActivity open(ForumStatus fs, String tid, String pid) throws Exception {
        Intent i = new Intent().putExtra("forumStatus", fs).putExtra("topic_id", tid).putExtra("post_id", pid);
        ThreadActivity a = Robolectric.buildActivity(ThreadActivity.class, i).setup().get();
        waitFor(() -> a.mThreadAdapter.getCount() > 1); // a page is shown
        return a;
    }

    static Object call(ForumStatus fs, String method, Object... p) throws Exception {
        // The varargs become the parameter list of a blocking call; for example, call(fs, "login",
        // user, pass) sends [user, pass].
        return TapatalkEngine.callSync(fs, method, Arrays.asList(p));
    }

    static void toast(String t) throws InterruptedException {
        waitFor(() -> t.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String text(ThreadActivity a, int id) {
        return text(a.findViewById(id));
    }

    static String row(ThreadActivity a, int n) {
        return text(a.mThreadAdapter.getView(n, null, a.threadList));
    }

    static String text(View v) {
        // Walks the tree depth first and appends each TextView's text followed by '|'. A header
        // row holding 'Long thread\nPage 1 of 3' gives 'Long thread\nPage 1 of 3|'. Groups add
        // only their children's text.
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    static AlertDialog dlg() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void choose(String label) {
        CharSequence[] items = shadowOf(dlg()).getItems();
        // Clicks the first item whose label starts with the prefix, so a short label can match a
        // longer item; if none matches, the test fails and lists the items.
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(label)) {
                shadowOf(dlg()).clickOnItem(i);
                return;
            }
        fail(label + " not in " + Arrays.toString(items));
    }

    static void action(ThreadActivity a, int row, String label) {
        // Clicking a post row opens its action dialog, from which choose() picks the labelled
        // entry.
        a.threadList.performItemClick(null, row, row);
        choose(label);
    }

    /** Types text (unless null) into field n of the newest dialog, then presses a button. */
    static void press(int which, int n, String text) {
        View v = shadowOf(dlg()).getView();
        // If the dialog's view is itself an EditText, n is ignored; otherwise n picks a child of
        // its layout.
        if (text != null) ((EditText) (v instanceof EditText ? v : ((ViewGroup) v).getChildAt(n))).setText(text);
        dlg().getButton(which).performClick();
        // Runs the work posted by the button's handler so that callers can assert at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EditText compose(ThreadActivity a) throws Exception {
        // The composer is started for a result, possibly after background work, so the helper
        // waits until such a request is pending.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        req = shadowOf(a).getNextStartedActivityForResult().intent;
        compose = Robolectric.buildActivity(CreateTopicActivity.class, req).setup().get();
        return (EditText) field(1);
    }

    static View field(int n) {
        // Children of the first child of the composer's content view, by position: 0 is the title,
        // 1 is the body and 2 is the send control, as the tests use them.
        return ((ViewGroup) ((ViewGroup) compose.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(n);
    }

    static void send(ThreadActivity a, String body) throws Exception {
        ((EditText) field(1)).setText(body);
        field(2).performClick();
        // A blank body is refused with a toast and the composer stays open, so there is no result
        // to deliver.
        if (body.trim().length() == 0) return;
        waitFor(() -> compose.isFinishing());
        // Robolectric does not return the result on its own, so it is passed back with the
        // original request.
        shadowOf(a).receiveResult(req, shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
    }
}
