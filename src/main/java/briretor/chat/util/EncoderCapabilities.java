/*
 * Reaches the platform's hidden EncoderCapabilities class through reflection to list output file
 * formats and video and audio encoder codes. Each call looks up the class and method again. A
 * missing class, method or field reaches the caller as an exception, since every method declares
 * throws Exception.
 */
package briretor.chat.util;

import java.lang.reflect.Method;
import java.util.List;

public class EncoderCapabilities {
    private static final String CLASS_NAME = "android.media.EncoderCapabilities";

    private EncoderCapabilities() {
        // Throwing here also stops instantiation through reflection.
        throw new AssertionError("Trying to instantiate an utility class");
    }

    public static int[] getOutputFileFormats() throws Exception {
        final Class<?> clz = Class.forName(CLASS_NAME);
        final Method m = clz.getMethod("getOutputFileFormats");
        return (int[]) m.invoke(null);
    }

    @SuppressWarnings("unchecked")
    public static int[] getVideoEncoders() throws Exception {
        final Class<?> clz = Class.forName(CLASS_NAME);
        final Method m = clz.getMethod("getVideoEncoders");
        // Each element is an encoder capability object, and only its mCodec int is copied, in list
        // order. An empty list yields an empty array.
        final List<Object> list = (List<Object>) m.invoke(null);
        final int[] encoders = new int[list.size()];
        for (int i = 0, j = list.size(); i < j; i++) {
            final Object o = list.get(i);
            encoders[i] = o.getClass().getField("mCodec").getInt(o);
        }
        return encoders;
    }

    @SuppressWarnings("unchecked")
    public static int[] getAudioEncoders() throws Exception {
        final Class<?> clz = Class.forName(CLASS_NAME);
        final Method m = clz.getMethod("getAudioEncoders");
        final List<Object> list = (List<Object>) m.invoke(null);
        final int[] encoders = new int[list.size()];
        for (int i = 0, j = list.size(); i < j; i++) {
            final Object o = list.get(i);
            // Same extraction as for video encoders, applied to the audio list.
            encoders[i] = o.getClass().getField("mCodec").getInt(o);
        }
        return encoders;
    }

}
