/*
 * Each download call starts its own thread. The thread streams the URL's bytes into a new file
 * under the public pictures directory, then posts the outcome to the main looper. The callback
 * gets a success flag and the target file. The file name is the current time in milliseconds, an
 * underscore, and the URL's last path segment, or image when there is none.
 */
package com.tapsdk.moment.image;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads an image into the pictures folder on a background thread and reports on the main
 * thread.
 */
public class NetSaveImageHelper {

    public static void download(final String url, final SaveImageCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                String name = Uri.parse(url).getLastPathSegment();
                // A URL ending in /a/b.png fetched at time 1700 becomes 1700_b.png. The time
                // prefix keeps repeat downloads of one URL from overwriting each other.
                final File destFile = new File(dir, System.currentTimeMillis() + "_" + (name == null ? "image" : name));
                try {
                    dir.mkdirs();
                    // Both streams are closed even when reading fails. A partly written file stays
                    // on disk and is reported with false.
                    try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(destFile)) {
                        byte[] buffer = new byte[8 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean allSuccess = success;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // destFile is passed on failure too, so the callback must check allSuccess
                        // before using it.
                        callback.callback(allSuccess, destFile);
                    }
                });
            }
        }).start();
    }
}
