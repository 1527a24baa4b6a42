package com.quarinix.oac.installer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.quarinix.oac.NotificationApi;
import com.quarinix.oac.R;

/**
 * Keeps the process in the foreground, with an ongoing notification, while the installer
 * downloads.
 */
public class InstallerForegroundService extends Service {
	private static final String CHANNEL_ID = "oac_download";
	private static final int NOTIFICATION_ID = 1;

	public static void start(Context context) {
		context.startForegroundService(new Intent(context, InstallerForegroundService.class));
	}

	public static void stop(Context context) {
		context.stopService(new Intent(context, InstallerForegroundService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(NotificationApi.createNotificationChannel(
				CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.DONT_TURN_OFF_YOUR_PHONE))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build();
		NotificationApi.startForeground(this, NOTIFICATION_ID, notification,
				ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
