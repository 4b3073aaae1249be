/*
 * Dialog button handler for NetworkConnectionManager dialogs that cancels the dialog; it never
 * uses the activity reference it holds.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class ManagerCancelListener implements DialogInterface.OnClickListener {

final NetworkConnectionManager activity;

   ManagerCancelListener(NetworkConnectionManager activity) {
      this.activity = activity;
   }

@Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
   }
}
