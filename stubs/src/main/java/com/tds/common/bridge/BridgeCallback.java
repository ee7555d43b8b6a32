package com.tds.common.bridge;

/** Small stand-in replacement for the bridge callback of the outside shared library com.tds.common. */
public interface BridgeCallback {
    void onResult(String result);
}
