/*
 * Shows a moment dialog fragment on a weakly held host activity that init sets, built from a
 * caller's bundle. Before showing it, the code changes the activity's requested orientation and
 * passes the previous orientation to the dialog. The dialog is kept in a static weak reference,
 * which isShowing, closeMomentDialog and setMomentShowCallback read later. getUrlExtra turns the
 * show type and JSON params into a query suffix, using constructorParams to join key/value pairs.
 * A separate loading dialog gets an 8-second timeout message that LoadingProgressHandler uses to
 * dismiss it. init must run before any method that goes through getActivity.
 */
package com.tapsdk.moment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tapsdk.moment.utils.SimpleLocalBroadcastManager;
import com.tapsdk.moment.view.LoadingDialog;
import com.tapsdk.moment.view.MomentDialog;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TapTapMomentPlatform {

    private final String PUBLISH_VIDEO = "video-editor";
    private final String PUBLISH_CONTENT = "moment-editor";
    /**
     * Sent as the "from" query value in the fallback branch of getUrlExtra.
     */
    private static final String PUBLISH_FROM = "sdk";

    /**
     * Set only by init; get() returns null once the activity has been garbage collected.
     */
    private static WeakReference<Activity> activityWeakReference;

    /**
     * Points at the dialog from the most recent showMomentDialog; closeMomentDialog clears it.
     */
    private static WeakReference<MomentDialog> momentDialogWeakReference;

    private static LoginResultCallback loginResultCallback;

    /**
     * showLoading puts this same String instance in msg.obj, and LoadingProgressHandler matches it
     * by identity with ==.
     */
    private static final String MSG_PROGRESS_TIMEOUT = "msg_progress_timeout";
    /**
     * Must be called before showMomentDialog or showLoading, which reach the activity through
     * getActivity.
     */
    protected static void init(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }

    public static Activity getActivity() {
        return activityWeakReference.get();
    }

    private Fragment current;

    private String type;

    /**
     * Show the Moment page
     */
    static void showMomentDialog(Bundle bundle) {
        // A null bundle, or a type other than "moment", does nothing: no dialog is added and no
        // appear broadcast is sent.
        if (null != bundle) {
            String type = bundle.getString("type");
            if (null != type && type.equals("moment")) {
                String clientId = bundle.getString("client_id");
                Serializable locale = bundle.getSerializable("locale");
                String accessToken = bundle.getString("access_token");
                String tokenType = bundle.getString("token_type");
                String macAlgorithm = bundle.getString("mac_algorithm");
                String kid = bundle.getString("kid");
                String macKey = bundle.getString("mac_key");
                int showType = bundle.getInt("show_type", 0);
                String data = bundle.getString("data");
                String params = bundle.getString("params");
                // The orientation is read before it is changed, so the dialog receives the value
                // the activity had before this call under "orientation".
                int originOrientation = getActivity().getRequestedOrientation();
                int orientation = bundle.getInt("orientation", 0);
                // Portrait maps to portrait, landscape to sensor landscape, and default or sensor
                // to sensor; any other value leaves the requested orientation unchanged.
                if (orientation == TapMoment.ORIENTATION_PORTRAIT) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation == TapMoment.ORIENTATION_LANDSCAPE) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if (orientation == TapMoment.ORIENTATION_DEFAULT || orientation == TapMoment.ORIENTATION_SENSOR) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }

                MomentDialog dialog = new MomentDialog();
                Bundle args = new Bundle();
                args.putString("client_id", clientId);
                args.putInt("orientation", originOrientation);
                args.putString("access_token", accessToken);
                args.putString("token_type", tokenType);
                args.putString("mac_algorithm", macAlgorithm);
                args.putString("kid", kid);
                args.putString("mac_key", macKey);

                // params 参数进行拼接
                try {
                    // If the params JSON cannot be parsed, "url_extra" stays unset but the dialog
                    // is still shown.
                    args.putString("url_extra", getUrlExtra(showType, params));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Locale is copied only when present, so the dialog sees no "locale" key
                // otherwise.
                if (locale != null) {
                    args.putSerializable("locale", locale);
                }
                args.putString("type", type);
                args.putString("data", data);
                dialog.setArguments(args);
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
                // show the dialog
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.add(dialog, dialog.getClass().getSimpleName());
                // commitAllowingStateLoss commits even after the activity has saved its state,
                // where commit would throw; the added dialog may then be lost on restore.
                ft.commitAllowingStateLoss();
                momentDialogWeakReference = new WeakReference<>(dialog);
                // Notify that the moment page appeared
                SimpleLocalBroadcastManager.getInstance().sendBroadcast(TapMoment.TAP_MOMENT_APPEAR_ACTION);
            }
        }
    }

    /**
     * Does nothing unless the dialog exists and is showing; clear() makes later isShowing calls
     * return false.
     */
    static void closeMomentDialog() {
        if (isShowing()) {
            momentDialogWeakReference.get().dismiss();
            momentDialogWeakReference.clear();
        }
    }

    public interface LoginResultCallback {

        void onSuccess();

        void onFail();
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * calls showLoading. On the timeout message it dismisses the loading dialog only if the
     * activity is still alive and the dialog is still showing.
     */
    static class LoadingProgressHandler extends Handler {

        /**
         * Read only to check for null; the weak reference means a pending 8-second message does
         * not hold the activity.
         */
        WeakReference<Activity> activityWeakReference;

        public LoadingProgressHandler(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // means time out
            if (msg.obj == MSG_PROGRESS_TIMEOUT) {
                if (activityWeakReference.get() == null) {
                    return;
                }
                // Reads the outer class's static loading dialog reference, which showLoading sets
                // before posting this message.
                if (loadingDialogWeakReference.get() == null) {
                    return;
                }
                if (!loadingDialogWeakReference.get().isShowing()) {
                    return;
                }
                TapTapMomentPlatform.dismissLoading();
            }

        }

    }

    /**
     * Created once, on the first showLoading call; that reference object is reused afterwards,
     * even if its dialog has been collected.
     */
    private static WeakReference<LoadingDialog> loadingDialogWeakReference;

    /**
     * Each call posts its own 8000 ms timeout with a new handler. For example, calls at 0 s and 5
     * s give timeouts at 8 s and 13 s, and the first one dismisses the dialog if it is still
     * showing.
     */
    private static void showLoading() {
        if (loadingDialogWeakReference == null) {
            LoadingDialog loadingDialog = new LoadingDialog(getActivity());
            loadingDialogWeakReference = new WeakReference<>(loadingDialog);
        }

        // If the dialog was collected, nothing is shown, but the timeout is still posted.
        if (loadingDialogWeakReference.get() != null && !loadingDialogWeakReference.get().isShowing()) {
            loadingDialogWeakReference.get().show();
        }
        Message msg = Message.obtain();
        msg.obj = MSG_PROGRESS_TIMEOUT;
        LoadingProgressHandler handler = new LoadingProgressHandler(getActivity());
        handler.sendMessageDelayed(msg, 8000);
    }

    /**
     * Works when showLoading was never called (null reference) and when the dialog was collected
     * or is already hidden.
     */
    private static void dismissLoading() {
        if (loadingDialogWeakReference != null &&
                loadingDialogWeakReference.get() != null &&
                loadingDialogWeakReference.get().isShowing()) {
            loadingDialogWeakReference.get().dismiss();
        }
    }

    /**
     * Does nothing if no dialog has been shown or it was collected, so it only takes effect after
     * showMomentDialog.
     */
    static void setMomentShowCallback(Runnable runnable) {
        if (momentDialogWeakReference != null && momentDialogWeakReference.get() != null) {
            momentDialogWeakReference.get().setResultCallback(runnable);
        }
    }

    /**
     * Check the current Moment page is whether open
     *
     * @return return true is exist and opening
     */
    static boolean isShowing() {
        // The reference is null until the first showMomentDialog call.
        if (momentDialogWeakReference != null) {
            return momentDialogWeakReference.get() != null && momentDialogWeakReference.get().isShowing();
        }
        return false;
    }

    /**
     * Builds the url extra for the given component type from its JSON data.
     */
    private static String getUrlExtra(int type, String data) throws JSONException {
        // The common type adds no extra to the URL.
        if (type == MomentComponent.COMMON.type) {
            return "";
        } else if (type == MomentComponent.SCENE.type) {
            // "id" is optional here; without data or an "id" key, an empty id is what gets
            // encoded.
            String sceneId = "";
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("id")) {
                    sceneId = jsonObject.getString("id");
                }
            }

            return "?entry=" + Utils.encodeToBase64(sceneId);
        } else {
            String prefix = "?to=";
            String component = MomentComponent.toComponent(type);

            HashMap<String, String> params = new HashMap<>();
            params.put("from", PUBLISH_FROM);
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                // "id" wins over "tap_id", and the "tap_id" value goes in without encoding.
                if (jsonObject.has("id")) {
                    params.put("openId", Utils.encodeToBase64(jsonObject.getString("id")));
                } else {
                    if (jsonObject.has("tap_id")) {
                        params.put("id", jsonObject.getString("tap_id"));
                    }
                }
            }
            String schema = TapMoment.isCN ? "itkMoments" : "itkmomentsintl";
            String des = schema + "://forum/" + component + constructorParams(params);
            return prefix + Utils.encodeToBase64(des);
        }
    }

    /**
     * Skips pairs with an empty key or value; the first kept pair gets "?" and the rest "&".
     * Values are not URL-encoded, and HashMap order is unspecified, so {from=sdk, id=7} yields
     * "?from=sdk&id=7" or "?id=7&from=sdk". An empty map yields "".
     */
    private static String constructorParams(HashMap<String, String> params) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                continue;
            }

            if (stringBuilder.toString().contains("?")) {
                stringBuilder.append(String.format("&%s=%s", entry.getKey(), entry.getValue()));
            } else {
                stringBuilder.append(String.format("?%s=%s", entry.getKey(), entry.getValue()));
            }
        }
        return stringBuilder.toString();
    }
}
