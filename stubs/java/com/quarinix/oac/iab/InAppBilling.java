package com.quarinix.oac.iab;

import android.app.Activity;

/**
 * STAND-IN for the in-app billing service, which is not rebuilt here. It connects to no store and
 * holds no purchase: the game stays unpaid.
 */
public final class InAppBilling {
	private InAppBilling() {}

	public static void init(Activity activity) {
	}
}
