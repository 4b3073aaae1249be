/*
 * Resolves access point ids for a set of MAC addresses in one request. fillAccessPointIds posts
 * the map's keys to the service's list path and writes each returned id back into the caller's map
 * in place. Network and parse failures are swallowed, so entries with no answer keep their prior
 * values.
 */
package com.garmevik.uAccess.webservice;

import com.garmevik.uAccess.JsonHttpClient;
import com.garmevik.util.Logger;

import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessPointIdClient extends WebServiceBase
{
	public AccessPointIdClient(String baseServiceAddress, String apiKey, String authId)
	{
		super(baseServiceAddress, 1, apiKey, authId, "accesspoints");
	}
	
	/**
	 * Lets the API version and service name be chosen; the other constructor fixes version 1 and
	 * the accesspoints service.
	 */
	public AccessPointIdClient(String baseServiceAddress, int apiVer, String service, String apiKey, String authId) {
		super(baseServiceAddress, apiVer, apiKey, authId, service);
	}
	
	public void fillAccessPointIds(Hashtable macToId)
	{
		String url = super.buildPathUrl(new String[] {"list"});
		String[] macAddresses = new String[macToId.size()];
		
		// enumerate map and fill array with mac addresses
		Enumeration<String> macs = macToId.keys();
		// Keys must be Strings, because the raw map is enumerated as such; any other key type
		// fails here, before any request is sent.
		for (int i = 0; macs.hasMoreElements(); i++)
		{
			macAddresses[i] = macs.nextElement();
		}
		
		// call web service and get AP info.
		JsonHttpClient client = new JsonHttpClient(url);
		try {
			JSONArray jarray = client.postStrings(macAddresses);
			if (jarray != null)
			{
				// process id's and map them to their respective mac addresses
				for (int i = 0; i < jarray.length(); i++)
				{
					try {
						JSONObject jobject = jarray.getJSONObject(i);
						String mac = jobject.getString("MACAddress");
						String id = jobject.getString("Id");
						mac = mac.toUpperCase();
						id = id.toUpperCase();
						// Response MACs are upper-cased before the lookup, so only keys stored in
						// upper case get updated; ids returned for MACs not in the map are
						// ignored.
						if (macToId.containsKey(mac))
						{
							macToId.put(mac, id);
							Logger.debug(logTag, "MAC:[", mac, "]  ID:[",id, "]");
						}
					} catch (JSONException e) {
						Logger.error(logTag, "Exception processing results", e);
					}
				}
			}
		}
		catch (UnknownHostException e) {
			// NOOP currently, webservice not available
		} 
		catch (Exception e) {
			// NOOP currently, webservice not available
		}
	}

}
