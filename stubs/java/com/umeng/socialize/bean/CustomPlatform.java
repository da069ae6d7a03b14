/*
 * Stand-in for the umeng share SDK (not served): only the members this app calls.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * An extra entry of the share panel: its key word, label and icon, and what a click on it does.
 * Entries are ordered by mIndex.
 */
public class CustomPlatform {

    public final String mKeyWord;
    public final String mShowWord;
    public final int mIcon;
    public SocializeListeners.OnSnsPlatformClickListener mClickListener;
    public int mIndex;

    public CustomPlatform(final String keyWord, final String showWord, final int icon) {
        mKeyWord = keyWord;
        mShowWord = showWord;
        mIcon = icon;
    }
}
