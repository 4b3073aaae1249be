/*
 * Dialog button handler that only dismisses the dialog it belongs to; it never reads the prompt
 * reference it keeps.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

   final ResetToDefaultPromptListener prompt;

   DismissDialogListener(ResetToDefaultPromptListener prompt) {
      this.prompt = prompt;
   }

@Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }
}
