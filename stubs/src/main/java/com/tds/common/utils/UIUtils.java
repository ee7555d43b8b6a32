package com.tds.common.utils;

import android.content.Context;

/** Small stand-in replacement for the UI helper of the outside shared library com.tds.common. */
public class UIUtils {

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
