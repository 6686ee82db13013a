package com.syledor.tapatalkmuslmah.util;

import android.media.ExifInterface;

import java.io.File;

public class ExifUtil {
    public static int getExif( File f) {
        // rotation in degrees derived from the EXIF orientation; cases fall through
        int height=0;
        try {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            int rotation = exif.getAttributeInt("Orientation", 1);
            // For example, 8 gives -270, 3 gives -180 and 6 gives -90. Any other value, or a
            // failed read, gives 0.
            switch(rotation) {
                case 8:
                    height-=90;
                case 3:
                    height-=90;
                case 6:
                    height-=90;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return height;
    }
}
