/*
 * Drives the moment page's handlers through the bridge's JavaScript entry, as the page would, and
 * reads the messages Java evaluates back into the page. Each test first registers TapLoginService,
 * sends a sticky battery broadcast and opens the page. ask first marks the last evaluated script
 * with an empty object literal. It then calls a handler with callback id cb and returns the next
 * message's responseData, so a handler that stays silent fails its responseId check. The tests
 * cover page tools, closing and host events, alerts, login and XDSDK account calls. They also
 * cover Java's own calls on lifecycle, network, configuration and battery changes.
 */
package com.tapsdk.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.tapsdk.moment.view.Alert;
import com.tds.common.isc.IscServiceManager;
import com.xd.xdsdk.XDSDK;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.TapLoginService;

/** The page's handlers, called through the bridge entry, and Java's calls into the page. */
public class PageHandlersTest extends MomentTestBase {

    @Before
    public void openPage() {
        IscServiceManager.register(TapLoginService.class);
        // a device always holds the sticky battery state that the device info reads
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The battery state is sent before open so that the device info the page reads already
        // holds level 40 and charging.
        open();
    }

    /** Marks the page's last message, so a handler that does not answer is seen. */
    private void mark() {
        // lastToPage takes the text between the first ( and the last ), so ({}) reads back as an
        // empty object with neither responseId nor handlerName. A silent handler therefore cannot
        // be mistaken for an older answer.
        webView().evaluateJavascript("({})", null);
    }

    /** Calls a handler as the page does and returns the answer it gets back. */
    private Object ask(String handler, Object data) throws Exception {
        mark();
        callFromPage(handler, data);
        JSONObject message = lastToPage();
        // The handler name is the failure message, so a mismatch shows which call went unanswered.
        assertEquals(handler, "cb", message.optString("responseId"));
        return message.get("responseData");
    }

    private View view(String id) {
        // Views are found by resource name inside the dialog's own view, such as loading or close.
        return dialog().getView().findViewById(Utils.getViewId(activity, id));
    }

    @Test
    public void pageToolsAnswer() throws Exception {
        // supportHandlers answers JSON text whose name array lists the handlers. Each expected
        // name is matched with its quotes so that one name cannot match inside a longer one.
        String names = new JSONObject(ask("supportHandlers", null).toString()).getJSONArray("name").toString();
        for (String name : Arrays.asList("supportHandlers", "loadComplete", "showCloseButton", "hideCloseButton",
                "openBrowser", "getDeviceInfo", "clearCache", "closeMoment", "sendSceneEventCallback", "reportError",
                "alert", "getAccessToken", "loginByTap", "getTapToken", "bindTapAccount", "getPrivateUserInfo",
                "checkBindTap", "bindTapTap", "sendCertification")) {
            assertTrue(name, names.contains('"' + name + '"'));
        }

        callFromPage("loadComplete", null);
        // loadComplete hides the loading view as INVISIBLE, so it keeps its layout space.
        assertEquals(View.INVISIBLE, view("loading").getVisibility());

        callFromPage("hideCloseButton", new JSONObject().put("duration", 1000));
        assertEquals(View.INVISIBLE, view("close").getVisibility());
        // With duration 1000 the button is still hidden after 500 ms and visible again after 1100
        // ms in total, so it comes back once the duration ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, view("close").getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, view("close").getVisibility());
        // A 60 second hide is then cut short by showCloseButton, which shows the button at once.
        callFromPage("hideCloseButton", new JSONObject().put("duration", 60000));
        assertEquals(View.INVISIBLE, view("close").getVisibility());
        callFromPage("showCloseButton", null);
        assertEquals(View.VISIBLE, view("close").getVisibility());

        // The q=~ group encodes to c, T, 1 and the 62nd symbol, which is - in the URL-safe
        // alphabet and + in the standard one. Opening the exact URL therefore shows the to
        // parameter is decoded as URL-safe Base64.
        String url = "https://example.com/?q=~~~";
        callFromPage("openBrowser", "tapitk://browser/external?to=" + Utils.encodeToBase64(url));
        // openBrowser starts an ACTION_VIEW activity on the decoded URL instead of loading it in
        // the WebView.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());

        JSONObject info = new JSONObject(ask("getDeviceInfo", null).toString());
        assertEquals("Android", info.getString("PLT"));
        assertEquals("1.3.0", info.getString("VN"));
        // Level 40 and the charging status come from the sticky broadcast in openPage; the page
        // receives charging as BATTERY_STATUS 1.
        assertEquals(40, info.getInt("BATTERY_LEVEL"));
        assertEquals(1, info.getInt("BATTERY_STATUS"));

        callFromPage("clearCache", null);
        // clearCache reaches the WebView's own clearCache.
        assertTrue(shadowOf(webView()).wasClearCacheCalled());
    }

    @Test
    public void closeMomentAndPageEventsReachTheHost() throws Exception {
        // The index is the closeMoment state. States 0, 1 and 2 give codes 10200, 10000 and 10100
        // with empty messages, each followed by 30100, and each close removes the dialog fragment.
        String[] codes = {"10200 ", "10000 ", "10100 "};
        for (int state = 0; state < 3; state++) {
            // openPage opened the page for state 0; later states reopen it after the previous
            // close.
            if (state > 0) {
                open();
            }
            callFromPage("closeMoment", new JSONObject().put("state", state));
            assertEquals(Arrays.asList(codes[state], "30100 "), events.subList(events.size() - 2, events.size()));
            assertNull(dialog());
        }
        open();
        // A scene event reaches the host callback as code 70000 with the page's string as its
        // message.
        callFromPage("sendSceneEventCallback", "share_click");
        assertEquals("70000 share_click", events.get(events.size() - 1));
        // reportError hands the page's JSON, as text, to TapLoginService as its last login error.
        callFromPage("reportError", new JSONObject().put("code", 401));
        assertEquals("{\"code\":401}", TapLoginService.lastLoginError);
    }

    @Test
    public void alertShowsPageTextsAndAnswersThePressedButton() throws Exception {
        JSONObject texts = new JSONObject().put("title", "T").put("content", "C").put("positive", "Yes").put("negative", "No");
        // Index 0 presses the positive button and index 1 the negative. Each answer names the
        // button and the stub method it reached, and the alert fragment is gone afterwards.
        String[] answers = {"{\"positive\":\"onPositive\"}", "{\"negative\":\"onNegative\"}"};
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int i = 0; i < 2; i++) {
            // The same texts are sent twice, so a second alert must open after the first one
            // closed.
            callFromPage("alert", texts);
            AlertDialog alert = (AlertDialog) ((Alert) activity.getFragmentManager().findFragmentByTag(Alert.TAG)).getDialog();
            assertEquals("T", shadowOf(alert).getTitle().toString());
            assertEquals("C", shadowOf(alert).getMessage().toString());
            assertEquals("Yes", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            // Marked just before the click, because the answer is sent when a button is pressed,
            // not when the alert opens.
            mark();
            alert.getButton(buttons[i]).performClick();
            idle();
            assertEquals(answers[i], lastToPage().get("responseData").toString());
            assertNull(activity.getFragmentManager().findFragmentByTag(Alert.TAG));
        }
    }

    @Test
    public void accessTokenAndLoginByTapGoThroughTapLogin() throws Exception {
        String token = TapLoginService.signIn("kid-1", "mac-1");
        // getAccessToken answers the very token string that signIn returned.
        assertEquals(token, ask("getAccessToken", null));

        TapLoginService.signOut();
        mark();
        callFromPage("loginByTap", null);
        // loginByTap answers asynchronously once sign-in finishes. The test polls up to 500 times,
        // 20 ms apart, which is about 10 seconds, for a message that carries a responseId.
        for (int i = 0; i < 500 && !lastToPage().has("responseId"); i++) {
            Thread.sleep(20);
            idle();
        }
        String signedIn = TapLoginService.currentAccessToken();
        assertNotNull(signedIn);
        assertEquals(signedIn, lastToPage().get("responseData"));
        // The host callback also gets code 60000 carrying the new token.
        assertEquals("60000 " + signedIn, events.get(events.size() - 1));
    }

    @Test
    public void tokenCallsFailWithoutSignInAndLoginByTapRefusesWhenSignedIn() throws Exception {
        TapLoginService.signOut();
        // Signed out, getAccessToken answers an error object instead of a token.
        assertEquals("{\"err\":\"failed\",\"msg\":\"empty access token\"}", ask("getAccessToken", null));

        TapLoginService.signIn("kid-2", "mac-2");
        // Already signed in, loginByTap refuses at once and starts no login.
        assertEquals("{\"err\":\"accessToken not empty\"}", ask("loginByTap", null));

        // a second call within 500 ms (and not in the same millisecond) is ignored: no answer, no sign-in
        TapLoginService.signOut();
        mark();
        Thread.sleep(5);
        callFromPage("loginByTap", null);
        // 200 ms gives a started login time to answer, so silence here means the call was ignored.
        Thread.sleep(200);
        idle();
        assertFalse(lastToPage().has("responseId"));
        assertNull(TapLoginService.currentAccessToken());
    }

    @Test
    public void xdAccountCallsAnswerThePage() throws Exception {
        // XDSDK's static fields hold the token, the bind dialog answer, user info and real-name
        // data that the handlers read and write. They are reset first so nothing carries over from
        // other tests.
        XDSDK.tapToken = null;
        XDSDK.bindDialogAnswer = 0;
        XDSDK.userInfo = "{\"name\":\"u1\"}";
        XDSDK.realName = null;
        XDSDK.realNameId = null;
        // With bindDialogAnswer 0 and a tip, bindTapAccount answers a new token, which it also
        // stores in XDSDK.tapToken.
        Object token = ask("bindTapAccount", new JSONObject().put("tip", "bind"));
        assertNotNull(XDSDK.tapToken);
        assertEquals(XDSDK.tapToken, token);
        assertEquals(token, ask("getTapToken", null));
        assertEquals("{\"name\":\"u1\"}", ask("getPrivateUserInfo", null));
        // checkBindTap takes the token as a JSON object and answers the same token back for the
        // bound one.
        assertEquals(token, ask("checkBindTap", new JSONObject((String) token)));
        String other = "{\"kid\":\"k2\",\"mac_key\":\"m2\"}";
        // bindTapTap replaces the stored token with the one given and answers it.
        assertEquals(other, ask("bindTapTap", new JSONObject(other)));
        assertEquals(other, XDSDK.tapToken);

        String cert = new JSONObject().put("name", "张三").put("idCard", "110101199001011234").toString();
        // sendCertification expects the JSON URL-encoded as UTF-8 and then Base64-encoded with the
        // standard alphabet; both fields arrive unchanged in XDSDK.
        callFromPage("sendCertification",
                Base64.encodeToString(URLEncoder.encode(cert, "utf-8").getBytes(), Base64.NO_WRAP));
        assertEquals("张三", XDSDK.realName);
        assertEquals("110101199001011234", XDSDK.realNameId);
    }

    @Test
    public void xdAccountFailuresAnswerErrors() throws Exception {
        XDSDK.tapToken = null;
        XDSDK.userInfo = null;
        // Without a token or user info each call answers an error object. The two shapes differ:
        // error with error_description, and err with msg.
        assertEquals("{\"error\":\"failed\",\"error_description\":\"no tap token\"}", ask("getTapToken", null));
        assertEquals("{\"err\":\"failed\",\"msg\":\"no user\"}", ask("getPrivateUserInfo", null));
        JSONObject tip = new JSONObject().put("tip", "bind");
        // bindDialogAnswer -2 answers a cancel error and -1 a bind failure. With 0 but no tip the
        // answer is no xdsdk, and none of the three stores a token.
        XDSDK.bindDialogAnswer = -2;
        assertEquals("{\"err\":\"cancel\",\"msg\":\"取消绑定\"}", ask("bindTapAccount", tip));
        XDSDK.bindDialogAnswer = -1;
        assertEquals("{\"err\":\"failed\",\"msg\":\"bind failed\"}", ask("bindTapAccount", tip));
        XDSDK.bindDialogAnswer = 0;
        assertEquals("{\"err\":\"no xdsdk\"}", ask("bindTapAccount", new JSONObject()));
        assertNull(XDSDK.tapToken);
        // A token object holding only kid is not valid. A plain string that is not JSON gives the
        // format error for both checkBindTap and bindTapTap.
        assertEquals("{\"error\":\"failed\",\"error_description\":\"token not valid\"}",
                ask("checkBindTap", new JSONObject().put("kid", "k")));
        String formatError = "{\"error\":\"failed\",\"error_description\":\"accessToken format error\"}";
        assertEquals(formatError, ask("checkBindTap", "not-a-token"));
        assertEquals(formatError, ask("bindTapTap", "not-a-token"));
    }

    @Test
    public void javaCallsThePageOnLifecycleNetworkAndConfiguration() throws Exception {
        // Pausing and stopping the host makes Java call the page's enterBackground handler, and
        // restarting calls enterForeground.
        controller.pause().stop();
        idle();
        assertEquals("enterBackground", lastToPage().getString("handlerName"));
        controller.restart();
        idle();
        assertEquals("enterForeground", lastToPage().getString("handlerName"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        JSONObject message = lastToPage();
        assertEquals("networkStateChanged", message.getString("handlerName"));
        // A connected wifi network followed by a connectivity broadcast sends networkStateChanged
        // with state 2, which is TYPE_WIFI (1) plus one as in Utils.getNetworkState.
        assertEquals(2, message.getJSONObject("data").getInt("state"));

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        dialog().onConfigurationChanged(config);
        idle();
        message = lastToPage();
        assertEquals("deviceStatusDidChange", message.getString("handlerName"));
        // A landscape configuration sends deviceStatusDidChange whose data is the device info as a
        // JSON string, not a nested object.
        assertEquals("Android", new JSONObject(message.getString("data")).getString("PLT"));

        // Marked first so the battery broadcast must send its own deviceStatusDidChange, not let
        // the earlier one be read again.
        mark();
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30));
        idle();
        assertEquals("deviceStatusDidChange", lastToPage().getString("handlerName"));
    }
}
