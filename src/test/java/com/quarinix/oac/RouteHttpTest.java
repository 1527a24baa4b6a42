package com.quarinix.oac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteHttpTest {
    /**
     * Reads the whole body as UTF-8 and closes the stream.
     */
    private static String body(URLConnection connection) throws Exception {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Passes only on an IOException with exactly this message. Any other exception fails the test.
     */
    private static void assertRefused(String url, int route, boolean localPatch, String message) {
        try {
            RouteHttp.open(new URL(url), route, localPatch).getInputStream();
            fail(url + " was opened");
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void metadataGoesThroughTheRouteAddressWithItsTlsIdentityChecked() throws Exception {
        // The metadata server serves the same shared folder, so this file reaches it.
        StandIns.put("oac13/maintenance-notice.json", "{\"active\":false}".getBytes("UTF-8"));
        int before = StandIns.metadataRequests().size();

        URLConnection notice = RouteHttp.open(
                new URL("https://metadata.example/oac13/maintenance-notice.json?x=1"), 1, false);
        assertFalse(notice instanceof HttpsURLConnection);
        assertEquals("{\"active\":false}", body(notice));
        assertEquals("GET /oac13/maintenance-notice.json?x=1",
                StandIns.metadataRequests().get(before));

        // routed connects to the given address but checks the certificate against the URL host.
        // The served certificate does not name localhost, so connecting fails with "TLS hostname
        // mismatch".
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, null, null);
        HttpURLConnection wrongName = RouteHttp.routed(
                new URL("https://localhost/oac13/maintenance-notice.json"), "127.0.0.1", 9001,
                tls.getSocketFactory());
        try {
            wrongName.getResponseCode();
            fail("a certificate without the host name was accepted");
        } catch (IOException e) {
            assertEquals("TLS hostname mismatch", e.getMessage());
        }
    }

    @Test
    public void openSortsEveryOtherKindOfUrl() throws Exception {
        StandIns.put("assets/hello.txt", "hello".getBytes("UTF-8"));
        // A non-metadata host is opened as an ordinary HttpsURLConnection.
        URLConnection direct = RouteHttp.open(new URL("https://downloads.example/assets/hello.txt"), 1, false);
        assertTrue(direct instanceof HttpsURLConnection);
        assertEquals("hello", body(direct));

        // An explicit default port of 443 still counts as metadata, but 8443 does not.
        assertTrue(RouteHttp.metadata(new URL("https://metadata.example:443/assets/patches/rc49/manifest.txt")));
        assertFalse(RouteHttp.metadata(new URL("https://metadata.example:8443/oac13/maintenance-notice.json")));
        // Route 4 is refused.
        assertRefused("https://metadata.example/oac13/maintenance-notice.json", 4, false, "Invalid route");
        // User info in the URL is refused.
        assertRefused("https://user@downloads.example/assets/hello.txt", 1, false, "Unexpected URL credentials or fragment");
        assertRefused("http://downloads.example/assets/hello.txt", 1, true, "HTTPS required");
        assertRefused("http://127.0.0.1:18890/patch.bin", 1, false, "HTTPS required");
        assertTrue(RouteHttp.open(new URL("http://127.0.0.1:18890/patch.bin"), 1, true) instanceof HttpURLConnection);
    }

    @Test
    public void latencyIsShownScaledAndColouredByBand() {
        // 100 is shown as 60.
        assertEquals(60L, RouteHttp.shown(100L));
        // 199 falls in the first colour band, 500 in the second and 501 in the third.
        assertEquals(0xff2ead3b, RouteHttp.color(199L));
        assertEquals(0xffe6a800, RouteHttp.color(500L));
        assertEquals(0xffe53935, RouteHttp.color(501L));
        // From the two samples {60, 40}, the median is 60. With a count of 0 it is -1, whatever
        // the array holds.
        assertEquals(60L, RouteHttp.median(new long[] {60L, 40L}, 2));
        assertEquals(-1L, RouteHttp.median(new long[3], 0));
    }
}
