/*
 * Dialog button handler that logs the user out. It clears the logged-in flag directly in the
 * caller's SharedPreferences, returns RESULT_FIRST_USER to the launcher, stops the background
 * service, opens the login screen and finishes the preferences activity.
 */
package com.garmevik.uAccess.Activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

class LogoutConfirmListener implements DialogInterface.OnClickListener {

   final ChangeUserModeListener called;

   LogoutConfirmListener(ChangeUserModeListener called) {
      this.called = called;
   }

@Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      SharedPreferences.Editor editor = called.preferences.prefs.edit();
      editor.putBoolean("_isUserLoggedIn", false);
      // commit writes synchronously, so the flag is saved before the service is stopped and the
      // login screen opens.
      editor.commit();
      Intent returnIntent = new Intent();
      called.preferences.setResult(Activity.RESULT_FIRST_USER, returnIntent);
      // Stopped, so the next user's login starts the service with that user's auth id.
      called.preferences.stopService(new Intent().setClassName("com.garmevik.uAccess", "com.garmevik.uAccess.uAccessService"));
      called.preferences.openLogin();
      called.preferences.finish();
   }
}
