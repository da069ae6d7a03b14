/*
 * Stand-in for the umeng share SDK (not served): only the members this app calls.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.CustomPlatform;

/**
 * The email entry of the share panel.
 */
public class EmailHandler {

    public CustomPlatform build() {
        return new CustomPlatform("email", "Email", android.R.drawable.sym_action_email);
    }
}
