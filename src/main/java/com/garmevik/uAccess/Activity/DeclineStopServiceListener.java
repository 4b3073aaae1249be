/*
 * Handles a dialog button by asking Honeycomb to dismiss its dialog; nothing is stopped, and both
 * onClick arguments are ignored.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class DeclineStopServiceListener implements DialogInterface.OnClickListener {
    final Honeycomb honeycomb;
	 DeclineStopServiceListener(Honeycomb honeycomb) {
		this.honeycomb = honeycomb;
	}
	/**
	 * Leaves dismissal to Honeycomb instead of using the dialog passed in.
	 */
	public void onClick(DialogInterface dialog, int id) {
		honeycomb.dismissDialog();
	}
}
