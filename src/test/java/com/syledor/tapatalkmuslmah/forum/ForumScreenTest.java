/*
 * Tests the forum screen against stub forum A. It covers the two-level forum tree, the Chat
 * forum's 27 topics loaded ten per page, its announcement and sticky modes, an empty and a missing
 * forum, the session cache of lists, and opening by link ids. chat() opens General and then Chat
 * through ForumBase's helpers, and returns once Chat's first page is on screen.
 */
package com.syledor.tapatalkmuslmah.forum;

import static com.syledor.tapatalkmuslmah.StubServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syledor.tapatalkmuslmah.activity.ForumNavigationActivity;
import com.syledor.tapatalkmuslmah.adapter.forum.TopicAdapter;
import com.syledor.tapatalkmuslmah.bean.Forum;
import com.syledor.tapatalkmuslmah.bean.NoTopicView;
import com.syledor.tapatalkmuslmah.bean.Topic;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForumScreenTest extends ForumBase {

    /** Opens Chat (General > Chat) and waits for its first page. */
    static ForumNavigationActivity chat(String user, String pass) throws Exception {
        // The first tap opens General from the top level, and the second opens Chat, row 0 of
        // General.
        final ForumNavigationActivity a = open(A, user, pass, null);
        tap(a, 0);
        tap(a, 0);
        waitFor(() -> header(a).equals("27 topics @ Chat") && topicRows(a).size() == 10);
        return a;
    }

    @Test
    public void treeAndSubForums() throws Exception {
        ForumNavigationActivity a = open(A, null, null, null);
        // Each top-level row shows its name and description joined by a bar.
        assertEquals("[General|Everything general, Archive|Old things]", rows(a).toString());
        tap(a, 0);
        assertEquals("General", header(a));
        assertTrue(rows(a).get(0).startsWith("Chat") && rows(a).get(1).startsWith("Help"));
        // The first back returns to the two top rows; the second, at the top level, finishes the
        // screen.
        a.onBackPressed();
        assertEquals(2, rows(a).size());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void topicsPagedToTheEndThenThread() throws Exception {
        final ForumNavigationActivity a = chat(null, null);
        final TopicAdapter t = (TopicAdapter) a.activeAdapter;
        // Row 0 is the Quiet corner sub-forum, so topics start at row 1 with Chat topic 27.
        assertTrue(rows(a).get(0).startsWith("Quiet corner"));
        assertEquals("Chat topic 27|bob · 0 replies", rows(a).get(1));
        // Each layout pass asks for one more page: 10 topics become 20, then 27, so the last page
        // holds 7.
        layout(a);
        waitFor(() -> topicRows(a).size() == 20 && !t.loadingMore);
        layout(a);
        waitFor(() -> topicRows(a).size() == 27 && !t.loadingMore);
        // With all 27 loaded, the list has no footer.
        assertEquals(0, a.list.getFooterViewsCount());
        layout(a); // the last page: nothing more is asked
        assertFalse(t.loadingMore);
        assertEquals(27, topicRows(a).size());
        tap(a, 1);
        Intent i = sh(a).getNextStartedActivity();
        assertEquals("com.syledor.tapatalkmuslmah.activity.forum.ThreadActivity", i.getComponent().getClassName());
        assertEquals("127", i.getStringExtra("topic_id"));
        assertEquals("Chat topic 27", ((Topic) i.getSerializableExtra("topic")).getTitle());
        assertEquals("2", i.getStringExtra("forumid"));
        // The extra defaults to true here, so reading false shows that it was written as false.
        assertFalse(i.getBooleanExtra("isAnn", true));
    }

    static String ids(ForumNavigationActivity a) {
        String s = "";
        for (int i : topicRows(a)) s += ((Topic) a.activeAdapter.getItem(i)).getId() + " ";
        return s.trim();
    }

    @Test
    public void announcementAndStickyModes() throws Exception {
        final ForumNavigationActivity a = chat(null, null);
        // The normal list holds neither announcement 201 nor sticky 211.
        assertFalse(ids(a).contains("201") || ids(a).contains("211"));
        sh(a).clickMenuItem(1);
        // Menu item 1 switches to announcements and item 2 below switches to stickies. Each check
        // accepts either order.
        waitFor(() -> ids(a).equals("201 202") || ids(a).equals("202 201"));
        tap(a, 1);
        // Here the default is false, so true shows that the thread opens as an announcement.
        assertTrue(sh(a).getNextStartedActivity().getBooleanExtra("isAnn", false));
        sh(a).clickMenuItem(2);
        waitFor(() -> ids(a).equals("211 212") || ids(a).equals("212 211"));
        // The sticky list has no footer, so it is not paged.
        assertEquals(0, a.list.getFooterViewsCount());
    }

    @Test
    public void emptyForumAndErrorText() throws Exception {
        final ForumNavigationActivity a = chat(null, null);
        tap(a, 0); // Quiet corner
        // Quiet corner has no topics, so the list holds a single NoTopicView row.
        waitFor(() -> a.activeAdapter.getCount() == 1 && a.activeAdapter.getItem(0) instanceof NoTopicView);
        assertEquals("No topics in this forum", rows(a).get(0));
        a.onBackPressed();
        assertEquals(10, topicRows(a).size());
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("forum_id", "999");
        m.put("forum_name", "Gone");
        // Forum id 999 is unknown to the stub, and its error reaches the user as a toast.
        a.subAdapter.openForum(Forum.getForum(m));
        waitFor(() -> "Forum not found.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sessionCacheRestoresTopics() throws Exception {
        ForumNavigationActivity a = chat(null, null);
        a.onBackPressed();
        assertEquals("General", header(a));
        tap(a, 0);
        assertEquals(10, topicRows(a).size()); // at once, no request
        // The header with the topic count comes back along with the cached topics.
        assertEquals("27 topics @ Chat", header(a));
    }

    @Test
    public void linkIdsOpenTopicOrForum() throws Exception {
        HashMap<String, String> ids = new HashMap<String, String>();
        ids.put("tid", "300");
        ForumNavigationActivity a = open(A, null, null, ids);
        // A tid makes the screen start the thread activity for topic 300 at once.
        assertEquals("300", sh(a).getNextStartedActivity().getStringExtra("topic_id"));
        ids.clear();
        ids.put("fid", "4");
        final ForumNavigationActivity b = open(A, null, null, ids);
        // A fid opens forum 4, Help, with its 2 topics.
        waitFor(() -> header(b).equals("2 topics @ Help"));
    }
}
