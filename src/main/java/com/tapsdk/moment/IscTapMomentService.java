package com.tapsdk.moment;

import android.app.Activity;

import com.tds.common.annotation.Keep;
import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;

/**
 * Registered for cross-module calls under the service name "TapMoment"; the annotated method names
 * below are what callers use.
 */
@IscService("TapMoment")
@Keep
class IscTapMomentService {

    @IscMethod("openTapMoment")
    public static void openUserMomentById(int orientation, String id) {
        TapMoment.Config config = new TapMoment.Config();
        config.orientation = orientation;
        TapMoment.openUserMomentById(config, id);
    }

    @IscMethod("init")
    public static void init(Activity context, String cusId, boolean isCn) {
        TapMoment.init(context, cusId, isCn);
    }

    @IscMethod("open")
    public static void open(int orientation) {
        TapMoment.open(orientation);
    }
}
