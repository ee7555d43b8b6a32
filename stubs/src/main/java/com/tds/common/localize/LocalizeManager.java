/*
 * Keeps the asset's zh or en object per sdk (the old one if reading fails); a missing table or key
 * reads as empty.
 */
package com.tds.common.localize;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Small stand-in replacement for the localization table of the outside shared library
 * com.tds.common: reads an asset {"zh": {...}, "en": {...}} and keeps one language per sdk.
 */
public class LocalizeManager {

    private static final Map<String, JSONObject> TABLES = new ConcurrentHashMap<>();

    public static void configSDKLocalize(String sdkName, Context context, String assetFile, boolean isCN) {
        try (InputStream in = context.getAssets().open(assetFile)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            JSONObject all = new JSONObject(out.toString("UTF-8"));
            JSONObject table = all.optJSONObject(isCN ? "zh" : "en");
            TABLES.put(sdkName, table != null ? table : new JSONObject());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getLocalizedString(String sdkName, String key) {
        JSONObject table = TABLES.get(sdkName);
        return table == null ? "" : table.optString(key, "");
    }
}
