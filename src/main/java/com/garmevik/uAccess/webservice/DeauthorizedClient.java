package com.garmevik.uAccess.webservice;

import com.garmevik.datatypes.APTable;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.uAccess.JsonHttpClient;
import com.garmevik.util.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * DeauthorizedClient is a WebService Client responsible for dealing
 * with access points that have been deauthorized.
 */
public class DeauthorizedClient extends WebServiceBase {

	public DeauthorizedClient(String baseServiceAddress, String apiKey, String authId)
	{
		super(baseServiceAddress, 1, apiKey, authId, "accesspoints");
	}
	
	/**
	 * Posts the keys in batches of at most 25 to .../accesspoints/authorized/. The response is an
	 * array of AP id strings, matched against the keys ignoring case. Values must be
	 * AccessPointInfo. Example: 60 keys give requests of 25, 25 and 10. An empty map sends nothing
	 * and returns an empty table.
	 */
	public APTable getDeauthorizedAccessPoints(Hashtable idToAp) throws Exception
	{
		APTable deauthorizedAps = new APTable();
		
		String url = super.buildPathUrl(new String[] {"authorized"});
		ArrayList<String> chunkedList = new ArrayList<String>();
		
		Enumeration<String> enumKeys = idToAp.keys();
		while(enumKeys.hasMoreElements())
		{
			chunkedList.clear();
			while(enumKeys.hasMoreElements() && chunkedList.size() < 25)
			{
				chunkedList.add(enumKeys.nextElement());
			}
			String[] apIds = new String[chunkedList.size()];
			chunkedList.toArray(apIds);
			// call web service and get AP info.
			JsonHttpClient client = new JsonHttpClient(url);
			try {
				JSONArray jarray = client.postStrings(apIds);
				if (jarray != null)
				{
					// match the returned ids against the keys
					for (int i = 0; i < jarray.length(); i++)
					{
						try {
							String id = jarray.getString(i);
							Enumeration<String> searchKeys = idToAp.keys();
							while(searchKeys.hasMoreElements())
							{
								String key = searchKeys.nextElement();
								if(key.equalsIgnoreCase(id))
								{
									deauthorizedAps.putAccessPoint((AccessPointInfo)idToAp.get(key));
									Logger.debug(logTag, "Deauhtorized AP:[", id, "]");
									// Only the first key that matches ignoring case is taken.
									break;
								}
							}
						} catch (JSONException e) {
							Logger.error(logTag, "Exception processing results", e);
						}
					}
				}
			}
			catch (Exception e) {
				// A failure in any batch is rethrown, and results from earlier batches are lost.
				Logger.error(logTag, "Failed to contact web service. Address:", this.getLastUrl());
				throw e;
			} 
		}
		return deauthorizedAps;
	}
}
