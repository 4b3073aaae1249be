/*
 * Shows the map preference screen from R.xml.mapsettings and logs when it is created.
 */
package com.garmevik.uAccess.Activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garmevik.uAccess.R;
import com.garmevik.util.Logger;

public class EditMapSettings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.mapsettings);
		
		Logger.info("EditMapSettings", "###Inside onCreate EditMapSettings");
	}

}
