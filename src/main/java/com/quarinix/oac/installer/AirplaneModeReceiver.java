package com.quarinix.oac.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the airplane-mode broadcast's "state" extra to GameInstaller.onAirplaneModeChanged. */
public class AirplaneModeReceiver extends BroadcastReceiver {
	private final GameInstaller installer;

	public AirplaneModeReceiver(GameInstaller installer) {
		this.installer = installer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		installer.onAirplaneModeChanged(intent.getBooleanExtra("state", false));
	}
}
