package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class CancelAndRefreshListener implements DialogInterface.OnClickListener {
	
	final Honeycomb honeycomb;

	CancelAndRefreshListener(Honeycomb honeycomb) {
		this.honeycomb = honeycomb;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancels first, then shows the location warning in its place.
		dialog.cancel(); 
		honeycomb.showLocationWarning();
	}
}
