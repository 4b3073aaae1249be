/*
 * Dialog button handler that launches the login screen through the app context and then finishes
 * the Honeycomb activity.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

import com.garmevik.datatypes.ActivityScreen;
import com.garmevik.util.ActivityLauncher;

class LoginRedirectListener implements DialogInterface.OnClickListener {
	final Honeycomb honeycomb;
	LoginRedirectListener(Honeycomb honeycomb) {
		this.honeycomb = honeycomb;
	}

	public void onClick(DialogInterface dialog, int id) {
		ActivityLauncher.launchActivity(honeycomb.appContext, ActivityScreen.Login);
		honeycomb.finish();	
	}
}
