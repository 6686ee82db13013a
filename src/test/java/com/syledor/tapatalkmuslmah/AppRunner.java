/*
 * Launches the app under Robolectric against the stub servers, starting EntryActivity with a plain
 * intent or, when the link property is set, a VIEW intent for that URL. It then runs the main
 * looper repeatedly and replaces the current activity each time it starts another one. Once things
 * settle, it prints the final screen's name, the latest toast and its visible texts, and saves a
 * 480x800 PNG of it.
 */
package com.syledor.tapatalkmuslmah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syledor.tapatalkmuslmah.activity.directory.EntryActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user would (the README's start command; not part of the test suite): the stubs,
 * then EntryActivity, optionally with -Dlink=URL as a VIEW link. Follows the screens the app starts,
 * prints the texts on the last one and writes screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        StubServers.start();
        Intent intent = new Intent();
        // An empty default means no link, so the intent has no action or data.
        String link = System.getProperty("link", "");
        if (link.length() > 0) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        Activity top = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
        // Each round advances the main looper by 250 ms and sleeps 150 ms of real time so work on
        // other threads can post back. Resetting i on every new activity gives the last screen 40
        // quiet rounds before the loop ends.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(150);
            // The started intent is taken only from the current top activity, and intents without
            // a component are ignored.
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("started: " + next.getComponent().getClassName());
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                top = Robolectric.buildActivity(c, next).setup().get();
                i = 0;
            }
        }
        View root = top.getWindow().getDecorView();
        System.out.println("screen: " + top.getClass().getSimpleName() + (top.isFinishing() ? " (finished)" : ""));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Measuring and laying out at exactly 480x800 gives the views real sizes before printing
        // and drawing into the same-sized bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        print(root);
        Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote screen.png");
    }

    /**
     * Walks depth-first and skips any non-visible view together with its whole subtree, so hidden
     * children are never printed.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
