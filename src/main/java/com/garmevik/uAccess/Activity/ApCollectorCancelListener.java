/*
 * Dialog button handler whose click only cancels the dialog, which also fires any cancel listener
 * that dialog has.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class ApCollectorCancelListener implements DialogInterface.OnClickListener
{
	final ApCollector collector;

	ApCollectorCancelListener(ApCollector collector)
	{
		this.collector = collector;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
