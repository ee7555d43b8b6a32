/*
 * Reads the secure ANDROID_ID setting, and checks whether a package is installed. A missing
 * package yields false instead of an exception.
 */
package com.tapsdk.moment.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class DeviceUtils {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isAppExist(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
