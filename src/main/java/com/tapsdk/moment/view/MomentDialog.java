/*
 * Shows a web page full screen inside a dialog fragment and lets that page call native code
 * through named handlers on JavaScriptBridgeWebView. onCreateView reads the arguments (client id,
 * locale, page suffix, orientation to restore, optional file data) and registers a connectivity
 * receiver. onViewCreated finds the views, registers every bridge handler, registers a battery
 * receiver and posts the page load to run after the window is set up. Handlers either answer
 * through the bridge callback or post codes to ForumHandler, which changes views on the main
 * thread. File chooser results come back through onActivityResult, and teardown is split between
 * onDestroyView (receivers) and onDestroy (web view).
 */
package com.tapsdk.moment.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.tapsdk.moment.AndroidBug5497Workaround;
import com.tapsdk.moment.LongClickHandler;
import com.tapsdk.moment.ScreenHelper;
import com.tapsdk.moment.TapMoment;
import com.tapsdk.moment.TapTapMomentModel;
import com.tapsdk.moment.TapTapMomentPlatform;
import com.tapsdk.moment.Utils;
import com.tapsdk.moment.XDSDKHelper;
import com.tapsdk.moment.notch.NotchTools;
import com.tapsdk.moment.utils.ActivityUtils;
import com.tapsdk.moment.utils.DeviceUtils;
import com.tapsdk.moment.utils.SimpleLocalBroadcastManager;
import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.net.util.HostReplaceUtil;
import com.tds.common.permission.PermissionConfig;
import com.tds.common.permission.RequestPermissionCallback;
import com.tds.common.permission.TdsPermission;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.exceptions.FlowException;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.utils.EngineUtil;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads its setup from getArguments() using the keys "client_id", "locale", "orientation",
 * "url_extra" and "data". A fragment restored from saved state is dismissed in onViewStateRestored
 * instead of being rebuilt, so every live instance was created fresh with arguments.
 */
public class MomentDialog extends DialogFragment {
    /**
     * Request code passed to startActivityForResult for the system chooser; onActivityResult uses
     * it to decide which pending upload callback to answer.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * onActivityResult answers this code by passing the "content" extra of the result to the
     * callback field, or "" if reading it throws.
     */
    private static final int OPEN_WEB_VIEW_FRAGMENT_REQUEST_CODE = 10001;
    /**
     * Message codes read by ForumHandler.handleMessage; the values only need to differ from one
     * another.
     */
    private static final int HIDE_CLOSE = 16;
    private static final int SHOW_CLOSE = 17;
    private static final int HIDE_LOADING = 20;
    private static final int SHOW_LOADING = 21;
    private static final int CLEAR_CACHE = 32;
    private static final int ON_LONG_CLICK_SAVE_IMAGE = 1;
    /**
     * Pending single-Uri callback set by the openFileChooser overloads; it must be answered (null
     * on denial or cancel) and then cleared, which both openImageChooserActivity and
     * onActivityResult do.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending multi-Uri callback from onShowFileChooser; onActivityResult checks it before
     * uploadMessage, so it takes precedence when both are set.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Assigned in onViewCreated and set to null in onDestroy; receivers and some handlers
     * null-check it because they can fire after destruction.
     */
    private JavaScriptBridgeWebView mWebView;
    /**
     * Defaults to "" but is overwritten by getString, which yields null when the "client_id" key
     * is missing; it becomes the first path segment of the loaded page.
     */
    private String clientId = "";
    private String baseUrl;
    private ImageButton close;
    /**
     * Animated loading view; it stays visible until the page calls the loadComplete handler, which
     * posts HIDE_LOADING.
     */
    private TTMGifView loading;
    private FrameLayout root;
    /**
     * Created in onViewCreated; several bridge handlers treat a null value as "not ready" and
     * either skip the work or reply with an error.
     */
    private ForumHandler handler;
    /**
     * Read only by the OPEN_WEB_VIEW_FRAGMENT_REQUEST_CODE branch of onActivityResult and cleared
     * in onDestroy so no late result reaches it.
     */
    private JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback;
    /**
     * Computed after the window is set up; it adds a 30 dp top margin to the close button in
     * portrait and is reported to the page as NOTCH.
     */
    private boolean isNotch = false;
    /**
     * -1 means "do not restore"; once arguments exist it takes their "orientation" value (0 if
     * absent), and onDismiss applies it to the platform activity.
     */
    private int originOrientation = -1;
    /**
     * Appended verbatim after the "<clientId>/" path segment when the page URL is built.
     */
    String urlExtra;
    /**
     * Created only when the "data" argument is present; getMomentConfig, getFileData and both
     * shouldInterceptRequest overloads are no-ops while it is null.
     */
    private FilePicker filePicker;
    /**
     * Shown only when the network state is not positive at first load; NetworkReceiver reloads and
     * dismisses it once the state turns positive.
     */
    private NetworkErrorDialog networkErrorDialog;
    private NetworkReceiver networkReceiver;
    private DeviceInfoReceiver deviceInfoReceiver;
    /**
     * When null, the LANG field in the device info falls back to Locale.getDefault().
     */
    private Locale locale;
    /**
     * Created in onCreate, which runs before onCreateView, so it exists by the time any bridge
     * handler that uses it can be called.
     */
    private TapTapMomentModel model;

    // Set while the system file chooser is open; isShowing() reports false meanwhile
    private boolean isRequestFile = false;

    /**
     * Static and holding only a weak reference, so the registered receiver does not keep a
     * finished dialog reachable. It is registered for ACTION_BATTERY_CHANGED, a sticky broadcast,
     * so onReceive runs right after registration and again on every battery change, each time
     * pushing the full device info to the page.
     */
    private static class DeviceInfoReceiver extends BroadcastReceiver {
        private final WeakReference<MomentDialog> mFragmentWeRef;

        public DeviceInfoReceiver(MomentDialog fragment) {
            mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog may already be collected between registration and unregistration; the
            // broadcast is then ignored.
            MomentDialog fragment = mFragmentWeRef.get();
            if (fragment == null) {
                return;
            }
            fragment.onDeviceInfoDidChange();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        model = new TapTapMomentModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments every field keeps its default, including a null baseUrl.
        Bundle bundle = getArguments();
        if (bundle != null) {
            clientId = bundle.getString("client_id");
            if (bundle.getSerializable("locale") != null)
                locale = (Locale) bundle.getSerializable("locale");
            // The default 0 applies only when a bundle exists without the key; with it, onDismiss
            // will call setRequestedOrientation with 0 unless the engine check stops it.
            originOrientation = bundle.getInt("orientation", 0);
            // Chooses one of two fixed hosts by TapMoment.isCN and passes it through
            // HostReplaceUtil, which may swap the host for a configured replacement.
            if (TapMoment.isCN)
                baseUrl = HostReplaceUtil.getInstance().getReplacedHost("https://tds-moment.taptap.com/");
            else
                baseUrl = HostReplaceUtil.getInstance().getReplacedHost("https://tds-moment.tap.io/");
            urlExtra = bundle.getString("url_extra");
            // A non-null "data" string is handed whole to FilePicker, which later serves config,
            // file chunks and intercepted requests from it.
            String filePickerData = bundle.getString("data");

            if (filePickerData != null)
                filePicker = new FilePicker(filePickerData);
        }
        Activity activity = getActivity();
        // Without an activity no receiver is registered and no view is returned, so none of the
        // later setup runs.
        if (activity != null) {
            if (networkReceiver == null)
                networkReceiver = new NetworkReceiver();
            // Registered here on every onCreateView and unregistered in onDestroyView; keeping
            // this pairing prevents a leaked or double-registered receiver.
            activity.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // The layout is looked up by name at run time through Utils.getLayoutId rather than by
            // a compiled resource id.
            return inflater.inflate(Utils.getLayoutId(getActivity(), "ttos_moment_fragment_moment"), container, false);
        }
        // Returning null means onViewCreated is not called, so handler, mWebView and the other
        // views stay null.
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) return;
        // Created here, on the main thread, so its messages are handled there no matter which
        // thread a bridge handler runs on.
        handler = new ForumHandler(this);
        // Views are found by id names resolved at run time; a layout lacking one of these names
        // would leave the field null and fail below.
        mWebView = view.findViewById(Utils.getViewId(getActivity(), "webview"));
        root = view.findViewById(Utils.getViewId(getActivity(), "root"));
        close = view.findViewById(Utils.getViewId(getActivity(), "close"));
        loading = view.findViewById(Utils.getViewId(getActivity(), "loading"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        AndroidBug5497Workaround.assistActivity(root);
        // Must run after the view lookups because the handlers and the chrome client use mWebView
        // and root.
        initWebView();
        if (deviceInfoReceiver == null)
            deviceInfoReceiver = new DeviceInfoReceiver(this);
        // Because the battery broadcast is sticky, this registration delivers one
        // onDeviceInfoDidChange almost immediately; it is undone in onDestroyView.
        activity.registerReceiver(deviceInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Prefixes the default user agent with "TapMomentAndroid/" and the SDK version, with no
        // space between the version and the default string.
        mWebView.getSettings().setUserAgentString("TapMomentAndroid/" + TapMoment.SDK_VERSION_NAME + mWebView.getSettings().getUserAgentString());
        // Let the host window resize when the soft keyboard opens
        View contentView = activity.getWindow().getDecorView();
        Window window = activity.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Posted so notch detection, layout and the page load run after the dialog window exists;
        // isAdded guards against the fragment having been removed before the runnable runs.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    isNotch = NotchTools.getFullScreenTools().isNotchScreen(getDialog().getWindow());
                    handleLayout(getOrientation());
                    // Builds baseUrl + clientId + "/" + urlExtra; for example clientId "abc" and
                    // urlExtra "?a=1" load baseUrl followed by "abc/?a=1".
                    mWebView.loadUrl(String.format(baseUrl + "%s/", clientId) + urlExtra);
                    Activity activity = getActivity();
                    int networkState = Utils.getNetworkState(activity);
                    // A state of zero or less counts as offline; the page has already been asked
                    // to load, and the error dialog lets the user reload it or close the whole
                    // dialog.
                    if (networkState <= 0) {
                        networkErrorDialog = new NetworkErrorDialog(activity, isNotch, new NetworkErrorDialog.RefreshCallback() {
                            @Override
                            public void onRefresh() {
                                if(mWebView != null)
                                    mWebView.reload();
                            }

                            @Override
                            public void onClose() {
                                dismiss();
                            }
                        });
                        networkErrorDialog.show();
                    }
                }
            }
        });
        loading.setMovieResource(Utils.getDrawable(activity, "ttos_moment_loading"));
    }

    @Override
    public void onStart() {
        // Window flags are applied before super.onStart, which is where DialogFragment shows the
        // dialog, so it appears already full screen.
        setFullScreen();
        super.onStart();
        // Back on key-up first walks the web history; when back() returns false the key is left to
        // the dialog's own handling, which cancels it.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return back();
                }
                return false;
            }
        });
        // Paired with "enterBackground" in onStop so the page can track visibility; the web view
        // is null when the view was never created.
        if(mWebView != null)
            mWebView.callHandler("enterForeground");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d("moment", "onViewStateRestored data=" + savedInstanceState);
        // Non-null state means the framework recreated this fragment; it closes itself instead of
        // restoring the page.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mWebView != null)
            mWebView.callHandler("enterBackground");
    }

    /**
     * Returns true only when the web view had history to go back to, which tells the key listener
     * the event was consumed.
     */
    public boolean back() {
        if (null != mWebView && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Registers every native function the page may call by name, then installs the web and chrome
     * clients. The registered names are the contract with the page: renaming one breaks the page's
     * call, and supportHandlers reports the current list.
     */
    private void initWebView() {
        // Lets page media start playing without a user tap.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Replies {"name":[...]} with every handler name registered at the time of the call,
        // including "supportHandlers" itself; a failure to build the array still replies with an
        // empty object.
        mWebView.registerHandler("supportHandlers", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                JSONObject object = new JSONObject();
                try {
                    JSONArray array = new JSONArray();
                    for (String name : mWebView.getRegisteredHandlerNameList()) {
                        array.put(name);
                    }
                    object.put("name", array);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onResult(object);
            }
        });

        // Hides the loading view through ForumHandler so the view is changed on the main thread;
        // no reply is sent.
        mWebView.registerHandler("loadComplete", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(HIDE_LOADING));
                }
            }
        });

        mWebView.registerHandler("showCloseButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(SHOW_CLOSE));
                }
            }
        });
        // Expects {"duration": ms}. The runnable removes every pending message and callback on the
        // handler, hides the close button, then schedules SHOW_CLOSE after duration. For duration
        // 3000 the button returns after 3 s; a second call at 1 s restarts the wait so it returns
        // at 4 s. A missing duration throws JSONException and nothing changes.
        mWebView.registerHandler("hideCloseButton", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (data instanceof JSONObject) {
                    if (handler != null) {
                        try {
                            final int duration = ((JSONObject) data).getInt("duration");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handler.removeCallbacksAndMessages(null);
                                    handler.sendMessage(handler.obtainMessage(HIDE_CLOSE));
                                    handler.sendMessageDelayed(handler.obtainMessage(SHOW_CLOSE), duration);
                                }
                            }, 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Expects a string carrying the external-browser marker; the part after the marker is
        // Base64-decoded with Utils.decodeFromBase64 and opened with ACTION_VIEW. Non-string data
        // or a failed decode or launch is caught and logged, and no reply is sent.
        mWebView.registerHandler("openBrowser", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(final Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                try {
                    String url = (String) data;
                    if (url.length() > 0 && url.contains("tapitk://browser/external")) {
                        String click_url = url.replace("tapitk://browser/external?to=", "");
                        String actualUrl = Utils.decodeFromBase64(click_url);
                        if (actualUrl.length() > 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(actualUrl));
                            MomentDialog.this.startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Replies with the same JSON string that deviceStatusDidChange pushes, or "{}" if building
        // it failed.
        mWebView.registerHandler("getDeviceInfo", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object arg, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                callback.onResult(deviceInfo2Json());
            }
        });
        // Defers cache and cookie clearing to ForumHandler; no reply is sent.
        mWebView.registerHandler("clearCache", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object arg, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(CLEAR_CACHE));
                }
            }
        });
        // Replies with the raw token string on success, with {"err":"failed","msg":...} for an
        // empty token or a failure, and not at all while handler is null.
        mWebView.registerHandler("getAccessToken", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object arg, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (handler != null) {
                    model.getAccessToken(false, new TapTapMomentModel.GetTapTokenListener() {
                        @Override
                        public void onSuccess(String accessToken) {
                            if (TextUtils.isEmpty(accessToken)) {
                                callback.onResult(errResponse2Json("failed", "empty access token"));
                            } else
                                callback.onResult(accessToken);
                        }

                        @Override
                        public void onFail(FlowException error) {
                            // Used when the FlowException carries no message, so msg is never
                            // empty.
                            String errorDescription = "unKnow error";
                            if (!TextUtils.isEmpty(error.getMessage()))
                                errorDescription = error.getMessage();

                            callback.onResult(errResponse2Json("failed", errorDescription));
                        }
                    });

                }
            }
        });

        // Needs XDSDKHelper present and a JSONObject argument containing "tip". A result code of 0
        // triggers a second call for the current token, whose data becomes the reply; -2 replies
        // with err "cancel"; other codes reply with err "failed". If the preconditions fail the
        // reply is {"err":"no xdsdk"}.
        mWebView.registerHandler("bindTapAccount", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (handler != null) {
                    if (XDSDKHelper.hasXDSdk() && data instanceof JSONObject && ((JSONObject) data).has("tip")) {
                        try {
                            XDSDKHelper.openBindTapDialog(new XDSDKHelper.InvokeHandler() {
                                @Override
                                public void onResult(int resultCode, String data) {
                                    if (resultCode == 0) {
                                        XDSDKHelper.getCurrentTapToken(false, new XDSDKHelper.InvokeHandler() {
                                            @Override
                                            public void onResult(int resultCode, String data) {
                                                if (resultCode == 0) {
                                                    callback.onResult(data);
                                                } else {
                                                    callback.onResult(errResponse2Json("failed", data));
                                                }
                                            }
                                        });
                                    } else if (resultCode == -2) {
                                        callback.onResult(errResponse2Json("cancel", "取消绑定"));
                                    } else
                                        callback.onResult(errResponse2Json("failed", data));
                                }
                            });
                        } catch (Exception e) {
                            // An exception thrown while opening the bind dialog is turned into a
                            // failed reply instead of escaping to the bridge.
                            callback.onResult(errResponse2Json("failed", e.getLocalizedMessage()));
                        }
                    } else
                        callback.onResult(errResponse2Json("no xdsdk"));

                }
            }
        });

        // Forwards the helper's user info as the reply on code 0, otherwise a failed error;
        // without the helper the reply is {"err":"no xdsdk"}.
        mWebView.registerHandler("getPrivateUserInfo", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (handler != null) {
                    if (XDSDKHelper.hasXDSdk()) {
                        XDSDKHelper.getUserInfo(new XDSDKHelper.InvokeHandler() {
                            @Override
                            public void onResult(int resultCode, String data) {
                                if (resultCode == 0) {
                                    callback.onResult(data);
                                } else
                                    callback.onResult(errResponse2Json("failed", data));
                            }
                        });
                    } else
                        callback.onResult(errResponse2Json("no xdsdk"));
                }

            }
        });

        // Replies with the FilePicker's data string; with no FilePicker the page gets no reply.
        mWebView.registerHandler("getMomentConfig", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object data, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (filePicker != null) {
                    callback.onResult(filePicker.getData());
                }
            }
        });

        // Reads a slice of picked file data by "id", with "offset" defaulting to 0 and "limit" to
        // 10000, so {"id":"a"} calls getFileData("a", 0, 10000). A null result becomes "" and the
        // reply is {"data": ...}; a missing id throws JSONException and no reply is sent.
        mWebView.registerHandler("getFileData", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object arg, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (filePicker != null) {
                    JSONObject object = (JSONObject) arg;
                    try {
                        String id = object.getString("id");
                        int offset = object.optInt("offset", 0);
                        int limit = object.optInt("limit", 10000);
                        String data = filePicker.getFileData(id, offset, limit);
                        if (data == null) data = "";
                        JSONObject ret = new JSONObject();
                        ret.put("data", data);
                        callback.onResult(ret);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Maps "state" to a broadcast action: 0 or missing is cancel, 1 success, 2 fail, and any
        // other value keeps the initial success action. For {"state":2,"message":"x"} a fail
        // broadcast carries message "x"; the dialog is dismissed in every case.
        mWebView.registerHandler("closeMoment", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {

            @Override
            public void handler(Object args, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                JSONObject object = (JSONObject) args;
                int state = object.optInt("state", 0);
                String message = object.optString("message", "");
                String action = TapMoment.TAP_MOMENT_PUBLISH_SUCCESS_ACTION;
                switch (state) {
                    case 0:
                        action = TapMoment.TAP_MOMENT_PUBLISH_CANCEL_ACTION;
                        break;
                    case 1:
                        action = TapMoment.TAP_MOMENT_PUBLISH_SUCCESS_ACTION;
                        break;
                    case 2:
                        action = TapMoment.TAP_MOMENT_PUBLISH_FAIL_ACTION;
                        break;
                    default:
                        break;
                }

                // The broadcast is skipped when detached, but dismiss still runs.
                if (getActivity() != null) {
                    Map<String, String> keyValueMap = new HashMap<>();
                    keyValueMap.put("message", message);
                    SimpleLocalBroadcastManager.getInstance().sendBroadcast(action, keyValueMap);
                }
                dismiss();
            }
        });

        // The argument is Base64 text of a URL-encoded UTF-8 JSON object; it is decoded in that
        // order and its "name" and "idCard" are passed to XDSDKHelper.sendRealNameInfo only when
        // the helper is present. Any decoding or parsing error is logged and no reply is sent.
        mWebView.registerHandler("sendCertification", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {

            @Override
            public void handler(Object arg, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                try {
                    String decodeStr = URLDecoder.decode(new String(Base64.decode(((String) arg).getBytes(), Base64.NO_WRAP)), "utf-8");
                    JSONObject object = new JSONObject(decodeStr);
                    String name = object.getString("name");
                    String idCard = object.getString("idCard");
                    if (XDSDKHelper.hasXDSdk()) {
                        XDSDKHelper.sendRealNameInfo(name, idCard);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Hands a JSONObject argument to LongClickHandler; when it finishes the page's "toast"
        // handler is called with a translated success or failure message, a 2000 ms duration and
        // type "success" or "fail".
        mWebView.registerHandler("longClick", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object args, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (args instanceof JSONObject) {
                    LongClickHandler.newInstance((JSONObject) args, new LongClickHandler.ClickEventLifecycleCallback() {
                        @Override
                        public void onFinally(boolean result) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("message", result ? Utils.getTranslatedString("save_success") : Utils.getTranslatedString("save_fail"));
                                object.put("duration", 2000);
                                object.put("type", result ? "success" : "fail");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The web view may have been destroyed while the long-click work ran,
                            // so the toast is dropped in that case.
                            if (mWebView != null)
                                mWebView.callHandler("toast", object);
                        }
                    }).handler(getActivity());
                }
            }
        });

        // Shows an Alert built from the argument's title, content and button texts; optBoolean
        // makes it non-cancelable unless "cancelable" is true. A tap replies
        // {"positive":"onPositive"} or {"negative":"onNegative"}.
        mWebView.registerHandler("alert", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object args, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (args instanceof JSONObject) {
                    JSONObject object = (JSONObject) args;
                    Alert.newInstance(object.optString("title"), object.optString("content"),
                            object.optString("positive"), object.optString("negative"),
                            object.optBoolean("cancelable"), new Alert.ClickStub() {
                                @Override
                                public void onNegative() {
                                    super.onNegative();
                                    try {
                                        callback.onResult(new JSONObject().put("negative", "onNegative"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onPositive() {
                                    super.onPositive();
                                    try {
                                        callback.onResult(new JSONObject().put("positive", "onPositive"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).show(getActivity().getFragmentManager(), Alert.TAG);
                }
            }
        });
        // Starts a login only when no token is cached: a non-empty token from
        // getTapTokenByISCAsync replies {"err":"accessToken not empty"}. Otherwise the "TapLogin"
        // service's "login" method is invoked through IscServiceManager, the returned Observable
        // runs on a new thread and is observed on the main thread, and the "token" extra becomes
        // both the reply and a login-success broadcast.
        mWebView.registerHandler("loginByTap", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            // lastClickTime belongs to this handler instance, so the debounce spans every
            // loginByTap call for the dialog's lifetime.
            private final long DELAY_TIME = 500;
            private long lastClickTime;

            // Records the current time and reports a gap strictly between 0 and 500 ms: calls 300
            // ms apart drop the second one, calls 600 ms apart run both, and the first call
            // compares with 0 and passes.
            private boolean isFastDoubleClick() {
                long curClickTime = System.currentTimeMillis();
                long timeD = curClickTime - lastClickTime;
                lastClickTime = curClickTime;
                return 0 < timeD && timeD < DELAY_TIME;
            }

            @Override
            public void handler(Object arg, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (isFastDoubleClick())
                    return;
                model.getTapTokenByISCAsync(new TapTapMomentModel.GetTapTokenListener() {
                    @Override
                    public void onSuccess(String accessToken) {
                        if (!TextUtils.isEmpty(accessToken)) {
                            callback.onResult(errResponse2Json("accessToken not empty"));
                            return;
                        }
                        // The ISC call result is cast to Observable; a failing lookup, invoke or
                        // cast is caught and replied as {"err": message}.
                        try {
                            ((Observable) IscServiceManager.service("TapLogin").method("login")
                                    .call(getActivity(), "innerapp", new String[]{"public_profile"}))
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<Intent>() {
                                        @Override
                                        public void call(Intent intent) {
                                            String data = intent.getStringExtra("token");
                                            callback.onResult(data);
                                            Map<String, String> keyValueMap = new HashMap<>();
                                            keyValueMap.put("token", data);
                                            SimpleLocalBroadcastManager.getInstance().sendBroadcast(TapMoment.TAP_MOMENT_LOGIN_SUCCESS_ACTION, keyValueMap);
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            // Errors from the login stream reach the page as
                                            // {"err": message} on the main thread.
                                            callback.onResult(errResponse2Json(throwable.getMessage()));
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResult(errResponse2Json(e.getMessage()));
                        }
                    }

                    @Override
                    public void onFail(FlowException error) {
                        callback.onResult(errResponse2Json(error.getMessage()));
                    }
                });
            }
        });

        // Unlike most handlers it replies with customErrResponse's shape
        // {"error","error_description"}; result code -2 swaps the helper's data for a fixed cancel
        // message, and a null handler or missing helper also produce replies here.
        mWebView.registerHandler("getTapToken", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object arg, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (handler != null) {
                    if (XDSDKHelper.hasXDSdk()) {
                        XDSDKHelper.getTapToken(new XDSDKHelper.InvokeHandler() {
                            @Override
                            public void onResult(int resultCode, String data) {
                                if (resultCode == 0) {
                                    callback.onResult(data);
                                } else {
                                    if (resultCode == -2) data = "取消登录";
                                    callback.onResult(customErrResponse("failed", data));
                                }
                            }
                        });
                    } else
                        callback.onResult(customErrResponse("no xdsdk", "no xdsdk"));
                } else callback.onResult(customErrResponse("failed", "handler empty"));
            }
        });

        mWebView.registerHandler("checkBindTap", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object arg, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                // The checks run left to right and each replies on failure, so the page gets
                // exactly one error when one fails.
                if (checkHandlerNotNull(callback) && checkHasXDSdk(callback)) {
                    if (arg instanceof JSONObject) {
                        JSONObject accessTokenJsonObject = (JSONObject) arg;
                        // Passes the page's token object to XDSDKHelper.validateTapToken and
                        // forwards its data on code 0, otherwise a failed error in the
                        // {"error","error_description"} shape.
                        XDSDKHelper.validateTapToken(accessTokenJsonObject, new XDSDKHelper.InvokeHandler() {
                            @Override
                            public void onResult(int resultCode, String data) {
                                if (resultCode == 0) {
                                    callback.onResult(data);
                                } else callback.onResult(customErrResponse("failed", data));
                            }
                        });
                    } else
                        callback.onResult(customErrResponse("failed", "accessToken format error"));
                }
            }
        });

        mWebView.registerHandler("bindTapTap", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object arg, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (checkHandlerNotNull(callback) && checkHasXDSdk(callback)) {
                    if (arg instanceof JSONObject) {
                        JSONObject accessTokenJsonObject = (JSONObject) arg;
                        // Same flow as checkBindTap, but forwards the token object to
                        // XDSDKHelper.bindTapAccount.
                        XDSDKHelper.bindTapAccount(accessTokenJsonObject, new XDSDKHelper.InvokeHandler() {
                            @Override
                            public void onResult(int resultCode, String data) {
                                if (resultCode == 0) {
                                    callback.onResult(data);
                                } else callback.onResult(customErrResponse("failed", data));
                            }
                        });
                    } else
                        callback.onResult(customErrResponse("failed", "accessToken format error"));
                }
            }
        });

        // Forwards the argument's string form to the "TapLogin" service's "handleLoginError"
        // method and also prints it; an IscException is logged, and no reply is sent either way.
        mWebView.registerHandler("reportError", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object arg, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                if (checkHandlerNotNull(callback)) {
                    try {
                        IscServiceManager.service("TapLogin").method("handleLoginError").call(arg.toString());
                    } catch (IscException ignore) {
                        ignore.printStackTrace();
                    }
                    System.out.println(arg);
                }
            }
        });
        // Rebroadcasts the argument's string form under key "event" with the scene-event action;
        // no reply is sent.
        mWebView.registerHandler("sendSceneEventCallback", new JavaScriptBridgeWebView.WebViewJavascriptBridgeHandler() {
            @Override
            public void handler(Object arg, JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
                Map<String, String> keyValueMap = new HashMap<>();
                keyValueMap.put("event", arg.toString());
                SimpleLocalBroadcastManager.getInstance().sendBroadcast(TapMoment.TAP_MOMENT_SCENE_EVENT_ACTION, keyValueMap);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Picked files are served from this overload only on API 21
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP)
                    return super.shouldInterceptRequest(view, request);
                // A non-null response from FilePicker is returned in place of a network load;
                // otherwise the request continues normally.
                if (filePicker != null) {
                    String uri = request.getUrl().toString();
                    WebResourceResponse webResourceResponse = filePicker.generateWebResponse(uri);
                    if (webResourceResponse != null) return webResourceResponse;
                }

                // The default implementation forwards to the String overload below, which repeats
                // the FilePicker lookup for this URL.
                return super.shouldInterceptRequest(view, request);
            }

            // Handles every API level where the request overload defers to super, so picked files
            // are served here on those levels.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (filePicker != null) {
                    WebResourceResponse webResourceResponse = filePicker.generateWebResponse(url);
                    if (webResourceResponse != null) return webResourceResponse;
                }

                return super.shouldInterceptRequest(view, url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            private View mCustomView;
            private CustomViewCallback mCustomViewCallback;

            // A page request for a new window gets a child WebView that is never shown: its first
            // navigation is sent to an ACTION_VIEW intent and cancelled by returning true. Passing
            // it through the WebViewTransport and sending resultMsg completes the window request
            // the WebView is waiting on.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView childWebView = new WebView(view.getContext());
                childWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                        return true;
                    }

                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(childWebView);
                resultMsg.sendToTarget();
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                uploadMessage = valueCallback;
                openImageChooserActivity(null);
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                uploadMessage = valueCallback;
                openImageChooserActivity(new String[]{acceptType});
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                uploadMessage = valueCallback;
                openImageChooserActivity(new String[]{acceptType});
            }

            // Returning true promises the callback will be answered, which
            // openImageChooserActivity or onActivityResult does; only the first accept type is
            // used.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
                uploadMessageAboveL = callback;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    openImageChooserActivity(fileChooserParams.getAcceptTypes());
                }
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // if a view already exists then immediately terminate the new one
                super.onShowCustomView(view, callback);
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                // The custom view is added over the web page inside root and the web view is
                // hidden, which also makes isShowing report false.
                mCustomView = view;
                root.addView(mCustomView);
                mWebView.setVisibility(View.GONE);
                mCustomView.setVisibility(View.VISIBLE);
                mCustomView.bringToFront();
                mCustomViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                // Ignores a hide without a matching show; otherwise puts the web view back and
                // tells the WebView the custom view is gone before clearing the field.
                if (mCustomView == null) {
                    return;
                }
                root.removeView(mCustomView);
                mWebView.setVisibility(View.VISIBLE);
                mCustomViewCallback.onCustomViewHidden();

                mCustomView = null;
                super.onHideCustomView();
            }
        });
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
    }

    /**
     * Replies {"err":"no handler"} and returns false so the caller can stop without sending its
     * own reply.
     */
    private boolean checkHandlerNotNull(JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        if (handler == null) {
            callback.onResult(errResponse2Json("no handler"));
            return false;
        }
        return true;
    }

    /**
     * Replies with a fixed error and returns false when XDSDKHelper reports no SDK.
     */
    private boolean checkHasXDSdk(JavaScriptBridgeWebView.WebViewJavascriptBridgeResponseCallback callback) {
        if (!XDSDKHelper.hasXDSdk()) {
            callback.onResult(errResponse2Json("no xdSDk"));
            return false;
        }
        return true;
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE through TdsPermission, with translated texts for sending the
     * user to settings. On denial each pending upload callback is answered with null and cleared,
     * so the page learns no file was chosen; on grant the system chooser opens.
     */
    private void openImageChooserActivity(final String[] accepts) {
        TdsPermission.with(this)
                .forwardSetting(new PermissionConfig(
                        Utils.getTranslatedString("access_album_permission"),
                        Utils.getTranslatedString("upload_hit"),
                        Utils.getTranslatedString("to_open"))
                )
                .permission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .request(new RequestPermissionCallback() {
                    @Override
                    public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                        if (!allGranted) {
                            if (uploadMessage != null) {
                                uploadMessage.onReceiveValue(null);
                                uploadMessage = null;
                            }

                            if (uploadMessageAboveL != null) {
                                uploadMessageAboveL.onReceiveValue(null);
                                uploadMessageAboveL = null;
                            }
                            return;
                        }
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        if (accepts != null && accepts.length > 0 && !TextUtils.isEmpty(accepts[0])) {
                            i.setType(accepts[0]);
                        } else {
                            i.setType("image/*");
                        }
                        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
                        // Set after the chooser launches so isShowing reports false while it is in
                        // front; onActivityResult clears it.
                        isRequestFile = true;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        isRequestFile = false;
        if (afterResultRunnable != null) {
            // Posted on the web view and then cleared, so a runnable given to setResultCallback
            // runs for one activity result only.
            mWebView.post(afterResultRunnable);
            afterResultRunnable = null;
        }
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // Nothing is waiting, for example after a denial already answered both callbacks.
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            // A cancelled pick or a missing intent yields null, which tells the page no file was
            // chosen.
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        } else if (requestCode == OPEN_WEB_VIEW_FRAGMENT_REQUEST_CODE) {
            if (callback != null) {
                try {
                    // A missing intent or extras throws here and the catch replies "" instead.
                    Bundle bundle = intent.getExtras();
                    String result = bundle.getString("content");
                    callback.onResult(result);
                } catch (Exception e) {
                    callback.onResult("");
                }
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the close-button margins for the new orientation and pushes fresh device info
        // whose ORIENTATION field now reflects the change.
        handleLayout(newConfig.orientation);
        onDeviceInfoDidChange();
    }

    /**
     * Does nothing until the dialog exists. It sets full-screen flags, clears decor padding and
     * background, sizes the window to MATCH_PARENT, on API 28+ allows drawing into display cutouts
     * on the short edges, enables hardware acceleration, then applies the attributes and
     * ScreenHelper's immersive mode.
     */
    private void setFullScreen() {
        if (getDialog() == null) return;
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Without clearing the decor padding the dialog's default inset would leave a border
            // around the page.
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Content may now reach into the cutout on short edges, which is why handleLayout
                // moves the close button down 30 dp when isNotch is set.
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            window.setAttributes(layoutParams);

            ScreenHelper.fullScreenImmersive(window);

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null && networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
        }
        if (getActivity() != null && deviceInfoReceiver != null) {
            getActivity().unregisterReceiver(deviceInfoReceiver);
        }
    }

    @Override
    public void onDestroy() {
        // Clears pending handler work so a delayed SHOW_CLOSE cannot reach released views, then
        // detaches and destroys the web view and announces the disappearance with a broadcast.
        super.onDestroy();
        callback = null;
        handler.removeCallbacksAndMessages(null);
        if (mWebView != null) {
            mWebView.removeAllViews();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.setTag(null);
            mWebView.clearHistory();
            mWebView.destroy();
            mWebView = null;
        }
        // Sent once per destroy, after the web view is gone, so listeners see the dialog fully
        // closed.
        SimpleLocalBroadcastManager.getInstance().sendBroadcast(TapMoment.TAP_MOMENT_DISAPPEAR_ACTION);
    }

    /**
     * Static with a weak reference so queued or delayed messages do not keep a closed dialog
     * alive. It runs on the looper of the thread that created it (the main thread in
     * onViewCreated), and each case does nothing once the dialog is collected.
     */
    private static class ForumHandler extends Handler {
        private final WeakReference<MomentDialog> mFragmentWeRef;

        ForumHandler(MomentDialog fragment) {
            mFragmentWeRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final MomentDialog fragment = mFragmentWeRef.get();
            switch (msg.what) {
                case HIDE_CLOSE:
                    if (fragment != null) {
                        fragment.close.setVisibility(View.INVISIBLE);
                    }
                    break;
                case SHOW_CLOSE:
                    if (fragment != null) {
                        fragment.close.setVisibility(View.VISIBLE);
                    }
                    break;
                case HIDE_LOADING:
                    if (fragment != null) {
                        fragment.loading.setVisibility(View.INVISIBLE);
                    }
                    break;
                case SHOW_LOADING:
                    if (fragment != null) {
                        fragment.loading.setVisibility(View.VISIBLE);
                    }
                    break;
                // Clears the web view cache including disk files and removes all cookies, using
                // the CookieSyncManager sequence below API 21 and the asynchronous
                // removeAllCookies call from API 21 on.
                case CLEAR_CACHE:
                    if (fragment != null) {
                        fragment.mWebView.clearCache(true);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            //noinspection deprecation
                            CookieSyncManager.getInstance().startSync();
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeAllCookie();
                            cookieManager.removeSessionCookie();
                            //noinspection deprecation
                            CookieSyncManager.getInstance().stopSync();
                            CookieSyncManager.getInstance().sync();
                        } else {
                            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                                @Override
                                public void onReceiveValue(Boolean value) {

                                }
                            });
                        }
                    }
                    break;
            }
        }
    }

    /**
     * On Device Info did change
     */
    private void onDeviceInfoDidChange() {
        Log.d("Moment", "deviceStatusDidChange = " + deviceInfo2Json());
        mWebView.callHandler("deviceStatusDidChange", deviceInfo2Json());
    }

    /**
     * Get DeviceInfo JSON String
     *
     * @return the device info as a JSON string, or "{}" on failure
     */
    private String deviceInfo2Json() {
        Log.e(MomentDialog.class.getSimpleName(), "Notch " + NotchTools.getFullScreenTools().isNotchScreen(getDialog().getWindow()));
        String deviceInfo = "{}";
        String tapdbDeviceID = "";
        String tapDID = "";
        try {
            // Class.forName throws when that class is not on the classpath; the catch below then
            // leaves both ids empty.
            if (!IscServiceManager.hasService("com.tds.tapdb.IscTapDBService"))
                IscServiceManager.register(Class.forName("com.tds.tapdb.IscTapDBService"));
            if (ActivityUtils.isActivityAlive(getActivity())) {
                tapdbDeviceID = (String) IscServiceManager.service("TapDB").method("getTapDBDeviceIdCache").call(getActivity());
                tapDID = (String) IscServiceManager.service("TapDB").method("getTapTapDID").call(getActivity());
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        try {
            JSONObject object = new JSONObject();
            object.put("PN", "TapTap");
            object.put("VN", TapMoment.SDK_VERSION_NAME);
            // Uses the locale passed in the arguments when present, for example "en_US", otherwise
            // the device default.
            object.put("LANG", locale == null ? Locale.getDefault().toString() : locale.toString());
            object.put("LOC", Locale.getDefault().getCountry());
            object.put("PLT", "Android");
            object.put("MANUFACTURER", Build.MANUFACTURER);
            object.put("MODEL", Build.MODEL);
            // Holds the API level as a decimal string, for example "33", not the release name.
            object.put("VERSION_RELEASE", String.format(Locale.getDefault(), "%d", Build.VERSION.SDK_INT));
            object.put("CPU_ARCHITECTURE", getCpuArchitecture());
            // Configuration orientation as text: "1" for portrait, "2" for landscape.
            object.put("ORIENTATION", String.valueOf(getOrientation()));
            object.put("NOTCH", isNotch);
            object.put("VERSION_CODE", TapMoment.SDK_VERSION);
            if (!TextUtils.isEmpty(tapdbDeviceID))
                object.put("TAPDB_DEVICE_ID", tapdbDeviceID);
            if (!TextUtils.isEmpty(tapDID))
                object.put("TAPTAP_DID", tapDID);
            Activity activity = getActivity();
            // Checked only while the activity is alive, since looking up the installed package
            // needs it.
            if (ActivityUtils.isActivityAlive(activity))
                object.put("HAS_TAPTAP_CLIENT", DeviceUtils.isAppExist(getActivity(), "com.taptap"));
            // Registering a null receiver returns the sticky battery intent without registering
            // anything.
            Intent batteryIntent = getActivity().getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level over scale as a percentage, cut toward zero: level 45 of scale 100 gives 45,
            // level 7 of scale 10 gives 70.
            int battery = (int) (((float) level / scale) * 100);
            int statusCode = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            int battery_status;
            // Maps the platform status to 1 for charging, 2 for full and 0 for every other value,
            // including the -1 default.
            switch (statusCode) {
                // 0:other 1:charging 2:full
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    battery_status = 1;
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    battery_status = 2;
                    break;
                default:
                    battery_status = 0;
                    break;
            }
            object.put("BATTERY_STATUS", battery_status);
            object.put("BATTERY_LEVEL", battery);
            // The same value NetworkReceiver sends to the page as "state".
            object.put("NETWORK_TYPE", Utils.getNetworkState(getActivity()));
            deviceInfo = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    private int getOrientation() {
        // Returns the Configuration orientation constant of the fragment's resources.
        return getResources().getConfiguration().orientation;
    }


    /**
     * Reduces the ABI to a family: "arm64-v8a" or "armeabi-v7a" give "arm", "x86_64" gives "x86",
     * anything else is returned as is. On API 21+ only the first non-null entry of SUPPORTED_ABIS
     * is checked; "unKnow" is returned when none is found.
     */
    public static String getCpuArchitecture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] abis = Build.SUPPORTED_ABIS;
            for (String abi : abis) {
                if (null != abi) {
                    return abi.contains("arm") ? "arm" : abi.contains("x86") ? "x86" : abi;
                }
            }
        } else {
            @SuppressWarnings("deprecation")
            String abi = Build.CPU_ABI;
            if (null != abi) {
                return abi.contains("arm") ? "arm" : abi.contains("x86") ? "x86" : abi;
            }
        }
        return "unKnow";
    }


    /**
     * Error shape {"error":..., "error_description":...} used by getTapToken, checkBindTap and
     * bindTapTap; "{}" if building fails.
     */
    private String customErrResponse(String error, String errorDes) {
        String result = "{}";
        try {
            JSONObject object = new JSONObject();
            object.put("error", error);
            object.put("error_description", errorDes);
            result = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Error shape {"err":..., "msg":...}; a null value removes its key, so ("failed", null) gives
     * {"err":"failed"}.
     */
    private String errResponse2Json(String err, String msg) {
        String result = "{}";
        try {
            JSONObject object = new JSONObject();
            object.put("err", err);
            object.put("msg", msg);
            result = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Single-field error {"err":...}; checkHandlerNotNull and checkHasXDSdk use it too.
     */
    private String errResponse2Json(String err) {
        String result = "{}";
        try {
            JSONObject object = new JSONObject();
            object.put("err", err);
            result = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Turns dp margins into pixels with the screen density, truncating: portrait puts the close
     * button 30 dp down on notched screens (density 2.75 gives 82 px) and 0 otherwise, landscape
     * sets a 29 dp end margin (58 px at density 2.0). The web view top margin is 0 in both, other
     * orientations change nothing, and full screen is re-applied 1 s later. Any exception, such as
     * a missing activity, is logged and the layout is left as it was.
     */
    private void handleLayout(int orientation) {
        try {
            float density = getActivity().getResources().getDisplayMetrics().density;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                ViewGroup.MarginLayoutParams closeLayoutParams = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
                if (isNotch) {
                    closeLayoutParams.setMargins(0, (int) (30 * density), (int) (0 * density), 0);
                } else {
                    closeLayoutParams.setMargins(0, (int) (0 * density), (int) (0 * density), 0);
                }

                // setMargins sets the right margin, while setMarginEnd sets the direction-aware
                // end margin, so both are set to keep them equal.
                closeLayoutParams.setMarginEnd((int) (0 * density));
                close.setLayoutParams(closeLayoutParams);
                ViewGroup.MarginLayoutParams webLayoutParams = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
                webLayoutParams.topMargin = 0;
                mWebView.setLayoutParams(webLayoutParams);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ViewGroup.MarginLayoutParams closeLayoutParams = (ViewGroup.MarginLayoutParams) close.getLayoutParams();
                closeLayoutParams.setMargins(0, (int) (0 * density), (int) (29 * density), 0);
                closeLayoutParams.setMarginEnd((int) (29 * density));
                close.setLayoutParams(closeLayoutParams);
                ViewGroup.MarginLayoutParams webLayoutParams = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
                webLayoutParams.topMargin = 0;
                mWebView.setLayoutParams(webLayoutParams);
            }
            Log.d("moment", "config changed");
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MomentDialog.this.setFullScreen();
                }
            }, 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * One-shot action run by the next onActivityResult of any request code; it is cleared after
     * being posted.
     */
    private Runnable afterResultRunnable;

    /**
     * The runnable replaces any earlier one and is posted on the web view at the next activity
     * result.
     */
    public void setResultCallback(Runnable runnable) {
        this.afterResultRunnable = runnable;
    }

    /**
     * True only while the dialog is shown, no file chooser is open and the web view exists and is
     * visible, so it is false while a full-screen custom view has hidden the page.
     */
    public boolean isShowing() {
        return getDialog()!=null && getDialog().isShowing() && !isRequestFile && mWebView != null && mWebView.getVisibility() == View.VISIBLE;
    }

    /**
     * Inner and non-static, so it reaches the dialog's fields directly and keeps the dialog
     * reachable while registered. On each connectivity broadcast it reloads and closes the error
     * dialog when the network comes back, then always reports the state to the page if the web
     * view still exists.
     */
    class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int networkState = Utils.getNetworkState(context);
            // Reloads only when the error dialog is showing, so ordinary network changes do not
            // reload the page.
            if (networkState > 0 && networkErrorDialog != null && networkErrorDialog.isShowing()) {
                if(mWebView != null)
                    mWebView.reload();
                networkErrorDialog.dismiss();
            }
            if(mWebView != null){
                JSONObject object = new JSONObject();
                try {
                    object.put("state", networkState);
                    Log.d("Moment", " networkStateChanged =" + object);
                    mWebView.callHandler("networkStateChanged", object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Restores the orientation read from the arguments on the platform activity rather than
        // this fragment's activity, unless it is -1 or the host runs on Unity.
        if(originOrientation > -1 && !EngineUtil.isUnity())
            TapTapMomentPlatform.getActivity().setRequestedOrientation(originOrientation);
    }
}
