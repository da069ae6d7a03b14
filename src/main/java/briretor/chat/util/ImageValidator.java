package briretor.chat.util;

import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Tells a usable cached image file from a missing or broken one.
 */
public class ImageValidator {

    /**
     * True only when the file exists and its image bounds can be decoded.
     */
    public static boolean checkImageValidity(final File file) {
        if (file == null || !file.isFile()) return false;
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        return opts.outWidth > 0 && opts.outHeight > 0;
    }
}
