/*
 * Static wrappers with no state: one creates a NotificationChannel, the other puts an
 * InstallerForegroundService into the foreground with an explicit service type. The private
 * constructor prevents instances.
 */
package com.quarinix.oac;

import android.app.Notification;
import android.app.NotificationChannel;

import com.quarinix.oac.installer.InstallerForegroundService;

public final class NotificationApi {
    private NotificationApi() {}

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void startForeground(InstallerForegroundService service, int id,
                                 Notification notification, int serviceType) {
        service.startForeground(id, notification, serviceType);
    }
}
