/*
 * init loads the id from private preferences, creating and saving a random UUID on first run.
 * getUID returns null until init has run in this process.
 */
package com.tapsdk.moment.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A device id made once and kept in the app's preferences.
 */
public enum GUIDHelper {
    INSTANCE;

    private static final String PREFS = "tds_moment_guid";
    private static final String KEY_UID = "uid";
    private String uid;

    public void init(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        uid = preferences.getString(KEY_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UID, uid).apply();
        }
    }

    public String getUID() {
        return uid;
    }
}
