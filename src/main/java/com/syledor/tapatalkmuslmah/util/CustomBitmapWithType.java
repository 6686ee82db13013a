/*
 * Holds a loaded bitmap with its image type string, both initially null.
 */
package com.syledor.tapatalkmuslmah.util;

import android.graphics.Bitmap;

public class CustomBitmapWithType {

  public Bitmap tempBitmap = null;
    public String imageType = null;
}
