package com.quarinix.oac.installer.utils;

import com.quarinix.oac.RouteUi;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the installer's downloads through the chosen route and hands back the response body.
 */
public class HttpClient {
    private static final int TIMEOUT_STEP_MS = 10000;
    private static int sTimeoutMs = 20000;

    private HttpURLConnection connection;
    private int responseCode = -1;

    public InputStream openConnection(String url) throws IOException {
        return openConnection(url, 0, 0, 0);
    }

    /**
     * Asks for the bytes from start + offset on, length bytes of them (0: to the end). With all
     * three 0 no Range is sent. Only 200 and 206 are accepted.
     */
    public InputStream openConnection(String url, long start, long offset, int length) throws IOException {
        close();
        connection = (HttpURLConnection) RouteUi.openConnection(new URL(url));
        connection.setConnectTimeout(sTimeoutMs);
        connection.setReadTimeout(sTimeoutMs);
        long from = start + offset;
        if (start != 0 || offset != 0 || length != 0) {
            connection.setRequestProperty("Range",
                    "bytes=" + from + "-" + (length > 0 ? String.valueOf(from + length - 1) : ""));
        }
        responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
            close();
            throw new IOException("HTTP " + responseCode + " for " + url);
        }
        return connection.getInputStream();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getContentLength() {
        return connection != null ? connection.getContentLength() : -1;
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /** Gives later connections more time, after a read timed out. */
    public static void incrementConnectionTimeout() {
        sTimeoutMs += TIMEOUT_STEP_MS;
    }
}
