/*
 * Gets the current access token for notice fetching: if XDSDKHelper reports its SDK is present,
 * that lookup runs first, and then the token is read from the "TapLogin" ISC service and reported
 * to the listener.
 */
package com.tapsdk.moment;

import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;
import com.tds.common.reactor.exceptions.FlowException;

public class TapTapMomentModel {

    public interface GetTapTokenListener {
        void onSuccess(String tokenStr);
        void onFail(FlowException e);
    }

    public void getAccessToken(boolean isSupportXDCache, GetTapTokenListener listener) {
        if(XDSDKHelper.hasXDSdk()) {
            getTapTokenByXDSDK(isSupportXDCache, listener);
        } else {
            getTapTokenByISCAsync(listener);
        }
    }

    public void getTapTokenByXDSDK(boolean isSupportXDCache, GetTapTokenListener listener) {
        XDSDKHelper.getCurrentTapToken(isSupportXDCache,new XDSDKHelper.InvokeHandler() {

            @Override
            public void onResult(int type, String msg) {
                // type and msg are not used; whatever the XD result, the listener gets the outcome
                // of the ISC lookup.
                getTapTokenByISCAsync(listener);
            }

        });
    }

    public void getTapTokenByISCAsync(GetTapTokenListener listener) {
        try {
            // Synchronous call. An IscException becomes onFail with code 9999 and the exception's
            // message, and a null token still goes to onSuccess, where getNoticeData checks for
            // it.
            final String accessTokenStr = (String) IscServiceManager.service("TapLogin").method("currentAccessToken").call();
            listener.onSuccess(accessTokenStr);
        } catch (IscException e) {
            e.printStackTrace();
            listener.onFail(new FlowException(9999,e.getMessage()));
        }
    }

}
