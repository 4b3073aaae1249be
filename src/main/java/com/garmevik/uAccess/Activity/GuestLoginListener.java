/*
 * Starts a guest session when clicked. It clears the stored profile and auth ids, turns off the
 * service, data collection and the Wi-Fi-only upload setting, then shows a progress dialog and
 * calls onLoginSuccess(false) on Login.
 */
package com.garmevik.uAccess.Activity;

import android.app.ProgressDialog;
import android.view.View;

class GuestLoginListener implements View.OnClickListener {
   final Login login;

   GuestLoginListener(Login login) {
      this.login = login;
   }

   public void onClick(View v) {
      //If the guest is checked, enable guest settings
      if (login.guestCheckBox.isChecked() == true) {
         login.settings.setGuestMode(true);
      }

      //Clear id values for guest logon
      login.settings.setProfileId("");
      login.settings.setAuthId("");
      login.settings.setServiceEnabled(false);
      // Running in guest mode is set whatever the checkbox says, while guest mode itself is only
      // ever turned on here, never off.
      login.settings.setRunningInGuestMode(true);
      login.settings.setDataCollectionPolicy(false);
      login.settings.setUploadOnlyOverWifi(false);

      // The dialog is stored on Login before onLoginSuccess runs, so it is already assigned when
      // that method is called.
      login.progressDialog = ProgressDialog.show(login, "Connecting...",
      "Logging in", true);
      login.onLoginSuccess(false);
   }
}
