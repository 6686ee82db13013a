/*
 * An ImageView for avatars whose two setters make the view visible again before they set a bitmap
 * or drawable resource.
 */
package com.syledor.tapatalkmuslmah.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Avatar view (also used as a layout tag). */
public class GifImageView extends ImageView {
    public GifImageView(Context c) {
        super(c);
    }

    public GifImageView(Context c, AttributeSet a) {
        super(c, a);
    }

    public void setIcon(Bitmap b) {
        // Visibility is restored first, so a view hidden on an earlier use shows the new image.
        setVisibility(VISIBLE);
        setImageBitmap(b);
    }

    public void setRes(int drawableRes) {
        setVisibility(VISIBLE);
        setImageResource(drawableRes);
    }
}
