/*
 * Stand-in for the umeng share SDK (not served): only the members this app calls.
 */
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

public class UMServiceFactory {

    private static final Map<String, UMSocialService> sServices = new HashMap<>();

    /**
     * One service per descriptor, kept for the process.
     */
    public static UMSocialService getUMSocialService(final String descriptor) {
        UMSocialService service = sServices.get(descriptor);
        if (service == null) {
            service = new UMSocialService(descriptor);
            sServices.put(descriptor, service);
        }
        return service;
    }
}
