/*
 * Background task that downloads one icon per achievement name into the achievement screen's cache
 * while a cancelable progress dialog is shown. On success the input list is returned unchanged. On
 * the UI thread the dialog is then dismissed and the list is handed to populateList.
 */
package com.garmevik.uAccess.Activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.garmevik.uAccess.AppPreferences;
import com.garmevik.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the achievement icons in the background. Icons are added to the cache of the achievement class for use during display of the 
 * collected achievements.
 */
class AchievementIconLoader extends AsyncTask<ArrayList,Void,ArrayList> {

	final Achievements achievements;

	AchievementIconLoader(Achievements achievements) {
		super();
		this.achievements = achievements;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		achievements.progressDialog = ProgressDialog.show(achievements, "Connecting...", "Getting Achievement Icons", true);
		achievements.progressDialog.setCancelable(true);
	}

	@Override
	protected ArrayList doInBackground(ArrayList... achievement) {

		String iconlist[] = achievements.getAchievementNames(achievement[0]);
		for (int i=0; i<iconlist.length; i++) {
			URL picture;
			try {
				// Each name becomes a URL under the services base URL, with ",48.png" appended to
				// the name.
				picture = new URL(AppPreferences.getServicesUrl()+"/Resources/Achievements/"+ iconlist[i] + ",48.png");

				// Cache images
				Bitmap image = achievements.downloadBitmap(picture);

				// If either of these checks fails, the loop stops and returns null, so later icons
				// are not fetched and populateList receives null.
				if (iconlist[i] == null) {
					Logger.error("Achievements", "iconlist[", Integer.toString(i), "] is null");
					return null;
				}

				if (image == null) {
					Logger.error("Achievements", "Unable to retrieve image for ", picture.toString());
					return null;
				} else {
					achievements.cache.put(iconlist[i], image);
				}

			} catch (MalformedURLException e) {
				// A bad URL is only logged; the loop moves on to the next name.
				Logger.info("Achievements", "Malformed URL");
			}
		}
		return achievement[0];
	}

	@Override
	protected void onPostExecute(ArrayList result) {
		super.onPostExecute(result);

		// Clear Progress Dialog
		achievements.progressDialog.dismiss();

		// Populate List
		achievements.populateList(result);
	}
}
