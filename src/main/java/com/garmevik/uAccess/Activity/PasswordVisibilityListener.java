/*
 * Toggles a password field between plain and masked text as a checkbox changes, by swapping the
 * field's input type.
 */
package com.garmevik.uAccess.Activity;

import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.EditText;

class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
   final NetworkConnectionManager connectionManager;
   final EditText passwordField;

   PasswordVisibilityListener(NetworkConnectionManager connectionManager, EditText passwordField) {
      this.connectionManager = connectionManager;
      this.passwordField = passwordField;
   }
   
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Both branches keep TYPE_CLASS_TEXT, because the variation flag only takes effect combined
      // with a class. Checked shows the text and unchecked masks it.
      if (isChecked)
         passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
      else
         passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
   }
   
}
