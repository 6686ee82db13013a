/*
 * Tests the forum search flow in Robolectric. Each test builds a SearchActivity for the status
 * from alice(). search() fills the form row of its list and builds the SearchPostActivity from the
 * intent that the Search button started. results() waits for the results header before returning
 * the list. open() clicks the first row and checks that a ThreadActivity intent was started.
 * Because search() reads field s, searchAgainFromHistory rebuilds s so that later calls act on the
 * newest screen.
 */
package com.syledor.tapatalkmuslmah.pm;

import static com.syledor.tapatalkmuslmah.StubServers.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.syledor.tapatalkmuslmah.activity.forum.*;
import com.syledor.tapatalkmuslmah.adapter.forum.SearchHistoryAdapter;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;

import java.util.HashMap;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

public class SearchTest extends PmBase {
    ForumStatus fs;
    SearchActivity s;

    /**
     * Runs before each test, so every test starts from a fresh search screen with the status
     * passed as the forumStatus extra.
     */
    @Before
    public void form() throws Exception {
        fs = alice();
        s = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("forumStatus", fs)).setup().get();
    }

    /** Types the query, picks the type, presses Search and opens the results screen. */
    SearchPostActivity search(String q, String type) {
        // The form is row 0 of the screen's list, so the view built for position 0 holds the query
        // field, the type radio buttons and the Search button.
        View form = find(root(s), ListView.class, null).getAdapter().getView(0, null, null);
        find(form, EditText.class, null).setText(q);
        find(form, RadioButton.class, type).setChecked(true);
        find(form, Button.class, "Search").performClick();
        // Under Robolectric, pressing Search only records the started intent, so the results
        // screen has to be built from that intent for the search to run.
        return Robolectric.buildActivity(SearchPostActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
    }

    static ListView results(SearchPostActivity p) throws Exception {
        // Results load in the background; a header such as '1 results for "chat topic 27"' shows
        // that the answer has arrived.
        waitFor(() -> text(root(p)).contains(" results for "));
        return find(root(p), ListView.class, null);
    }

    static Intent open(SearchPostActivity p) throws Exception {
        // Position 0 is the first result, and the assertion fails if the click started anything
        // other than ThreadActivity.
        results(p).performItemClick(null, 0, 0);
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(ThreadActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void searchTopicsOpensTheThread() throws Exception {
        SearchPostActivity p = search("chat topic 27", "Topics");
        Intent i = open(p);
        assertTrue(text(root(p)).startsWith("1 results for \"chat topic 27\"|"));
        // The single match opens topic 127 in forum 2, read back from the intent extras.
        assertEquals("127", i.getStringExtra("topic_id"));
        assertEquals("2", i.getStringExtra("forumid"));
    }

    @Test
    public void searchPostsOpensThePost() throws Exception {
        SearchPostActivity p = search("long thread", "Posts");
        Intent i = open(p);
        assertTrue(text(root(p)).startsWith("45 results"));
        assertEquals("300", i.getStringExtra("topic_id"));
        // Post ids here begin with their topic id, so the first hit in topic 300 has a post id
        // starting with 300.
        assertTrue(i.getStringExtra("post_id").startsWith("300"));
    }

    @Test
    public void searchInOneForum() throws Exception {
        SearchHistoryAdapter h = (SearchHistoryAdapter) find(root(s), ListView.class, null).getAdapter();
        // Turns on advanced mode and clicks the category text, which starts the forum chooser for
        // a result.
        h.advanceTogglebutton.setChecked(true);
        h.categroiesText.performClick();
        Intent req = shadowOf(s).getNextStartedActivityForResult().intent;
        ForumChooserActivity c = Robolectric.buildActivity(ForumChooserActivity.class, req).setup().get();
        ListView f = find(root(c), ListView.class, null);
        // The chooser fills its list in the background, so the test waits for more than three
        // rows.
        waitFor(() -> f.getCount() > 3);
        for (int i = 0; i < f.getCount(); i++) if (f.getItemAtPosition(i).toString().trim().equals("Help")) f.performItemClick(null, i, i);
        // Robolectric does not deliver results between activities, so the chooser's result is
        // passed back by hand with the original request.
        shadowOf(s).receiveResult(req, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("Search in Help", s.getTitle().toString());
        ListView l = results(search("topic", "Topics"));
        assertTrue(l.getCount() > 0);
        // Every result row must name the Help forum, which shows that the search was limited to
        // it.
        for (int r = 0; r < l.getCount(); r++) assertTrue(text(l.getAdapter().getView(r, null, l)).contains("@ Help"));
    }

    @Test
    public void tooShortQueryFinishes() {
        // A two-character query is refused: the results screen finishes at once and shows a toast.
        assertTrue(search("ab", "Topics").isFinishing());
        assertEquals("Enter at least 3 characters", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noResults() throws Exception {
        SearchPostActivity p = search("zzqqxx", "Posts");
        assertTrue(results(p).getCount() == 0 && text(root(p)).contains("No results"));
    }

    @Test
    public void serverErrorToastsAndClosesTheProgress() throws Exception {
        search("a b", "Topics"); // 3 characters here, 2 letters for the forum
        waitFor(() -> "Could not reach the forum.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast, the progress dialog must have been dismissed and not left
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchAgainFromHistory() throws Exception {
        search("chat", "Posts");
        // A new search screen is built so that its history list includes the search just made.
        s = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("forumStatus", fs)).setup().get();
        ListView l = find(root(s), ListView.class, null);
        // History entries start at row 1, after the form row, and show the keyword and type.
        assertEquals("chat|Posts|", text(l.getAdapter().getView(1, null, l)));
        l.performItemClick(null, 1, 1);
        Intent i = shadowOf(s).getNextStartedActivity();
        // A history click sends the saved parameters as a HashMap under the map extra, not through
        // the form.
        assertEquals("chat", ((HashMap) i.getSerializableExtra("map")).get("keyword"));
        assertTrue(results(Robolectric.buildActivity(SearchPostActivity.class, i).setup().get()).getCount() > 0);
    }
}
