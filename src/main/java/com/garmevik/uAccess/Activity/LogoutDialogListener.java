/*
 * Dialog button handler that logs out and leaves guest mode by clearing both preference flags. It
 * then returns RESULT_FIRST_USER, finishes the preferences activity and opens the login screen.
 */
package com.garmevik.uAccess.Activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

class LogoutDialogListener implements DialogInterface.OnClickListener {

   final LogInPromptListener called;

   LogoutDialogListener(LogInPromptListener called) {
      this.called = called;
   }

@Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      SharedPreferences.Editor editor = called.preferences.prefs.edit();
      editor.putBoolean("_isUserLoggedIn", false);
      // Both keys are written as raw strings, so they have to match the keys the settings code
      // reads.
      editor.putBoolean("guestmodeCheckbox", false);
      editor.commit();
      Intent returnIntent = new Intent();
      called.preferences.setResult(Activity.RESULT_FIRST_USER, returnIntent);
      called.preferences.finish();
      called.preferences.openLogin();
   }
}
