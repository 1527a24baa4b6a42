package com.quarinix.oac.installer.utils;

import android.os.Build;
import android.telephony.TelephonyManager;

import com.quarinix.oac.GLUtils.Device;
import com.quarinix.oac.GLUtils.Encrypter;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class Tracking {

    private static final String  TRACKING_URL = "https://tracking.example/noop?line_number=#LINE_NUMBER#";
    private static final String  GAME_CODE = "MMHP";
    private static final String  GAME_VERSION = "103";
    private static final String  IGP_VERSION = "2.1";
    private static final int DELAY_MS = 1500;
    private static String deviceId;
    private static String phoneNumber;
    private static String language;
    private static String country;
    private static String deviceName;
    private static String firmware;

    /**
     * Must run before buildURL. Until it does, the fields are null, the replacements throw, and
     * buildURL returns the template unchanged.
     */
    public static void init(TelephonyManager tManager) {
        deviceId = Device.getDeviceId();

        Locale locale = Locale.getDefault();
        language = locale.getLanguage();
        country = locale.getCountry();
        deviceName = Build.MANUFACTURER + "_" + Build.MODEL;
        firmware = Build.VERSION.RELEASE;

        try {
            // A missing or empty number, or a denied permission, is replaced by "00", so a value
            // is always sent.
            String number = tManager.getLine1Number();
            if(number == null || number.isEmpty())
                phoneNumber = "00";
            else
                phoneNumber = number;
        }
        catch (SecurityException e) {
            phoneNumber = "00";
        }
    }

    /**
     * Replaces each #TOKEN# placeholder with device and game values. Tokens that are absent from
     * the template are left alone. Any exception returns the template as given.
     */
    public static String buildURL(String url) {
        try {
            String id = Encrypter.crypt(deviceId);
            String number = Encrypter.crypt(phoneNumber);

            String result = url.replace("#GAME#", GAME_CODE);
            result = result.replace("#COUNTRY#", country);
            result = result.replace("#LANG#", language);
            result = result.replace("#VERSION#", GAME_VERSION);
            result = result.replace("#DEVICE#", deviceName);
            result = result.replace("#FIRMWARE#", firmware);
            result = result.replace("#ID#", id);
            result = result.replace("#IGP_VERSION#", IGP_VERSION);
            result = result.replace("#LINE_NUMBER#", number);
            // Spaces are stripped because device names and locales can contain them, and a URL
            // must not.
            result = result.replace(" ", "");
            return result;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public static void onLaunchGame() {
        // With no argument the launch rank defaults to 2.
        onLaunchGame(2, "");
    }

    public static void onLaunchGame(int launchRank) {
        onLaunchGame(launchRank, "");
    }

    public static void onLaunchGame(int launchRank, final String sendStatus) {
        // Runs on its own thread, so the caller is never blocked by network I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String trackingURLStr = buildURL(TRACKING_URL);
                    if(sendStatus != null && sendStatus.length() > 0)
                        trackingURLStr += "&" + sendStatus;

                    URL url = new URL(trackingURLStr);
                    URLConnection conn = url.openConnection();
                    // Connect and read each time out after 5 seconds.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.connect();
                    // Opening and closing the stream is what sends the request; the response body
                    // is not read. Failures are silently ignored.
                    InputStream is = conn.getInputStream();
                    is.close();
                } catch (Exception e) {
                }
            }
        }).start();

    }

}
