/*
 * Shows a quit confirmation screen over a blurred background, with a checkbox preset from the
 * stored keep-WiFi-on-quit preference. Yes hands off to QuitLogoutListener and No to
 * FinishClickListener; stopUAccessService is the package-visible step that stops the background
 * service.
 */
package com.garmevik.uAccess.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.R;

public class Quit extends Activity {

	// app preferences object
	AppPreferences settings;

	private Button yesButton;
	private Button noButton;
	CheckBox wifiCheckBox;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// blur whatever is behind this window
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		setContentView(R.layout.quit);

		settings = new AppPreferences(getApplicationContext());

		yesButton = (Button) findViewById(R.id.YesButton);
		noButton = (Button) findViewById(R.id.NoButton);
		wifiCheckBox = (CheckBox) findViewById(R.id.WifiCheckBox);

		// wifiCheckBox is package-visible, so classes in this package, such as the listeners, can
		// read the user's choice.
		wifiCheckBox.setChecked(settings.isKeepWifiOnUponQuit());

		yesButton.setOnClickListener(new QuitLogoutListener(this));

		noButton.setOnClickListener(new FinishClickListener(this));

	}

	final void stopUAccessService()
	{
		// stop the uAccessService
		Intent serv = new Intent();
		// The intent names the service by explicit package and class, so stopService targets it
		// without needing an intent filter.
		serv.setClassName("com.garmevik.uAccess",
				"com.garmevik.uAccess.uAccessService");
		stopService(serv);
		Toast.makeText(this, "uAccess Service Stopped",
				Toast.LENGTH_SHORT).show();
	}

}
