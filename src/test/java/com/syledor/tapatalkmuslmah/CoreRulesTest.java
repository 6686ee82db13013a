/*
 * Robolectric tests of the app's core helpers: parsing ids out of forum links, the file cache with
 * its session and longterm areas, the favorites database, the thread on which the JSON engine
 * calls back, the device id hash and the icon bitmap loader. Tests that use the network call
 * StubServers.start first, so the local servers answer at their fixed addresses. The fetch helper
 * starts an engine call and then pumps the paused main looper until the callback has stored its
 * data.
 */
package com.syledor.tapatalkmuslmah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syledor.tapatalkmuslmah.adapter.CallBackInterface;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.sqlhelper.FavoriateSqlHelper;
import com.syledor.tapatalkmuslmah.util.TapatalkJsonEngine;
import com.syledor.tapatalkmuslmah.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void idsAreReadFromForumLinks() {
        // getIdFromUrl maps link parameters to keys: f becomes fid and t becomes tid here, and p
        // becomes pid below without its #post99 fragment.
        HashMap<String, String> ids = Util.getIdFromUrl("http://a.org/forum/viewtopic.php?f=3&t=77");
        assertEquals("3", ids.get("fid"));
        assertEquals("77", ids.get("tid"));
        assertEquals("99", Util.getIdFromUrl("http://a.org/showthread.php?p=99#post99").get("pid"));
        // topic=12.0 yields tid 12, so the part after the dot is dropped.
        assertEquals("12", Util.getIdFromUrl("http://a.org/index.php?topic=12.0").get("tid"));
        // A link with no recognised parameter gives an empty map, not null.
        assertTrue(Util.getIdFromUrl("http://a.org/forum/index.php").isEmpty());
    }

    @Test
    public void sessionCacheIsClearedLongtermCacheKept() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("start", 25);
        // The path prefix picks the cache area; the test expects cleanCache to remove session
        // entries and keep longterm ones.
        Util.cacheData("session/categoryAdapter.cache.11", map);
        Util.cacheData("longterm/ignoreid.cache", new ArrayList<String>());
        assertTrue(Util.checkCacheData("session/categoryAdapter.cache.11"));
        // The value read back equals the map that was stored.
        assertEquals(map, Util.getCacheData("session/categoryAdapter.cache.11"));
        Util.cleanCache();
        assertFalse(Util.checkCacheData("session/categoryAdapter.cache.11"));
        assertNull(Util.getCacheData("session/categoryAdapter.cache.11"));
        // The longterm entry must still read back as an ArrayList after the clean.
        assertTrue(Util.getUserNameCacheData("longterm/ignoreid.cache") instanceof ArrayList);
    }

    @Test
    public void favoritesAreSavedOncePerForumFoundByHostAndDeleted() {
        FavoriateSqlHelper db = new FavoriateSqlHelper(RuntimeEnvironment.getApplication(),
                TapatalkApp.database_name, null, Integer.parseInt(TapatalkApp.database_version));
        TapatalkForum a = forum("1101", "http://www.forum-a.org/");
        TapatalkForum b = forum("2101", "http://127.0.0.2/board/");
        db.saveFavoriate(a);
        db.saveFavoriate(b);
        a.setUserName("alice");
        a.setPassword("pw");
        // Saving the same id again updates its row instead of adding one, so the list stays at two
        // and the first entry carries the user name set just above.
        db.saveFavoriate(a);
        ArrayList<TapatalkForum> all = db.getFavrivate();
        assertEquals(2, all.size());
        assertEquals("1101", all.get(0).getId());
        assertEquals("alice", all.get(0).getUserName());
        assertEquals("2101", db.getFavrivateByUrl("127.0.0.2").getId());
        assertEquals("1101", db.getFavrivateByUrl("forum-a.org").getId());
        assertNull(db.getFavrivateByUrl("127.0.0.3"));
        // The test expects a deleted forum to get no sequence entry, leaving only the other
        // favorite.
        db.deleteFavoriate(a);
        db.saveFavoriateSequence(a);
        assertNull(db.getFavrivateByIdSequence("1101"));
        assertEquals(1, db.getFavrivate().size());
    }

    @Test
    public void jsonEngineDeliversResultAndErrorOnMainThread() throws Exception {
        StubServers.start();
        // The callback data holds the requested url at index 0, the parsed response at 1 and a
        // success flag at 2.
        ArrayList ok = fetch(TapatalkJsonEngine.NESTED_CATEGORY + "?");
        assertEquals(Boolean.TRUE, ok.get(2));
        assertTrue(((JSONObject) ok.get(1)).get("list") instanceof JSONArray);
        // A page the server does not have must still reach the callback, with FALSE and a String
        // message instead of a JSONObject.
        ArrayList bad = fetch(TapatalkApp.directory_url + "no_such.php");
        assertEquals(Boolean.FALSE, bad.get(2));
        assertTrue(bad.get(1) instanceof String);
    }

    @Test
    public void deviceIdIsTheOneTheDirectoryKnows() {
        // The device id is the MD5 hex of the MAC address as read under Robolectric; the expected
        // value is fixed, so it must not vary between runs.
        assertEquals("0f607264fc6318a92b9e13c65db7cd3c",
                Util.getMD5(Util.getMacAddress(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void bitmapLoaderSetsIconsAndFinishes() throws Exception {
        StubServers.start();
        Util.BitMapLoader loader = new Util.BitMapLoader();
        TapatalkForum good = TapatalkForum.getForum(new JSONObject()
                .put("id", "1").put("icon", TapatalkApp.directory_url + "icons/f1.png"), loader, null);
        TapatalkForum missing = TapatalkForum.getForum(new JSONObject()
                .put("id", "2").put("icon", TapatalkApp.directory_url + "icons/none.png"), loader, null);
        // Building each forum registers its icon with the loader, giving a count of 2 before any
        // download.
        assertEquals(2, loader.getCount());
        loader.startDownload();
        // Repeats waitForDownload until isDownloadFinished holds, giving up after 10 s so a stuck
        // download fails the assertion instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        do {
            loader.waitForDownload();
        } while (!loader.isDownloadFinished() && System.currentTimeMillis() < end);
        assertTrue(loader.isDownloadFinished());
        assertNotNull(good.getIcon());
        assertTrue(Util.checkLocalData(good.getLocalIconUri()));
        // The icon the server lacks leaves getIcon null without stopping the loader.
        assertNull(missing.getIcon());
    }

    private static TapatalkForum forum(String id, String url) {
        TapatalkForum f = new TapatalkForum();
        f.setId(id);
        f.setUrl(url);
        return f;
    }

    private static ArrayList fetch(String url) throws Exception {
        // A one-element array lets the anonymous callback hand its data out, since a captured
        // local must be effectively final.
        final ArrayList[] got = new ArrayList[1];
        new TapatalkJsonEngine(new CallBackInterface() {
            public void callBack(ArrayList data) {
                // Fails the test if the engine calls back on any thread but the main looper's.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                got[0] = data;
            }

            public boolean isOpCancel() {
                return false;
            }

            public void setOpCancel(boolean c) {
            }

            public void updateSubclassDialog(int tag) {
            }
        }).call(url);
        // Up to 100 rounds of 50 ms, about 5 s: the sleep gives the worker time, and idling the
        // paused main looper runs any callback it posted.
        for (int i = 0; i < 100 && got[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(got[0]);
        assertEquals(url, got[0].get(0));
        return got[0];
    }
}
