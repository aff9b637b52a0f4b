/*
 * Calls TrackerUtils.reportTrackUrlWithUA against the local ad server to pin down when a report
 * counts as sent.
 */
package com.minovex.learnings.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minovex.learnings.TestAdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerUtilsTest {

    @Before
    public void setUp() throws Exception {
        TestAdServer.startAndInitSdk();
    }

    @Test
    public void onlyAnHttpUrlAnsweredWith200CountsAsReported() {
        int hits = AdServer.hits("/track/imp/check");
        // A true result matches exactly one more hit on the server for that path.
        assertTrue(TrackerUtils.reportTrackUrlWithUA(TestAdServer.url("/track/imp/check"), "UA/1"));
        assertEquals(hits + 1, AdServer.hits("/track/imp/check"));

        // An unknown route, a market link and port 1, where nothing listens, each return false
        // rather than throwing.
        assertFalse(TrackerUtils.reportTrackUrlWithUA(TestAdServer.url("/no/route"), "UA/1"));
        assertFalse(TrackerUtils.reportTrackUrlWithUA("market://details?id=com.example.promoted", "UA/1"));
        assertFalse(TrackerUtils.reportTrackUrlWithUA("http://127.0.0.1:1/track/imp/check", "UA/1"));
    }
}
