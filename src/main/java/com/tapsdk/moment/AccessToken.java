package com.tapsdk.moment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in token, parsed from the JSON string that the login service gives.
 */
public class AccessToken {
    public final String kid;
    public final String mac_key;

    public AccessToken(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        kid = object.getString("kid");
        mac_key = object.getString("mac_key");
    }
}
