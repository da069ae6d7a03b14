/*
 * Stand-in for the umeng share SDK (not served): only the members this app calls.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds what to share and hands it to the system share sheet (ACTION_SEND): the general text and
 * image for the panel, or a platform's own content when one is set for it.
 */
public class UMSocialService {

    private final SocializeEntity mEntity;
    private final SocializeConfig mConfig = new SocializeConfig();
    private final Map<SHARE_MEDIA, BaseShareContent> mMedia = new EnumMap<>(SHARE_MEDIA.class);
    private String mShareContent;
    private UMImage mShareImage;

    UMSocialService(final String descriptor) {
        mEntity = new SocializeEntity(descriptor);
    }

    public SocializeConfig getConfig() {
        return mConfig;
    }

    public void setShareContent(final String content) {
        mShareContent = content;
    }

    public void setShareImage(final UMImage image) {
        mShareImage = image;
    }

    public void setShareMedia(final BaseShareContent media) {
        mMedia.put(media.getTargetPlatform(), media);
    }

    /**
     * Opens the system share sheet, not the SDK's own share panel, so the custom platforms and
     * apps set through getConfig never appear here.
     */
    public void openShare(final Activity activity, final SocializeListeners.SnsPostListener listener) {
        share(activity, null, mShareContent, null, mShareImage, listener);
    }

    public void postShare(final Context context, final SHARE_MEDIA platform,
                          final SocializeListeners.SnsPostListener listener) {
        final BaseShareContent media = mMedia.get(platform);
        if (media == null) {
            share(context, platform, mShareContent, null, mShareImage, listener);
        } else {
            final String url = media.getTargetUrl();
            final String text = url != null ? media.getShareContent() + " " + url : media.getShareContent();
            share(context, platform, text, media.getTitle(), media.getShareImage(), listener);
        }
    }

    private void share(final Context context, final SHARE_MEDIA platform, final String text, final String title,
                       final UMImage image, final SocializeListeners.SnsPostListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        if (image != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, image.getUri());
        } else {
            intent.setType("text/plain");
        }
        final Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
        // Reports status 200 as soon as the chooser starts, whether or not the user shares; the
        // real SDK reports the platform's result once the share ends.
        if (listener != null) {
            listener.onComplete(platform, 200, mEntity);
        }
    }
}
