package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class ResetDefaultsListener implements DialogInterface.OnClickListener {
    final ResetToDefaultPromptListener host;
	 ResetDefaultsListener(ResetToDefaultPromptListener host) {
	 	this.host = host;
	}
	/**
	 * The keys must match their readers character for character. commit() writes synchronously
	 * before the motion threshold is set.
	 */
	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	    SharedPreferences.Editor editor = host.settings.prefs.edit();    
		editor.putInt("signalTrehsoldPref", 15);
		editor.putInt("proximityRadiusPref", 600);
		editor.putInt("monitorIntervalPref", 5);
		
		editor.putInt("motionCheckTimeoutPref", 9);
		editor.commit();	
		host.settings.motionThresholdPref.setText("1.14");
	}
}
