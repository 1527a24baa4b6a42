package com.quarinix.oac.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tells GameInstaller of each connectivity change while it waits for a network. */
public class NetworkMonitorReceiver extends BroadcastReceiver {
	private final GameInstaller installer;

	public NetworkMonitorReceiver(GameInstaller installer) {
		this.installer = installer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		installer.onWifiStateChanged();
	}
}
