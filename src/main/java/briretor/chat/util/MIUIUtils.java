package briretor.chat.util;

import java.lang.reflect.Method;

/**
 * Detects the MIUI ROM from its version property, read once.
 */
public class MIUIUtils {

    private static Boolean sIsMIUI;

    public static boolean isMIUI() {
        if (sIsMIUI == null) {
            sIsMIUI = getSystemProperty("ro.miui.ui.version.name").length() > 0;
        }
        return sIsMIUI;
    }

    private static String getSystemProperty(final String key) {
        // android.os.SystemProperties is not public API, so it is reached by reflection. Any
        // failure counts as an unset property.
        try {
            final Class<?> cls = Class.forName("android.os.SystemProperties");
            final Method get = cls.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
