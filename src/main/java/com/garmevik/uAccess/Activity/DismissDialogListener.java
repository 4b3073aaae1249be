package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

   final ResetToDefaultListener activity;

   DismissDialogListener(ResetToDefaultListener activity) {
      this.activity = activity;
   }

@Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }
}
