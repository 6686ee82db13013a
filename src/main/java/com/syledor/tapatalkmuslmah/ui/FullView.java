/*
 * Shows a bitmap full screen on a black background by adding it to the window's decor view. The
 * view tracks its parent, and a tap calls hide, which removes it again.
 */
package com.syledor.tapatalkmuslmah.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** A picture laid over the whole window (the decor view); a tap or hide() takes it away. */
public class FullView {
    public final ImageView image;
    private ViewGroup parent;

    public FullView(Context c, Bitmap b) {
        image = new ImageView(c);
        image.setImageBitmap(b);
        // The black background covers the window below wherever the picture does not fill it.
        image.setBackgroundColor(Color.BLACK);
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hide();
            }
        });
    }

    public boolean isShowing() {
        return parent != null;
    }

    public void show(View decorView) {
        // The decor view must be a ViewGroup. Calling show again before hide throws, because the
        // image already has a parent.
        parent = (ViewGroup) decorView;
        parent.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hide() {
        if (parent != null) {
            parent.removeView(image);
        }
        // Clearing the parent makes isShowing false and makes a second hide do nothing.
        parent = null;
    }
}
