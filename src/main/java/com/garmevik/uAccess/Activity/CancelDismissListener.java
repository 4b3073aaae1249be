/*
 * Dialog button handler that calls cancel on the clicked dialog for any button id, so the dialog's
 * cancel listener also runs.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class CancelDismissListener implements DialogInterface.OnClickListener {
    final Honeycomb honeycomb;

	CancelDismissListener(Honeycomb honeycomb) {
		this.honeycomb = honeycomb;
	}

	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
