/*
 * Checks that the service at a given URL answers with a JSON object whose Alive field reads true,
 * ignoring case.
 */
package com.garmevik.uAccess.webservice;

import com.garmevik.uAccess.JsonHttpClient;
import com.garmevik.util.Logger;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ping the uAccess webservice and check its "Alive" response.
 */
public class PingClient {

	/**
	 * Static, so pings from all instances run one at a time.
	 */
	private static Object lock = new Object();
	private String serverUrl;
	private String threadName;
	
	public PingClient(String serverUrl)
	{
		this.serverUrl = serverUrl;
		// Captured at construction and used as the log tag, so logs name the creating thread, not
		// the calling one.
		this.threadName = Thread.currentThread().getName();
	}
	
	public boolean ping()
	{
		boolean success = false;
		synchronized (lock) 
		{
			try
			{
				JsonHttpClient client = new JsonHttpClient(serverUrl);
				JSONObject rootObject = client.getJsonObject();
				if(rootObject != null) {
					// A missing Alive field throws JSONException and leaves success false.
					success= rootObject.getString("Alive").equalsIgnoreCase("true");
				} else {
					Logger.error(threadName, "      SendHttpPing() returned null!");
				}
			}
			catch (UnknownHostException e) 
			{
				Logger.info(threadName, "Could not resolve DNS");
			} 
			catch (JSONException e) 
			{
				Logger.error(threadName, " HttpPing Unsuccessful, did not return valid JSONOBject.");
			}
		}
		return success;
	}
}
