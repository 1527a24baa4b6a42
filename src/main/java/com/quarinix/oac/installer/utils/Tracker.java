package com.quarinix.oac.installer.utils;

/**
 * The installer's tracking events, each sent once through Tracking with its values.
 */
public class Tracker {
    public static boolean isInstallerMode;

    private static final int RANK_INSTALLER = 1;

    public static void launchInstallerTracker(int wifiMode, boolean wifiConnected) {
        send("installer_launch", wifiMode, "wifi", wifiConnected);
    }

    public static void downloadStartTracker(int wifiMode, boolean mobile) {
        send("download_start", wifiMode, "mobile", mobile);
    }

    public static void downloadFinishTracker(int wifiMode, boolean mobile) {
        send("download_finish", wifiMode, "mobile", mobile);
    }

    private static void send(String event, int wifiMode, String flagName, boolean flag) {
        Tracking.onLaunchGame(RANK_INSTALLER, "event=" + event + "&wifi_mode=" + wifiMode
                + "&" + flagName + "=" + (flag ? 1 : 0) + "&installer=" + (isInstallerMode ? 1 : 0));
    }
}
