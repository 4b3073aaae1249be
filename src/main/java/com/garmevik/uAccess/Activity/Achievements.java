package com.garmevik.uAccess.Activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.Achievement;
import com.garmevik.uAccess.R;
import com.garmevik.util.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

/*
 * Creates a list view to display the achievements.
 */

public class Achievements extends ListActivity {
	private AchievementAdapter adapter;
	ProgressDialog progressDialog;
	AppPreferences prefStore;
	Hashtable cache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.achievements);

		Context context = getApplicationContext();
		cache = new Hashtable();
		
		prefStore = new AppPreferences(context);
		
		AchievementsTask task = new AchievementsTask(this);
		task.execute();	
		
		//Initialize our list and have the adapter wrap it
		ArrayList<Achievement> achievements = new ArrayList<Achievement>();
		adapter = new AchievementAdapter(this, getApplicationContext(), R.layout.achieve_row, achievements);
		
		//Attach the adapter to this ListActivity
		setListAdapter(adapter);
	}

	/**
	 * Adds the fetched achievements to the list and redraws it. A null list means the server could
	 * not be reached, so a toast is shown instead. An empty list adds nothing and shows no toast.
	 */
	void populateList(ArrayList<Achievement> achievements) {
		if (achievements!=null) {
			for (Achievement a : achievements)
				adapter.add(a);
			adapter.notifyDataSetChanged();
		} else {
			Toast.makeText(this.getApplicationContext(), "Unable to connect to server to retrieve achievements.\nPlease try again later.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Fetches one image and decodes it. Returns null for a null url, on an IOException, or when
	 * BitmapFactory cannot decode the stream.
	 */
	Bitmap downloadBitmap(URL url) {
		if (url!=null) {
	      try {
	            URLConnection conn = url.openConnection();
	            conn.connect();
	            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
	            Bitmap bm = BitmapFactory.decodeStream(bis);
	            bis.close();
	            return bm;
	        } catch (IOException e) {
	        	
	          Logger.debug("TAG", "URL Connection Error");	
	        }
		}
	    return null;
	}


	/*
	 * This function returns the names of the achievements in the
	 * list whose earned text is not "null".
	 */
	final String[] getAchievementNames(ArrayList<Achievement> achievementsForDisplay) {
		ArrayList<String> achievementNames= new ArrayList<String>();
			
		for (Achievement a : achievementsForDisplay) {
			// The earned text is compared with the literal text "null", not with a null reference.
			// getEarned() must not return null here.
			if (!a.getEarned().equals("null"))
				achievementNames.add(a.getName());
		}
			
		// Copies the names in list order. When no achievement matches, the result is an empty
		// array, never null.
		String[] achieveNamesToShow = new String[achievementNames.size()];
		for (int i=0 ;i<achievementNames.size(); i++) {
			achieveNamesToShow[i] = achievementNames.get(i);
		}
			
		return achieveNamesToShow;
	}
}
