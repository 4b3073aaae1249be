/*
 * Dialog button handler that confirms leaving. It closes the dialog, opens the quit screen through
 * the caller's preferences activity, then returns RESULT_FIRST_USER to that activity's launcher
 * and finishes it.
 */
package com.garmevik.uAccess.Activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class ExitConfirmListener implements DialogInterface.OnClickListener {

   final ChangeUserModeListener called;

   ExitConfirmListener(ChangeUserModeListener called) {
      this.called = called;
   }

@Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();

      called.preferences.openQuit();

      Intent returnIntent = new Intent();
      called.preferences.setResult(Activity.RESULT_FIRST_USER, returnIntent);
      called.preferences.finish();
   }
}
