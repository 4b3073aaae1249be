/*
 * Dialog button handler that cancels the dialog it belongs to, whichever button was pressed.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final Honeycomb honeycomb;
	CancelDialogListener(Honeycomb honeycomb) {
		this.honeycomb = honeycomb;
	}
	
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
