/*
 * Stand-in for android-stackblur (not served): only the members this app calls.
 */
package com.enrique.stackblur;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Blurs a bitmap in pure Java. Two running-sum box blurs of half the radius, each done down the
 * columns and then across the rows, give the same tent weighting as a stack blur.
 */
public class StackBlurManager {

    private final Bitmap mImage;
    private Bitmap mResult;

    public StackBlurManager(final Bitmap image) {
        mImage = image;
        mResult = image;
    }

    public Bitmap process(final int radius) {
        final int w = mImage.getWidth(), h = mImage.getHeight();
        final int[] pixels = new int[w * h], temp = new int[w * h];
        mImage.getPixels(pixels, 0, w, 0, 0, w, h);
        final int half = Math.max(1, radius / 2);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, temp, w, h, 1, w, half);
            boxBlur(temp, pixels, h, w, w, 1, half);
        }
        mResult = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mResult.setPixels(pixels, 0, w, 0, 0, w, h);
        return mResult;
    }

    /**
     * No native routine here: the same Java blur.
     */
    public Bitmap processNatively(final int radius) {
        return process(radius);
    }

    public Bitmap returnBlurredImage() {
        return mResult;
    }

    public void saveIntoFile(final String path) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(path);
            mResult.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * One box blur along lines: lines lines of len pixels each, step apart within a line and
     * lineStep apart between lines. Edge pixels are repeated past the ends.
     */
    private static void boxBlur(final int[] in, final int[] out, final int lines, final int len,
                                final int lineStep, final int step, final int r) {
        final int div = r * 2 + 1;
        for (int line = 0; line < lines; line++) {
            final int start = line * lineStep;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                final int c = in[start + Math.max(0, Math.min(len - 1, i)) * step];
                a += c >>> 24;
                red += (c >> 16) & 0xff;
                green += (c >> 8) & 0xff;
                blue += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[start + i * step] = (a / div) << 24 | (red / div) << 16 | (green / div) << 8 | blue / div;
                final int add = in[start + Math.min(len - 1, i + r + 1) * step];
                final int remove = in[start + Math.max(0, i - r) * step];
                a += (add >>> 24) - (remove >>> 24);
                red += ((add >> 16) & 0xff) - ((remove >> 16) & 0xff);
                green += ((add >> 8) & 0xff) - ((remove >> 8) & 0xff);
                blue += (add & 0xff) - (remove & 0xff);
            }
        }
    }
}
