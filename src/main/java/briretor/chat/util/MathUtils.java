package briretor.chat.util;

public class MathUtils {

    /**
     * The bounds may come in either order. clamp(12, 10, 0) returns 10 and clamp(5, 10, 0) returns
     * 5.
     */
    public static float clamp(final float num, final float min1, final float max1) {
        final float max = Math.max(min1, max1);
        final float min = Math.min(min1, max1);
        return Math.max(Math.min(num, max), min);
    }

    public static int clamp(final int num, final int min1, final int max1) {
        final int max = Math.max(min1, max1);
        final int min = Math.min(min1, max1);
        return Math.max(Math.min(num, max), min);
    }
}
