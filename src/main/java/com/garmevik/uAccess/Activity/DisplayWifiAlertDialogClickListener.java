package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

 /**
  * Closes the dialog activity whichever button is pressed. The button index is ignored.
  */
 class DisplayWifiAlertDialogClickListener implements android.content.DialogInterface.OnClickListener
	{

		final DisplayWifiAlertDialog dialog;

		DisplayWifiAlertDialogClickListener(DisplayWifiAlertDialog displaywifialertdialog)
		{
			this.dialog = displaywifialertdialog;
		}


		public void onClick(DialogInterface dialogInterface, int i)
		{
			dialog.finish();
		}


	}
