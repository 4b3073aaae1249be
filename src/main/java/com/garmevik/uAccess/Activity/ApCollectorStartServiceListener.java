/*
 * Handles a dialog button by calling startUpload on the ApCollector it was given; which dialog and
 * which button fired are ignored.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class ApCollectorStartServiceListener implements DialogInterface.OnClickListener
{
	final ApCollector collector;

	ApCollectorStartServiceListener(ApCollector collector)
	{
		this.collector = collector;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Button clicks close the AlertDialog on their own, so only the upload needs restarting.
		collector.startUpload();
	}
}
