package com.quarinix.oac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {
    private static Intent next(Game game) {
        Host.idle(10);
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void openUrlCopiesCopyMessagesAndOpensOtherUrls() throws Exception {
        Game game = GameRun.start();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        int toasts = ShadowToast.shownToastCount();
        Game.openUrl("\u0001OACCOPY:Hero\u0002Copied: ");
        assertNull(next(game));
        assertEquals("Hero", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(toasts, ShadowToast.shownToastCount());
        Game.openUrl("\u0001OACCOPY:\u0002nothing");
        assertNull(next(game));
        assertEquals("Hero", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Game.openUrl("https://example.org/news");
        Intent browser = next(game);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
        Game.OpenAndroidMarket();
        assertEquals("http://market.android.com/details?id=com.quarinix.oac", next(game).getDataString());
        Game.OpenWifiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next(game).getAction());
        Game.OpenGLive(2);
        Intent glive = next(game);
        assertEquals(GLiveMain.class.getName(), glive.getComponent().getClassName());
        assertEquals(2, glive.getIntExtra("language", 0));
        assertEquals("26110", glive.getStringExtra("gginame"));
        Game.sendAppToBackground();
        assertTrue(shadowOf(game).isTaskMovedToBack());
    }

    @Test
    public void queriesAnswerFromTheDevice() throws Exception {
        Game game = GameRun.start();
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // A device answers the System table's android_id from Secure; Robolectric's table is set too.
        Settings.System.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("1.0.3", new String(Game.getVersionGame()));
        assertEquals(Build.MODEL + "_" + Build.PRODUCT, new String(Game.getHostName()));
        assertEquals("a1b2c3", new String(Game.getUID()));
        assertTrue(Arrays.equals("a1b2c3".getBytes(), Game.getDeviceIdOrResource()));
        assertEquals(2, Game.getNetworkType());
        assertEquals(1, Game.IsWifiEnabled());
        assertEquals(0, Game.isExternalMusicActive());
    }

    @Test
    public void apkUpdateAsksForUnknownSourcesOrDownloadsAndExits() throws Exception {
        Game game = GameRun.start();
        Game.triggerApkUpdate("https://downloads.example/oac_update.apk");
        Intent settings = next(game);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.quarinix.oac", settings.getDataString());

        shadowOf(game.getPackageManager()).setCanRequestPackageInstalls(true);
        Game.triggerApkUpdate("https://downloads.example/oac_update.apk");
        Host.idle(10);
        DownloadManager downloads = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(game.isFinishing());

        Game other = GameRun.start();
        long mark = GameRun.mark();
        Game.Exit();
        assertTrue(GameRun.engine(mark).contains("nativeDestroy"));
        assertTrue(other.isFinishing());
    }
}
