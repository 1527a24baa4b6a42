package com.quarinix.oac;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** The device's part, set as a player's phone would have it: storage, free space, network. */
public final class Host {
    private Host() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** External storage mounted with freeMB free on the app's data folder. */
    public static File storage(int freeMB) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File data = context().getExternalFilesDir(null);
        // 1 MB is 256 blocks of 4096 bytes. For example, 100 MB registers 25600 blocks as total,
        // free and available.
        int blocks = freeMB * 256; // 4096-byte blocks
        ShadowStatFs.registerStats(data, blocks, blocks, blocks);
        return data;
    }

    /** A connected WiFi network, or none. */
    public static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when disconnected, so both the active network and the WiFi slot read as none.
        NetworkInfo wifi = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(manager).setActiveNetworkInfo(wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        ((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(connected);
    }

    /** Lets the main looper run what the app's threads posted, with its clock moved on. */
    public static void idle(long millis) {
        // Sleeps in real time first so that other threads can post to the main looper. The
        // looper's clock is then moved on by the same amount.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
