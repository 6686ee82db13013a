/*
 * Calls ExifUtil, Zoom, ViglinkChecker and CustomTracker directly under Robolectric, and each test
 * builds its own input: temporary EXIF-only JPEGs, a ColorDrawable inside a laid-out Zoom, three
 * links checked against the stub servers, and the recording analytics tracker stub. The viglink
 * test polls for its result, because the check finishes off the test thread.
 */
package com.syledor.tapatalkmuslmah.extra;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.syledor.tapatalkmuslmah.StubServers;
import com.syledor.tapatalkmuslmah.bean.ForumStatus;
import com.syledor.tapatalkmuslmah.bean.TapatalkForum;
import com.syledor.tapatalkmuslmah.util.CustomTracker;
import com.syledor.tapatalkmuslmah.util.ExifUtil;
import com.syledor.tapatalkmuslmah.util.ViglinkChecker;
import com.syledor.tapatalkmuslmah.util.Zoom;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library calls that have no caller in the app. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    Application app = RuntimeEnvironment.getApplication();

    /** A JPEG of only an EXIF block with one Orientation entry. */
    File jpeg(int orientation) throws Exception {
        // Each call gets its own temporary file, so the four orientations never share one.
        File f = File.createTempFile("exif", ".jpg");
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0,
                0, 0, 0, 0, (byte) 0xFF, (byte) 0xD9});
        // The stream is closed before the path is returned, so ExifUtil reads every written byte.
        out.close();
        return f;
    }

    @Test
    public void exifOrientationGivesRotation() throws Exception {
        // Orientations 1, 3, 6 and 8 map to 0, -180, -90 and -270. A file that does not exist also
        // gives 0 rather than an exception.
        assertEquals(0, ExifUtil.getExif(jpeg(1)));
        assertEquals(-180, ExifUtil.getExif(jpeg(3)));
        assertEquals(-90, ExifUtil.getExif(jpeg(6)));
        assertEquals(-270, ExifUtil.getExif(jpeg(8)));
        assertEquals(0, ExifUtil.getExif(new File("/nonexistent.jpg")));
    }

    int side(Zoom z, ColorDrawable d, int key) {
        // Each key press must be consumed. The drawable's bounds are read only after a draw pass
        // on a 200 by 200 canvas.
        assertTrue(z.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        z.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        return d.getBounds().width();
    }

    @Test
    public void zoomKeysGrowAndShrinkTheImage() {
        Zoom z = new Zoom(app);
        ColorDrawable d = new ColorDrawable(0xff00ff00);
        z.setImage(d);
        z.layout(0, 0, 200, 200);
        // Each press changes the side by 20: up gives 60, then down gives 40 and 20, and a further
        // down stays at 20, the smallest size.
        assertEquals(60, side(z, d, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(40, side(z, d, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(20, side(z, d, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(20, side(z, d, KeyEvent.KEYCODE_DPAD_DOWN));
        assertFalse(z.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))); // Back reaches the activity
    }

    @Test
    public void viglinkMarksOnlyRedirectedLinksUnsupported() throws Exception {
        StubServers.start();
        TapatalkForum f = new TapatalkForum();
        f.setId("1");
        f.setUrl("http://127.0.0.1/");
        ViglinkChecker v = new ViglinkChecker(ForumStatus.initialForumStatus(app, f));
        v.addUrl("http://shop.example.com/item");
        String no = "http://nolinks.example.com/page";
        v.addUrl(no);
        v.addUrl("http://127.0.0.1/showthread.php?t=1");
        v.checkUrl();
        // Waits for the nolinks URL to turn unsupported, polling up to 100 times at 100 ms, about
        // ten seconds.
        for (int i = 0; i < 100 && v.isSupportVig(no); i++) Thread.sleep(100);
        assertFalse(v.isSupportVig(no));
        assertTrue(v.isSupportVig("http://shop.example.com/item"));
        // A URL that was never added counts as supported.
        assertTrue(v.isSupportVig("http://never.example.com/"));
        // The external link reached the stub servers, but the link on the forum's own host was
        // never sent.
        assertTrue(StubServers.calls().contains("shop.example.com"));
        assertFalse(StubServers.calls().contains("showthread"));
    }

    @Test
    public void trackerStartsOnceThenTracks() {
        // The stub keeps a static list of calls, which is cleared so that only this test's calls
        // are compared.
        GoogleAnalyticsTracker.calls.clear();
        CustomTracker t = CustomTracker.getInstance();
        // The page view before any start, the start with an empty id and the second start with
        // UA-2 are all absent from the expected list.
        t.trackPageView("/before");
        t.start("", 20, app);
        t.start("UA-1", 20, app);
        t.start("UA-2", 20, app);
        t.trackPageView("/forum");
        t.trackEvent("thread", "reply", "300", 1);
        t.dispatch();
        assertEquals(Arrays.asList("start UA-1", "page /forum", "event thread/reply/300/1", "dispatch"),
                GoogleAnalyticsTracker.calls);
    }
}
