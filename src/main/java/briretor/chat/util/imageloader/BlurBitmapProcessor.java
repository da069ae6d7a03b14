/*
 * Blurs each bitmap the image loader passes in, running a native stack blur at the radius fixed at
 * construction and returning the blurred image from the blur manager.
 */
package briretor.chat.util.imageloader;

import android.graphics.Bitmap;

import com.enrique.stackblur.StackBlurManager;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class BlurBitmapProcessor implements BitmapProcessor {

    private final int mRadius;
    private final boolean mCropBad;

    public BlurBitmapProcessor(int radius, boolean cropBad) {
        mRadius = radius;
        mCropBad = cropBad;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        final StackBlurManager stackBlurManager = new StackBlurManager(bitmap);
        // The radius fixed at construction sets blur strength for every image.
        stackBlurManager.processNatively(mRadius);
        return stackBlurManager.returnBlurredImage();
    }
}
