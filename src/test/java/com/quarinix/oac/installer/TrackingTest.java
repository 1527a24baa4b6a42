package com.quarinix.oac.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarinix.oac.GLUtils.Encrypter;
import com.quarinix.oac.Host;
import com.quarinix.oac.StandIns;
import com.quarinix.oac.installer.utils.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static void awaitRequest(String request) {
        long end = System.currentTimeMillis() + 10000;
        while (!StandIns.contentRequests().contains(request)) {
            if (System.currentTimeMillis() > end) fail(request + " not in " + StandIns.contentRequests());
            Host.idle(50);
        }
    }

    @Test
    public void launchAndDownloadEventsReachTheTrackingEndpointEncrypted() throws Exception {
        // Each tracking request starts with the encrypted line number; wifi and mobile flags
        // follow the network state.
        String tracked = "GET /noop?line_number=" + Encrypter.crypt("00");
        Installer installer = Installer.started(4096, true);
        installer.await("The game needs");
        awaitRequest(tracked + "&event=installer_launch&wifi_mode=0&wifi=1&installer=1");
        installer.press("Yes");
        awaitRequest(tracked + "&event=download_start&wifi_mode=0&mobile=0&installer=1");
        installer.stop();

        // Called directly after stop, so the finish event does not need the installer running.
        Tracker.downloadFinishTracker(0, true);
        awaitRequest(tracked + "&event=download_finish&wifi_mode=0&mobile=1&installer=1");

        // crypt gives the same output for the same input, different output for different input,
        // and only URL-safe characters.
        assertEquals(Encrypter.crypt("00"), Encrypter.crypt("00"));
        assertNotEquals(Encrypter.crypt("00"), Encrypter.crypt("01"));
        assertTrue(Encrypter.crypt("device id with spaces/+=").matches("[A-Za-z0-9_-]+"));
    }
}
