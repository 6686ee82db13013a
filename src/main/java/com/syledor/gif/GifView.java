package com.syledor.gif;

import android.content.Context;
import android.widget.ImageView;

/** Image view for GIF icons; close() releases the image. */
public class GifView extends ImageView {
    public GifView(Context c) {
        super(c);
    }

    public void close() {
        setImageDrawable(null);
    }
}
