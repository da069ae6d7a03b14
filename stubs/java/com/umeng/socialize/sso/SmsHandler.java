/*
 * Stand-in for the umeng share SDK (not served): only the members this app calls.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.CustomPlatform;

/**
 * The SMS entry of the share panel.
 */
public class SmsHandler {

    public CustomPlatform build() {
        return new CustomPlatform("sms", "SMS", android.R.drawable.sym_action_chat);
    }
}
