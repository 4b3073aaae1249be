/*
 * Dialog button handler that does nothing on purpose; a standard AlertDialog button still closes
 * the dialog by itself.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
   final MyLocationPresenter activity;

   NoOpDialogListener(MyLocationPresenter activity) {
      this.activity = activity;
   }

   public void onClick(DialogInterface dialog, int which) {
      // Do nothing.
   }
}
