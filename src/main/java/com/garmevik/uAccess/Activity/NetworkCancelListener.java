/*
 * Dialog button handler that cancels its dialog for NetworkConnectionManager; it never uses the
 * activity reference it holds.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class NetworkCancelListener implements DialogInterface.OnClickListener {
   final NetworkConnectionManager activity;

   NetworkCancelListener(NetworkConnectionManager activity) {
      this.activity = activity;
   }

   public void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
   }
}
