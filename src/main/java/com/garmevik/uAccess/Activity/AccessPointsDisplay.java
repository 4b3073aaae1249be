/*
 * Builds the map display of access points around a centre. refresh clears the previous markers and
 * starts a MapApProcessorTask with the centre in degrees and a radius in metres. fetchAps queries
 * the web service, saves and caches the access points it returns, and collects points of interest.
 * buildLocationList turns the access-point and cache tables into location entries, and
 * drawOverlays places those entries on four coloured overlays and attaches the non-empty ones to
 * the map. The shared locationEntries list is filled by fetchAps and buildLocationList and emptied
 * by clearOverlays, while an exit flag guarded by exitLock is checked in every loop so that
 * requestExit can stop the work.
 */
package com.garmevik.uAccess.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.AccessStatus;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.Precision;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.uAccess.APLocationEntry;
import com.garmevik.uAccess.APLocationEntryList;
import com.garmevik.uAccess.APMapOverlay;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.uAccess.AccessPointInfoBuilder;
import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.JsonHttpClient;
import com.garmevik.uAccess.R;
import com.garmevik.uAccess.ipc.ApCacheUpdater;
import com.garmevik.uAccess.webservice.AccessPointClient;
import com.garmevik.util.GeoDistance;
import com.garmevik.util.Logger;
import com.garmevik.util.TimeoutTimer;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessPointsDisplay 
{
	 Context context = null;
	 private SharedPreferences preferences;
     APTable apTable = null;
     APTable previousTable = null ;
     APLocationEntryList locationEntries = new APLocationEntryList();
     /**
      * These fields are static, so every instance shares the map view and the four overlays, and
      * each constructor call replaces the map view.
      */
     static MapView mapView = null;
     private static APMapOverlay uAccessOverlay = null;
     private static APMapOverlay cachedOverlay = null ;
     private static APMapOverlay poiOverlay = null ;
     private static APMapOverlay blockedOverlay = null ;
     GeoPoint center = null ;
     /**
      * Taken only by clearOverlays when it empties locationEntries.
      */
     Object cacheLock = new Object();
     boolean cancelled = false; 
     boolean fetchFailed = false;
     private boolean exitRequested = false ;
     private Object exitLock = new Object();   
     private Object timerLock = new Object();
     /**
      * Holds the last task started by refresh, so cancelSearch can cancel it.
      */
     private AsyncTask task = null;
	 private ApCacheUpdater cacheUpdater = null ;

 	public AccessPointsDisplay(Context context, MapView mapView , ApCacheUpdater updater)
 	{
        this.context = context;
        this.mapView = mapView ;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.cacheUpdater = updater ;
 	}
	/**
	 * Stores the centre and the caller's table, clears the old markers and entries, then starts
	 * the background task. The map is invalidated at once, before the task has produced anything.
	 */
	public void refresh (GeoPoint c, APTable apTableCurrent)
	{
		center = c;
        previousTable = apTableCurrent ;
		clearOverlays();
		
		// A latitude of 59913900 microdegrees is passed to the task as 59.9139 degrees, with the
		// radius as the third argument. An IllegalStateException from starting the task is
		// swallowed, and the map is still invalidated.
		try
		{
		    // The preference value is already converted to metres, so the default "10" gives
		    // 16100.0.
		    Double searchRadius = getSearchRadius();
		    Double radiusInMeters = new Double(searchRadius);
		    
		    //The center point comes as a GeoPoint in microdegrees (center.getLatitudeE6())
		    task = new MapApProcessorTask(this).execute(new Double((double)center.getLatitudeE6() / 1E6), new Double((double)center.getLongitudeE6() / 1E6), radiusInMeters);
		}
		catch(IllegalStateException ie)
		{
		}
		//Update the map view
		mapView.invalidate();
	}
     /**
      * Adds a UAccess entry for every AP whose location accuracy is below
      * AppPreferences.getMapAccuracyLimit(). Cached APs missing from the UAccess table are added as
      * Cached whatever their accuracy. An AP in both tables is added as Blocked only if the cached
      * copy is blocked and passes the same accuracy check. Throws InterruptedException as soon as
      * an exit is requested.
      */
     final APLocationEntryList buildLocationList(Double tableLat, Double tableLong , APTable uAccessTable , APTable cacheTable) throws InterruptedException
     {
		// Entries are appended to the shared locationEntries field rather than to a new list, so
		// points of interest that fetchAps already added are also in the returned list.
		Enumeration<MacAddress> uAccessEnum = uAccessTable.keys() ;		

		while (uAccessEnum.hasMoreElements())
   		{
			if (isExitRequested())
				throw new InterruptedException();

			MacAddress mac = uAccessEnum.nextElement();
			AccessPointInfo info = uAccessTable.get(mac);
	   		// The distance to the table centre is stored with each entry and is worked out before
	   		// the accuracy check decides whether the entry is kept.
	   		double distance = GeoDistance.distanceMeters(info.getLocation().getLatitude(),
	   				info.getLocation().getLongitude(),
	   				tableLat, 
	   				tableLong);
	   		
	   		if (info.getLocation().getAccuracy() <  AppPreferences.getMapAccuracyLimit())
	        	locationEntries.addEntry(info.getLocation().getLatitude(),info.getLocation().getLongitude(), info.getVenueName(), info.getVenueDescription(), AccessStatus.UAccess,distance);
	        
    	}
  		
		Enumeration<MacAddress> cacheEnum = cacheTable.keys() ;
		
   		while (cacheEnum.hasMoreElements())
   		{
			if (isExitRequested())
				throw new InterruptedException();

   			MacAddress macAddress = cacheEnum.nextElement();

    		AccessPointInfo accessPointInfo = cacheTable.get(macAddress);
    		
    		// The MAC address decides the case: a MAC absent from the UAccess table means Cached,
    		// and a MAC present there means only a blocked cached copy is shown.
    		AccessPointInfo uAccessPointInfo = uAccessTable.get(macAddress);

    		if (uAccessPointInfo == null)
    		{
    	   		double distance = GeoDistance.distanceMeters(accessPointInfo.getLocation().getLatitude(),
    	   				accessPointInfo.getLocation().getLongitude(),
    	   				tableLat, 
    	   				tableLong);
		        // Cached entries use the SSID as the name and the MAC string as the address,
		        // whereas UAccess entries use the venue name and description.
		        locationEntries.addEntry(accessPointInfo.getLocation().getLatitude(),accessPointInfo.getLocation().getLongitude(), accessPointInfo.getSsid(), accessPointInfo.getMacAddress().toString(), AccessStatus.Cached,distance);
    		}
    		else
    		{
    			if (accessPointInfo.isBlocked())
	    		{
    	    		
    				//Filter out access points that are not accurate enough to be displayed
    		   		double distance = GeoDistance.distanceMeters(accessPointInfo.getLocation().getLatitude(),
        	   				accessPointInfo.getLocation().getLongitude(),
        	   				tableLat, 
        	   				tableLong);
        	   		
        	   		if (accessPointInfo.getLocation().getAccuracy() <  AppPreferences.getMapAccuracyLimit())
    	    			locationEntries.addEntry(accessPointInfo.getLocation().getLatitude(),accessPointInfo.getLocation().getLongitude(), accessPointInfo.getSsid(), accessPointInfo.getMacAddress().toString(), AccessStatus.Blocked,distance);
    	
    			}
    		}   		
    	}
   		
   		logList(locationEntries);
		return locationEntries;
    }

 	 /**
 	  * Logs each entry's name, numbered from 1. Like the builders, it throws InterruptedException
 	  * as soon as an exit is requested partway through.
 	  */
 	 private void logList(APLocationEntryList locationEntries) throws InterruptedException
	{
		List<APLocationEntry> locationEntriesFinalList = locationEntries.getEntries() ;
		
		Iterator<APLocationEntry> entryIter = locationEntriesFinalList.iterator() ;
		
		Logger.info("UAccessPointsDisplay", "*** AP List ***");

		int count = 0 ;
		
		while (entryIter.hasNext())
		{
			if (isExitRequested())
				throw new InterruptedException();
			
			APLocationEntry entry =  entryIter.next(); 
			Logger.info("UAccessPointsDisplay", Integer.toString(++count), ": " , entry.getName());
		}
		
		Logger.info("UAccessPointsDisplay", "***************");
	}
    /**
     * Synchronized, so fetches on one instance run one at a time. Returns a table of the access
     * points in the JSON array, or null when the service returns no array, the host cannot be
     * resolved or the JSON is malformed. An exit request throws InterruptedException before
     * anything is saved or cached.
     */
    public synchronized APTable fetchAps(Double tableLat, Double tableLong,Double searchRadius, Precision tableSampleAccuracy, Integer tableSigma) throws InterruptedException
    {

        APTable apTable = new APTable();
        
        try
        {
            String uAccessAppKey = AppPreferences.getAppKey() ;
            
            AppPreferences appPreferences = new AppPreferences(context);
            String uAccessAuthId = appPreferences.getAuthId();             
            
            // An empty stored auth id is sent as a fixed default string instead.
            if (uAccessAuthId.length() == 0)
            	uAccessAuthId = "YOUR_DEFAULT_AUTH_ID";
            
            // Latitude 59.9139, longitude 10.75 and radius 16100.0 give "59.9139/10.75/?apikey="
            // then the key, "&authid=" then the id and "&range=16100.0", appended to the services
            // URL after "/v1/accesspoints/".
            String parameterUrl = tableLat.toString() + "/"
                    + tableLong.toString() + "/?apikey="
                    + uAccessAppKey + "&authid="
                    + uAccessAuthId + "&range="
                    + searchRadius.toString();
            
            // The parameter part always contains '?', so indexOf never returns -1 and the logged
            // substring ends just before the key and auth id.
            String servicesUrl = AppPreferences.getServicesUrl() + "/v1/accesspoints/" + parameterUrl;
            // Log the URL without its credentials
            Logger.info("UAccessPointsDisplay", "URL: ", servicesUrl.substring(0, servicesUrl.indexOf('?')));
 
            JSONArray array = null ;
            
            array = new JsonHttpClient(servicesUrl).getJsonArray() ;

            if (array == null)
            	apTable = null;
            else
            {
        		Logger.info("UAccessPointsDisplay", "Total Items in the List: " , Integer.toString(array.length()));
                
                
	            for (int i = 0; i < array.length(); i++) 
	            {
	            	JSONObject json_data = array.getJSONObject(i) ;
	
					// The exit check runs after each array element is fetched, so an interrupted
					// fetch never reaches the save and cache steps.
					if (isExitRequested())
						throw new InterruptedException();
					
					String ssid = json_data.getString("SSID");
					
					Logger.info("UAccessPointsDisplay", Integer.toString(i), " SSID: [" , ssid , "]");

					String venueDescription = json_data.getString("VenueDescription");
	
					String name = json_data.getString("Name");
					
	            	double latitude = json_data.getDouble("Latitude");
	            	
	            	double longitude = json_data.getDouble("Longitude");
	            	
                	// A missing or JSON-null Accuracy becomes null here and is replaced by
                	// tableSigma for access points.
                	Integer accuracy = json_data.isNull("Accuracy") ? null : json_data.getInt("Accuracy");
                	
	            	String apId = json_data.getString("Id");	            	
	            	
	            	String passphrase = json_data.getString("PassPhrase");
	            	
	            	// A JSON-null PassPhrase is stored as a Java null.
	            	if (json_data.isNull("PassPhrase"))
	            		passphrase = null;
	            	
	            	{
    	            	// Rows whose MACAddress equals the literal "XX:XX:XX:XX:XX:XX", compared
    	            	// ignoring case, are not put in the table; they become PointsOfInterest
    	            	// entries below.
    	            	if (json_data.getString("MACAddress").equalsIgnoreCase("XX:XX:XX:XX:XX:XX") == false)
    	            	{
		                    MacAddress macAddress = MacAddress.parse(json_data.getString("MACAddress"));
		                  
		                    if (accuracy == null)
		                    	accuracy = tableSigma ;
		                    
		                    // Precision comes from the caller's tableSampleAccuracy, and accuracy
		                    // comes from the row or, when the row has none, from tableSigma.
		                    PreciseLocation location = new PreciseLocation(latitude,longitude,tableSampleAccuracy, accuracy);

		                    // Every table entry is built with ScanMode.UAccess, the mode the
		                    // adapter colours blue.
		                    apTable.put(macAddress,new AccessPointInfoBuilder(macAddress,ssid).setApId(apId).setPassphrase(passphrase).setLocation(location).setAccessMode(ScanMode.UAccess).setVenueDescription(venueDescription).setVenueName(name).build());
	                    }
	            	
	            	}
	            	
	            	
	            	if (json_data.getString("MACAddress").equalsIgnoreCase("XX:XX:XX:XX:XX:XX") == true)
	            	{
	            		double distance = GeoDistance.distanceMeters(latitude,
	    	   				longitude,
	    	   				tableLat, 
	    	   				tableLong);
				        // Points of interest go straight into the shared locationEntries and not
				        // into the returned table, so they reach the map through the same list
				        // that buildLocationList fills.
				        locationEntries.addEntry(latitude,longitude, name, venueDescription, AccessStatus.PointsOfInterest,distance);
	            	}
	            }
	            
	            // The table is saved locally and pushed to the cache only after the whole array
	            // has been read.
	            AccessPointClient.saveToLocalDb(context, apTable);
	            updateCache(apTable);
            }
        }
        catch(UnknownHostException uhe)
		{
        	Logger.info("UAccessPointsDisplay", "Could not resolve DNS");
			apTable = null;
		}
        catch(JSONException je)
		{
        	Logger.error("UAccessPointsDisplay", "Json response is not valid for URL:",  je);
			apTable = null;
		}
	            
        return apTable;
    }

	/**
	 * Returns the count the cache updater reports. It returns 0 when there is no updater, and a
	 * negative count is clamped to 0.
	 */
	int updateCache(APTable table)
	{
		int updated = 0 ;
		
		if (cacheUpdater != null)
		{
			Logger.debug("APUpdate", "Attempting to update UAccess Cache with updated AP Info");
			updated = cacheUpdater.updateCache(table);
			
			if (updated < 0)
				updated = 0 ;
		}
		
		return updated	;
	}
     
    /**
     * Replaces all four static overlays with new empty ones on each call, sorts every entry into
     * one of them by status, and attaches only the overlays that received an entry, points of
     * interest first. A null list attaches nothing. An exit request throws InterruptedException
     * unchecked out of this method, which does not declare it.
     */
    final synchronized void drawOverlays(APLocationEntryList locationEntries)
    {
    	
        Boolean cachePopulated = false ;
        Boolean uAccessPopulated = false ;
        Boolean pointsOfInterestPopulated = false ;
        Boolean blockedPopulated = false ;
    	Drawable blue = context.getResources().getDrawable(R.drawable.blue_dot);
        Drawable lightBlue = context.getResources().getDrawable(R.drawable.light_blue_dot);
        Drawable white = context.getResources().getDrawable(R.drawable.white_dot);
        Drawable red = context.getResources().getDrawable(R.drawable.red_dot);
    	
    	// Setup a time-out timer for drawing the access points
        TimeoutTimer timer = new TimeoutTimer(timerLock, 20000);

    	uAccessOverlay = new APMapOverlay(context,blue);
    	cachedOverlay = new APMapOverlay(context,lightBlue);
        poiOverlay = new APMapOverlay(context,white);
        blockedOverlay = new APMapOverlay(context,red);
    	
		if (locationEntries != null)
		{
	        List<APLocationEntry> locationEntriesFinalList = locationEntries.getEntries() ;

	        Logger.info("UAccessPointsDisplay", "Displaying ", Integer.toString(locationEntriesFinalList.size()), " APs");

			ListIterator<APLocationEntry> locEntryIter = locationEntriesFinalList.listIterator();

           
            // Once the timer reports a timeout the loop stops: entries not yet reached stay off
            // the map, but the overlays filled so far are still attached.
            while (locEntryIter.hasNext()) 
    		{
            	if (isExitRequested())
            		throw AccessPointsDisplay.<RuntimeException>rethrowUnchecked(new InterruptedException());
            	
            	// Check that we haven't timed out yet
             	if (timer.isTimedOut())
                    break; 

   				APLocationEntry locationEntry = locEntryIter.next();
   				
   	
                AccessStatus status = locationEntry.getStatus() ;

                switch (status)
                {
                	case UAccess: 
                		// Degrees become microdegrees by truncation, so 59.9139 gives 59913900.
                		uAccessOverlay.addItem(new OverlayItem(
						new GeoPoint((int)(locationEntry.getLatitude() * 1E6),(int)(locationEntry.getLongitude() * 1E6)), 
						locationEntry.getName(), 
						locationEntry.getAddress())
						
						);
                		uAccessPopulated = true;
                		break ;
                   	case Cached: 
                		cachedOverlay.addItem(new OverlayItem(
						new GeoPoint((int)(locationEntry.getLatitude() * 1E6),(int)(locationEntry.getLongitude() * 1E6)), 
						locationEntry.getName(), 
						locationEntry.getAddress()));
                		cachePopulated = true;
                		break ;
                   	case PointsOfInterest: 
                		poiOverlay.addItem(new OverlayItem(
						new GeoPoint((int)(locationEntry.getLatitude() * 1E6),(int)(locationEntry.getLongitude() * 1E6)), 
						locationEntry.getName(), 
						locationEntry.getAddress()));
                		pointsOfInterestPopulated = true;
                		break ;
                	case Blocked:
                		blockedOverlay.addItem(new OverlayItem(
						new GeoPoint((int)(locationEntry.getLatitude() * 1E6),(int)(locationEntry.getLongitude() * 1E6)), 
						locationEntry.getName(), 
						locationEntry.getAddress()));
                		blockedPopulated = true;
                		break ;
                    // Any status other than the four handled above is skipped.
                    default:
                		break ;
                }
   
   			}
        }
        
        // Attach the populated overlays to the MapView
        
        if (pointsOfInterestPopulated)
        	mapView.getOverlays().add(poiOverlay);
        
        if (uAccessPopulated)
        	mapView.getOverlays().add(uAccessOverlay);
        
        if (cachePopulated)
        	mapView.getOverlays().add(cachedOverlay);
        
        if (blockedPopulated)
        	mapView.getOverlays().add(blockedOverlay);
        
        // Cancel the timer
        if (timer.isTimedOut() == false)
            timer.cancel();

    }

    // Lets a checked exception pass through a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, so the checked InterruptedException
        // can be thrown without a throws clause. The method never returns; its RuntimeException
        // return type only lets the caller write throw.
        throw (T) thrown;
    }
    
 	/**
 	 * Logs every time it finds the flag set, so one exit request can be logged by several loops.
 	 */
 	private boolean isExitRequested()
	{
		synchronized (exitLock) // Synch on this object
		{
			if (exitRequested == true)
				Logger.info("UAccessPointsDisplay", "**** FORCE EXIT DETECTED ****");
			return exitRequested;
		}
	}

	public void clearExit() 
	{
		synchronized (exitLock) // Synch on this object
		{
			exitRequested = false ;
		}
	}
	
	/**
	 * Read by every loop in this class, which then stops with InterruptedException; the flag stays
	 * set until clearExit.
	 */
	public void requestExit()
	{
		synchronized (exitLock) // Synch on this object
		{
			exitRequested = true ;
		}
	}
	/**
	 * Parses the mapradiusText preference, which defaults to "10", and multiplies it by 1610, so
	 * "10" gives 16100.0. A non-numeric value makes parseDouble throw NumberFormatException.
	 */
	public double getSearchRadius() 
	{    				
		int metersPerMile = 1610; //Radius is in meters
    	return ((Double.parseDouble(preferences.getString("mapradiusText","10")) * (double) metersPerMile));
	}
    /**
     * Empties the four overlays and removes them from the map; fields that are still null before
     * the first drawOverlays are skipped when clearing.
     */
    private void clearOverlays() 
    {
    	if (uAccessOverlay != null)
    		uAccessOverlay.clearItems();

    	if (cachedOverlay != null)
    		cachedOverlay.clearItems();
    	
    	if (poiOverlay != null)
    		poiOverlay.clearItems();
    	
    	if (blockedOverlay != null)
    		blockedOverlay.clearItems();

    	// The emptied overlays leave the map too; drawOverlays adds new ones.
    	mapView.getOverlays().removeAll(Arrays.asList(uAccessOverlay, cachedOverlay, poiOverlay, blockedOverlay));

 
    	// Each refresh starts from an empty list, because this is the list that fetchAps and
    	// buildLocationList append to.
    	synchronized (cacheLock) // Synch on this object
    	{    		
    		if (locationEntries.getEntries() != null)
    			locationEntries.getEntries().clear();
       	}
	}
	/**
	 * Interrupts the task only while it is running, then clears the exit flag rather than setting
	 * it, so only requestExit makes the loops stop.
	 */
	public void cancelSearch() 
	{
		if ((task != null) && (task.getStatus() == AsyncTask.Status.RUNNING))
		{
			task.cancel(true) ;
		}
		
		clearExit();
	}
}
