/*
 * Preference click handler that offers a single Log In button, wired to LogoutDialogListener with
 * this listener; with no negative button, the dialog is otherwise left only by cancelling it.
 */
package com.garmevik.uAccess.Activity;

import android.app.AlertDialog;
import android.preference.Preference;

import com.garmevik.util.Logger;

class LogInPromptListener implements android.preference.Preference.OnPreferenceClickListener
{
    final EditPreferences preferences;

    LogInPromptListener(EditPreferences preferences)
    {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) 
    {
        Logger.info("EditPreferences", "Preference Clicked");

        AlertDialog.Builder dialog = new AlertDialog.Builder(preferences.context);

        //Create Change User Mode Confirmation Dialog Box
        dialog.setTitle("Change User Mode");
        dialog.setMessage("Would you like to log in?");

        dialog.setPositiveButton("Log In", new LogoutDialogListener(this));

        dialog.show();
        // Returning false leaves the click unhandled, so the preference's default handling still
        // runs.
        return false;
    }
}
