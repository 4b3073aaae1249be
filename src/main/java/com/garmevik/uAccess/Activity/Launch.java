/*
 * Entry screen: installs a crash handler, then tries to run a root shell. If the process starts,
 * it shows an alert layout whose OK button is handled by LaunchClickListener. If exec throws
 * IOException, it routes to the main screen or the login screen by stored flags and finishes.
 */
package com.garmevik.uAccess.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.garmevik.datatypes.ActivityScreen;
import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.R;
import com.garmevik.util.ActivityLauncher;
import com.garmevik.util.CrashReporter;
import com.garmevik.util.Logger;

import java.io.DataOutputStream;
import java.io.IOException;

public class Launch extends Activity {
    private Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Thread.currentThread().setName("uAccessActivity");
        // Set first so exceptions on any thread without its own handler go to the crash reporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter("UAccess"));
        Process process;
        try
        {
            // exec throws IOException when the command cannot run, which sends control to the
            // routing branch.
            process = Runtime.getRuntime().exec("su -c sh");
            if (process != null)
            {
                Logger.debug("uAccessActivity", "su works");
                // Writes "su" to the shell's input and closes it; no output is read.
                DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
                outputStream.writeBytes("su");
                outputStream.flush();
                outputStream.close();
                showLaunchLayout();
            }
            else
            {
                showLaunchLayout();
            }
        }
        catch (IOException e)
        {
            Logger.debug("uAccessActivity", "su: permission denied");
            checkLoginAndRoute();
        }
    }

    private void checkLoginAndRoute()
    {
        AppPreferences settings = new AppPreferences(getBaseContext());
        boolean loggedIn = settings.isUserLoggedIn();
        boolean guestMode = settings.isGuestMode();
        Logger.debug("uAccessActivity", "Logged in: ", Boolean.toString(loggedIn), " Guest: ", Boolean.toString(guestMode));

        // Logged-in users and guests both go to the main screen, and all others go to login;
        // finish removes this screen either way.
        if (loggedIn || guestMode)
        {
            ActivityLauncher.launchActivity(getApplicationContext(), ActivityScreen.Honeycomb);
            this.finish();
        }
        else
        {
            ActivityLauncher.launchActivity(getApplicationContext(), ActivityScreen.Login);
            this.finish();
        }
    }

    private void showLaunchLayout()
    {
        setContentView(R.layout.alert);
        okButton = (Button) findViewById(R.id.Ok);
        // Click handling is passed to a separate listener that gets this activity.
        okButton.setOnClickListener(new LaunchClickListener(this));
    }
}
