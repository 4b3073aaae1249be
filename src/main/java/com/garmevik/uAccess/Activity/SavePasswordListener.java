/*
 * Dialog button handler that copies the typed passphrase onto the selected access point and then
 * force-connects to it.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garmevik.uAccess.AccessPointInfo;

class SavePasswordListener implements DialogInterface.OnClickListener {
   final NetworkConnectionManager connectionManager;
   final AccessPointInfo selectedAP;
   final EditText passwordField;

   SavePasswordListener(NetworkConnectionManager connectionManager, AccessPointInfo selectedAP, EditText passwordField) {
      this.connectionManager = connectionManager;
      this.selectedAP = selectedAP;
      this.passwordField = passwordField;
   }

   public void onClick(DialogInterface dlgInterface, int which) {
      // Set before forceConnect so the connection attempt uses the new passphrase; an empty field
      // stores an empty string.
      selectedAP.setPassphrase(passwordField.getText().toString());
      connectionManager.forceConnect(selectedAP);      
   }
}
