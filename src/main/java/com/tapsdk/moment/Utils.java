/*
 * Stateless static helpers shared by the moment code. They cover localized strings from the table
 * registered under TapMoment.SDK_NAME and random alphanumeric strings. They also give URL-safe
 * Base64 of UTF-8 text, resource ids looked up by name in the app's own package, dp-to-pixel
 * conversion and a coarse network state. The only shared object is one SecureRandom.
 */
package com.tapsdk.moment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.tds.common.localize.LocalizeManager;
import com.tds.common.utils.UIUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class Utils {
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Looks the key up in the language table that TapMoment.initSdk configured.
     */
    public static String getTranslatedString(String key) {
        return LocalizeManager.getLocalizedString(TapMoment.SDK_NAME, key);
    }

    /**
     * Each character is drawn independently and uniformly from the 62 letters and digits. Length 0
     * gives an empty string, and a negative length throws from the StringBuilder constructor.
     */
    public static String randomStr(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * URL-safe and on one line, so the result can ride in a URL.
     */
    public static String encodeToBase64(String data) {
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Reverses encodeToBase64. Input must use the URL-safe alphabet, and malformed Base64 makes
     * Base64.decode throw IllegalArgumentException.
     */
    public static String decodeFromBase64(String data) {
        return new String(Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getDrawable(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getStyle(Context context, String name) {
        return getId(context, name, "style");
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so every lookup
     * helper yields 0 instead of throwing.
     */
    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int dip2px(Context context, int dp) {
        return UIUtils.dp2px(context, dp);
    }

    /**
     * 0 when not connected; otherwise the connection type plus one (1 mobile, 2 wifi, ...).
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network instead of failing with a
        // NullPointerException.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // TYPE_WIFI is 1 and gives 2; TYPE_MOBILE is 0 and gives 1.
        return info.getType() + 1;
    }
}
