/*
 * Turns an ActivityScreen value into an Intent and starts it from the given Context. The
 * two-argument launchActivity passes false for the authenticated-access flag, which only the
 * Honeycomb case reads; every other case ignores it. Most cases build an explicit intent for one
 * activity class, some with a string extra, while ShareMyApp builds a chooser instead, and every
 * launch gets FLAG_ACTIVITY_NEW_TASK before startActivity.
 */
package com.garmevik.util;

import android.content.Context;
import android.content.Intent;

import com.garmevik.datatypes.ActivityScreen;

public class ActivityLauncher {
    public static void launchActivity(Context curContext, ActivityScreen screen)
    {
        // Same as passing false, so the Honeycomb screen receives ChangeToAuthenticatedAccess set
        // to false.
        launchActivity(curContext, screen, false);
    }    
    
    public static void launchActivity(Context curContext, ActivityScreen screen, boolean changeToAuthenticatedAccess)
    {
        Intent i = null;

        switch (screen)
        {
            case Login:
                i = new Intent(curContext, com.garmevik.uAccess.Activity.Login.class);
                break;
            case Honeycomb:
                i = new Intent(curContext, com.garmevik.uAccess.Activity.Honeycomb.class);
                // Only this case forwards the flag, under the extra key
                // ChangeToAuthenticatedAccess.
                i.putExtra("ChangeToAuthenticatedAccess", changeToAuthenticatedAccess);
                break;
            case NetworkConnectionManager:
                i = new Intent(curContext, com.garmevik.uAccess.Activity.NetworkConnectionManager.class);
                break;
            // ShareMyAp and ManageMyAp open the same activity class and differ only in the URL
            // extra, acl versus MyAccessPoint.
            case ShareMyAp:
                i = new Intent(curContext, com.garmevik.uAccess.Activity.ShareMyAp.class);
                i.putExtra("URL", "acl");
                break;
            case ManageMyAp:
                i = new Intent(curContext, com.garmevik.uAccess.Activity.ShareMyAp.class);
                i.putExtra("URL", "MyAccessPoint");
                break;
            case MyLocationPresenter:
                i = new Intent(curContext, com.garmevik.uAccess.Activity.MyLocationPresenter.class);
                break;
            // SetupWizard reuses the NetworkConnectionManager activity with no extras, so the two
            // screens start identically.
            case SetupWizard:
                i = new Intent(curContext, com.garmevik.uAccess.Activity.NetworkConnectionManager.class);
                break;
            case ShareMyApp:
                // An implicit send intent in a chooser, so any app that accepts text/plain can take it.
                i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, "Better access to the mobile web");
                i.putExtra(Intent.EXTRA_TEXT, "Download uAccess for your Android mobile device from the Android Market. Find out more at http://www.app.example");
                i.setType("text/plain");
                // createChooser wraps the send intent, and the chooser wrapper is what receives
                // the flags and is started below.
                i = Intent.createChooser(i, "Share uAccess using:");
                break;
            case EditAdvancedSettings:
                i = new Intent(curContext, com.garmevik.uAccess.Activity.EditAdvancedSettings.class);
                break;
            case EditPreferences:
                i = new Intent(curContext, com.garmevik.uAccess.Activity.EditPreferences.class);
                break;
            case EditMapSettings:
                i = new Intent(curContext, com.garmevik.uAccess.Activity.EditMapSettings.class);
                break;
            case APCollectorHelp:
                i = new Intent(curContext, com.garmevik.uAccess.Activity.APCollectorHelp.class);
                break;
            case Achievements:
                i = new Intent(curContext, com.garmevik.uAccess.Activity.Achievements.class);
                break;
            case APCollector:
                i = new Intent(curContext, com.garmevik.uAccess.Activity.ApCollector.class);
                break;
            default:
                Logger.warn("ActivityCaller", "This activity doesn't exist!");
                break;
        }

        // FLAG_ACTIVITY_NEW_TASK lets curContext be a non-Activity Context such as a service or
        // application context, which Android requires when startActivity is called from outside an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        curContext.startActivity(i);
    }
}
