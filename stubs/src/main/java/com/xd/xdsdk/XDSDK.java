package com.xd.xdsdk;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the XD account SDK that com.tapsdk.moment.XDSDKHelper reaches by
 * reflection. A host or test sets the public static state; every call answers synchronously,
 * exactly once.
 */
public class XDSDK {

    /** The bound Tap token JSON, null when none. */
    public static volatile String tapToken;
    /** The user info JSON, null when none. */
    public static volatile String userInfo;
    /** What the bind dialog answers: 0 bound, -2 cancelled. */
    public static volatile int bindDialogAnswer = 0;
    /** Recorded by sendRealNameInfo. */
    public static volatile String realName;
    public static volatile String realNameId;

    public static void getCurrentTapToken(boolean useCache, OnResultListener listener) {
        answer(listener, tapToken, "no tap token");
    }

    public static void getTapToken(OnResultListener listener) {
        answer(listener, tapToken, "no tap token");
    }

    public static void getCurrentUserInfo(OnResultListener listener) {
        answer(listener, userInfo, "no user");
    }

    public static void openBindTapDialog(OnResultListener listener) {
        int answer = bindDialogAnswer;
        if (answer == 0) {
            if (tapToken == null) {
                tapToken = "{\"kid\":\"" + UUID.randomUUID() + "\",\"mac_key\":\"" + UUID.randomUUID() + "\"}";
            }
            listener.onResult(0, "bound");
        } else {
            listener.onResult(answer, answer == -2 ? "cancelled" : "bind failed");
        }
    }

    public static void sendRealNameInfo(String name, String idCard) {
        realName = name;
        realNameId = idCard;
    }

    public static void validateTapToken(JSONObject token, OnResultListener listener) {
        String held = tapToken;
        String given = token != null ? token.toString() : null;
        boolean same = false;
        if (held != null && given != null) {
            try {
                same = new JSONObject(held).toString().equals(given);
            } catch (JSONException e) {
                same = false;
            }
        }
        if (same) {
            listener.onResult(0, given);
        } else {
            listener.onResult(-1, "token not valid");
        }
    }

    public static void bindTapAccount(JSONObject token, OnResultListener listener) {
        tapToken = token.toString();
        listener.onResult(0, tapToken);
    }

    /** Answers 0 with the value it holds, or -1 with the message when it holds none. */
    private static void answer(OnResultListener listener, String value, String missing) {
        if (value != null) {
            listener.onResult(0, value);
        } else {
            listener.onResult(-1, missing);
        }
    }
}
