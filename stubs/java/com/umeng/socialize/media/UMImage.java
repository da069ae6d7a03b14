/*
 * Stand-in for the umeng share SDK (not served): only the members this app calls.
 */
package com.umeng.socialize.media;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * An image from the app's resources, shared by its android.resource URI.
 */
public class UMImage {

    private final Uri mUri;

    public UMImage(final Context context, final int resId) {
        mUri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName()).appendPath(String.valueOf(resId)).build();
    }

    public Uri getUri() {
        return mUri;
    }
}
