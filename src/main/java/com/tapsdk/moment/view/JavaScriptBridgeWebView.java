/*
 * Turns JavaScript on and exposes one Entry object to the page under the name JSBridge. A page
 * message is parsed on the bridge thread and then handed to the main looper. There the handler
 * registered under its handlerName runs, and its answer goes back only if the message carried a
 * callbackId. Every Java-to-page message, whether a callHandler call or an answer, is posted to
 * the main looper and evaluated as a script. That script calls _handleMessageFromNative only when
 * the page has defined WebViewJavascriptBridge, and does nothing otherwise.
 */
package com.tapsdk.moment.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A WebView that the page and Java call each other through. The page calls
 * window.JSBridge.send('{"handlerName":…,"data":…,"callbackId":…}'), where data is a JSON object or
 * a string, and a registered handler's answer comes back as
 * WebViewJavascriptBridge._handleMessageFromNative({"responseId":…,"responseData":…}). Java calls
 * the page's handlers the same way, with {"handlerName":…,"data":…}.
 */
public class JavaScriptBridgeWebView extends WebView {
    public static final String JS_INTERFACE_NAME = "JSBridge";
    /**
     * Keyed by name, so registering a name again replaces its handler. Insertion order is kept,
     * which is the order getRegisteredHandlerNameList reports.
     */
    private final Map<String, WebViewJavascriptBridgeHandler> handlers = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface WebViewJavascriptBridgeHandler {
        void handler(Object data, WebViewJavascriptBridgeResponseCallback callback);
    }

    public interface WebViewJavascriptBridgeResponseCallback {
        void onResult(Object data);
    }

    public JavaScriptBridgeWebView(Context context) {
        this(context, null);
    }

    public JavaScriptBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // Entry is an inner class, so page calls reach this view's own handler map.
        addJavascriptInterface(new Entry(), JS_INTERFACE_NAME);
    }

    public void registerHandler(String name, WebViewJavascriptBridgeHandler handler) {
        handlers.put(name, handler);
    }

    public List<String> getRegisteredHandlerNameList() {
        // A copy, so callers cannot change the registered set through the returned list.
        return new ArrayList<>(handlers.keySet());
    }

    public void callHandler(String name) {
        callHandler(name, null);
    }

    public void callHandler(String name, Object data) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", name);
            // JSONObject.put with a null value removes the key, so callHandler(name) sends a
            // message with no data field at all.
            message.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendToPage(message);
    }

    /**
     * evaluateJavascript must run on the UI thread. Posting even when already on it keeps every
     * outgoing message in the order it was sent.
     */
    private void sendToPage(final JSONObject message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The message's toString is its JSON text, inlined as the call's object-literal
                // argument.
                evaluateJavascript("window.WebViewJavascriptBridge && "
                        + "WebViewJavascriptBridge._handleMessageFromNative(" + message + ")", null);
            }
        });
    }

    /**
     * The page's one way in; it runs on the WebView's bridge thread, so the handler runs on the
     * main thread.
     */
    public class Entry {
        @JavascriptInterface
        public void send(String messageJson) {
            final JSONObject message;
            try {
                // Text that does not parse is logged and dropped, and the page never gets an
                // answer.
                message = new JSONObject(messageJson);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The lookup happens when the post runs on the main thread. A missing
                    // handlerName becomes the empty string, and an unknown name ends here with no
                    // answer.
                    WebViewJavascriptBridgeHandler handler = handlers.get(message.optString("handlerName"));
                    if (handler == null) {
                        return;
                    }
                    // Without a callbackId the handler still runs, but whatever it answers is
                    // discarded.
                    final String callbackId = message.optString("callbackId", null);
                    // data is passed as parsed, for example a JSONObject or a String, or null when
                    // the page sent none.
                    handler.handler(message.opt("data"), new WebViewJavascriptBridgeResponseCallback() {
                        @Override
                        public void onResult(Object data) {
                            if (callbackId == null) {
                                return;
                            }
                            JSONObject response = new JSONObject();
                            try {
                                response.put("responseId", callbackId);
                                response.put("responseData", data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The answer may be given later and from any thread; sendToPage moves
                            // it back to the main looper.
                            sendToPage(response);
                        }
                    });
                }
            });
        }
    }
}
