/*
 * Authenticates a user against the users service and keeps the returned user id and default
 * profile id for later reads through the getters. login reports the outcome as a LoginResult
 * instead of throwing.
 */
package com.garmevik.uAccess.webservice;

import com.garmevik.uAccess.Activity.LoginResult;
import com.garmevik.uAccess.JsonHttpClient;
import com.garmevik.util.Logger;

import java.net.UnknownHostException;

import org.json.JSONObject;

public class LoginClient extends WebServiceBase
{
	
	 private String defaultProfileId;
	 private String userId;


	 public String getUserId() { return userId; }
	 public String getDefaultProfileId() { return defaultProfileId; }
  
	 /**
	  * Uses the constructor without authId, so the URL carries only the API key.
	  */
	 public LoginClient(String baseUrl, String apiKey)
	 {
	    super(baseUrl, 1, apiKey, "users");
	 	}
	 
	 public LoginResult login(String username, String password)
	 {
		 LoginResult result = LoginResult.GeneralError;

	   // The username is placed into the path as given, producing users/{username}/auth/.
	   String url = buildPathUrl(new String[] {username, "auth"});
	   try {
		   // =======================================================================
		   // Authenticate with username/password
		   JsonHttpClient client = new JsonHttpClient(url);
		   JSONObject jobject = new JSONObject();
		   jobject.put("value", password);
		   // log the URL without its query string, which carries the API key
		   Logger.info(logTag, "URL: ", getLastUrl());
		   jobject = client.postString(password);
		   // =======================================================================
		   
		     if (jobject != null)
		     {
				// If the reply lacks Id or DefaultProfile.Id, the catch below returns
				// GeneralError. In that case userId may already hold the new value while
				// defaultProfileId keeps the old one.
				userId = jobject.getString("Id");
				defaultProfileId = jobject.getJSONObject("DefaultProfile").getString("Id");
				
		       result = LoginResult.LoginSuccessful ;
		     } else {
			   Logger.info(logTag, "Server Response Invalid");
			   result = LoginResult.LoginFailed;
			 }
     	  } catch (UnknownHostException e) {
		   		Logger.error(logTag, "Unable to contact uAccess Server at: ", getLastUrl());
		   		result = LoginResult.UnknownHost;
	  
		   } catch (Exception e) {
		   		Logger.info(logTag, "Server Connection Failed!");
		   		Logger.info(logTag, e.toString());
		   		result = LoginResult.GeneralError;
		   }

		   return result;
		   
	 }
}
