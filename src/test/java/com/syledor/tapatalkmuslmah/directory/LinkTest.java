/*
 * Each test starts EntryActivity with an ACTION_VIEW intent and waits until it either starts the
 * forum screen, carrying a ForumStatus and the link's ids, or finishes with a toast. Which base of
 * a link answers is decided by the local forum servers.
 */
package com.syledor.tapatalkmuslmah.directory;

import static com.syledor.tapatalkmuslmah.StubServers.waitFor;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.syledor.tapatalkmuslmah.activity.directory.EntryActivity;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A forum link handed to EntryActivity is probed at host/, host/a/, host/a/b/ and opened where it answers. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest extends DirBase {

    /**
     * The link is the intent's data URI; setup takes the activity through its start-up lifecycle.
     */
    static EntryActivity view(String link) {
        return Robolectric.buildActivity(EntryActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    static Intent opened() throws InterruptedException {
        final Intent[] i = new Intent[1];
        // The assignment inside the lambda keeps the intent that ended the wait; calling next()
        // again would take a later one or null.
        waitFor(() -> (i[0] = next()) != null);
        assertEquals(NetworkTest.FORUM_SCREEN, i[0].getComponent().getClassName());
        return i[0];
    }

    @Test
    public void linksOpenTheForumThatAnswers() throws Exception {
        view("http://127.0.0.1/showthread.php?t=300");
        Intent i = opened();
        // The forum URL is the base that answered, not the link, and tid comes from the link's t
        // parameter.
        assertEquals("http://127.0.0.1/", ((ForumStatus) i.getSerializableExtra("forumStatus")).getUrl());
        assertEquals("300", ((HashMap) i.getSerializableExtra("ids")).get("tid"));
        // one level down: host/ answers 404, host/board/ answers
        view("tapa://127.0.0.2/board/forumdisplay.php?f=10");
        i = opened();
        assertEquals("http://127.0.0.2/board/", ((ForumStatus) i.getSerializableExtra("forumStatus")).getUrl());
        assertEquals("10", ((HashMap) i.getSerializableExtra("ids")).get("fid"));
        // a link-service wrapper whose out= parameter comes last
        view("http://apicdn.viglink.com/api/click?key=k&out=http%3A%2F%2F127.0.0.1%2Fshowthread.php%3Ft%3D300");
        assertEquals("300", ((HashMap) opened().getSerializableExtra("ids")).get("tid"));
    }

    @Test
    public void linkWithoutForumToastsAndFinishes() throws Exception {
        // no server; a server whose bases answer 404; an address that is not valid once decoded
        for (String link : new String[] {"http://127.0.0.3/a/b/showthread.php?t=1", "http://127.0.0.2/x/y/showthread.php?t=1",
                "http://127.0.0.1/showthread.php?t=300&title=a%20b"}) {
            final EntryActivity a = view(link);
            // Each link must end the activity with the toast and start nothing, so next() stays
            // null.
            waitFor(a::isFinishing);
            assertEquals("This link is not a supported forum.", ShadowToast.getTextOfLatestToast());
            assertNull(next());
        }
    }
}
