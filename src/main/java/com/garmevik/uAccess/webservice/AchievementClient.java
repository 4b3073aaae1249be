/*
 * Talks to the achievements service: it reads the user's achievements, and it posts a table of
 * access points whose reply carries counts of new and enhanced access points. updateAchievements
 * chains postAchievements and parseCounts. The counts land in four fields read through the
 * getters, so they reflect the last reply that parsed fully and stay at zero before that.
 */
package com.garmevik.uAccess.webservice;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.uAccess.JsonHttpClient;
import com.garmevik.uAccess.UAccessException;
import com.garmevik.util.JsonUtils;
import com.garmevik.util.Logger;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementClient extends WebServiceBase
{
	
	/**
	 * Set only by parseCounts and zero until a reply has been parsed.
	 */
	private int newAccessPoints;
	private int enhancedAccessPoints;
	
	private int newAccessPointsTotal;
	private int enhancedAccessPointsTotal;

	
	public int getEnhancedAccessPointsTotal() {
		return enhancedAccessPointsTotal;
	}
	public int getNewAccessPointsTotal() {
		return newAccessPointsTotal;
	}
	
	public int getNewAccessPoints() {
		return newAccessPoints;
	}
	
	public int getEnhancedAccessPoints() {
		return enhancedAccessPoints;
	}
	
	/**
	 * Takes authId before apiKey, the reverse of the argument order in the other clients'
	 * constructors.
	 */
	public AchievementClient(String baseServiceAddress, String authId, String apiKey)
	{
		super(baseServiceAddress, 1, apiKey, authId, "achievements");
	}
	
	/**
	 * Returns null rather than throwing when the reply is empty, is not valid JSON, or the host
	 * can't be resolved, so callers must check for null.
	 */
	public ArrayList getAchievements() throws UAccessException
	{
		try
		{ 
			String url = super.buildBaseUrl();
			JsonHttpClient cl = new JsonHttpClient(url);
			
			JSONArray array = cl.fetchJsonArray();
			if(array != null)
			{
				return JsonUtils.parseAchievements(array,"Name","Description","Earned","Id");
			}
			else
			{
				Logger.info(logTag, "No achievements returned");
				return null;
			}
		
		}
		catch (UnknownHostException e) {
			Logger.info(logTag, "Could not resolve DNS");
			return null;
		} catch (JSONException e) {
			Logger.error(logTag, "Json response is not valid for URL:" , e);
			return null;
		}
	}
	
	/**
	 * Returns the reply object or null; a JSON error is logged and yields null, while other I/O
	 * failures propagate to the caller.
	 */
	public JSONObject postAchievements(APTable apList) throws IOException
	{
		JSONObject jobject = null;
		
		try
		{ 
			String url = super.buildBaseUrl();
			JsonHttpClient client = new JsonHttpClient(url);
			jobject = client.postJsonArray(buildAccessPointJson(apList));
		
			if(jobject == null)
			{
				Logger.error(logTag, "      SendHttpAchievements() returned null!");
				return jobject;
			}
		} 
		catch (JSONException e) 
		{
			Logger.error(logTag, "Json response is not valid for URL:", e);
		}
		
		return jobject;
	}
	
	/**
	 * Post a list of access points to the achievement service and collect the counts
	 */
	public boolean updateAchievements(APTable apList) throws IOException {
		JSONObject jobject = postAchievements(apList);
		return parseCounts(jobject);
	}

	/**
	 * Reads the four counts in order and stops at the first missing or non-integer field, so a
	 * failure part way leaves earlier fields updated. For example, a reply lacking
	 * EnhancedAccessPoints still sets both totals and returns false. A null reply returns false
	 * and changes nothing.
	 */
	private boolean parseCounts(JSONObject jobject) {
		if(jobject != null)
		{
			try
			{	
				enhancedAccessPointsTotal = jobject.getInt("EnhancedAccessPointsTotal");
				newAccessPointsTotal = jobject.getInt("NewAccessPointsTotal");
				enhancedAccessPoints = jobject.getInt("EnhancedAccessPoints");
				newAccessPoints = jobject.getInt("NewAccessPoints");
				
				Logger.info(logTag, "enhancedApCountTotal: ", Integer.toString(enhancedAccessPointsTotal), " - newApCountTotal: ", Integer.toString(newAccessPointsTotal));

				return true;
			}
			catch (JSONException e) 
			{
				Logger.error(logTag, "Error processing json " , e);
			}
		} 
		return false;
	}
	
	/**
	 * Builds one object per table entry, taking the MAC from the table key rather than from the
	 * AP. With org.json, a null error metric or SSID drops that field, and an object whose put
	 * failed is still added half filled.
	 */
	private JSONArray buildAccessPointJson(APTable table)
	{
		JSONArray jarray = new JSONArray();
		Enumeration<MacAddress> keys = table.keys();
		while(keys.hasMoreElements())
		{
			JSONObject obj = new JSONObject();
			MacAddress key = keys.nextElement();
			AccessPointInfo ap = table.get(key);
			try {
				obj.put("Accuracy", ap.getLocation().getAccuracy());
				obj.put("Latitude", ap.getLocation().getLatitude());
				obj.put("Longitude", ap.getLocation().getLongitude());
				obj.put("MACAddress", key.toString());
				obj.put("Metric",ap.getErrorMetric());
				obj.put("RSSI", ap.getRssi());
				obj.put("SSID", ap.getSsid());
			} catch (JSONException e) {
				Logger.error(logTag, "Malformed JSON Object " , e);
			}
			jarray.put(obj);			
		}
		return jarray;
	}
}
