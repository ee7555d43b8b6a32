package com.tds.common.net;

import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Small stand-in replacement for the X-UA field set of the outside shared library com.tds.common. */
public class XUAParams {

    private final Map<String, String> params = new LinkedHashMap<>();

    public static XUAParams getCommonXUAParams(String sdkName, int versionCode, String versionName) {
        XUAParams p = new XUAParams();
        p.params.put("V", "1");
        p.params.put("PN", sdkName);
        p.params.put("VN_CODE", String.valueOf(versionCode));
        p.params.put("VN", versionName);
        p.params.put("LANG", Locale.getDefault().getLanguage());
        p.params.put("LOC", Locale.getDefault().getCountry());
        p.params.put("PLT", "Android");
        p.params.put("DEB", String.valueOf(Build.MANUFACTURER));
        return p;
    }

    /** The fields in insertion order. */
    public Map<String, String> getParams() {
        return params;
    }
}
