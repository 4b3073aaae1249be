/*
 * Shows the sign-in screen and wires its three buttons. The username and password fields are
 * filled from saved preferences, and AppMode's custom URL and key then override them. The login
 * button runs a LoginTask against this activity, the guest button hands off to a
 * GuestLoginListener, and the register button opens the registration page in a browser.
 * onLoginSuccess is the completion path: it updates preferences, launches the Honeycomb screen,
 * closes the progress dialog and finishes this activity.
 */
package com.garmevik.uAccess.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garmevik.datatypes.ActivityScreen;
import com.garmevik.uAccess.AppMode;
import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.R;
import com.garmevik.util.ActivityLauncher;

public class Login extends Activity implements View.OnClickListener{
 
	private Button registerButton;
	EditText usernameField;
	EditText passwordField;
	ProgressDialog progressDialog;
	AppPreferences settings;
	CheckBox rememberMeCheckBox;
	CheckBox guestCheckBox;
	private Button guestButton;
	
	static String TAG = Login.class.getSimpleName();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        // Login Button Handler
        Button btnShowLocation = (Button) findViewById(R.id.login_button);
        
        
        
        btnShowLocation.setOnClickListener(this);
        settings = new AppPreferences(getBaseContext());
        
        // The welcome dialog appears only while the first-login flag is set; onLoginSuccess clears
        // that flag, so it no longer appears after a successful login.
        if(settings.isFirstTimeLogin())
        {
        	showWelcomeDialog();
        	
        }
        
        boolean isSavedLoginCredentials= settings.isSavedLoginCredentials();
        rememberMeCheckBox = (CheckBox)findViewById(R.id.login_checkbox);
        
        usernameField = (EditText) findViewById(R.id.txt_username);
        passwordField = (EditText) findViewById(R.id.txt_password);
        
        // Restoring also ticks the remember-me box, so the box matches preferences that already
        // hold credentials.
        if(isSavedLoginCredentials)
        {
        	String userName=settings.getSavedUserName();
        	String pwd=settings.getSavedPassword();
        	usernameField.setText(userName);
        	passwordField.setText(pwd);
        	rememberMeCheckBox.setChecked(true);
        }
        
        // These run after the saved credentials are restored, so a custom URL or key from AppMode
        // replaces whatever came from preferences.
        if (AppMode.getCustomUrl() != null)
        	usernameField.setText(AppMode.getCustomUrl());
        
        if (AppMode.getCustomKey() != null)
        	passwordField.setText(AppMode.getCustomKey());   

        //Guest Button
        guestCheckBox = (CheckBox)findViewById(R.id.cGuest);
        guestButton = (Button) findViewById(R.id.Guest_button);
        guestButton.setOnClickListener(new GuestLoginListener(this));
        
        registerButton = (Button) findViewById(R.id.bRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				onRegisterClick(v);
				}
		});
      
   }
    
	@Override
	public void onClick(View v) {
	    	usernameField = (EditText) findViewById(R.id.txt_username);
	        passwordField = (EditText) findViewById(R.id.txt_password);
	        // Each click starts a new LoginTask with this activity and no arguments.
	        LoginTask lt = new LoginTask(Login.this);
			lt.execute();
	         
		
	}
	
	/**
	 * Called when a login completes.
	 */
	public void onLoginSuccess(boolean changeToAuthenticatedAccess)
	{ 
		
		// The first-login flag is read before the next line clears it, so autostart is switched on
		// only at the very first successful login; swapping the two steps would mean autostart is
		// never set.
		if(settings.isFirstTimeLogin())
		{
			settings.setAutostart(true);
		}
		  settings.setFirstTimeLogin(false);
		settings.setServiceNeedsRunning(true);
		// A guest who logs in gets back data collection and Wi-Fi-only uploads, which guest entry
		// turned off, and Honeycomb passes the new account on to the running service.
		if (changeToAuthenticatedAccess)
		{
			settings.setDataCollectionPolicy(true);
			settings.setUploadOnlyOverWifi(true);
		}
		
		ActivityLauncher.launchActivity(getApplicationContext(), ActivityScreen.Honeycomb,changeToAuthenticatedAccess);
		
		// progressDialog is dismissed with no null check, so it must be assigned before this is
		// called.
		progressDialog.dismiss();
		Login.this.finish();
	}
	
	public void onRegisterClick(View view)
	{
		// The page address is AppPreferences' base URL with /m/Register.aspx appended; whatever
		// app handles ACTION_VIEW for it opens the page.
		Intent registerActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(AppPreferences.getBaseUrl() + "/m/Register.aspx"));
		startActivity(registerActivity);
	}
	
	private void showWelcomeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Welcome").setMessage(R.string.help_login)
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
