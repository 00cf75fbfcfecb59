/*
 * Collects the server endpoint paths the library uses, as string constants.
 */
package com.sylemex.everoulibrary.connections;

public class APIUrl {
    /**
     * Every path is relative and begins with /api/1.0/, so it has no scheme or host and must be
     * joined to a base address before a request can use it.
     */
    public static final String USER_EXTENDED_REGIONS_URL = "/api/1.0/user/extended/regions";
    public static final String DEVICE_ACTION_MOBILE_URL = "/api/1.0/device/action_mobile";
    public static final String USER_DEVICES_URL = "/api/1.0/user/devices";
    public static final String BRAIN_NEW_KEY_URL = "/api/1.0/brain/new_key";
    public static final String DEVICE_NEW_KEY_URL = "/api/1.0/device/new_key";
    public static final String DEVICE_ORIGIN_KEY_UPDATE_URL = "/api/1.0/device/origin/key/update";
    public static final String DEVICE_ORIGIN_KEY_INFO_URL = "/api/1.0/device/origin/key/info";
    public static final String USER_INFO_URL = "/api/1.0/user/info";
}
