/*
 * Quit-screen button that logs the user out fully. It clears login, guest mode and the auth id,
 * saves the keep-WiFi choice, stops the service, then returns RESULT_FIRST_USER and finishes.
 */
package com.garmevik.uAccess.Activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class QuitLogoutListener implements View.OnClickListener {
   final Quit activity;

   QuitLogoutListener(Quit activity) {
      this.activity = activity;
   }

   public void onClick(View v) {
      activity.settings.setUserLoggedIn(false);
      activity.settings.setKeepWifiOnUponQuit(activity.wifiCheckBox.isChecked());
      activity.settings.setRunningInGuestMode(false);
      // An empty auth id makes the next successful login in LoginTask switch the service back on.
      activity.settings.setAuthId("");
      activity.stopUAccessService();
      Intent returnIntent = new Intent();
      activity.setResult(Activity.RESULT_FIRST_USER, returnIntent); 
      activity.finish();
   }
}
