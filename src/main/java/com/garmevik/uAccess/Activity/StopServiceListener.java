/*
 * Handles a dialog button for Honeycomb by saving the keep-Wi-Fi checkbox state and then stopping
 * the service.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;
import android.widget.CheckBox;

class StopServiceListener implements DialogInterface.OnClickListener {
	final Honeycomb honeycomb;
	final CheckBox checkBox;
	StopServiceListener(Honeycomb honeycomb, CheckBox checkBox) {
		this.honeycomb = honeycomb;
		this.checkBox = checkBox;
	}

	/**
	 * Order: turn Wi-Fi on if it is off, save the keep-Wi-Fi choice, then stop the service.
	 */
	public void onClick(DialogInterface dialog, int id) {
		honeycomb.enableWifiIfDisabled();  
		// The checkbox is read when the button is pressed, not when the listener is built.
		honeycomb.settings.setKeepWifiOnUponQuit(checkBox.isChecked());
		
		honeycomb.stopUAccessService();
	}
}
