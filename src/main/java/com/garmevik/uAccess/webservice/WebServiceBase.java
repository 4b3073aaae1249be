/*
 * Holds the address, API version, service name and credentials shared by the web service clients,
 * and builds request URLs from them. Each build also records the URL without its query string for
 * logging.
 */
package com.garmevik.uAccess.webservice;

import java.util.Enumeration;
import java.util.Hashtable;

public class WebServiceBase
{
	/**
	 * Static and reset to the constructing thread's name, so every client logs under the thread
	 * that built the most recent instance.
	 */
	protected static String logTag = "WebServiceClient";
	private int    apiVersion;
	private String baseUrl;
	private String serviceName;
	private String lastUrl = "";
	private String apiKey;
	private String authId;
	
	public WebServiceBase(String baseUrl, int apiVersion, String apiKey, String authId, String serviceName)
	{
		this.baseUrl = baseUrl;
		this.apiVersion = apiVersion;
		this.apiKey = apiKey;
		this.authId = authId;
		this.serviceName = serviceName;
		logTag = Thread.currentThread().getName();
	}
	
	public WebServiceBase(String baseUrl, int apiVersion, String apiKey, String serviceName)
	{
		this(baseUrl, apiVersion, apiKey, null, serviceName);
	}
	
	protected String getLastUrl()
	{
		return lastUrl;
	}
	
	/**
	 * Appends to the base a slash if it lacks one, then v{version}/{service}/, then each path
	 * segment ending in a slash, then authid, apiKey and params as the query. Example: base B,
	 * version 1, service users, path {bob, auth}, apiKey K and no authId give
	 * B/v1/users/bob/auth/?apiKey=K.
	 */
	protected String buildUrl(String[] path, Hashtable params)
	{
		StringBuilder sb = new StringBuilder();

		sb.append(baseUrl);
		if (!baseUrl.endsWith("/"))
			sb.append("/");
		sb.append("v");
		sb.append(apiVersion);
		sb.append("/");
		sb.append(serviceName);
		sb.append("/");
		if (path != null)
		{
			for (String p : path)
			{
				sb.append(p);
				if (!p.endsWith("/"))
					sb.append("/");
			}
		}
		
		// Recorded before any query parameter is added, so getLastUrl never carries the API key or
		// authid.
		lastUrl = sb.toString();
		
		// authid 
		int paramsAdded = 0;
		if (authId != null)
		{
			paramsAdded++;
			if(paramsAdded==1)sb.append("?");
			else sb.append("&");
			sb.append("authid=");
			sb.append(authId);
		}
		
		// apikey
		if(apiKey != null) {
			paramsAdded++;
			if(paramsAdded==1)sb.append("?");
			else sb.append("&");
			sb.append("apiKey=");
			sb.append(apiKey);
		}
		
		// additional query parameters
		if(params != null) {
			// Extra parameters follow authid and apiKey, in the map's enumeration order, and are
			// appended as given.
			Enumeration keys = params.keys();
	        while (keys.hasMoreElements()) {
	        	String key = (String)keys.nextElement();
	        	String value = (String)params.get(key);
	        	paramsAdded++;
				if(paramsAdded==1)sb.append("?");
				else sb.append("&");
				sb.append(key).append("=").append(value);
				}
	        }
		
		return sb.toString();
	}
	
	protected String buildPathUrl(String[] path) { return buildUrl(path, null); }
	protected String buildBaseUrl()
	{
		return buildUrl(null, null);
	}
	
}
