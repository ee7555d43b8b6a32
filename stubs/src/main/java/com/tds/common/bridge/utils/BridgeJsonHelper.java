package com.tds.common.bridge.utils;

import java.util.Map;

import org.json.JSONObject;

/** Small stand-in replacement for the bridge JSON helper of the outside shared library com.tds.common. */
public class BridgeJsonHelper {

    public static String object2JsonString(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }
}
