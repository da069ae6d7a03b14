/*
 * Stand-in for the umeng share SDK (not served): only the members this app calls.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.CustomPlatform;

/**
 * The WeChat entry of the share panel, for chats or, with setToCircle, for moments.
 */
public class UMWXHandler {

    private final String mAppId;
    private boolean mToCircle;

    public UMWXHandler(final Context context, final String appId) {
        mAppId = appId;
    }

    public void setToCircle(final boolean toCircle) {
        mToCircle = toCircle;
    }

    public CustomPlatform build() {
        return mToCircle ? new CustomPlatform("wxcircle:" + mAppId, "WeChat Moments", 0)
                : new CustomPlatform("weixin:" + mAppId, "WeChat", 0);
    }
}
