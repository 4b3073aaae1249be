package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class RetryListener implements DialogInterface.OnClickListener {
    final Honeycomb honeycomb;

	RetryListener(Honeycomb honeycomb) {
		this.honeycomb = honeycomb;
	}

	/**
	 * Retries by reopening the connection manager; the dialog is not cancelled here.
	 */
	public void onClick(DialogInterface dialog, int id) {
		honeycomb.openConnectionManager();
	}
}
