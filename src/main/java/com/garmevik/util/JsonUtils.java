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
	public static ArrayList parseAccessPoints(JSONArray json,String macAddress, String power, String timeStamp, String name){
		// The thread name serves as the log tag.
		String methodName = Thread.currentThread().getName();
		ArrayList achievements = new ArrayList();
		Achievement achievement = null;
		for(int i=0; i<json.length(); i++){
			try {
				achievement = new Achievement(json.getJSONObject(i).getString(macAddress), json.getJSONObject(i).getString(power), json.getJSONObject(i).getString(timeStamp), json.getJSONObject(i).getString(name));
			} catch (JSONException e) {
				Logger.error(methodName, "Malformed JSON Array ", e);
				continue;
			}
			achievements.add(achievement);
		}
		return achievements;
	}
	
}
