/*
 * Tests private messages, and the more tab's profile and who's online screens, as alice.
 * clickMore() logs in through PmBase.alice(), builds the forum screen with that status, switches
 * to the more tab and clicks a row by its label; it also sets the fs, nav and more fields that the
 * other helpers and tests read. open() continues through Messages to the inbox, finds a message by
 * subject and builds PMContentActivity from the intent the click started. reply() drives the
 * compose screen that a reply menu item opens.
 */
package com.syledor.tapatalkmuslmah.pm;

import static com.syledor.tapatalkmuslmah.StubServers.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.*;

import com.syledor.tapatalkmuslmah.activity.ForumNavigationActivity;
import com.syledor.tapatalkmuslmah.activity.forum.*;
import com.syledor.tapatalkmuslmah.adapter.forum.MoreAdapter;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.util.TapatalkEngine;

import java.util.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

/** Private messages, opened from the more tab's inbox; and the more tab's profile and who's online. */
public class PmTest extends PmBase {
    /**
     * Menu item ids of the message screen, as the tests click and look them up.
     */
    static final int REPLY = 11, REFRESH = 12, REPLY_ALL = 18, REPORT = 19;
    ForumStatus fs;

    /** More -> Messages (its label counts the unread ones) -> the inbox row with this subject. */
    PMContentActivity open(String subject) throws Exception {
        clickMore("Messages");
        ListView rows = (ListView) more.container.getChildAt(0), inbox = (ListView) more.container.getChildAt(MoreAdapter.PMINMORE);
        // The unread count is read from the server before waiting, so the row label can be matched
        // exactly.
        String unread = TapatalkEngine.str(((Map) TapatalkEngine.callSync(fs, "get_inbox_stat", null)).get("inbox_unread_count"));
        // The Messages row is row 1, and text() ends each text with a bar. The wait also covers
        // the inbox loading.
        waitFor(() -> text(rows.getAdapter().getView(1, null, rows)).equals("  Messages (" + unread + ")|") && inbox.getCount() > 0);
        assertEquals(MoreAdapter.PMINMORE, more.container.getDisplayedChild());
        int i = 0;
        while (!inbox.getAdapter().getItem(i).toString().endsWith("\n" + subject)) i++;
        inbox.performItemClick(null, i, i);
        PMContentActivity a = Robolectric.buildActivity(PMContentActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        waitFor(() -> text(root(a)).contains(subject));
        return a;
    }

    /** Sends a reply from the compose screen; returns its "to" field. */
    static String reply(PMContentActivity a, int item) throws Exception {
        shadowOf(a).clickMenuItem(item);
        // The compose screen is started for a result, so its intent is taken from that record.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        PMComposeActivity c = Robolectric.buildActivity(PMComposeActivity.class, i).setup().get();
        find(root(c), Button.class, "Send").performClick();
        waitFor(c::isFinishing);
        // Send finishes the compose screen with RESULT_OK, and its first EditText holds the
        // recipients.
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        return find(root(c), EditText.class, null).getText().toString();
    }

    @Test
    public void openReplyAndReplyAll() throws Exception {
        PMContentActivity a = open("Meeting");
        nav.onBackPressed(); // the inbox goes back to the more tab's rows
        assertEquals(MoreAdapter.ENTRYINMORE, more.container.getDisplayedChild());
        // The message is from bob to alice and mod.
        assertTrue(text(root(a)).contains("From: bob|To: alice, mod|") && text(root(a)).contains("Shall we meet"));
        assertEquals("bob", reply(a, REPLY));
        // Reply answers only bob, while reply all adds mod but leaves out alice herself.
        assertEquals("bob, mod", reply(a, REPLY_ALL));
        Object[] sent = (Object[]) ((Map) TapatalkEngine.callSync(fs, "get_box", Arrays.asList("sent"))).get("list");
        boolean toBoth = false; // both replies may carry the same second, so their order is not fixed
        for (Object o : sent) {
            // Looks for a sent "Re: Meeting" with two recipients, the reply-all one.
            toBoth |= "Re: Meeting".equals(((Map) o).get("msg_subject")) && ((Object[]) ((Map) o).get("msg_to")).length == 2;
        }
        assertTrue(toBoth);
    }

    @Test
    public void reportAsksForAReason() throws Exception {
        PMContentActivity a = open("Welcome");
        shadowOf(a).clickMenuItem(REPORT);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("spam");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Message reported".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reportOnlyInTheInboxReplyAllOnlyToManyRefreshOnce() throws Exception {
        RoboMenu m = new RoboMenu();
        PMContentActivity w = open("Welcome");
        Menu in = new PopupMenu(w, root(w)).getMenu(); // a real menu: RoboMenu keeps removed groups
        w.onCreateOptionsMenu(in);
        w.onPrepareOptionsMenu(in);
        // The menu is prepared twice, so the size check shows that a second pass does not add
        // Refresh again.
        w.onPrepareOptionsMenu(in);
        assertNotNull(in.findItem(REPORT));
        assertNull(in.findItem(REPLY_ALL));
        assertEquals(3, in.size()); // reply, report, and Refresh once
        shadowOf(w).clickMenuItem(REFRESH);
        // Refresh shows the loading text until the message comes back.
        assertTrue(text(root(w)).contains("Receiving data"));
        waitFor(() -> text(root(w)).contains("Welcome to the forum, Alice!"));
        // a message alice sent (no sent box in the app, so opened by its id)
        Robolectric.buildActivity(PMContentActivity.class, new Intent().putExtra("forumStatus", fs).putExtra("pmid", "3"))
                .setup().get().onPrepareOptionsMenu(m);
        // A message alice sent can be replied to, but it cannot be reported or replied to all.
        assertNull(m.findItem(REPORT));
        assertNull(m.findItem(REPLY_ALL));
        assertNotNull(m.findItem(REPLY));
    }

    @Test
    public void backClosesTheFullViewFirst() throws Exception {
        PMContentActivity a = open("Welcome");
        // Clicking the image opens the full view.
        find(root(a), ImageView.class, null).performClick();
        KeyEvent back = new KeyEvent(0, KeyEvent.KEYCODE_BACK);
        // Key code 4 is KEYCODE_BACK. The first press closes the full view, and the second
        // finishes the screen.
        a.onKeyDown(4, back);
        assertFalse(a.isFinishing());
        a.onKeyDown(4, back);
        assertTrue(a.isFinishing());
    }

    /**
     * Set by clickMore(), which every test calls first, either directly or through open().
     */
    ForumNavigationActivity nav;
    TabMoreActivity more;

    void clickMore(String row) throws Exception {
        // Each call logs in afresh and builds a new forum screen.
        fs = alice();
        nav = Robolectric.buildActivity(ForumNavigationActivity.class, new Intent().putExtra("forumStatus", fs)).setup().get();
        waitFor(() -> nav.subAdapter != null && nav.subAdapter.getCount() > 0); // config and login done
        nav.tabHost.setCurrentTab(1);
        more = (TabMoreActivity) nav.getLocalActivityManager().getActivity("more");
        ListView l = (ListView) more.container.getChildAt(0);
        int i = 0;
        while (!text(l.getAdapter().getView(i, null, l)).startsWith("  " + row)) i++;
        l.performItemClick(null, i, i);
    }

    @Test
    public void profile() throws Exception {
        clickMore("Profile");
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DisplayUserInfoActivity p = Robolectric.buildActivity(DisplayUserInfoActivity.class, i).setup().get();
        // Once loaded, the profile shows alice's name, 57 posts and a registration line.
        waitFor(() -> text(root(p)).contains("alice|Posts: 57|Registered: "));
        // (?s) lets the dots span line breaks, so the last active line and the greeting can sit
        // anywhere in the text.
        assertTrue(text(root(p)).matches("(?s).*\\|Last active: .+\\|Hello from Alice\\|.*"));
    }

    @Test
    public void whosOnline() throws Exception {
        clickMore("Who's online");
        // Container child 1 is the online list, headed by the member and guest counts.
        waitFor(() -> text(more.container.getChildAt(1)).startsWith("2 members and 2 guests online|"));
        assertEquals(1, more.container.getDisplayedChild());
        String s = text(more.container.getChildAt(1));
        // Each online name is followed by a newline within its text.
        assertTrue(s, s.contains("|mod\n") && s.contains("|alice\n"));
        nav.onBackPressed(); // back to the more tab's rows, the forum screen stays
        // Back returns the container to child 0, the rows.
        assertEquals(0, more.container.getDisplayedChild());
        assertFalse(nav.isFinishing());
    }
}
