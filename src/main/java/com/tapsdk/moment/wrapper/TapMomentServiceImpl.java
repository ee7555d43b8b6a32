/*
 * Implements the bridge service by logging each call and forwarding it to the static TapMoment
 * API. Three methods do more than forward. setCallback wraps TapMoment results as JSON for the
 * bridge callback. directlyOpen turns a JSON extras string into a string map.
 * setRequestOrientation translates TapMoment orientation constants into Android ActivityInfo
 * values on the given activity.
 */
package com.tapsdk.moment.wrapper;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.tapsdk.moment.TapMoment;
import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.utils.BridgeJsonHelper;
import com.tds.common.log.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TapMomentServiceImpl implements TapMomentService {
    private static final String TAG = "TapMomentServiceImpl";

    /**
     * Every method writes its name and arguments to this common_log logger before forwarding.
     */
    private Logger logger = Logger.get("common_log");


    @Override
    public void setCallback(BridgeCallback callback) {
        logger.i(TAG, "setCallback");
        // Adapts the bridge callback to TapMoment's callback type: each (code, msg) pair goes into
        // a map under the keys code and message, and that map is serialized to a JSON string for
        // the bridge.
        TapMoment.setCallback(new TapMoment.TapMomentCallback() {
            @Override
            public void onCallback(int code, String msg) {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("code", code);
                resultMap.put("message", msg);
                callback.onResult(BridgeJsonHelper.object2JsonString(resultMap));
            }
        });
    }

    @Override
    public void init(String clientId, Activity activity) {
        logger.i(TAG, "init(clientId:" + clientId + ")");
        TapMoment.init(activity, clientId);
    }

    /**
     * isCN receives the bridge's regionType value and is passed unchanged as TapMoment.init's
     * third argument.
     */
    @Override
    public void init(String clientId, Activity activity, boolean isCN) {
        logger.i(TAG, "init(clientId:" + clientId + ",isCN:" + isCN + ")");
        TapMoment.init(activity, clientId, isCN);
    }

    @Override
    public void fetchNotification() {
        logger.i(TAG, "fetchNotification");
        TapMoment.fetchNotification();
    }

    @Override
    public void open(int config) {
        logger.i(TAG, "open(config:" + config + ")");
        TapMoment.open(config);
    }

    @Override
    public void openSceneEntry(int config, String sceneId) {
        logger.i(TAG, "openSceneEntry(config:" + config + ",sceneId:" + sceneId + ")");
        TapMoment.openSceneEntry(config, sceneId);
    }

    @Override
    public void directlyOpen(int config, String page, String extras) {
        logger.i(TAG, "directlyOpen(config::" + config + ",page:" + page + ",extras:" + extras);
        // Parses extras as a JSON object and copies each entry whose value is not JSON null into
        // params, casting the value to String. For example, {"tab":"hot","x":null} yields params
        // {tab=hot}.
        try {
            Map<String, String> params = new HashMap<>();
            JSONObject extrasObj = new JSONObject(extras);
            Iterator<String> it = extrasObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (!extrasObj.isNull(key)) {
                    params.put(key, (String) extrasObj.get(key));
                }
            }
            TapMoment.directlyOpen(config, page, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openUserCenter(int config, String userId) {
        logger.i(TAG, "openUserCenter(config:" + config + ",userId:" + userId + ")");
        TapMoment.openUserCenter(config, userId);
    }

    /**
     * Arrays.toString logs the path elements rather than the array reference.
     */
    @Override
    public void publishVideo(int config, String[] videoPaths, String title, String desc) {
        logger.i(TAG, "publishVideo(config:" + config + ",videoPaths:" + Arrays.toString(videoPaths) + ",title:" + title + ",desc:" + desc + ")");
        TapMoment.publishVideo(config, videoPaths, title, desc);
    }

    /**
     * Serves the publishVideoImage bridge method, forwarding video and image paths together.
     */
    @Override
    public void publishVideo(int config, String[] videoPaths, String[] imagePaths, String title, String desc) {
        logger.i(TAG, "publishVideo(config:" + config + ",videoPaths:" + Arrays.toString(videoPaths) + ",imagePaths:" + Arrays.toString(imagePaths) + ",title:" + title + ",desc:" + desc + ")");
        TapMoment.publishVideo(config, videoPaths, imagePaths, title, desc);
    }

    @Override
    public void close() {
        logger.i(TAG, "close");
        TapMoment.close();
    }

    @Override
    public void publish(int config, String[] imagePaths, String content) {
        logger.i(TAG, "publish(config:" + config + ",imagePaths:" + Arrays.toString(imagePaths) + ",content:" + content + ")");
        TapMoment.publish(config, imagePaths, content);
    }

    @Override
    public void closeWithConfirmWindow(String title, String content) {
        logger.i(TAG, "closeWithConfirmWindow(title:" + title + ",content:" + content + ")");
        TapMoment.closeWithConfirmWindow(title, content);
    }

    @Override
    public void setRequestOrientation(Activity activity,  int orientation) {
        logger.i(TAG, "setRequestOrientation(orientation:" + orientation + ")");
        // PORTRAIT maps to fixed portrait. LANDSCAPE maps to sensor landscape, which allows either
        // landscape direction. DEFAULT and SENSOR both map to full sensor rotation. Any other
        // value leaves the activity's requested orientation unchanged, and the activity is not
        // touched.
        if (orientation == TapMoment.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == TapMoment.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (orientation == TapMoment.ORIENTATION_DEFAULT || orientation == TapMoment.ORIENTATION_SENSOR) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }


}
