/*
 * Fetches the achievement list off the UI thread and hands it to the Achievements screen.
 * onPreExecute opens a cancelable progress dialog, doInBackground calls the web service with the
 * services URL, the stored auth id and the app key, and onPostExecute closes the dialog and then
 * starts the icon loader, fills the list directly, or shows a toast when nothing came back.
 */
package com.garmevik.uAccess.Activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import com.garmevik.uAccess.Achievement;
import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.UAccessException;
import com.garmevik.uAccess.webservice.AchievementClient;
import com.garmevik.util.Logger;

class AchievementsTask extends AsyncTask<Void, Integer, ArrayList>
{
    final Achievements achievements;

    AchievementsTask(Achievements achievements)
    {
        this.achievements = achievements;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // The dialog is stored on the activity because showAchievements later dismisses it through
        // that field.
        achievements.progressDialog = ProgressDialog.show(achievements, "Connecting...", "Getting Achievement List", true);
        achievements.progressDialog.setCancelable(true);
    }

    @Override
    protected ArrayList doInBackground(Void... params)
    {
        return fetchAchievements(params);
    }

    @Override
    protected void onPostExecute(ArrayList achievementList) 
    {
        showAchievements(achievementList);
    }

    /**
     * Returns null when the client throws UAccessException; that null is what makes
     * showAchievements show the error toast instead of a list.
     */
    protected ArrayList fetchAchievements(Void... params)
    {
        ArrayList resultSet = null;

        AchievementClient achievementClient = new AchievementClient(AppPreferences.getServicesUrl(), 
                achievements.prefStore.getAuthId(), 
                AppPreferences.getAppKey());

        try 
        {
            resultSet = achievementClient.getAchievements();
        } 
        catch (UAccessException e) 
        {
            Logger.debug("Achievements", "Problem getting Achievements ", e.toString());
        }
        
        return resultSet;
    }
    
    protected void showAchievements(ArrayList result) 
    {
        super.onPostExecute(result);
        
        // Dismissed before any branch, so the dialog closes whether the fetch worked or not.
        achievements.progressDialog.dismiss();

        if (result != null) 
        {
            // Only the first achievement is checked. An earned text equal to "null" means
            // there are no icons, and an empty list has none either, so the list is built straight
            // away.
            if (!result.isEmpty() && !((Achievement) result.get(0)).getEarned().equals("null"))
                new AchievementIconLoader(achievements).execute(result);
            else
                achievements.populateList(result);
        } 
        else 
            Toast.makeText(achievements.getApplicationContext(), "Unable to retrieve achievement icons from server at this time.\nPlease try again later.", Toast.LENGTH_LONG).show();
    }
}
