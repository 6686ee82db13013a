package com.syledor.tapatalkmuslmah.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.BaseAdapter;

import com.syledor.tapatalkmuslmah.ui.GifImageView;

/** Loads images (avatars) by URL in the background and keeps the recent ones in memory. */
public class AsyncBitmapLoader {

    public interface ImageCallBack {
        void imageLoad(GifImageView imageView, CustomBitmapWithType cBitmap, String url, int position);
    }

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);

    /** The cached bitmap, or null when it will reach cb later on the main thread. */
    public CustomBitmapWithType loadBitmap(BaseAdapter adapter, final GifImageView view, final String url,
                                           final int position, Object unused, final ImageCallBack cb) {
        Bitmap b = cache.get(url);
        if (b != null) return wrap(b);
        new Thread() {
            public void run() {
                final Bitmap bm = Util.getRemotePic(url);
                if (bm == null) return;
                cache.put(url, bm);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        cb.imageLoad(view, wrap(bm), url, position);
                    }
                });
            }
        }.start();
        return null;
    }

    private static CustomBitmapWithType wrap(Bitmap b) {
        CustomBitmapWithType c = new CustomBitmapWithType();
        c.tempBitmap = b;
        return c;
    }
}
