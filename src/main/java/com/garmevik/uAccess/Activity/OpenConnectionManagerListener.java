/*
 * Routes a dialog button press to Honeycomb's openConnectionManager. Which dialog and which button
 * produced the press are ignored.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class OpenConnectionManagerListener implements DialogInterface.OnClickListener {
    final Honeycomb honeycomb;

	OpenConnectionManagerListener(Honeycomb honeycomb) {
		this.honeycomb = honeycomb;
	}

	/**
	 * Opens the connection manager (starting a stopped service); the dialog is not cancelled here.
	 */
	public void onClick(DialogInterface dialog, int id) {
		honeycomb.openConnectionManager();
	}
}
