/*
 * Declares the bridge contract for the moment feature. Each method is exposed under the name in
 * its @BridgeMethod annotation, and annotated parameters are bound by the names given in
 * @BridgeParam. A caller registers a result callback with setCallback and initializes with init or
 * initWithRegion. It can then open, publish or close moment views. TapMomentServiceImpl forwards
 * each call to the static TapMoment API.
 */
package com.tapsdk.moment.wrapper;

import android.app.Activity;

import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.IBridgeService;
import com.tds.common.bridge.annotation.BridgeMethod;
import com.tds.common.bridge.annotation.BridgeParam;
import com.tds.common.bridge.annotation.BridgeService;

@BridgeService("TapMomentService")
public interface TapMomentService extends IBridgeService {
    /**
     * Results of later moment operations come back through this callback as JSON strings holding a
     * code and a message.
     */
    @BridgeMethod("setCallback")
    void setCallback(BridgeCallback callback);

    @BridgeMethod("init")
    void init(@BridgeParam("clientId") String clientId, Activity activity);

    /**
     * Overloads init under a separate bridge name so both variants stay addressable; the
     * implementation treats regionType as the isCN flag passed to TapMoment.init.
     */
    @BridgeMethod("initWithRegion")
    void init(@BridgeParam("clientId") String clientId, Activity activity, @BridgeParam("regionType") boolean regionType);

    @BridgeMethod("fetchNotification")
    void fetchNotification();

    @BridgeMethod("open")
    void open(@BridgeParam("config") int config);

    @BridgeMethod("openSceneEntry")
    void openSceneEntry(@BridgeParam("config") int config, @BridgeParam("sceneId") String sceneId);

    @BridgeMethod("directlyOpen")
    void directlyOpen(@BridgeParam("config") int config, @BridgeParam("page") String page, @BridgeParam("extras") String extras);

    @BridgeMethod("openUserCenter")
    void openUserCenter(@BridgeParam("config") int config, @BridgeParam("userId") String userId);

    @BridgeMethod("close")
    void close();

    @BridgeMethod("closeWithConfirmWindow")
    void closeWithConfirmWindow(@BridgeParam("title") String title, @BridgeParam("content") String content);

    /**
     * arrayClz gives the bridge the element type of the imagePaths array.
     */
    @BridgeMethod("publish")
    void publish(@BridgeParam("config") int config, @BridgeParam(value = "imagePaths", arrayClz = String.class) String[] imagePaths, @BridgeParam("content") String content);

    @BridgeMethod("publishVideo")
    void publishVideo(@BridgeParam("config") int config, @BridgeParam(value = "videoPaths", arrayClz = String.class) String[] videoPaths,
                      @BridgeParam("title") String title, @BridgeParam("desc") String desc);

    /**
     * This second publishVideo overload is exposed as publishVideoImage so it stays distinct from
     * publishVideo, and it adds imagePaths alongside the videos.
     */
    @BridgeMethod("publishVideoImage")
    void publishVideo(@BridgeParam("config") int config, @BridgeParam(value = "videoPaths", arrayClz = String.class) String[] videoPaths,
                      @BridgeParam(value = "imagePaths", arrayClz = String.class) String[] imagePaths, @BridgeParam("title") String title, @BridgeParam("desc") String desc);

    @BridgeMethod("setRequestOrientation")
    void setRequestOrientation(Activity activity, @BridgeParam("orientation") int orientation);

}
