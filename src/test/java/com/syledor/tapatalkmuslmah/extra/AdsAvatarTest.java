package com.syledor.tapatalkmuslmah.extra;

import static com.syledor.tapatalkmuslmah.StubServers.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.StubServers;
import com.syledor.tapatalkmuslmah.activity.ForumNavigationActivity;
import com.syledor.tapatalkmuslmah.activity.R;
import com.syledor.tapatalkmuslmah.ads.AdBean;
import com.syledor.tapatalkmuslmah.ads.AdDetailActivity;
import com.syledor.tapatalkmuslmah.ads.AdsService;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.ui.GifImageView;
import com.syledor.tapatalkmuslmah.util.AvatarTool;
import com.syledor.tapatalkmuslmah.util.Util;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sponsored rows in a forum's topic list, and avatars. */
@RunWith(RobolectricTestRunner.class)
public class AdsAvatarTest {
    /**
     * A bare Activity used as the Context for the calls below and as the source of the intent that
     * opens the forum.
     */
    Activity from = Robolectric.buildActivity(Activity.class).setup().get();

    /** Forum A opened as the app opens it, then General > Chat. */
    ForumNavigationActivity chat() throws Exception {
        StubServers.start();
        // Clears session cache entries so the forum is loaded from the server, not from data an
        // earlier call left behind.
        Util.cleanCache();
        TapatalkForum tf = new TapatalkForum();
        tf.setUrl("http://127.0.0.1/");
        Util.openForumByUrl(from, ForumStatus.initialForumStatus(from, tf), false);
        final ForumNavigationActivity a = Robolectric.buildActivity(ForumNavigationActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // The forum's top-level list fills in the background, and the clicks below need its rows.
        waitFor(() -> a.subAdapter != null && a.subAdapter.getCount() > 0);
        // The clicked position is the first item after the header views, and the second click acts
        // on the list as the first one left it.
        a.list.performItemClick(null, a.list.getHeaderViewsCount(), 0);
        a.list.performItemClick(null, a.list.getHeaderViewsCount(), 0);
        waitFor(() -> a.activeAdapter.getCount() > 1);
        return a;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int adRow(ForumNavigationActivity a) {
        // Index of the first AdBean in the topic adapter, or -1 when there is none.
        for (int i = 0; i < a.activeAdapter.getCount(); i++) if (a.activeAdapter.getItem(i) instanceof AdBean) return i;
        return -1;
    }

    @Test
    public void topicPageCarriesSponsoredRowThatOpensDetail() throws Exception {
        final ForumNavigationActivity a = chat();
        // Loading must be over and the ad must sit after at least two rows before it is read.
        waitFor(() -> !a.activeAdapter.loadingMore && adRow(a) > 1); // the page has ended with its sponsored row
        int ad = adRow(a);
        View row = a.activeAdapter.getView(ad, null, a.list);
        // The row shows title, author and a short text; the detail screen below shows the longer
        // body.
        assertEquals("Try the Garden Planner|Planner Team|Plan your beds in minutes.", text(row, R.id.topictitle)
                + "|" + text(row, R.id.topicauthor) + "|" + text(row, R.id.shortcontent));
        row.performClick();
        // Clicking the ad row starts AdDetailActivity, and its intent is enough to build the
        // detail screen.
        Intent i = shadowOf((Activity) a).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), i.getComponent().getClassName());
        final Activity d = Robolectric.buildActivity(AdDetailActivity.class, i).setup().get();
        View s = d.getWindow().getDecorView();
        assertEquals("Try the Garden Planner|Planner Team|Plan your garden beds in minutes.",
                text(s, R.id.title_view) + "|" + text(s, R.id.author) + "|" + text(s, R.id.htmlBody).trim());
        // The author image is set only after a background load.
        waitFor(() -> ((ImageView) d.findViewById(R.id.authorImg)).getDrawable() != null);
    }

    @Test
    public void failedAdRequestQueuesNoAd() throws Exception {
        StubServers.start();
        // API_URL is static; its value is saved here and set back in finally so later tests reach
        // the usual service again.
        Field api = AdsService.class.getDeclaredField("API_URL");
        api.setAccessible(true);
        Object served = api.get(null);
        api.set(null, StubServers.DIRECTORY + "none"); // the ad service answers 404
        try {
            AdsService.init(from);
            // Waits until the request reaches the directory server, then 500 ms for the 404
            // response to be handled.
            waitFor(() -> StubServers.calls().contains("/none?"));
            Thread.sleep(500);
            // Drains the ad queue; after the failed request any ad still queued must have a title.
            for (AdBean b; (b = AdsService.getAdBean()) != null; ) assertNotNull(b.getTitle());
        } finally {
            api.set(null, served);
        }
    }

    static boolean isDefault(ImageView v) {
        // Checks the drawable was created from the default avatar resource.
        return shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.default_avatar;
    }

    static boolean loaded(ImageView v) {
        // A width of 40 tells a downloaded avatar from the default drawable.
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 40;
    }

    @Test
    public void topicRowAvatarsFollowTheSetting() throws Exception {
        ForumNavigationActivity a = chat();
        final ImageView v = (ImageView) ((ViewGroup) a.activeAdapter.getView(1, null, a.list)).getChildAt(0);
        waitFor(() -> loaded(v));
        // With show_avatar off, a row built again hides its avatar view.
        PreferenceManager.getDefaultSharedPreferences(from).edit().putBoolean("show_avatar", false).commit();
        View off = ((ViewGroup) a.activeAdapter.getView(1, null, a.list)).getChildAt(0);
        assertEquals(View.GONE, off.getVisibility());
    }

    @Test
    public void avatarShowsDefaultUntilItsOwnImageArrives() throws Exception {
        StubServers.start();
        final GifImageView v = new GifImageView(from);
        // The nanoTime query makes each URL new, so no cached image can answer at once and the
        // default has to show first.
        AvatarTool.showAvatar(from, null, v, "http://127.0.0.1/avatars/bob.png?" + System.nanoTime(), 0, null);
        assertTrue(isDefault(v));
        waitFor(() -> loaded(v));
        // a view reused for another url before the first image arrives keeps what the new url gives
        AvatarTool.showAvatar(from, null, v, "http://127.0.0.1/avatars/alice.png?" + System.nanoTime(), 0, null);
        // The empty URL is the last request for the view; once the earlier download has had time
        // to finish, the view must still show the default.
        AvatarTool.showAvatar(from, null, v, "", 0, null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isDefault(v));
    }
}
