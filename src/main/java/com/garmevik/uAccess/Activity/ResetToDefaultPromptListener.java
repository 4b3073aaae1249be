/*
 * Responds to the reset preference by building and showing a Yes/No confirmation dialog on the
 * context of EditAdvancedSettings. The reset itself happens only in the Yes handler, so the click
 * alone changes no setting.
 */
package com.garmevik.uAccess.Activity;

import android.app.AlertDialog;
import android.preference.Preference;

import com.garmevik.util.Logger;

/**
 * Asks for confirmation before resetting advanced settings. "Yes" hands off to
 * ResetDefaultsListener and "No" to DismissDialogListener.
 */
class ResetToDefaultPromptListener implements android.preference.Preference.OnPreferenceClickListener
{
    final EditAdvancedSettings settings;

    ResetToDefaultPromptListener(EditAdvancedSettings settings)
    {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) 
    {
        Logger.info("EditAdvSettings", "Reset to Default clicked...");

        // An AlertDialog can only be shown from an activity-backed context, so settings.context
        // must be one.
        AlertDialog.Builder dialog = new AlertDialog.Builder(settings.context);

        /* Create Reset Confirmation Dialog Box */
        dialog.setTitle("Reset to Default");
        dialog.setMessage("Do you really want to reset all advanced settings to default values?");

        // Both handlers receive this listener rather than the activity itself.
        dialog.setPositiveButton("Yes", new ResetDefaultsListener(this));
        dialog.setNegativeButton("No", new DismissDialogListener(this));

        dialog.show();
        // Returning false leaves the click unconsumed, so the default preference handling still
        // runs.
        return false;
    }
}
