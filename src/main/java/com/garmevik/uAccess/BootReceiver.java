package com.garmevik.uAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garmevik.util.Logger;

/**
 * Starts uAccessService after boot only when auto-start is enabled and the user is either logged
 * in or in guest mode.
 */
public class BootReceiver extends BroadcastReceiver
{

    SharedPreferences prefs;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The service class name is used as the intent action.
        Intent ServiceIntent = new Intent(uAccessService.class.getName()).setPackage("com.garmevik.uAccess");
        Logger.info("BootReceiver", "ServiceIntent");

        //Check if the service of the application should start on bootup?
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing preference keys count as false, so nothing starts until auto-start has been
        // saved as true.
        boolean autostartCheckbox = false;
        if (prefs.contains("autostartCheckbox")) 
        {
            autostartCheckbox = prefs.getBoolean("autostartCheckbox", false);
        }
        boolean runningInGuestMode = false;
        if (prefs.contains("runningInGuestMode"))
        {
            runningInGuestMode = prefs.getBoolean("runningInGuestMode", false);
        }
        boolean _isUserLoggedIn = false;
        if (prefs.contains("_isUserLoggedIn")){
           _isUserLoggedIn = prefs.getBoolean("_isUserLoggedIn", false);
        }
        
        /* If an user is logged in, i.e. a valid account exists OR if the user is in guest mode, i.e. no account exists*/
        //Start the service from the boot-up if auto-start is checked in the preferences.
        if (autostartCheckbox
                &&
                (
                    (runningInGuestMode)    ||    (_isUserLoggedIn)
                )
        )
        {
            Logger.info("BootReceiver", "Start Service on Boot");
            // Skipped when auto-start is on but the user is neither logged in nor in guest mode.
            context.startService(ServiceIntent);
        }
    }

}
