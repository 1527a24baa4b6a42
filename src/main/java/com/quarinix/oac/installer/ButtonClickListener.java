package com.quarinix.oac.installer;

import android.view.View;

/** Hands the id of a clicked installer button to GameInstaller.handleButtonClick. */
public class ButtonClickListener implements View.OnClickListener {
	private final GameInstaller installer;

	public ButtonClickListener(GameInstaller installer) {
		this.installer = installer;
	}

	@Override
	public void onClick(View view) {
		try {
			installer.handleButtonClick(view.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
