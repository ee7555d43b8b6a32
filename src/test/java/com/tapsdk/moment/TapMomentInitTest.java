/*
 * Checks that init reports its outcome through events and that open shows a dialog loading the
 * client's page.
 */
package com.tapsdk.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TapMomentInitTest extends MomentTestBase {

    @Test
    public void initReportsSuccessAndANullActivityFails() {
        assertEquals("40000 ", events.get(0));
        // A null activity is reported as 40100 with "invalid activity", after the success entry
        // that setup already produced.
        TapMoment.init(null, CLIENT_ID, true);
        assertEquals("40100 invalid activity", events.get(1));
    }

    @Test
    public void openShowsTheDialogLoadingTheClientPage() {
        open();
        assertNotNull(dialog());
        assertTrue(dialog().isShowing());
        // The URL is the base host, then the client id, then a trailing slash.
        assertEquals("https://tds-moment.taptap.com/" + CLIENT_ID + "/", loadedUrl());
        assertTrue(events.contains("30000 "));
    }
}
