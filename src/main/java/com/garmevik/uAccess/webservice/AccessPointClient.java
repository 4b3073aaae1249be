package com.garmevik.uAccess.webservice;

import android.content.Context;

import com.garmevik.database2.AccessPointTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.GeoLocation;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.Precision;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.datatypes.ServerNetworkInfo;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.uAccess.AccessPointInfoBuilder;
import com.garmevik.uAccess.JsonHttpClient;
import com.garmevik.uAccess.UAccessException;
import com.garmevik.uAccess.ipc.EventListener;
import com.garmevik.util.GeoDistance;
import com.garmevik.util.Logger;

import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches access points near a location from the "accesspoints" service. The results are kept in a
 * process-wide cache that all instances share.
 */
public class AccessPointClient extends WebServiceBase
{
	
	/**
	 * cachedTable, cachedLocation and cachedLocationTime are only read or written while holding
	 * cacheLock.
	 */
	static APTable         cachedTable = null;
	static long            lastRange = 0;
	static GeoLocation     cachedLocation = null;
	static long            cachedLocationTime = 0;
	static Object          cacheLock = new Object(); 
	private EventListener  progressListener = null;
	private String         threadName = Thread.currentThread().getName();
	
	public AccessPointClient(String baseUrl, String apiKey, String authId, EventListener progressListener)
	{
		this(baseUrl, apiKey, authId);
		this.progressListener = progressListener;
	}
	
	public AccessPointClient(String baseServiceAddress, String apiKey, String authId)
	{
		super(baseServiceAddress, 1, apiKey, authId, "accesspoints");
	}
	
	/**
	 * Remove cached accesspoints.
	 */
	public static void clearCache() {
		Logger.info(Thread.currentThread().getName(), "Resetting UAccess Results Cached from Network");
		synchronized (cacheLock) {
			cachedTable = null;
		}
	}
	
	/**
	 * Find and update AP *ONLY* in the cachedTable if it exists.
	 */
	public static boolean updateCachedAccessPoint(String apId, GeoLocation location, MacAddress macAddress, String passPhrase) {
		boolean updated = false;
		synchronized (cacheLock) {
			if(cachedTable != null) {
				// Look for an address
				for(AccessPointInfo ap : cachedTable.values()) {
					String existingApId = ap.getApId();
					if(existingApId != null && existingApId.equalsIgnoreCase(apId)) {
						// Found AP, update as necessary
						StringBuilder changes = new StringBuilder();

						// Update location
						PreciseLocation ll = ap.getLocation();
						// Uses exact double comparison, so any difference at all counts as a
						// change.
						if(location.getLatitude() != ll.getLatitude()) {
							ll.setLatitude(location.getLatitude());
							changes.append("Latitude");
							updated = true;
						}
						if(location.getLongitude() != ll.getLongitude()) {
							ll.setLongitude(location.getLongitude());
							if(changes.length() > 0) changes.append(", ");
							changes.append("Longitude");
							updated = true;
						}
						// Update mac address
						MacAddress currentMac = ap.getMacAddress();
						if(macAddress != null && !macAddress.equals(currentMac)) {
							// The table is keyed by MAC, so the entry is re-keyed by removing it,
							// changing it and reinserting it. The return below follows straight
							// after, so iteration never continues past this structural change.
							cachedTable.remove(currentMac);
							ap.setMacAddress(macAddress);
							cachedTable.putAccessPoint(ap);
							if(changes.length() > 0) changes.append(", ");
							changes.append("BSSID"); 
							updated = true;
						}
						// update passphrase
						String currentPw = ap.getPassphrase();
						boolean passPhraseChanged = currentPw == null && passPhrase != null;
						if(!passPhraseChanged) passPhraseChanged = (currentPw != null) && (passPhrase == null);
						if(!passPhraseChanged) passPhraseChanged = (currentPw != null) && (passPhrase != null) && !currentPw.equals(passPhrase);

						if(passPhraseChanged) {
							ap.setPassphrase(passPhrase);
							if(changes.length() > 0) changes.append(", ");
							changes.append("Passphrase"); 
							updated = true;
						}
						String ssid = ap.getSsid();
						if(updated) Logger.debug("APUpdate", "    Updated SSID:[", ssid == null ? "{null}" : ssid, "] with new " , changes.toString());

						return updated;					
					}
				}
			} else { 
				Logger.debug("APUpdate", "No cached APs. Nothing to do.");
			}
		}
		return updated;
	}

	/**
	 * Merge the location precision and priorities of any cached APs.
	 */
	public static boolean mergeCachedInfo(AccessPointInfo newAp) {
		boolean updated = false;
		
		// Only merge APs with a precise location and an error metric
		PreciseLocation newPosition = newAp.getLocation();
		if(newPosition == null || !newPosition.isPrecise() || newAp.getErrorMetric() == null)
			return false;
		
		synchronized (cacheLock) {
			if(cachedTable != null) {
				AccessPointInfo cachedAp = cachedTable.get(newAp.getMacAddress());
				if(cachedAp != null) {
					
					// replace error metric and location if the error metric is numerically smaller
					Integer cachedErrorMetric = cachedAp.getErrorMetric();
					if(cachedErrorMetric == null || newAp.getErrorMetric() < cachedErrorMetric) {
						cachedAp.setLocation(newPosition);
						cachedAp.setErrorMetric(newAp.getErrorMetric());
						updated = true;
					}
				}
			}
		}
		
		return updated;
	}
	
	/**
	 * Any AP found in the cachedTable -AND- the specified removeList of APs, will be removed. 
	 * @return the number of removed APs
	 */
	public static int removeCachedAccessPoints(APTable removeList) {
		// Counts only keys that were actually present in the cache.
		int removed = 0;
		synchronized (cacheLock) {
			if(removeList != null && cachedTable != null) {
				Enumeration<MacAddress> newKeys = removeList.keys();
				while(newKeys.hasMoreElements()) {
					MacAddress newKey = newKeys.nextElement();
					AccessPointInfo removedAp = cachedTable.remove(newKey);

					if(removedAp != null) {
						removed++;
					}
				}
			}
		}
		return removed;
	}
	
	public static APTable getCachedTable() {
		synchronized (cacheLock) {
			// provide a copy, so callers cannot change the cached table.
			return cachedTable == null ? null : new APTable(cachedTable);
		}
	}
	
	/**
	 * Save results from a webservice call to the local db 
	 */
	public static void saveToLocalDb(Context context, APTable table) {
		int updated = 0;
		if (table != null) {
			UAccessDatabase db = new UAccessDatabase(context);
			db.openWritable();
			try {
				AccessPointTable apTable = new AccessPointTable(db);
				apTable.dumpDb();
				for (AccessPointInfo ap : table.values()) {
					if (apTable.updateEntry(ap))
						updated++;
				}
				Logger.debug("APUpdate",
						"Updated ", Integer.toString(updated), " of ",
						Integer.toString(table.size()), " APs in local db");
				apTable.dumpDb();
			} finally {
				db.close();
			}
		}
		Logger.info("APUpdate", Integer.toString(updated), " APs were updated in local DB.");
	}

	/**
	 * Returns true only if a cache exists, both locations are known, the device moved less than
	 * minimumMovement feet, and no more than maxAgeMs has passed. The age check overrides the
	 * distance check. Example: a 320 ft move under a 500 ft minimum, 10 min elapsed and a 15 min
	 * max gives true.
	 */
	private boolean isCacheUsable(GeoLocation lastLocation, GeoLocation location, long minimumMovement, long lastSuccessTime, long maxAgeMs) {
		// Decide if cached results are still usable
		boolean useCachedResult = false;
		// Only the null check runs under the lock. If clearCache runs before the caller reads the
		// table, getCachedTable returns null.
		synchronized (cacheLock) {
			if(cachedTable == null) {
				Logger.info(threadName, "      No cached uAccess results");
				return false;
			}
		}
		if(lastLocation != null && location != null) {
			Double distance = GeoDistance.distanceFeetBetween(lastLocation, location);
			
			if(distance < minimumMovement) {
				useCachedResult = true;
				Logger.info(threadName, "      Using Cached uAccess Results: Device has not moved ", Long.toString(minimumMovement), " ft, only ", Long.toString(distance.longValue()), " ft.");
			} else {
				Logger.info(threadName, "      Movement requires retrieval of uAccess APs from network");
			}
		} else {
			Logger.info(threadName, "      No location requires retrieval of uAccess APs from network");
		}
		long elapsedSinceLastSuccess = (System.currentTimeMillis() - lastSuccessTime);
		if(elapsedSinceLastSuccess > maxAgeMs) {
			// We are ignoring the cache. Too much time has elapsed since the last good call to the online service.
			useCachedResult = false;
			Logger.info(threadName, "      uAccess Cache Results Ignored. Too much time has elapsed since last successful retrieval. ", Long.toString(elapsedSinceLastSuccess), " > ", Long.toString(maxAgeMs));
		}
		return useCachedResult;
	}

	/**
	 * Find access points near the specified location.
	 */
	public APTable fetchAccessPoints(Context context, GeoLocation location, int locationAccuracy, long searchRange, long minimumMovement, long maxAgeMs, Precision defaultPrecision, int defaultAccuracy, boolean useZeroMacAddresses) throws UAccessException {
		this.threadName = Thread.currentThread().getName();
		GeoLocation lastLocation;
		long lastSuccessTime;
		// Reads location and time together under the lock so both come from the same successful
		// fetch.
		synchronized (cacheLock) {
			lastLocation = cachedLocation;
			lastSuccessTime = cachedLocationTime;
		}
		APTable table = null;
		if(isCacheUsable(lastLocation, location, minimumMovement, lastSuccessTime, maxAgeMs)) {
			table = getCachedTable();
		} else {
			if (progressListener != null) 
				progressListener.onEvent("Getting uAccess APs...");
			try {
				Hashtable parms = new Hashtable();
				// Converts feet to metres and rounds to the nearest whole number: 1000 ft becomes
				// 304.8 + 0.5, which gives 305.
				parms.put("range",    Integer.toString((int)(searchRange * 0.3048 + 0.5)));
				parms.put("accuracy", Integer.toString(locationAccuracy));
				String url = super.buildUrl(new String[] { Double.toString(location.getLatitude()), Double.toString(location.getLongitude())}, parms);
				Logger.info(threadName, "      Requesting uAccess APs at " , location.toString(),  "  Range=", Long.toString(searchRange), " ft." );
				JsonHttpClient client = new JsonHttpClient(url);
				JSONArray arrayResults = client.getJsonArray();
				if(arrayResults != null) {
					table = parseAccessPoints(arrayResults, defaultPrecision, defaultAccuracy, useZeroMacAddresses);
					synchronized (cacheLock) {
						cachedLocation = location;
						cachedLocationTime = System.currentTimeMillis();
						// The cache stores its own copy, so a caller changing the returned table
						// does not affect it. Location and time are updated only after a
						// successful parse.
						cachedTable = new APTable(table);
					}
					saveToLocalDb(context, table);
				} else {
					Logger.error(threadName, "      SendHttpGet() returned null!");
					// A null response, a DNS failure or invalid JSON returns null and leaves the
					// cache untouched.
					return null;
				}
			} catch (UnknownHostException e) {
				Logger.info(threadName, "Could not resolve DNS");
				return null;
			} catch (JSONException e) {
				Logger.error(threadName, "Json response is not valid for URL:" , e);
				return null;
			}
			synchronized (cacheLock) {
				lastRange = searchRange;
			}
		}
		return table;
		
	}
	
	/**
	 * Latitude, Longitude, MACAddress, SSID and Metric are required, and a missing one aborts the
	 * whole parse. Accuracy is optional and falls back to defaultAccuracy.
	 */
	private APTable parseAccessPoints(JSONArray arrayResults, Precision defaultPrecision, int defaultAccuracy, boolean allowZeroMacAddresses) throws JSONException {
		APTable table = new APTable();
		MacAddress ZeroMacAddress = MacAddress.zero();
		// Substitute MACs count up from here on each call. They are unique within one table but
		// repeat across calls. Example: the third zero-MAC entry gets ff:ff:ff:00:00:02.
		long nextSubstitutedMac = 0xFFFFFF000000L;  // ff:ff:ff:00:00:00, first of the MAC addresses handed out to entries with a zero MAC
		for (int count=0; count < arrayResults.length(); count++) {
			JSONObject tempObject = arrayResults.getJSONObject(count); 
			ServerNetworkInfo network = new ServerNetworkInfo(tempObject);
			Double latitude;
			Double longitude;
			latitude = arrayResults.getJSONObject(count).getDouble("Latitude");
			longitude = arrayResults.getJSONObject(count).getDouble("Longitude");
			String mac = arrayResults.getJSONObject(count).getString("MACAddress");
			String ssid = arrayResults.getJSONObject(count).getString("SSID");
			String apId = network.getId();
			MacAddress macAddress = MacAddress.parseOrEmpty(mac);
			String pwd = (arrayResults.getJSONObject(count).isNull("PassPhrase"))?null:arrayResults.getJSONObject(count).getString("PassPhrase");
			Integer errorMetric = arrayResults.getJSONObject(count).getInt("Metric");
			Integer accuracy = null;
			try {
				accuracy = arrayResults.getJSONObject(count).getInt("Accuracy");
			} catch(JSONException je) {	
				// Sometimes the uAccess server does not provide us accuracy values
				Logger.warn(threadName, "Not able to find Accuracy JSON object");
			}
			// use the defaultAccuracy when it isn't in the results
			if(accuracy == null)
				accuracy = defaultAccuracy;
			

			PreciseLocation location = new PreciseLocation(latitude, longitude, defaultPrecision, accuracy);
			
			ScanMode scanMode = ScanMode.UAccess;

			// Zero-MAC entries are dropped unless allowZeroMacAddresses is set. When it is set,
			// they get a substitute MAC and ScanMode.Scan, and an empty SSID falls back to the
			// network's getName.
			if(macAddress.equals(ZeroMacAddress)) {
				
				if(allowZeroMacAddresses) {  // A flag to allow or suppress entries with a zero MAC address
					macAddress = MacAddress.fromLong(nextSubstitutedMac++); // Hand out the next substitute MAC address
						scanMode = ScanMode.Scan; // Virtual Access Points are really part of Scanning results
						if(ssid == null || ssid.length() == 0) { // If the uAccess result SSID is empty, substitute the network name.
							ssid = network.getName();
						}
					} else {
						continue;
					}
			}
			
			// Construct the access point info object, then add it to the list. 
			AccessPointInfo ap;
			// A NumberFormatException from the builder skips only this entry.
			try {
				ap = (new AccessPointInfoBuilder(macAddress, ssid)).setPassphrase(pwd).setLocation(location).setAccessMode(scanMode).setApId(apId).setErrorMetric(errorMetric).build();
				table.putAccessPoint(ap);
			} catch (NumberFormatException nfe) {
				// skip this entry
			}
		}
		return table;

	}
}
