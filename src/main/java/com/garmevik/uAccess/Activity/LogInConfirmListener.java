/*
 * Dialog button handler that closes the dialog, ends the preferences screen with result
 * RESULT_FIRST_USER, unchecks the service checkbox and opens the login screen.
 */
package com.garmevik.uAccess.Activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.garmevik.datatypes.ActivityScreen;
import com.garmevik.util.ActivityLauncher;

class LogInConfirmListener implements DialogInterface.OnClickListener
{
    final EditPreferences preferences;

    LogInConfirmListener(EditPreferences preferences)
    {
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
        dialog.dismiss();

        Intent intent = new Intent();

        // The result must be set before finish() to reach the caller.
        preferences.setResult(Activity.RESULT_FIRST_USER, intent);
        // finish() only schedules the close, so the lines after it still run on this activity.
        preferences.finish();

        preferences.serviceCheckbox.setChecked(false);

        ActivityLauncher.launchActivity(preferences.context, ActivityScreen.Login);
    }
}
