/*
 * Dialog button handler that unchecks the service checkbox and cancels the dialog, so backing out
 * leaves that option off.
 */
package com.garmevik.uAccess.Activity;

import android.content.DialogInterface;

class CancelPreferenceListener implements DialogInterface.OnClickListener
{
    final EditPreferences preferences;

    CancelPreferenceListener(EditPreferences preferences)
    {
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
        preferences.serviceCheckbox.setChecked(false);
        dialog.cancel();
    }
}
