/*
 * Covers how the moment page closes, how it reacts to being offline, and how activity pause and
 * resume are reported. Each test counts entries in events, whose entries read as code, space and
 * message. It inspects the page dialog, its Alert or its NetworkErrorDialog through Robolectric
 * shadows.
 */
package com.tapsdk.moment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.tapsdk.moment.view.Alert;
import com.tapsdk.moment.view.NetworkErrorDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TapMomentCloseTest extends MomentTestBase {

    private int count(String event) {
        // Counts exact matches only, so the trailing space of an empty message is part of the key.
        return Collections.frequency(events, event);
    }

    private AlertDialog alert() {
        // Unwraps the dialog of the Alert fragment found by its tag; it throws if no such fragment
        // exists.
        return (AlertDialog) ((Alert) activity.getFragmentManager().findFragmentByTag(Alert.TAG)).getDialog();
    }

    @Test
    public void closeDismissesAShowingPageAndWaitsForTheFileChooserOtherwise() {
        open();
        TapMoment.close();
        idle();
        assertNull(dialog());
        assertEquals(1, count("30100 "));

        open();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Read is granted, so the chooser starts at once instead of asking for permission first.
        showFileChooser(uris -> { }, "image/*");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // While the chooser is pending, close keeps the page and reports nothing; the close
        // finishes only when the chooser result arrives, which adds the second 30100.
        TapMoment.close();
        idle();
        assertNotNull(dialog());
        assertEquals(1, count("30100 "));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(dialog());
        assertEquals(2, count("30100 "));
    }

    @Test
    public void closeWithConfirmWindowAsksAndClosesOnlyOnConfirm() {
        open();
        // A null title and empty content fall back to built-in default text.
        TapMoment.closeWithConfirmWindow(null, "");
        idle();
        assertEquals("提示", shadowOf(alert()).getTitle().toString());
        assertEquals("确定要关闭动态页面吗？", shadowOf(alert()).getMessage().toString());
        // The negative button reports 50000 and leaves the page open; the positive one reports
        // 50100, then closes the page and reports 30100.
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, count("50000 "));
        assertTrue(dialog().isShowing());

        TapMoment.closeWithConfirmWindow("T", "C");
        idle();
        assertEquals("T", shadowOf(alert()).getTitle().toString());
        assertEquals("C", shadowOf(alert()).getMessage().toString());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, count("50100 "));
        assertNull(dialog());
        assertEquals(1, count("30100 "));
    }

    @Test
    public void offlineOpenShowsTheErrorPageThatClosesOrRetries() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, open shows the error dialog instead of the page.
        shadowOf(cm).setActiveNetworkInfo(null);
        open();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof NetworkErrorDialog && error.isShowing());
        // The first child of the error layout acts as close, and the second child of its third
        // child acts as retry; these indexes follow the dialog's view tree.
        ViewGroup root = (ViewGroup) ((ViewGroup) error.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        idle();
        assertNull(dialog());
        assertFalse(error.isShowing());

        open();
        error = ShadowDialog.getLatestDialog();
        root = (ViewGroup) ((ViewGroup) error.findViewById(android.R.id.content)).getChildAt(0);
        // The network is restored before retry; the looper is advanced 500 ms so delayed retry
        // work can run, and the WebView reloads once and shows the page again.
        shadowOf(cm).setActiveNetworkInfo(online);
        ((ViewGroup) root.getChildAt(2)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        assertFalse(error.isShowing());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void pauseAndResumeOfTheActivityReachTheCallback() {
        // Pausing and then resuming the activity adds 500 and then 600 after the init entry.
        controller.pause();
        controller.resume();
        assertEquals(Arrays.asList("40000 ", "500 ", "600 "), events);
    }
}
