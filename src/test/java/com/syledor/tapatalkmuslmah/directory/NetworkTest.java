/*
 * Tests of the Network tab: categories loaded from the directory server, the stack of categories,
 * subcategories and forum lists inside TabNetworkActivityGroup with back navigation, paging and
 * caching of forum lists, and directory search. Lists fill from worker threads, so each check
 * waits on the adapter through waitFor. rows() leaves out the footer, which a forum list shows
 * while more pages can be loaded.
 */
package com.syledor.tapatalkmuslmah.directory;

import static com.syledor.tapatalkmuslmah.StubServers.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.*;

import com.syledor.tapatalkmuslmah.StubServers;
import com.syledor.tapatalkmuslmah.TapatalkApp;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.activity.directory.*;
import com.syledor.tapatalkmuslmah.activity.directory.network.*;
import com.syledor.tapatalkmuslmah.sqlhelper.FavoriateSqlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends DirBase {
    /**
     * Compared as a string against the component of started intents.
     */
    static final String FORUM_SCREEN = "com.syledor.tapatalkmuslmah.activity.ForumNavigationActivity";

    static ListView categories(TabNetworkActivityGroup g) throws InterruptedException {
        // The list counts as loaded once its adapter has more than 3 rows.
        waitFor(() -> list(g.getCurrentActivity()).getAdapter().getCount() > 3);
        return list(g.getCurrentActivity());
    }

    static int rows(ListView l) {
        // Header views stay in the count; only footers are subtracted.
        return l.getAdapter().getCount() - l.getFooterViewsCount();
    }

    @Test
    public void tabsCategoriesAndPings() throws Exception {
        EntryActivity a = start();
        TabHost tabs = a.findViewById(R.id.tabhost);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals(0, tabs.getCurrentTab());
        TabNetworkActivityGroup g = network(a);
        // Row 0 is a header holding the total number of forums.
        assertEquals("46 forums", text(row(categories(g), 0)));
        assertTrue(text(row(categories(g), 1)).contains("Technology"));
        // The first start schedules an alarm with AlarmManager.
        assertNotNull(shadowOf(a.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        start(); // the push id made on the first start is registered on the next one
        waitFor(() -> StubServers.calls().contains("register.php?device_id="));
    }

    @Test
    public void categoryToSubCategoryToForumsAndBack() throws Exception {
        EntryActivity a = start();
        TabNetworkActivityGroup g = network(a);
        click(categories(g), 1);
        ListView subs = list((SubCategoryActivity) g.getCurrentActivity());
        assertEquals("Technology (37)", text(row(subs, 0)));
        assertTrue(text(row(subs, 1)).contains("Computers"));
        click(subs, 1);
        assertTrue(g.getCurrentActivity() instanceof DirectoryActivity);
        // Back goes down the group's stack one screen at a time, from forums to subcategories to
        // categories; a further back finishes EntryActivity.
        a.onBackPressed();
        assertTrue(g.getCurrentActivity() instanceof SubCategoryActivity);
        a.onBackPressed();
        assertEquals(1, g.getStackSize());
        assertTrue(g.getCurrentActivity() instanceof CategoryActivity);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void forumsPagedCachedLongPressAndConnect() throws Exception {
        EntryActivity a = start();
        TabNetworkActivityGroup g = network(a);
        click(categories(g), 1);
        click(list(g.getCurrentActivity()), 1);
        ListView l = list(g.getCurrentActivity());
        // The first page gives at least 26 rows, the header included.
        waitFor(() -> rows(l) >= 26);
        assertEquals("Computers (32)", text(row(l, 0)));
        // First visible 20 plus 7 visible reaches the total of 27, the end of the list, which
        // requests page 2.
        shadowOf(l).getOnScrollListener().onScroll(l, 20, 7, 27); // page 2, unless a layout pass asked already
        // Page 2 brings the count to 33, and the footer goes away once no page is left to load.
        waitFor(() -> rows(l) == 33 && l.getFooterViewsCount() == 0);
        // Clearing the server's record means any later page=2 request would show up in calls().
        StubServers.get(StubServers.DIRECTORY + "_calls?clear=1");
        a.onBackPressed();
        click(list(g.getCurrentActivity()), 1);
        ListView again = list(g.getCurrentActivity());
        assertEquals(33, rows(again)); // at once, from the cache, with no footer and no second page-2 request
        assertEquals(0, again.getFooterViewsCount());
        // 20 plus 13 reaches the end again; the sleep and idle give a request time to be made, and
        // none may be.
        shadowOf(again).getOnScrollListener().onScroll(again, 20, 13, 33);
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(33, rows(again));
        assertFalse(StubServers.calls().contains("page=2"));
        again.getOnItemLongClickListener().onItemLongClick(again, row(again, 0), 0, 0); // the header: nothing
        // Long-pressing a forum row opens a dialog.
        again.getOnItemLongClickListener().onItemLongClick(again, row(again, 1), 1, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(again, 1);
        // Clicking a forum asks to confirm with its URL; OK then starts the forum screen.
        assertEquals("Connect to http://127.0.0.1/?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ok();
        assertEquals(FORUM_SCREEN, next().getComponent().getClassName());
    }

    static SearchDirectoryActivity search(String q) {
        // Delivers the query as a system search would, in SearchManager.QUERY.
        Intent i = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q);
        return Robolectric.buildActivity(SearchDirectoryActivity.class, i).setup().get();
    }

    @Test
    public void searchMatchesSavesAndOpensShortQueryRefused() throws Exception {
        SearchDirectoryActivity s = search("phone");
        ListView l = list(s);
        // The header row shows the number of matches.
        waitFor(() -> text(row(l, 0)).equals("2 matched forums"));
        click(l, 1);
        ok();
        assertEquals(FORUM_SCREEN, next().getComponent().getClassName());
        // Opening a result also saves it as a favorite, so it is the first entry of the favorites
        // list.
        assertEquals("Phone Hackers", new FavoriateSqlHelper(s, TapatalkApp.database_name, null,
                Integer.parseInt(TapatalkApp.database_version)).getFavrivate().get(0).getName());
        // A two-character query finishes the activity during setup and shows a toast; 3 characters
        // is the minimum.
        assertTrue(search("ph").isFinishing());
        assertEquals("Enter at least 3 characters", ShadowToast.getTextOfLatestToast());
    }
}
