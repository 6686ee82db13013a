package com.syledor.tapatalkmuslmah.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.syledor.tapatalkmuslmah.activity.ForumNavigationActivity;
import com.syledor.tapatalkmuslmah.activity.forum.TabMoreActivity;
import com.syledor.tapatalkmuslmah.bean.Topic;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginMoreTest extends ForumBase {

    static TabMoreActivity more(ForumNavigationActivity a) {
        a.tabHost.setCurrentTab(1);
        return (TabMoreActivity) a.getLocalActivityManager().getActivity("more");
    }

    static ArrayList<String> moreRows(TabMoreActivity m) {
        ArrayList<String> r = new ArrayList<String>();
        for (int i = 0; i < m.adapter.getCount(); i++) r.add(text(m.adapter.getView(i, null, null)).trim());
        return r;
    }

    @Test
    public void moreRowsFollowFlags() throws Exception {
        assertEquals("[Profile, Who's online, Search, Settings, Logout]", moreRows(more(open(A, null, null, null))).toString());
        assertTrue(moreRows(more(open(A, "mod", "modpass", null))).contains("Moderation"));
        // Forum B offers no moderation calls
        ForumNavigationActivity b = open("http://127.0.0.2/board/", "mod", "modpass", null);
        assertTrue(b.getForumStatus().isCanModerate());
        assertFalse(moreRows(more(b)).contains("Moderation"));
    }

    @Test
    public void logoutFromMoreTab() throws Exception {
        final ForumNavigationActivity a = open(A, "mod", "modpass", null);
        assertTrue(a.getForumStatus().isLogin() && a.getForumStatus().isCanModerate());
        final TabMoreActivity m = more(a);
        ListView l = (ListView) m.container.getChildAt(0);
        l.performItemClick(null, moreRows(m).indexOf("Logout"), 0);
        waitFor(() -> !a.getForumStatus().isLogin() && !moreRows(m).contains("Moderation"));
        waitFor(() -> rows(a).size() == 2);
    }

    @Test
    public void savedCredentialsLogInAndMarkRead() throws Exception {
        final ForumNavigationActivity a = ForumScreenTest.chat("bob", "bobpass");
        assertEquals("bob", a.getForumStatus().getmUserNameReturn());
        assertTrue(((Topic) a.activeAdapter.getItem(1)).isNewPost());
        assertTrue(rows(a).get(1).endsWith("|NEW"));
        sh(a).clickMenuItem(10);
        assertEquals("Mark all topics in Chat as read?", ShadowToast.getTextOfLatestToast());
        assertFalse(rows(a).get(1).endsWith("|NEW"));
        Thread.sleep(1000); // the mark call reaches the server
        a.activeAdapter.refresh();
        waitFor(() -> a.activeAdapter.getCount() == 11);
        assertFalse(((Topic) a.activeAdapter.getItem(1)).isNewPost());
    }

    @Test
    public void loginFailureStaysGuest() throws Exception {
        ForumNavigationActivity a = open(A, "alice", "wrong", null);
        assertEquals("Incorrect username or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.getForumStatus().isLogin());
        assertEquals(2, rows(a).size());
    }
}
