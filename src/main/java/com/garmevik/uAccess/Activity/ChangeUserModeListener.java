/*
 * Preference click handler that asks whether to quit or switch user: Quit runs ExitConfirmListener
 * and Change User runs LogoutConfirmListener, each given this listener to reach the preferences
 * screen.
 */
package com.garmevik.uAccess.Activity;

import android.app.AlertDialog;
import android.preference.Preference;

import com.garmevik.util.Logger;

class ChangeUserModeListener implements android.preference.Preference.OnPreferenceClickListener
{
    final EditPreferences preferences;

    ChangeUserModeListener(EditPreferences preferences)
    {
        this.preferences = preferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) 
    {
        Logger.info("EditPreferences", "Preference Clicked");

        AlertDialog.Builder dialog = new AlertDialog.Builder(preferences.context);

        /* Create Change User Mode Confirmation Dialog Box */
        dialog.setTitle("Change User Mode");
        dialog.setMessage("Would you like to quit or run as a different user?");

        dialog.setPositiveButton("Quit", new ExitConfirmListener(this));
        dialog.setNegativeButton("Change User", new LogoutConfirmListener(this));

        dialog.show();
        // Returning false reports the click as not handled, so the preference's default click
        // behaviour still runs after the dialog is shown.
        return false;
    }
}
