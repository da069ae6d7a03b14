/*
 * Stand-in for the umeng share SDK (not served): only the members this app calls.
 */
package com.umeng.socialize.bean;

/**
 * The share a service stands for, as passed to the listeners.
 */
public class SocializeEntity {

    public final String mDescriptor;

    public SocializeEntity(final String descriptor) {
        mDescriptor = descriptor;
    }
}
