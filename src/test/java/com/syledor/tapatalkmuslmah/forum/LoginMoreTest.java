/*
 * Tests logging in and the forum screen's more tab. more() selects the second tab and takes its
 * activity from the local activity manager under the id "more", and moreRows() reads that tab's
 * row labels. The tests check that the rows follow the login and moderation flags. They also cover
 * logout, the login dialog for a favourite without credentials, a separate session per screen,
 * saved credentials with mark-read, and a failed login.
 */
package com.syledor.tapatalkmuslmah.forum;

import static com.syledor.tapatalkmuslmah.StubServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syledor.tapatalkmuslmah.TapatalkApp;
import com.syledor.tapatalkmuslmah.activity.ForumNavigationActivity;
import com.syledor.tapatalkmuslmah.activity.forum.TabMoreActivity;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.bean.Topic;
import com.syledor.tapatalkmuslmah.sqlhelper.FavoriateSqlHelper;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginMoreTest extends ForumBase {

    static TabMoreActivity more(ForumNavigationActivity a) {
        a.tabHost.setCurrentTab(1);
        return (TabMoreActivity) a.getLocalActivityManager().getActivity("more");
    }

    static ArrayList<String> moreRows(TabMoreActivity m) {
        ArrayList<String> r = new ArrayList<String>();
        // Labels are trimmed because the rows carry leading spaces.
        for (int i = 0; i < m.adapter.getCount(); i++) r.add(text(m.adapter.getView(i, null, null)).trim());
        return r;
    }

    @Test
    public void moreRowsFollowFlags() throws Exception {
        // A guest sees five rows and no Moderation; logging in as mod adds it.
        assertEquals("[Profile, Who's online, Search, Settings, Logout]", moreRows(more(open(A, null, null, null))).toString());
        assertTrue(moreRows(more(open(A, "mod", "modpass", null))).contains("Moderation"));
        // Forum B's plugin is too old for the moderation calls: dialog 47 says so
        ForumNavigationActivity b = open("http://127.0.0.2/board/", "mod", "modpass", null);
        TabMoreActivity m = more(b);
        ((ListView) m.container.getChildAt(0)).performItemClick(null, moreRows(m).indexOf("Moderation"), 0);
        assertEquals("This forum's plugin version has no moderation support.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void logoutFromMoreTab() throws Exception {
        final ForumNavigationActivity a = open(A, "mod", "modpass", null);
        // mod starts logged in with moderation rights.
        assertTrue(a.getForumStatus().isLogin() && a.getForumStatus().isCanModerate());
        final TabMoreActivity m = more(a);
        ListView l = (ListView) m.container.getChildAt(0);
        l.performItemClick(null, moreRows(m).indexOf("Logout"), 0);
        // After logout the session ends and the Moderation row is dropped; the forum list then
        // settles on its two top rows.
        waitFor(() -> !a.getForumStatus().isLogin() && !moreRows(m).contains("Moderation"));
        waitFor(() -> rows(a).size() == 2);
    }

    @Test
    public void loginAskedForWithoutCredentials() throws Exception {
        // as the me tab's directory search opens a forum ("account" true), saved as a favourite
        TapatalkForum tf = new TapatalkForum();
        tf.setId("9801");
        tf.setUrl(A);
        FavoriateSqlHelper favourites = new FavoriateSqlHelper(RuntimeEnvironment.getApplication(), TapatalkApp.database_name, null, 1);
        // The favourite is saved with an id and URL but no user name or password.
        favourites.saveFavoriate(tf);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Opening with true makes the plain activity start the forum screen's intent.
        tf.openTapatalkForum(from, true);
        final ForumNavigationActivity a = Robolectric.buildActivity(ForumNavigationActivity.class,
                sh(from).getNextStartedActivity()).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds a layout whose children 1 and 3 take the user name and
        // password.
        LinearLayout v = (LinearLayout) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) v.getChildAt(1)).setText("alice");
        ((EditText) v.getChildAt(3)).setText("alicepass");
        // The positive button logs in, and the forum list then loads.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> a.getForumStatus().isLogin() && a.subAdapter != null && a.subAdapter.getCount() > 0);
        assertEquals("alice", a.getForumStatus().getmUserNameReturn());
        assertEquals("alicepass", favourites.getFavrivateByIdSequence("9801").getPassword()); // kept with the favourite
    }

    @Test
    public void eachScreenHasItsOwnSession() throws Exception {
        // Both screens use forum A, but only alice's is logged in.
        ForumNavigationActivity alice = open(A, "alice", "alicepass", null);
        ForumNavigationActivity guest = open(A, null, null, null); // a second screen of the same forum
        assertEquals(true, stat(alice).get("result"));
        // The inbox stat call succeeds for alice's screen but fails for the guest's, so the two
        // screens do not share a login.
        assertEquals(false, stat(guest).get("result"));
    }

    static Map stat(ForumNavigationActivity a) throws Exception {
        // Runs get_inbox_stat with no arguments on the screen's own ForumStatus; the returned map
        // holds a result flag.
        return (Map) TapatalkEngine.callSync(a.getForumStatus(), "get_inbox_stat", new ArrayList());
    }

    @Test
    public void savedCredentialsLogInAndMarkRead() throws Exception {
        // alice's reply makes Archive > Old news unread for bob on every run of the same server
        TapatalkForum tf = new TapatalkForum();
        tf.setUrl(A);
        ForumStatus fs = ForumStatus.initialForumStatus(RuntimeEnvironment.getApplication(), tf);
        TapatalkEngine.callSync(fs, "login", Arrays.asList("alice", "alicepass"));
        // The login comes before reply_post, so the reply is posted as alice.
        TapatalkEngine.callSync(fs, "reply_post", Arrays.asList("6", "400", "", "Any news?"));
        final ForumNavigationActivity a = open(A, "bob", "bobpass", null);
        assertEquals("bob", a.getForumStatus().getmUserNameReturn());
        // Row 1 at the top level is Archive, and row 0 inside it is Old news.
        tap(a, 1);
        tap(a, 0);
        waitFor(() -> topicRows(a).size() == 1);
        int r = topicRows(a).get(0);
        assertTrue(rows(a).get(r).endsWith("|NEW")); // unread before the mark
        // Menu item 10 marks the forum read. The toast and the loss of the NEW mark both appear at
        // once.
        sh(a).clickMenuItem(10);
        assertEquals("All topics in Old news are marked read.", ShadowToast.getTextOfLatestToast());
        assertFalse(rows(a).get(r).endsWith("|NEW"));
        Thread.sleep(1000); // the mark call reaches the server
        // Reloading from the server shows that the mark was stored there and not only on screen.
        a.activeAdapter.refresh();
        waitFor(() -> topicRows(a).size() == 1);
        assertFalse(((Topic) a.activeAdapter.getItem(topicRows(a).get(0))).isNewPost());
    }

    @Test
    public void loginFailureStaysGuest() throws Exception {
        ForumNavigationActivity a = open(A, "alice", "wrong", null);
        // A wrong password gives a toast, leaves the status logged out, and still shows the
        // guest's two top rows.
        assertEquals("Incorrect username or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.getForumStatus().isLogin());
        assertEquals(2, rows(a).size());
    }
}
