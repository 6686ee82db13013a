package com.syledor.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Image view for GIF icons; close() releases the image. */
public class GifView extends ImageView {
    public GifView(Context c) {
        super(c);
    }

    public GifView(Context c, AttributeSet a) {
        super(c, a);
    }

    public void close() {
        setImageDrawable(null);
    }
}
