/*
 * Checks both service entry points of the moment module and the shared network headers. One test
 * calls the service by method name through IscServiceManager. Another drives TapMomentServiceImpl
 * directly and reads its results as JSON pairs of code and message. Both verify the page URL
 * loaded into the dialog, including the base64 "?to=" target that target and targetParams decode.
 * The last test clears the header map of the NetConfig singleton and then re-initialises it.
 */
package com.tapsdk.moment;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.provider.Settings;

import com.tapsdk.moment.utils.GUIDHelper;
import com.tapsdk.moment.view.Alert;
import com.tapsdk.moment.wrapper.TapMomentService;
import com.tapsdk.moment.wrapper.TapMomentServiceImpl;
import com.tds.common.bridge.BridgeCallback;
import com.tds.common.isc.IscException;
import com.tds.common.isc.IscServiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import standin.TapLoginService;

public class ServicesTest extends MomentTestBase {

    /** The decoded "?to=" target of the loaded URL. */
    private String target() {
        // Base64-decodes everything after "?to=" in the loaded URL; callers use it only when that
        // part exists, because without it indexOf gives -1 and the substring would start at index
        // 3.
        String url = loadedUrl();
        return Utils.decodeFromBase64(url.substring(url.indexOf("?to=") + 4));
    }

    private List<String> targetParams() {
        String to = target();
        // Splits the decoded query into raw key=value strings, neither sorted nor decoded, so
        // checks use contains; "a?id=42&x=1" yields [id=42, x=1].
        return Arrays.asList(to.substring(to.indexOf('?') + 1).split("&"));
    }

    @Test
    public void iscServiceInitsOpensAndOpensAUserByTapId() throws Exception {
        // The service class is registered by name and then fetched under the service name
        // "TapMoment".
        IscServiceManager.register(Class.forName("com.tapsdk.moment.IscTapMomentService"));
        IscServiceManager.Service isc = IscServiceManager.service("TapMoment");
        events.clear();
        // Arguments are passed positionally (activity, client id, flag), and the init event is
        // reported during this call.
        isc.method("init").call(activity, "client-2", false);
        // Since events was cleared just before, this proves that the init event, with an empty
        // message, is the only entry.
        assertEquals("[40000 ]", events.toString());
        isc.method("open").call(TapMoment.ORIENTATION_PORTRAIT);
        idle();
        // The false flag selects a different base host from the two-argument init used in the
        // other tests, and the client id becomes the first path segment.
        assertEquals("https://tds-moment.tap.io/client-2/", loadedUrl());
        // Opening with a user id uses the "?to=" form, whose decoded target carries id=42, and
        // landscape maps to SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        isc.method("openTapMoment").call(TapMoment.ORIENTATION_LANDSCAPE, "42");
        idle();
        assertTrue(loadedUrl().startsWith("https://tds-moment.tap.io/client-2/?to="));
        assertTrue(target().startsWith("itkmomentsintl://forum/user?"));
        assertTrue(target(), targetParams().contains("id=42"));
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        try {
            // An unknown method name must throw IscException rather than be ignored.
            isc.method("nope").call();
            fail();
        } catch (IscException expected) {
        }
    }

    @Test
    public void bridgeServiceForwardsEachCallAndReportsEventsAsJson() throws Exception {
        final List<String> results = new ArrayList<>();
        TapMomentService service = new TapMomentServiceImpl();
        service.setCallback(new BridgeCallback() {
            @Override
            public void onResult(String result) {
                // Each result is parsed as JSON and stored as code, space, message, the same shape
                // as events; a result that is not JSON fails the test through the
                // RuntimeException.
                try {
                    JSONObject json = new JSONObject(result);
                    results.add(json.getInt("code") + " " + json.getString("message"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        service.init("client-3", activity, false);
        assertEquals("[40000 ]", results.toString());
        service.open(TapMoment.ORIENTATION_PORTRAIT);
        idle();
        assertEquals("https://tds-moment.tap.io/client-3/", loadedUrl());
        assertTrue(results.contains("30000 "));

        service.init("client-4", activity);
        service.openSceneEntry(TapMoment.ORIENTATION_PORTRAIT, "s1");
        idle();
        // The scene entry travels base64-encoded in the entry parameter.
        assertEquals("https://tds-moment.taptap.com/client-4/?entry=" + Utils.encodeToBase64("s1"), loadedUrl());
        // Extras for the user page are JSON, and user_id is sent on as a base64 openId, just as
        // openUserCenter does with a plain id.
        service.directlyOpen(TapMoment.ORIENTATION_PORTRAIT, TapMoment.Page.PAGE_USER, "{\"user_id\":\"u1\"}");
        idle();
        assertTrue(target(), targetParams().contains("openId=" + Utils.encodeToBase64("u1")));
        service.openUserCenter(TapMoment.ORIENTATION_PORTRAIT, "u2");
        idle();
        assertTrue(target(), targetParams().contains("openId=" + Utils.encodeToBase64("u2")));

        // Publishing opens the editor target and hands the text to the dialog as JSON in its
        // "data" argument; a null second argument is accepted.
        service.publish(TapMoment.ORIENTATION_PORTRAIT, null, "hi");
        idle();
        assertTrue(target().startsWith("itkMoments://forum/moment-editor?"));
        assertEquals("{\"content\":\"hi\"}", dialog().getArguments().getString("data"));
        service.publishVideo(TapMoment.ORIENTATION_PORTRAIT, null, "t", "d");
        idle();
        assertTrue(target().startsWith("itkMoments://forum/video-editor?"));
        assertEquals("{\"title\":\"t\",\"desc\":\"d\"}", dialog().getArguments().getString("data"));
        // A real file is created, so the overload taking image paths is tested with an existing
        // path, which must then appear first in image_paths.
        File image = new File(activity.getCacheDir(), "a.png");
        assertTrue(image.createNewFile());
        service.publishVideo(TapMoment.ORIENTATION_PORTRAIT, null, new String[]{image.getPath()}, "t", "d");
        idle();
        assertEquals(image.getPath(), new JSONObject(dialog().getArguments().getString("data")).getJSONArray("image_paths").get(0));

        // The confirm window is shown as an Alert fragment; close then hides the page and reports
        // 30100.
        service.closeWithConfirmWindow("title", "content");
        idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(Alert.TAG));
        service.close();
        idle();
        assertFalse(TapTapMomentPlatform.isShowing());
        assertTrue(results.contains("30100 "));

        // With a login service registered and signed out, fetchNotification must report 20100 with
        // the shown message as its latest result.
        IscServiceManager.register(TapLoginService.class);
        TapLoginService.signOut();
        service.fetchNotification();
        assertEquals("20100 invalid token or clientId", results.get(results.size() - 1));

        // Each pair is a TapMoment orientation and the Activity orientation it must set; the
        // default maps to sensor, the same as ORIENTATION_SENSOR.
        int[][] orientations = {{TapMoment.ORIENTATION_SENSOR, SCREEN_ORIENTATION_SENSOR},
                {TapMoment.ORIENTATION_LANDSCAPE, SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
                {TapMoment.ORIENTATION_PORTRAIT, SCREEN_ORIENTATION_PORTRAIT},
                {TapMoment.ORIENTATION_DEFAULT, SCREEN_ORIENTATION_SENSOR}};
        for (int[] o : orientations) {
            service.setRequestOrientation(activity, o[0]);
            assertEquals(o[1], activity.getRequestedOrientation());
        }
    }

    @Test
    public void bridgeDirectlyOpenWithBadExtrasOpensNothing() {
        // Extras that are not JSON make directlyOpen open no dialog.
        new TapMomentServiceImpl().directlyOpen(TapMoment.ORIENTATION_PORTRAIT, TapMoment.Page.PAGE_USER, "not json");
        idle();
        assertNull(dialog());
    }

    @Test
    public void netConfigHeadersCarryTheDeviceIdAndAKnownAndroidId() {
        // The header map is the singleton's live map, so clearing it and calling init refills it.
        // An empty ANDROID_ID leaves the android-id header out while the device id comes from
        // GUIDHelper; a later non-empty id adds the header and keeps the same device id.
        Map<String, String> headers = NetConfig.getInstance().getCommonHeaders();
        headers.clear();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        NetConfig.getInstance().init(activity);
        String deviceId = headers.get(NetConfig.HEADER_DEVICE_ID);
        assertNotNull(deviceId);
        assertEquals(GUIDHelper.INSTANCE.getUID(), deviceId);
        assertFalse(headers.containsKey(NetConfig.HEADER_ANDROID_ID));

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        NetConfig.getInstance().init(activity);
        assertEquals("a1b2", headers.get(NetConfig.HEADER_ANDROID_ID));
        assertEquals(deviceId, headers.get(NetConfig.HEADER_DEVICE_ID));
    }
}
