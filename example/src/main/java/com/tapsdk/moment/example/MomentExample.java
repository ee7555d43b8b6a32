/*
 * Runs one Robolectric test from a plain main method, so no device is needed. The test builds a
 * host Activity and registers a callback that prints each code and message. It then initializes
 * with a client id, opens the moment page in portrait and drains the main looper. Finally it finds
 * the WebView inside the MomentDialog fragment and prints the URL it last loaded. main prints each
 * failure's trace and exits with status 0 only when JUnit reports success.
 */
package com.tapsdk.moment.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.webkit.WebView;

import com.tapsdk.moment.TapMoment;
import com.tapsdk.moment.Utils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a plain host Activity, run under Robolectric, that does a game's part (a callback,
 * init, open) and prints the URL that the moment page's WebView loads.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentExample {

    public static void main(String[] args) {
        // JUnitCore honors the @RunWith annotation, so the class runs under RobolectricTestRunner
        // here too.
        Result result = JUnitCore.runClasses(MomentExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapMoment.setCallback(new TapMoment.TapMomentCallback() {
            @Override
            public void onCallback(int code, String message) {
                System.out.println("callback code=" + code + " message=" + message);
            }
        });
        TapMoment.init(activity, "example-client-id", true);
        TapMoment.open(TapMoment.ORIENTATION_PORTRAIT);
        // Robolectric's paused main looper holds posted work until it is idled. Running it lets
        // the fragment transaction commit and the page load before the lookup below.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment dialog = activity.getFragmentManager().findFragmentByTag("MomentDialog");
        // getViewId resolves the id by name at run time and yields 0 when no id named webview
        // exists.
        WebView webView = dialog.getView().findViewById(Utils.getViewId(activity, "webview"));
        System.out.println("moment page loads " + shadowOf(webView).getLastLoadedUrl());
    }
}
