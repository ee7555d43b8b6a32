/*
 * Tests TapMoment.fetchNotification against a local FeedServer, with both feed hosts redirected to
 * it through system properties. Each test resets the NoticeHandler singleton by reflection,
 * registers TapLoginService, starts the server and clears recorded events. await drives the main
 * looper until enough callbacks arrive. The tests check the callback codes for success and
 * failure, and the form and signature of the MAC authorization header. They also check that a
 * second fetch straight after the first gets the first result again without a new request.
 */
package com.tapsdk.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.tds.common.isc.IscServiceManager;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.FeedServer;
import standin.TapLoginService;

public class FetchNotificationTest extends MomentTestBase {
    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        // Setting the static noticeHandler to null gives each test a fresh handler, so nothing an
        // earlier test fetched is replayed here.
        Field f = NoticeHandler.class.getDeclaredField("noticeHandler");
        f.setAccessible(true);
        f.set(null, null);
        IscServiceManager.register(TapLoginService.class);
        server = FeedServer.start();
        pointHostsAt(server.url());
        events.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void pointHostsAt(String url) {
        // The property names are the two production base URLs. Pointing both at the local server
        // makes either host that gets picked reach it.
        System.setProperty("tds.host.https://feed-cn.example/", url);
        System.setProperty("tds.host.https://feed-global.example/", url);
    }

    /** Idles the main looper until the n-th event arrives; returns it. */
    private String await(int n) throws InterruptedException {
        // The wait is bounded at five seconds. The assertion below then fails, with the events
        // list as message, if too few or too many callbacks arrived.
        long end = System.currentTimeMillis() + 5000;
        while (events.size() < n && System.currentTimeMillis() < end) {
            // Idling runs callbacks posted to the main looper, while the sleep gives background
            // work time to finish.
            idle();
            Thread.sleep(10);
        }
        assertEquals(events.toString(), n, events.size());
        return events.get(n - 1);
    }

    @Test
    public void fetchReportsTheSumOfTheCountsAndReplaysWithinAMinute() throws Exception {
        TapLoginService.signIn("kid-1", "key-1");
        server.setCounts(CLIENT_ID, 2, 3);
        TapMoment.fetchNotification();
        // The counts 2 and 3 are summed: code 20000 with message 5.
        assertEquals("20000 5", await(1));
        assertEquals(1, server.requestCount());
        // The MAC signs the replaced host's path and query, host and port, as the server sees them.
        Matcher auth = Pattern.compile("MAC id=\"kid-1\",ts=\"(\\d+)\",nonce=\"([^\"]+)\",mac=\"([^\"]+)\"")
                .matcher(server.lastAuthorization());
        assertTrue(server.lastAuthorization(), auth.matches());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("key-1".getBytes(), "HmacSHA1"));
        String base = auth.group(1) + "\n" + auth.group(2) + "\nGET\n" + server.lastUri() + "\n127.0.0.1\n" + server.port() + "\n\n";
        assertEquals(Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP), auth.group(3));
        assertNotNull(server.lastXUA());

        // The counts now sum to 7, yet the second fetch still reports 5 and the request count
        // stays 1, so the earlier result is replayed.
        server.setCounts(CLIENT_ID, 7, 0);
        TapMoment.fetchNotification();
        assertEquals("20000 5", await(2));
        assertEquals(1, server.requestCount());
    }

    @Test
    public void aRefusedRequestFailsAndIsReplayedAsAFailure() throws Exception {
        TapLoginService.signIn("kid-1", "key-1");
        // A path the server does not answer makes the request fail. The text after code 20100
        // depends on the failure, so only the prefix is checked.
        pointHostsAt(server.url() + "elsewhere/");
        TapMoment.fetchNotification();
        assertTrue(await(1), events.get(0).startsWith("20100 "));
        assertEquals(1, server.requestCount());

        pointHostsAt(server.url());
        TapMoment.fetchNotification();
        // The replayed failure reads no data and sends no request, even though the hosts are
        // correct again.
        assertEquals("20100 no data", await(2));
        assertEquals(1, server.requestCount());
    }

    @Test
    public void noTokenOrABadTokenFailsWithoutARequest() throws Exception {
        TapLoginService.signOut();
        TapMoment.fetchNotification();
        assertEquals("20100 invalid token or clientId", await(1));

        events.clear();
        // A null kid makes fetchNotification throw. Every callback delivered before that must be
        // the invalid token failure, and no request reaches the server.
        TapLoginService.signIn(null, "key-1");
        try {
            TapMoment.fetchNotification();
            fail("no exception");
        } catch (RuntimeException expected) {
        }
        assertTrue(events.toString(), events.size() > 0);
        for (String e : events) {
            assertEquals("20100 invalid token", e);
        }
        assertEquals(0, server.requestCount());
    }
}
