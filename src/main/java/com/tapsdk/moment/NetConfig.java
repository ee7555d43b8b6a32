/*
 * Keeps one process-wide NetConfig whose header map is filled from device identifiers. init sets
 * up GUIDHelper before reading its UID, so that call order matters; until init runs,
 * getCommonHeaders returns an empty map. The live map is returned, not a copy.
 */
package com.tapsdk.moment;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.moment.utils.DeviceUtils;
import com.tapsdk.moment.utils.GUIDHelper;

import java.util.HashMap;
import java.util.Map;

public class NetConfig {
    public static final String HEADER_ANDROID_ID = "Android-ID";
    public static final String HEADER_DEVICE_ID = "Device-ID";
    private boolean initialized = false;
    private Map<String, String> commonHeaders = new HashMap<>();

    /**
     * Nested holder defers creating the instance until getInstance is first called.
     */
    private static class Holder {
        static NetConfig INSTANCE = new NetConfig();
    }

    public static NetConfig getInstance() {
        return Holder.INSTANCE;
    }

    public void init(Context context) {
        GUIDHelper.INSTANCE.init(context);

        initialized = true;

        makeCommonHeaders(context);
    }

    private void makeCommonHeaders(Context context) {
        String android_id = DeviceUtils.getAndroidId(context);
        String device_id = GUIDHelper.INSTANCE.getUID();

        // Null or empty identifiers are skipped, so either header may be absent.
        if (!TextUtils.isEmpty(android_id)) {
            commonHeaders.put(HEADER_ANDROID_ID, android_id);
        }

        if (!TextUtils.isEmpty(device_id)) {
            commonHeaders.put(HEADER_DEVICE_ID, device_id);
        }
    }

    public Map<String, String> getCommonHeaders() {
        return commonHeaders;
    }
}
