package com.garmevik.uAccess;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.AchievementUploadResult;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.uAccess.ipc.Callback;
import com.garmevik.uAccess.webservice.AccessPointClient;
import com.garmevik.uAccess.webservice.AchievementClient;
import com.garmevik.util.Logger;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * ApUploader Class
 * 
 * This class runs in a separate thread and uploads any collected
 * access points to the web service.
 * 
 */
public class ApUploader extends Thread
{
	// general data
	private static final String tag = ApUploader.class.getSimpleName();
	/**
	 * Static state is shared by all uploaders, so only one upload runs at a time.
	 */
	private static Object lock = new Object();
	private static boolean running = false;
	private static boolean cancelled = false;
	private static boolean uploading = false;
	
	// upload data
	private APTable pendingAps = null;
	/**
	 * This flag is static. It is reset to 1 in finally, so each run starts out reporting success.
	 */
	private static int uploadResult = 1;	// 1 = success, 0 = failure
	private AchievementClient client = null;
	private APCollector store = null;
	private Callback callback = null;
	private boolean notifyService = false;
	private int enhancedCount = 0;
	private int newCount = 0;
	private AchievementUploadResult achievementResult;
	
	/**
	 * Constructor.  
	 * 
	 * @param client		Client used to upload the access points.
	 * @param store			Source of the uploadable access points.
	 * @param callback		Callback notified of the upload result.
	 * @param notifyService	If true, the result is reported when done.
	 * @param savedResult	Receives the upload result.
	 */
	public ApUploader(AchievementClient client, APCollector store, Callback callback, boolean notifyService, AchievementUploadResult savedResult)
	{
		super();
		synchronized(lock)
		{
			this.client = client;
			this.store = store;
			this.callback = callback;
			this.notifyService = notifyService;
			this.achievementResult = savedResult;
		}		
	}
	
	/**
	 * Main function that wakes up the thread.  
	 * 
	 * This thread uploads any new/enhanced
	 * access points to the web service.
	 */
	@Override
	public void run()
	{
		Thread.currentThread().setName(tag);
		super.run();
		Logger.logThreadId();
		// Only the uploader that set running resets the shared flags when it ends.
		boolean owner = false;
		
		try
		{
			// are we already running
			synchronized(lock)
			{
				if (running == true)
				{
					Logger.info(tag, "\tAP Uploader already running. Exiting...");
					return;
				}
				else
				{
					running = true;
					owner = true;
				}
			}

			// retrieve the difference
			this.pendingAps = this.store.getUploadableAPs();		

			// Uploads only when a non-empty table exists and no cancel or upload is in progress.
			if ((this.pendingAps != null) && (!this.pendingAps.isEmpty()) && (!cancelled) && (!uploading))
			{	
				// new/enhanced access points exist.
				Logger.info("APCollector", "          Uploading colllected APs...");

				// log the target APs
				uploading = true;
				logUploads(this.pendingAps);
				// A false return (the server refused the upload) is a failure, as an IO error is.
				if (this.client.updateAchievements(this.pendingAps) == true)
				{
	    			// uploaded successfully, set results
	    			this.enhancedCount = this.client.getEnhancedAccessPoints();
	    			this.newCount = this.client.getNewAccessPoints();
		        	Logger.info("APCollector", "Result: [NewAPs: ", Integer.toString(this.newCount), " EnhancedAPs:", Integer.toString(this.enhancedCount), "]");
	    			
	    			int enhancedTotal = this.client.getEnhancedAccessPointsTotal();
	    			int newTotal = this.client.getNewAccessPointsTotal();
					
					// update the database with the new totals.
					this.store.updateAchievements(newTotal, enhancedTotal);
	    			this.store.clearUploadFlags();
	    			
	    			// update the cached AP info
	    			cacheAps(this.pendingAps);
				}
				else
				{
					uploadResult = 0;
					if (this.callback != null) this.callback.onUploadFailed("");
				}
				// assume result as success regardless of DB success
				if (!cancelled)
				{
					Logger.info("APCollector", "Finished uploading collected APs.");
				}
				uploading = false;
			}
			else
			{	
				// no new APs exist -or- we are already in process
				Logger.info("APCollector", "Either nothing to upload or we are already in upload process");
			}									
		} 
		catch(UnknownHostException e)
		{
			// DNS and IO failures set the failed result, as a refused upload does. Other exceptions
			// still run finally and then propagate.
			Logger.info(tag, "Could not resolve DNS");
			uploadResult = 0;
			if (this.callback != null) this.callback.onUploadFailed("");
		}
		catch (IOException e)
		{
			Logger.error(tag, "IOException during Send Http Achievements:", e);
			uploadResult = 0;
			if (this.callback != null) this.callback.onUploadFailed("");
		}
		finally
		{			
			synchronized(lock)
			{	
				// The result and callback are touched only when notifyService is set. Counts are
				// passed on only after a success.
				if (this.notifyService)
				{
					Logger.info("APCollector", "Notifying service: Upload ", (uploadResult == 1 ? "Success" : "Failed"));
					this.achievementResult.setResult(uploadResult);	
					this.callback.onUploadFinished();
					if (uploadResult == 1)
					{
						this.callback.onUploadSucceeded(this.newCount, this.enhancedCount);					
					}
				}
				// The owner resets the static flags for the next uploader and drops its references.
				if (owner)
				{
					running = false;
					cancelled = false;
					uploading = false;
					this.pendingAps = null;
					this.client = null;
					this.store = null;
					uploadResult = 1;
					this.newCount = 0;
					this.enhancedCount = 0;
				}
			}
		}
	}
		
	/**
	 * Logs the access points that are being uploaded.
	 * 
	 * Shows the SSID, BSSID and error metric of each access point.
	 * 
	 * @param uploadableAPs	List of access points being uploaded.
	 */
	private void logUploads(APTable uploadableAPs)
	{
		Enumeration keys = uploadableAPs.keys();
		while(keys.hasMoreElements())
		{
			MacAddress mac = (MacAddress)keys.nextElement();
			AccessPointInfo info = uploadableAPs.get(mac);
			// A null error metric is logged as null.
			Integer errorMetric = info.getErrorMetric();
			Logger.info("APCollector", "\t          Uploading SSID:[", info.getSsid(), "] BSSID:[", mac.toString(), "] ErrMetric: ", 
					(errorMetric == null ? null : errorMetric.toString()), "]");
		}
	}

	/**
	 * Merges the access points into the cached access point info.
	 * 
	 * @param uploadedAps	List of access points being uploaded.
	 */	
	private void cacheAps(APTable uploadedAps)
	{
		Enumeration keys = uploadedAps.keys();
		while(keys.hasMoreElements())
		{
			MacAddress mac = (MacAddress)keys.nextElement();
			AccessPointInfo info = uploadedAps.get(mac);
			// Each uploaded AP is merged into the shared static cache.
			AccessPointClient.mergeCachedInfo(info);					
		}
	}
}
