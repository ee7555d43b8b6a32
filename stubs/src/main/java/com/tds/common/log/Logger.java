package com.tds.common.log;

import android.util.Log;

/** Small stand-in replacement for the logger of the outside shared library com.tds.common, handing on to android.util.Log. */
public class Logger {

    private Logger() {
    }

    public static Logger get(String name) {
        return new Logger();
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
