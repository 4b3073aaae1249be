/*
 * Dialog button handler for the login screen that cancels the dialog, which also runs any cancel
 * listener set on it.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class LoginCancelListener implements DialogInterface.OnClickListener {
   final Login login;

   LoginCancelListener(Login login) {
      this.login = login;
   }

   public void onClick( DialogInterface dialog, int which) {
      dialog.cancel();
   }
}
