/*
 * Stand-in for the umeng share SDK (not served): only the members this app calls.
 */
package com.umeng.socialize.bean;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The share panel's entries: custom platforms in mIndex order, and the apps of the platforms the
 * app supports with the name each is shown under.
 */
public class SocializeConfig {

    private final List<CustomPlatform> mCustomPlatforms = new ArrayList<>();
    private final Map<SHARE_MEDIA, String> mAppPlatforms = new EnumMap<>(SHARE_MEDIA.class);

    public void addCustomPlatform(final CustomPlatform platform) {
        mCustomPlatforms.add(platform);
        Collections.sort(mCustomPlatforms, new Comparator<CustomPlatform>() {
            @Override
            public int compare(final CustomPlatform lhs, final CustomPlatform rhs) {
                return Integer.compare(lhs.mIndex, rhs.mIndex);
            }
        });
    }

    public void supportAppPlatform(final Context context, final SHARE_MEDIA media, final String name,
                                   final boolean supported) {
        if (supported) {
            mAppPlatforms.put(media, name);
        } else {
            mAppPlatforms.remove(media);
        }
    }
}
