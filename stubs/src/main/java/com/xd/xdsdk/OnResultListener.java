package com.xd.xdsdk;

/** Plain stand-in for the result listener of the XD account SDK (com.xd.xdsdk). */
public interface OnResultListener {
    void onResult(int code, String message);
}
