package com.tapsdk.moment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.tapsdk.moment.view.JavaScriptBridgeWebView;
import com.tapsdk.moment.view.MomentDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A host Activity that sets a callback and calls TapMoment.init, as a game does, with helpers that
 * reach the moment dialog and call its page bridge as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MomentTestBase {
    protected static final String CLIENT_ID = "client-1";
    protected ActivityController<Activity> controller;
    protected Activity activity;
    /** Each callback as "code message". */
    protected final List<String> events = new ArrayList<>();

    @Before
    public void initHost() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        TapMoment.setCallback(new TapMoment.TapMomentCallback() {
            @Override
            public void onCallback(int code, String message) {
                events.add(code + " " + message);
            }
        });
        TapMoment.init(activity, CLIENT_ID, true);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected MomentDialog dialog() {
        return (MomentDialog) activity.getFragmentManager().findFragmentByTag("MomentDialog");
    }

    protected JavaScriptBridgeWebView webView() {
        return dialog().getView().findViewById(Utils.getViewId(activity, "webview"));
    }

    protected String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Opens the moment page and lets the dialog show and load. */
    protected void open() {
        TapMoment.open(TapMoment.ORIENTATION_PORTRAIT);
        idle();
    }

    /** The page's file input, through the WebChromeClient that the dialog set. */
    protected void showFileChooser(ValueCallback<Uri[]> callback, final String... accept) {
        shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        idle();
    }

    /** Calls a handler through the bridge's JavaScript entry, as the page does. */
    protected void callFromPage(String handler, Object data) throws Exception {
        JSONObject message = new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", "cb");
        ((JavaScriptBridgeWebView.Entry) shadowOf(webView()).getJavascriptInterface(JavaScriptBridgeWebView.JS_INTERFACE_NAME))
                .send(message.toString());
        idle();
    }

    /** The last message that Java sent into the page through evaluateJavascript. */
    protected JSONObject lastToPage() throws Exception {
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
