/*
 * Clamps a number to a range whose two bounds may come in either order.
 */
package briretor.chat.util;

public class MathUtils {

    public static float clamp(final float num, final float bound1, final float bound2) {
        final float max = Math.max(bound1, bound2);
        final float min = Math.min(bound1, bound2);
        // Example: clamp(15, 10, 0) sorts the bounds to 0..10 and returns 10.
        return Math.max(Math.min(num, max), min);
    }

    public static int clamp(final int num, final int bound1, final int bound2) {
        final int max = Math.max(bound1, bound2);
        final int min = Math.min(bound1, bound2);
        return Math.max(Math.min(num, max), min);
    }
}
