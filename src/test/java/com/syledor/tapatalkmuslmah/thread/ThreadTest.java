/*
 * Tests ThreadActivity end to end against two forums. Forum A is only read. Forum B takes replies,
 * subscriptions, logins and moderation, whose changes are reverted or made on a topic the test
 * creates. Each test builds a ForumStatus with fs(), opens a topic, and then drives menu items,
 * row actions and dialogs through the ThreadBase helpers. Because the screen loads in the
 * background, the tests wait on the adapter or on toasts. Local helpers select posts for
 * multi-quote, open the moderation menu, wait for the 'Done' toast and count section titles in the
 * ModerationActivity list.
 */
package com.syledor.tapatalkmuslmah.thread;

import static com.syledor.tapatalkmuslmah.StubServers.waitFor;
import static android.app.AlertDialog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.*;
import android.widget.*;

import com.syledor.tapatalkmuslmah.StubServers;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.forum.ThreadActivity;
import com.syledor.tapatalkmuslmah.activity.forum.moderation.ModerationActivity;
import com.syledor.tapatalkmuslmah.adapter.forum.ThreadAdapter;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;

import java.io.File;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

/** Reading (A), posting and moderation (B: changes are undone or hit a topic made here). */
@RunWith(RobolectricTestRunner.class)
public class ThreadTest extends ThreadBase {
    @Test
    public void readJumpRefreshPageRulesAndErrors() throws Exception {
        ThreadActivity a = open(fs(A, null, null), "300", null);
        ThreadAdapter t = a.mThreadAdapter;
        assertEquals(22, t.getCount()); // header, 20 posts, next-page footer
        assertEquals("Long thread\nPage 1 of 3|", row(a, 0));
        // Row 1 is the first post: its text starts with the author and contains the post body.
        assertTrue(row(a, 1), row(a, 1).startsWith("alice  ") && row(a, 1).contains("|Here is a photo"));
        // Page and post counters read together: 45 posts at 20 a page gives 3 pages.
        assertEquals("1/3 pages|45 posts|", text(a, R.id.page_text) + text(a, R.id.post_text));
        a.threadList.performItemClick(null, 21, 21); // footer: next page
        // Page 2 starts with the 21st post, so its first post row shows 'Reply 21'.
        waitFor(() -> t.getCurrentPage() == 2 && row(a, 1).contains("Reply 21 in"));
        a.threadList.performItemClick(null, 0, 0); // header: jump to page (dialog 1)
        // Position 2 in the page list is page 3.
        dlg().getListView().performItemClick(null, 2, 2);
        // Page 3 holds posts 41 to 45, so post 45 is at row 5, after the header.
        waitFor(() -> t.getCurrentPage() == 3 && t.isLastPage() && row(a, 5).contains("Reply 45 in Long thread."));
        t.refresh();
        // Refresh reloads the last page: the header plus five posts and no next-page footer makes
        // 6 rows.
        waitFor(() -> t.getCount() == 6);
        // The page count is posts divided by 20, rounded up: 40 gives 2 and 41 gives 3.
        t.total_post_num = 40; // pages of 20
        assertEquals(2, t.getPageNum());
        t.total_post_num = 41;
        assertEquals(3, t.getPageNum());
        // Page 4 lies past the last page, so the request returns false.
        assertFalse(t.getThreadByPage(4, false));
        ThreadActivity p = open(fs(A, null, null), null, "30025"); // at a post: its page
        // Post 30025 is the 25th post, the 5th on page 2, so it appears at row 5.
        assertTrue(p.mThreadAdapter.getCurrentPage() == 2 && row(p, 5).contains("Reply 25 in"));
        Intent i = new Intent().putExtra("forumStatus", fs(A, null, null)).putExtra("topic_id", "999");
        // Only setup() runs here because no page is expected; the test instead waits for the error
        // toast.
        Robolectric.buildActivity(ThreadActivity.class, i).setup();
        toast("Could not reach the forum.");
    }

    @Test
    public void downloadAttachment() throws Exception {
        ThreadActivity a = open(fs(A, null, null), "300", null);
        ((ViewGroup) a.mThreadAdapter.getView(1, null, a.threadList)).getChildAt(2).performClick(); // photo.png
        // The progress dialog is captured before the wait so that its final progress can be
        // checked afterwards.
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The view button becomes visible only after the download finishes.
        waitFor(() -> a.mThreadAdapter.currentAttach.viewButton.getVisibility() == View.VISIBLE);
        // The byte count must match the saved file's size, and the dialog must end at its maximum.
        assertEquals(new File(a.currentFile).length(), a.currentMax);
        assertEquals(d.getMax(), d.getProgress());
        a.mThreadAdapter.currentAttach.viewButton.performClick(); // full screen; Back closes it
        assertTrue(a.mThreadAdapter.full.isShowing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.mThreadAdapter.full.isShowing());
    }

    @Test
    public void shareAsGuestCopyUrlAndProfile() throws Exception {
        ThreadActivity a = open(fs(B, null, null), "1001", null);
        // Share starts a chooser; its text is the topic link, CRLF, then the title.
        shadowOf(a).clickMenuItem(ThreadActivity.MENU_SHARE);
        assertEquals("http://127.0.0.2/board/showthread.php?t=1001\r\nWelcome to B", shared(a));
        action(a, 2, "Share");
        // Sharing a single post links to that post and not to the whole topic.
        assertEquals("http://127.0.0.2/board/showthread.php?p=100102#post100102\r\nWelcome to B", shared(a));
        // A guest share also sends a share request to the server with an empty user name.
        waitFor(() -> StubServers.calls().contains("action=share-android&username=&"));
        action(a, 1, "Profile of mod");
        assertEquals("mod", shadowOf(a).getNextStartedActivity().getStringExtra("iconusername"));
        shadowOf(a).clickMenuItem(22);
        assertEquals("http://127.0.0.2/board/showthread.php?t=1001",
                ((ClipboardManager) a.getSystemService(a.CLIPBOARD_SERVICE)).getText().toString());
    }

    static String shared(ThreadActivity a) {
        // The chooser intent wraps the real send intent in EXTRA_INTENT, which holds the shared
        // text.
        return ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void replyQuoteAndEdit() throws Exception {
        ThreadActivity a = open(fs(B, "alice", "alicepass"), "1001", null);
        // The row count is taken before replying, so the new post is expected at index n.
        int n = a.mThreadAdapter.getCount();
        shadowOf(a).clickMenuItem(ThreadActivity.MENU_REPLY);
        compose(a);
        // A blank body is refused with a toast, and send() returns without a result.
        send(a, " ");
        assertEquals("The message cannot be empty.", ShadowToast.getTextOfLatestToast());
        send(a, "Hello from the test");
        assertEquals(n + 1, a.mThreadAdapter.getCount()); // added in place on the last page
        assertTrue(row(a, n).startsWith("alice") && row(a, n).endsWith("|Hello from the test|"));
        action(a, 1, "Quote");
        // Quoting fills the body with the post inside a quote tag naming its author, and the title
        // with 'Re: ' plus the topic title.
        assertEquals("[quote=\"mod\"]Welcome to board B.[/quote]\n", compose(a).getText().toString());
        assertEquals("Re: Welcome to B", ((EditText) field(0)).getText().toString());
        action(a, 2, "Edit");
        compose(a);
        send(a, "Thanks a lot!");
        // The edited post is updated in place at row 2.
        waitFor(() -> row(a, 2).endsWith("|Thanks a lot!|"));
        a.mThreadAdapter.refresh();
        // After a reload the reply is still the last row, which shows the server kept it.
        waitFor(() -> row(a, a.mThreadAdapter.getCount() - 1).endsWith("|Hello from the test|"));
    }

    @Test
    public void subscribeWithModeAndUnsubscribe() throws Exception {
        ThreadActivity a = open(fs(B, "alice", "alicepass"), "1002", null);
        shadowOf(a).clickMenuItem(ThreadActivity.MENU_SUBSCRIBE);
        // Subscribing first asks for a notification mode in a dialog.
        choose("Instant email");
        toast("Subscribed to topic");
        a.mThreadAdapter.refresh();
        waitFor(() -> a.mThreadAdapter.issubscribe);
        shadowOf(a).clickMenuItem(ThreadActivity.MENU_UNSUBSCRIBE);
        assertEquals("Unsubscribed from topic", ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        a.mThreadAdapter.refresh();
        waitFor(() -> !a.mThreadAdapter.issubscribe);
    }

    @Test
    public void loginFromThread() throws Exception {
        ThreadActivity a = open(fs(B, null, null), "1001", null);
        ForumStatus fs = a.getForumStatus();
        action(a, 1, "Login"); // dialog 3
        press(BUTTON_POSITIVE, 1, "");
        // An empty user name gives a toast and leaves the status with no user; both are checked as
        // one string.
        assertEquals("User name must not be empty|", ShadowToast.getTextOfLatestToast() + "|" + fs.getUser());
        action(a, 1, "Login");
        ((EditText) ((LinearLayout) shadowOf(dlg()).getView()).getChildAt(1)).setText("alice");
        press(BUTTON_POSITIVE, 3, "alicepass");
        // A successful login shows as a logged-in status and an adapter that allows replies.
        waitFor(() -> fs.isLogin() && a.mThreadAdapter.isCanReply());
    }

    @Test
    public void multiQuoteJoinsOrOneByOne() throws Exception {
        // A offers multi-quote: ids joined in selection order; B quotes one selected post a press
        ThreadActivity a = open(fs(A, "mod", "modpass"), "300", null);
        // Selects row 2 and then row 1, so forum A's joined quote must start with row 2's post.
        select(a);
        assertEquals("2 posts selected|", text(a, R.id.multi_message));
        a.findViewById(R.id.multi_quote).performClick();
        String q = compose(a).getText().toString();
        assertTrue(q, q.startsWith("[quote=\"bob\"][quote=\"alice\"]Any idea?") && q.contains("[quote=\"alice\"]Here is"));
        ThreadActivity b = open(fs(B, "alice", "alicepass"), "1001", null);
        select(b);
        b.findViewById(R.id.multi_quote).performClick();
        q = compose(b).getText().toString();
        // On B, the first press quotes only row 2's post and leaves out the other selected post.
        assertTrue(q, q.startsWith("[quote=\"alice\"]Thanks") && !q.contains("mod"));
        b.findViewById(R.id.multi_quote).performClick();
        q = compose(b).getText().toString();
        // The second press quotes the remaining selected post.
        assertTrue(q, q.startsWith("[quote=\"mod\"]Welcome to board B."));
    }

    static void select(ThreadActivity a) {
        action(a, 2, "Multi-quote");
        action(a, 1, "Multi-quote");
        // Advances the main looper by 400 ms so that delayed updates to the selection run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void moderate(ThreadActivity a, String item) {
        shadowOf(a).clickMenuItem(ThreadActivity.MENU_THREAD_MODERATE);
        choose(item);
    }

    static void done() throws Exception {
        toast("Done");
        // Clearing toasts makes the next done() wait for a new 'Done' instead of matching the old
        // one.
        ShadowToast.reset();
    }

    /** Titles: pending, deleted (topics, posts), reported. */
    static int titles(ListView l) {
        int n = 0;
        // Item rows begin with a space and titles do not; for example, '  Pending topic' is an
        // item under 'Topics waiting for approval (1)'.
        for (int r = 0; r < l.getCount(); r++) n += l.getItemAtPosition(r).toString().startsWith(" ") ? 0 : 1;
        return n;
    }

    @Test
    public void topicActions() throws Exception {
        ForumStatus fs = fs(B, "mod", "modpass");
        ThreadActivity a = open(fs, "1002", null);
        moderate(a, "Stick");
        waitFor(() -> a.mThreadAdapter.sticky);
        // Confirms the server side too: the forum's TOP list, fetched directly, holds one topic.
        assertEquals(1, ((Object[]) ((HashMap) call(fs, "get_topic", "10", 0, 9, "TOP")).get("topics")).length);
        moderate(a, "Unstick");
        waitFor(() -> !a.mThreadAdapter.sticky);
        // Each state is set and then set back, so the topic ends as it began; the wait compares
        // the threadInfo value as a string.
        for (String[] s : new String[][]{{"Close", "is_closed", "true"}, {"Open", "is_closed", "false"},
                {"Unapprove", "is_approved", "false"}, {"Approve", "is_approved", "true"}}) {
            moderate(a, s[0]);
            waitFor(() -> s[2].equals(String.valueOf(a.mThreadAdapter.threadInfo.get(s[1]))));
        }
        // Moves to the indented forum (id 11) and then to Lobby (id 10); choose() matches the
        // leading spaces in the label.
        for (String to : new String[]{"  Empty room", "Lobby"}) { // the forums that take topics
            moderate(a, "Move");
            waitFor(() -> !(dlg() instanceof ProgressDialog)); // get_forum's answer, then the forums
            choose(to);
            waitFor(() -> a.mTopic.getForumId().equals(to.equals("Lobby") ? "10" : "11"));
        }
    }

    @Test
    public void deletePostAndTopic() throws Exception {
        ForumStatus fs = fs(B, "mod", "modpass");
        // Creates a topic and a reply through the API, which gives a first and a second post to
        // delete.
        String tid = (String) ((HashMap) call(fs, "new_topic", "10", "To delete", "First")).get("topic_id");
        call(fs, "reply_post", "10", tid, "", "Second");
        ThreadActivity a = open(fs, tid, null);
        action(a, 1, "Delete post"); // the first post: confirmation 30 first
        assertEquals("Deleting the first post deletes the whole topic.", shadowOf(dlg()).getMessage());
        // Cancels, keeping the topic, and then deletes only the second post.
        press(BUTTON_NEGATIVE, 0, null);
        action(a, 2, "Delete post");
        press(BUTTON_POSITIVE, 0, null); // dialog 29
        done();
        moderate(a, "Delete topic");
        press(BUTTON_POSITIVE, 0, null); // dialog 27
        // Deleting the topic closes the screen; the trailing comma in the match keeps, for
        // example, id 100 from matching 1005.
        waitFor(() -> a.isFinishing());
        Object[] gone = (Object[]) ((HashMap) call(fs, "m_get_delete_topic")).get("topics");
        assertTrue(Arrays.toString(gone).contains("topic_id=" + tid + ","));
    }

    @Test
    public void banDeleteAllLoginModAndMemberRefused() throws Exception {
        ThreadActivity a = open(fs(B, "mod", "modpass"), "1002", null);
        action(a, 1, "Ban bob");
        // The ban dialog takes its reason in the text field.
        press(BUTTON_POSITIVE, 0, "spam");
        done();
        action(a, 1, "Delete all posts of bob");
        press(BUTTON_POSITIVE, 0, null); // dialog 36
        done();
        // A fresh guest status tries the banned user's login, and the server answers with the ban
        // message.
        assertEquals("You are banned.", ((HashMap) call(fs(B, null, null), "login", "bob", "bobpass")).get("result_text"));
        action(a, 1, "Login as moderator");
        // The password goes into child 3 of the moderator login layout.
        press(BUTTON_POSITIVE, 3, "modpass"); // dialog 32
        done();
        a = open(fs(B, "alice", "alicepass"), "1002", null);
        RoboMenu menu = new RoboMenu(a);
        // Prepares a RoboMenu directly to read which items a member is given.
        a.onPrepareOptionsMenu(menu);
        assertNull(menu.findItem(ThreadActivity.MENU_THREAD_MODERATE));
        a.threadList.performItemClick(null, 1, 1);
        String items = Arrays.toString(shadowOf(dlg()).getItems());
        assertFalse(items, items.contains("Delete") || items.contains("Ban"));
        choose("Login as moderator");
        // A member may still try moderator login, but the server refuses it with a toast.
        press(BUTTON_POSITIVE, 3, "alicepass");
        toast("You do not have permission to do this.");
    }

    @Test
    public void moderationListOpensThreads() throws Exception {
        Intent i = new Intent().putExtra("forumStatus", fs(A, "mod", "modpass"));
        ModerationActivity m = Robolectric.buildActivity(ModerationActivity.class, i).setup().get();
        ListView l = (ListView) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
        // Waits until all five section titles have loaded.
        waitFor(() -> titles(l) == 5);
        assertEquals("Topics waiting for approval (1)", l.getItemAtPosition(0));
        assertEquals("  Pending topic", l.getItemAtPosition(1));
        // Clicking the pending topic opens topic 302 with the forum status passed on.
        l.performItemClick(null, 1, 1);
        Intent t = shadowOf(m).getNextStartedActivity();
        assertTrue(t.getStringExtra("topic_id").equals("302") && t.hasExtra("forumStatus"));
    }
}
