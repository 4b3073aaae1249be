/*
 * Dialog button handler whose click cancels the dialog it is attached to, regardless of the button
 * id.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class CancelDialogOnlyListener implements DialogInterface.OnClickListener {
    final Honeycomb honeycomb;

	CancelDialogOnlyListener(Honeycomb honeycomb) {
		this.honeycomb = honeycomb;
	}

	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
