/*
 * View click handler that passes the clicked view on to Login.onRegisterClick.
 */
package com.garmevik.uAccess.Activity;

import android.view.View;

class LoginClickListener implements View.OnClickListener {
   final Login login;

   LoginClickListener(Login login) {
      this.login = login;
   }

   public void onClick(View v) {
      login.onRegisterClick(v);
   }
}
