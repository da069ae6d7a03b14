/*
 * Stand-in for simplecamera (not served; the real one drives a device camera): only the members
 * this app calls, over android.hardware.Camera and MediaRecorder.
 */
package org.mariotaku.simplecamera;

import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;

import java.util.List;

/**
 * Size choices. Sizes from the camera are landscape; a wanted size is given as shown, so at a
 * rotation of 90 or 270 its sides are swapped before comparing.
 */
public class CameraUtils {

    private static final int[] VIDEO_QUALITIES = {CamcorderProfile.QUALITY_QCIF, CamcorderProfile.QUALITY_QVGA,
            CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_1080P};

    /**
     * Of the sizes at least as large as wanted, the one nearest in shape, the smaller on a tie; null
     * when none is large enough.
     */
    public static Point getBestSize(final List<Camera.Size> sizes, final int width, final int height,
                                    final int rotation) {
        if (sizes == null) return null;
        final boolean swap = rotation % 180 != 0;
        final int w = swap ? height : width, h = swap ? width : height;
        final float ratio = (float) w / h;
        Camera.Size best = null;
        for (final Camera.Size size : sizes) {
            if (size.width < w || size.height < h) continue;
            if (best == null) {
                best = size;
                continue;
            }
            final float diff = Math.abs((float) size.width / size.height - ratio);
            final float bestDiff = Math.abs((float) best.width / best.height - ratio);
            if (diff < bestDiff || diff == bestDiff && size.width * size.height < best.width * best.height) {
                best = size;
            }
        }
        return best != null ? new Point(best.width, best.height) : null;
    }

    public static Point getLargestSize(final List<Camera.Size> sizes) {
        if (sizes == null) return null;
        Camera.Size largest = null;
        for (final Camera.Size size : sizes) {
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
        }
        return largest != null ? new Point(largest.width, largest.height) : null;
    }

    /**
     * The smallest profile of the camera whose frame covers the wanted size, or null.
     */
    public static CamcorderProfile getBestVideoProfile(final int cameraId, final int width, final int height,
                                                       final int rotation) {
        final boolean swap = rotation % 180 != 0;
        final int w = swap ? height : width, h = swap ? width : height;
        for (final int quality : VIDEO_QUALITIES) {
            if (!CamcorderProfile.hasProfile(cameraId, quality)) continue;
            final CamcorderProfile profile = CamcorderProfile.get(cameraId, quality);
            if (profile != null && profile.videoFrameWidth >= w && profile.videoFrameHeight >= h) return profile;
        }
        return null;
    }

    public static CamcorderProfile getDefaultVideoProfile(final int cameraId) {
        if (!CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) return null;
        return CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
    }
}
