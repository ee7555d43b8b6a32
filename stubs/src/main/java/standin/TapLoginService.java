package standin;

import android.app.Activity;
import android.content.Intent;

import com.tds.common.isc.IscMethod;
import com.tds.common.isc.IscService;
import com.tds.common.reactor.Observable;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the login service that the module reaches through ISC as "TapLogin". The
 * host registers it with IscServiceManager.register(TapLoginService.class).
 */
@IscService("TapLogin")
public class TapLoginService {

    /** The error last passed to handleLoginError. */
    public static volatile String lastLoginError;

    private static volatile String token;

    @IscMethod("currentAccessToken")
    public static String currentAccessToken() {
        return token;
    }

    /** Signs in with a new random token when subscribed and emits an Intent with extra "token". */
    @IscMethod("login")
    public static Observable<Intent> login(Activity activity, String loginType, String[] permissions) {
        return new Observable<>(rx.Observable.fromCallable(new Callable<Intent>() {
            @Override
            public Intent call() {
                String t = signIn(UUID.randomUUID().toString(), UUID.randomUUID().toString());
                Intent intent = new Intent();
                intent.putExtra("token", t);
                return intent;
            }
        }));
    }

    @IscMethod("handleLoginError")
    public static void handleLoginError(String error) {
        lastLoginError = error;
        signOut();
    }

    /** Makes and keeps a token with these values; returns its JSON. */
    public static String signIn(String kid, String macKey) {
        try {
            JSONObject json = new JSONObject();
            json.put("kid", kid);
            json.put("mac_key", macKey);
            json.put("token_type", "mac");
            json.put("mac_algorithm", "hmac-sha-1");
            json.put("access_token", UUID.randomUUID().toString());
            token = json.toString();
            return token;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static void signOut() {
        token = null;
    }
}
