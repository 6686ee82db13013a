/*
 * Tests of the Me tab: favorites written to the database before launch, the recommended forums
 * list, and the settings and style screens reached from the options menu. Screens nest through
 * LocalActivityManager, so a list is reached from EntryActivity through the Me tab's group to the
 * child with the given tag. Requests sent in the background are checked against the directory
 * server's record of calls.
 */
package com.syledor.tapatalkmuslmah.directory;

import static com.syledor.tapatalkmuslmah.StubServers.waitFor;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.syledor.tapatalkmuslmah.StubServers;
import com.syledor.tapatalkmuslmah.TapatalkApp;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.directory.*;
import com.syledor.tapatalkmuslmah.activity.directory.me.*;
import com.syledor.tapatalkmuslmah.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkmuslmah.bean.*;
import com.syledor.tapatalkmuslmah.sqlhelper.FavoriateSqlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MeTest extends DirBase {

    /**
     * Writes through FavoriateSqlHelper with the app's database name and version, so the rows
     * exist before any screen opens.
     */
    static void save(String id, String url, String user, String password) {
        TapatalkForum f = new TapatalkForum();
        f.setId(id);
        f.setUrl(url);
        f.setUserName(user);
        f.setPassword(password);
        new FavoriateSqlHelper(RuntimeEnvironment.getApplication(), TapatalkApp.database_name, null,
                Integer.parseInt(TapatalkApp.database_version)).saveFavoriate(f);
    }

    static TabMeActivity me(EntryActivity a) {
        return (TabMeActivity) a.getLocalActivityManager().getActivity(a.getString(R.string.me_tab));
    }

    @Test
    public void favoritesSectionsOpenDeleteAndEmptyMessage() throws Exception {
        save("1101", "http://127.0.0.1/", "alice", "alicepass");
        save("1201", "http://127.0.0.2/board/", null, null);
        EntryActivity a = Robolectric.buildActivity(EntryActivity.class).setup().get();
        // With favorites saved, EntryActivity starts on tab 1; NetworkTest, with none saved, sees
        // tab 0.
        assertEquals(1, ((TabHost) a.findViewById(R.id.tabhost)).getCurrentTab());
        FavoriateForumActivity fav = (FavoriateForumActivity) me(a).getLocalActivityManager()
                .getActivity(a.getString(R.string.account_tab));
        ListView l = list(fav);
        // Rows 0 and 2 are section headers: the forum with a saved login sits under the first and
        // the one without under "Previous visits".
        assertEquals("Local accounts", text(row(l, 0)));
        assertTrue(text(row(l, 1)).contains("alice"));
        assertEquals("Previous visits", text(row(l, 2)));
        click(l, 1);
        // Clicking a favorite starts an activity whose ForumStatus carries the saved user name.
        assertEquals("alice", ((ForumStatus) next().getSerializableExtra("forumStatus")).tapatalkForum.getUserName());
        row(l, 1).findViewById(R.id.del_fav).performClick();
        // The negative button closes the dialog without deleting.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(text(row(l, 1)).contains("alice")); // "No" keeps it
        row(l, 1).findViewById(R.id.del_fav).performClick();
        ok();
        // After OK the first section is gone along with its header, so "Previous visits" moves to
        // row 0.
        assertEquals("Previous visits", text(row(l, 0)));
        // Deletion also sends a request to the directory server in the background; the record of
        // calls is polled until it shows up.
        waitFor(() -> StubServers.calls().contains("delete_forum.php?deviceid="));
        assertTrue(StubServers.calls().contains("&fid=1101&")); // the request names the deleted forum
        // Deleting the last favorite hides the list and shows the empty message instead.
        row(l, 1).findViewById(R.id.del_fav).performClick();
        ok();
        assertEquals(View.GONE, l.getVisibility());
        assertTrue(text(fav.getWindow().getDecorView()).contains("No accounts yet"));
    }

    @Test
    public void recommendedLeavesOutFavoritesAndIgnored() throws Exception {
        save("1201", "http://127.0.0.2/board/", null, null);
        EntryActivity a = start();
        ListView l = list(me(a).getLocalActivityManager().getActivity("RecommendForumActivity"));
        // Waits for the background load: 7 rows, the header included.
        waitFor(() -> l.getAdapter().getCount() == 7);
        assertEquals("Recommended forums", text(row(l, 0)));
        assertTrue(text(row(l, 1)).contains("Green Thumbs"));
        ((ViewGroup) row(l, 1)).getChildAt(2).performClick();
        assertEquals(6, l.getAdapter().getCount());
        ListView again = list(Robolectric.buildActivity(RecommendForumActivity.class).setup().get());
        waitFor(() -> again.getAdapter().getCount() == 6);
        assertFalse(text(row(again, 1)).contains("Green Thumbs"));
    }

    @Test
    public void settingsFromMenuThenStyleTabs() throws Exception {
        EntryActivity a = start();
        // PopupMenu only supplies an empty Menu for onPrepareOptionsMenu to fill; item id 0 starts
        // TapPreferenceActivity.
        Menu m = new PopupMenu(a, a.findViewById(R.id.search)).getMenu();
        a.onPrepareOptionsMenu(m);
        a.onOptionsItemSelected(m.findItem(0));
        TapPreferenceActivity p = Robolectric.buildActivity(TapPreferenceActivity.class, next()).setup().get();
        ListView l = p.getListView();
        assertFalse(TapPreferenceActivity.isCloudAccount(p));
        // Positions 3 and 6 index the preference ListView: 3 toggles the cloud account setting and
        // 6 starts SetStyleActivity.
        click(l, 3);
        assertTrue(TapPreferenceActivity.isCloudAccount(p));
        click(l, 6);
        android.content.Intent style = next();
        assertEquals(SetStyleActivity.class.getName(), style.getComponent().getClassName());
        SetStyleActivity s = Robolectric.buildActivity(SetStyleActivity.class, style).setup().get();
        // The style screen's content root is a TabHost with two tabs; selecting tab 1 makes
        // ThemeStyleActivity the current child.
        TabHost tabs = (TabHost) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        tabs.setCurrentTab(1);
        assertTrue(s.getCurrentActivity() instanceof ThemeStyleActivity);
    }
}
