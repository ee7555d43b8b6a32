/*
 * Calls an optional external SDK entirely by reflection, so this module needs no compile-time
 * dependency on it. Each call loads the SDK class and its listener interface by name, finds a
 * method, and invokes it statically with a dynamic proxy of that listener backed by the caller's
 * InvokeHandler. Listener callbacks arrive in InvokeHandler.invoke, which unpacks the first two
 * arguments into onResult(code, message). Most calls check hasXDSdk first and return without
 * calling the handler when it is false. validateTapToken and bindTapAccount skip that check and
 * report a missing SDK through onResult(-1, ...).
 */
package com.tapsdk.moment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

public class XDSDKHelper {

    /**
     * Returns true only when both classes load and getCurrentTapToken(boolean, listener) is
     * declared; any failure is printed and returns false. No other SDK method is checked here.
     */
    public static boolean hasXDSdk() {
        try {
            Class xdsdk = Class.forName("com.xd.xdsdk.XDSDK");
            Class onResultListener = Class.forName("com.xd.xdsdk.OnResultListener");
            xdsdk.getDeclaredMethod("getCurrentTapToken", boolean.class, onResultListener);
            return true;
        } catch (Exception e) {
            System.out.println(e);
            return false;
        }
    }

    /**
     * When hasXDSdk is false, returns without ever calling invokeHandler. The null receiver in
     * invoke requires a static target; otherwise invoke throws and the catch reports -1.
     */
    public static void getCurrentTapToken(boolean useCache, InvokeHandler invokeHandler) {
        if (hasXDSdk()) {
            try {
                Class xdsdk = Class.forName("com.xd.xdsdk.XDSDK");
                Class onResultListener = Class.forName("com.xd.xdsdk.OnResultListener");
                Method method = xdsdk.getDeclaredMethod("getCurrentTapToken", boolean.class, onResultListener);

                // The proxy implements only the listener interface, and every method called on it
                // is routed to invokeHandler.invoke.
                Object proxy = Proxy.newProxyInstance(XDSDKHelper.class.getClassLoader(), new Class[]{onResultListener}, invokeHandler);

                method.invoke(null, useCache, proxy);
            } catch (Exception e) {
                e.printStackTrace();
                // An exception thrown inside the target arrives wrapped in
                // InvocationTargetException, whose localized message may be null.
                invokeHandler.onResult(-1, e.getLocalizedMessage());
            }
        }
    }

    public static void getUserInfo(InvokeHandler handler) {
        if (hasXDSdk()) {
            try {
                Class xdsdk = Class.forName("com.xd.xdsdk.XDSDK");
                Class onResultListener = Class.forName("com.xd.xdsdk.OnResultListener");
                // Unlike the token calls, this calls the SDK's getCurrentUserInfo, which takes
                // only the listener.
                Method getCurrentUserInfo = xdsdk.getDeclaredMethod("getCurrentUserInfo", onResultListener);

                Object proxy = Proxy.newProxyInstance(XDSDKHelper.class.getClassLoader(), new Class[]{onResultListener}, handler);

                getCurrentUserInfo.invoke(null, proxy);
            } catch (Exception e) {
                e.printStackTrace();
                handler.onResult(-1, e.getLocalizedMessage());
            }
        }
    }

    public static void openBindTapDialog(InvokeHandler handler) {
        if (hasXDSdk()) {
            try {
                Class xdsdk = Class.forName("com.xd.xdsdk.XDSDK");
                Class onResultListener = Class.forName("com.xd.xdsdk.OnResultListener");
                Method method = xdsdk.getDeclaredMethod("openBindTapDialog", onResultListener);

                Object proxy = Proxy.newProxyInstance(XDSDKHelper.class.getClassLoader(), new Class[]{onResultListener}, handler);

                method.invoke(null, proxy);
            } catch (Exception e) {
                e.printStackTrace();
                handler.onResult(-1, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Has no callback: failures are only printed, and a missing SDK silently does nothing.
     */
    public static void sendRealNameInfo(String name, String id) {
        if (hasXDSdk()) {
            try {
                Class xdsdk = Class.forName("com.xd.xdsdk.XDSDK");
                Method method = xdsdk.getDeclaredMethod("sendRealNameInfo", String.class, String.class);
                method.invoke(null, name, id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as getCurrentTapToken, but the SDK method takes no cache flag.
     */
    public static void getTapToken(InvokeHandler handler) {
        if (hasXDSdk()) {
            try {
                Class xdsdk = Class.forName("com.xd.xdsdk.XDSDK");
                Class onResultListener = Class.forName("com.xd.xdsdk.OnResultListener");
                Method method = xdsdk.getDeclaredMethod("getTapToken", onResultListener);

                Object proxy = Proxy.newProxyInstance(XDSDKHelper.class.getClassLoader(), new Class[]{onResultListener}, handler);

                method.invoke(null, proxy);
            } catch (Exception e) {
                e.printStackTrace();
                handler.onResult(-1, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Has no hasXDSdk guard, so a missing SDK raises ClassNotFoundException, which is caught and
     * reported as onResult(-1, message).
     */
    public static void validateTapToken(JSONObject accessToken, InvokeHandler handler) {
        try {
            Class xdsdk = Class.forName("com.xd.xdsdk.XDSDK");
            Class onResultListener = Class.forName("com.xd.xdsdk.OnResultListener");
            Method method = xdsdk.getDeclaredMethod("validateTapToken", JSONObject.class, onResultListener);

            Object proxy = Proxy.newProxyInstance(XDSDKHelper.class.getClassLoader(), new Class[]{onResultListener}, handler);

            method.invoke(null, accessToken, proxy);
        } catch (Exception e) {
            e.printStackTrace();
            handler.onResult(-1, e.getLocalizedMessage());
        }
    }

    /**
     * Same flow and failure reporting as validateTapToken, calling bindTapAccount instead.
     */
    public static void bindTapAccount(JSONObject accessToken, InvokeHandler handler) {
        try {
            Class xdsdk = Class.forName("com.xd.xdsdk.XDSDK");
            Class onResultListener = Class.forName("com.xd.xdsdk.OnResultListener");
            Method method = xdsdk.getDeclaredMethod("bindTapAccount", JSONObject.class, onResultListener);

            Object proxy = Proxy.newProxyInstance(XDSDKHelper.class.getClassLoader(), new Class[]{onResultListener}, handler);

            method.invoke(null, accessToken, proxy);
        } catch (Exception e) {
            e.printStackTrace();
            handler.onResult(-1, e.getLocalizedMessage());
        }
    }

    /**
     * Callers subclass this and implement onResult; the instance is passed to Proxy as the
     * InvocationHandler.
     */
    public static abstract class InvokeHandler implements InvocationHandler {

        public abstract void onResult(int code, String message);

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                if (args != null && args.length > 1) {
                    onResult((int) args[0], (String) args[1]);
                } else {
                    onResult(-1, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                onResult(-1, null);
            }
            return null;
        }
    }

}
