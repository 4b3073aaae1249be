package com.garmevik.util;

import com.garmevik.uAccess.Achievement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonUtils {

	/**
	 * The caller supplies the four key names. Each array element must be an object that holds all
	 * four as strings; any other element is logged and skipped.
	 */
	public static ArrayList parseAchievements(JSONArray json,String nameKey, String descriptionKey, String earnedKey, String idKey){
		// The thread name serves as the log tag.
		String logTag = Thread.currentThread().getName();
		ArrayList achievements = new ArrayList();
		Achievement achievement = null;
		for(int i=0; i<json.length(); i++){
			try {
				achievement = new Achievement(json.getJSONObject(i).getString(nameKey), json.getJSONObject(i).getString(descriptionKey), json.getJSONObject(i).getString(earnedKey), json.getJSONObject(i).getString(idKey));
			} catch (JSONException e) {
				Logger.error(logTag, "Malformed JSON Array ", e);
				continue;
			}
			achievements.add(achievement);
		}
		return achievements;
	}
	
}
