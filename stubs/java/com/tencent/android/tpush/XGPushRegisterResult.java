/*
 * Stand-in for the XG push SDK (not served, and its push service needs a device): only the members
 * this app calls.
 */
package com.tencent.android.tpush;

/**
 * The outcome of a registration.
 */
public class XGPushRegisterResult {
}
