/*
 * Activity with no layout of its own that, on creation, shows a fixed alert about the Wi-Fi
 * dormant state, with a Close button handled by DisplayWifiAlertDialogClickListener.
 */
package com.garmevik.uAccess.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

public class DisplayWifiAlertDialog extends Activity {

	private String dormantMessage = "uAccess has detected that your Wifi is in DORMANT state. If you are experiencing trouble associating with Wifi APs, try rebooting/power recycle your device.";	
	private String dialogTitle = "uAccess Notification";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showAlert();	
	}

	private void showAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(dialogTitle);
		alertDialog.setMessage(dormantMessage);
		// This neutral button is the dialog's only button, so closing always goes through this
		// listener.
		alertDialog.setNeutralButton("Close", new DisplayWifiAlertDialogClickListener(this));
		alertDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
