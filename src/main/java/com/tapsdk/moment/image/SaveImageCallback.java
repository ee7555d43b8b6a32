/*
 * Gets download's outcome on the main thread, file included even on failure.
 */
package com.tapsdk.moment.image;

import java.io.File;

public interface SaveImageCallback {
    void callback(boolean allSuccess, File destFile);
}
