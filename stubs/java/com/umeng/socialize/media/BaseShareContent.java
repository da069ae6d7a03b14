/*
 * Stand-in for the umeng share SDK (not served): only the members this app calls.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * What is shared to one platform: text, title, link and image.
 */
public abstract class BaseShareContent {

    private String mShareContent, mTitle, mTargetUrl;
    private UMImage mShareImage;

    public void setShareContent(final String content) {
        mShareContent = content;
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

    public void setTargetUrl(final String url) {
        mTargetUrl = url;
    }

    public void setShareImage(final UMImage image) {
        mShareImage = image;
    }

    public String getShareContent() {
        return mShareContent;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }

    public UMImage getShareImage() {
        return mShareImage;
    }

    public abstract SHARE_MEDIA getTargetPlatform();
}
