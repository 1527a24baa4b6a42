package com.quarinix.oac.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForegroundDownloadTest {
    @Test
    public void theDownloadRunsAsAForegroundServiceAndBackIsIgnored() throws Exception {
        Installer installer = Installer.started(4096, true);
        installer.await("The game needs");

        // Robolectric only records started services, so the test builds the service itself from
        // the intent the activity sent.
        Intent started = shadowOf(installer.activity).getNextStartedService();
        assertEquals(InstallerForegroundService.class.getName(), started.getComponent().getClassName());
        // startCommand runs onStartCommand, which is where the foreground notification is
        // expected.
        InstallerForegroundService service = Robolectric.buildService(InstallerForegroundService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's channel has to exist in NotificationManager, not only be named on the
        // notification.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Back reports itself handled but leaves the activity running; volume keys return false so
        // the system still acts on them, and menu is consumed.
        assertTrue(installer.activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertFalse(installer.activity.isFinishing());
        assertFalse(installer.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertFalse(installer.activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_MUTE, null));
        assertTrue(installer.activity.onKeyDown(KeyEvent.KEYCODE_MENU, null));
        installer.stop();
    }
}
