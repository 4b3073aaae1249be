/*
 * Closes the DisplayWifiAlertDialog activity when any dialog button is clicked, whatever button
 * index is passed.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

 class DisplayWifiAlertDialogClickListener implements android.content.DialogInterface.OnClickListener
	{

		final DisplayWifiAlertDialog activity;

		DisplayWifiAlertDialogClickListener(DisplayWifiAlertDialog activity)
		{
			this.activity = activity;
		}


		public void onClick(DialogInterface dialogInterface, int which)
		{
			activity.finish();
		}


	}
