/*
 * Drives the long-press save-image flow and the web file chooser end to end under Robolectric. A
 * local HttpServer serves a five-byte image and counts requests in hits. longClickSave triggers
 * the page call and picks the bottom sheet's first item, answerPermissions replies to the pending
 * permission request, and waitForToast polls page messages until a toast arrives. The chooser
 * helpers record what the ValueCallback receives in picked and answered, so tests can check both
 * the value and whether any answer came at all.
 */
package com.tapsdk.moment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.ValueCallback;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

public class SaveImageAndFileChooserTest extends MomentTestBase {
    /**
     * Payload the server returns; the saved file must match it byte for byte.
     */
    private static final byte[] IMAGE = {1, 2, 3, 4, 5};
    private static final String W = Manifest.permission.WRITE_EXTERNAL_STORAGE, R = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Counts requests to the image path, which lets a test prove that no download happened.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private Uri[] picked;
    private boolean answered;

    /**
     * Registers the image handler and starts the server, then builds the URL from the bound port,
     * because the tests bind port 0 and let the system pick a free one.
     */
    private String serve(HttpServer server) {
        server.createContext("/img/pic.png", ex -> {
            hits.incrementAndGet();
            // The exact length is sent as the content length, then the body is written and the
            // exchange closed, so the client sees a complete response.
            ex.sendResponseHeaders(200, IMAGE.length);
            ex.getResponseBody().write(IMAGE);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/img/pic.png";
    }

    /**
     * Grants permissions on the shadow application, so later permission checks by the code under
     * test see them as held.
     */
    private void grant(String... p) {
        shadowOf(activity.getApplication()).grantPermissions(p);
    }

    /** Long-presses an image and picks the sheet's item. */
    private void longClickSave(String url) throws Exception {
        // Type 1 is the long-press kind that offers saving; the second test shows that type 2
        // opens no sheet.
        callFromPage("longClick", new JSONObject().put("type", 1).put("data", url));
        // The sheet is found by its fragment tag; if it is absent, this line fails with a
        // NullPointerException rather than an assertion.
        AlertDialog sheet = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("BottomSheet")).getDialog();
        assertEquals(Utils.getTranslatedString("save_image"), shadowOf(sheet).getItems()[0].toString());
        shadowOf(sheet).clickOnItem(0);
        // Lets the work queued by the click run before the caller inspects the permission request.
        idle();
    }

    /** Answers the pending system permission request, denying the given ones; returns the names asked. */
    private String[] answerPermissions(String... denied) {
        // The permission request appears as an activity started for result, and the requested
        // names are carried in the platform's extra.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each name not listed as denied is granted both in the reply and on the shadow
            // application, so a later permission check agrees with the results array; for example,
            // answerPermissions(W) on {W} gives {PERMISSION_DENIED} and grants nothing.
            boolean no = Arrays.asList(denied).contains(names[i]);
            results[i] = no ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            if (!no) grant(names[i]);
        }
        // Delivers the reply in the platform's permission-result form, with the same names and the
        // computed results.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
        return names;
    }

    private JSONObject waitForToast() throws Exception {
        // Waits in real time, polling every 20 ms for up to 10 seconds rather than only idling, so
        // that work outside the main looper can finish; each pass idles first so that posted
        // messages reach the page.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            JSONObject m = lastToPage();
            // Only the latest message sent to the page is checked, and the wait ends when its
            // handlerName is "toast".
            if ("toast".equals(m.optString("handlerName"))) return m.getJSONObject("data");
        }
        throw new AssertionError("no toast");
    }

    @Test
    public void longPressSavesTheImageToPicturesAndToastsSuccess() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            String url = serve(server);
            open();
            longClickSave(url);
            // With nothing granted beforehand, the save asks for write and then read, and
            // answering with nothing denied grants both.
            assertArrayEquals(new String[]{W, R}, answerPermissions());
            JSONObject toast = waitForToast();
            assertEquals(Utils.getTranslatedString("save_success"), toast.getString("message"));
            assertEquals("success", toast.getString("type"));
            // The image must land in the public Pictures directory, under a name ending in the
            // URL's last segment.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File[] files = dir.listFiles((d, n) -> n.endsWith("pic.png"));
            assertEquals(1, files.length);
            assertArrayEquals(IMAGE, Files.readAllBytes(files[0].toPath()));
            // The saved file must also be announced to the media scanner with its file Uri.
            Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                    .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
            assertEquals(Uri.fromFile(files[0]), scan.getData());
        } finally {
            // Stopping with no delay frees the port even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void deniedStorageToastsFailWithoutDownloadAndOtherTypesDoNothing() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            String url = serve(server);
            // Read is granted beforehand, so only write is requested, and the test then denies it.
            grant(R);
            open();
            longClickSave(url);
            assertArrayEquals(new String[]{W}, answerPermissions(W));
            JSONObject toast = waitForToast();
            assertEquals(Utils.getTranslatedString("save_fail"), toast.getString("message"));
            assertEquals("fail", toast.getString("type"));

            // Snapshot of the last script run in the WebView; a long press of another type must
            // leave it, the sheet and the hit counter unchanged.
            String before = shadowOf(webView()).getLastEvaluatedJavascript();
            callFromPage("longClick", new JSONObject().put("type", 2).put("data", url));
            assertNull(activity.getFragmentManager().findFragmentByTag("BottomSheet"));
            assertEquals(before, shadowOf(webView()).getLastEvaluatedJavascript());
            // Zero hits also shows that the denied save earlier made no request.
            assertEquals(0, hits.get());
        } finally {
            server.stop(0);
        }
    }

    private void chooseFile(String... accept) {
        // Resets answered so each chooser run is judged on its own; picked keeps its old value
        // until a new answer overwrites it.
        answered = false;
        showFileChooser(new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answered = true;
                picked = value;
            }
        }, accept);
    }

    /** Checks the started chooser and answers it. */
    private void answerChooser(String type, int resultCode, Intent result) {
        // The chooser must be an ACTION_CHOOSER wrapping an ACTION_GET_CONTENT intent, whose type
        // comes from the accept list.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals(type, content.getType());
        // The page dialog is hidden while the system chooser is up and must show again once the
        // result has been delivered.
        assertFalse(dialog().isShowing());
        shadowOf(activity).receiveResult(chooser, resultCode, result);
        idle();
        assertTrue(dialog().isShowing());
    }

    @Test
    public void fileChooserReturnsThePickedUriOrNullWhenCancelled() throws Exception {
        grant(R);
        open();
        Uri uri = Uri.parse("content://media/external/images/1");
        chooseFile();
        answerChooser("image/*", Activity.RESULT_OK, new Intent().setData(uri));
        assertArrayEquals(new Uri[]{uri}, picked);

        chooseFile("video/*");
        // A cancelled pick with a null data intent still answers the callback, and the value is
        // null.
        answerChooser("video/*", Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(picked);
    }

    @Test
    public void deniedReadPermissionAnswersTheChooserWithNull() throws Exception {
        // Read is not granted here, so choosing a file first requests it; a denial answers null,
        // starts no chooser and keeps the page showing.
        open();
        chooseFile();
        assertArrayEquals(new String[]{R}, answerPermissions(R));
        assertTrue(answered);
        assertNull(picked);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(dialog().isShowing());
    }
}
