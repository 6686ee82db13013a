package com.syledor.tapatalkmuslmah.util;

import android.media.ExifInterface;

import java.io.File;

public class ExifUtil {
    public static int getExif( File f) {
        // rotation in degrees derived from the EXIF orientation; cases fall through
        int degrees=0;
        try {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // ROTATE_270 gives -270, ROTATE_180 gives -180 and ROTATE_90 gives -90. Any other value, or a
            // failed read, gives 0.
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees-=90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees-=90;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees-=90;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return degrees;
    }
}
