/*
 * Runs a login against the web service off the UI thread and applies the outcome to the Login
 * activity. onPreExecute shows a cancelable progress dialog. doInBackground reads the username and
 * password fields and calls LoginClient, keeping the result and, on success, the user and default
 * profile ids in fields. onPostExecute then stores those in settings and hands off to
 * onLoginSuccess, or on failure shows a message and dismisses the dialog. The fields carry state
 * from the background step to the UI step, and an AsyncTask instance runs once, so each login
 * needs a new task.
 */
package com.garmevik.uAccess.Activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.webservice.LoginClient;
import com.garmevik.util.Logger;

class LoginTask extends AsyncTask<String, Void, Boolean> {
      /**
       * Set in login() and read by handleLoginResult to choose the failure message.
       */
      LoginResult result;
      /**
       * Both ids stay null unless the login succeeds, since they are fetched only on success.
       */
      String authId = null;
      String profileId = null;

      final Login activity;

      LoginTask(Login activity) {
         this.activity = activity;
      }

      @Override
      protected Boolean doInBackground(String... args) {
         return login(args);
      }

      @Override
         protected void onPostExecute(Boolean loginSucceeded) {
            handleLoginResult(loginSucceeded);
         }

      @Override
         protected void onPreExecute() {
            activity.progressDialog = ProgressDialog.show(activity, "Connecting...", "Logging in", true);
            activity.progressDialog.setCancelable(true);
         }

      protected Boolean login(String... args) {
         String serverUrl = AppPreferences.getServicesUrl();
         String applicationKey = AppPreferences.getAppKey();

         LoginClient loginClient = new LoginClient(serverUrl, applicationKey);
         result = loginClient.login(
            activity.usernameField.getText().toString(),
            activity.passwordField.getText().toString());

         if (result.isSuccessful()){
            authId = loginClient.getUserId();
            profileId = loginClient.getDefaultProfileId();
         }

         return result.isSuccessful();
      }


      protected void handleLoginResult(Boolean loginSucceeded) {
         if (loginSucceeded) {
            String oldId = activity.settings.getAuthId();
            Logger.info(Login.TAG, "CHECK AUTH_ID: ", oldId);
            // An empty stored auth id, as QuitLogoutListener leaves it, turns the service on. A
            // non-empty one leaves the enabled setting as it is.
            if (oldId.equals("")) {
               Logger.info(Login.TAG, "ENABLING UACCESS");
               activity.settings.setServiceEnabled(true);
            }

            activity.settings.setAuthId(authId);
            Logger.debug(Login.TAG, "ID: ", authId);
            activity.settings.setProfileId(profileId);
            Logger.debug(Login.TAG, "PROFILE_ID: ", profileId);
            activity.settings.setUserLoggedIn(true);

            // Saved credentials are written or cleared on every successful login, so unchecking
            // the box removes any saved earlier.
            if (activity.rememberMeCheckBox.isChecked() == true) {
               activity.settings.setSavedUserName(activity.usernameField.getText().toString());
               activity.settings.setSavedPassword(activity.passwordField.getText().toString());
               activity.settings.setSavedLoginCredentials(true);
            } else {
               activity.settings.setSavedLoginCredentials(false);
               activity.settings.setSavedUserName(null);
               activity.settings.setSavedPassword(null);
            }

            // Guest mode is switched off here, and whether it had been on is passed to
            // onLoginSuccess.
            boolean wasGuest = false;
            if (activity.settings.isRunningInGuestMode() == true) {

               wasGuest = true;
               activity. settings.setRunningInGuestMode(false);

            }

            activity.onLoginSuccess(wasGuest);

         } else {

            String msg;

            // Only UnknownHost gets its own message; LoginFailed and GeneralError both report
            // wrong credentials.
            switch (result) {

            case UnknownHost:
               msg = "Unable to contact uAccess Authentication Server. Please check your network connection or try again later.";
               break;

            default:
               msg = "Username or password incorrect\nPlease try again!";
               break;
            }

            Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            Logger.info(Login.TAG, "Login Problem: ", result.toString());
            // Dismissed after the toast so the login screen can be used for another attempt.
            activity.progressDialog.dismiss();
         }
      }
   }
