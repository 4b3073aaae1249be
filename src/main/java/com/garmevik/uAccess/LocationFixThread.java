/*
 * Runs a Looper thread that listens to the enabled location providers and to Wi-Fi scan broadcasts
 * until a fix is accurate enough, or until the first fix when asked. The constructor runs on the
 * creating thread and counts providers and notes GPS. run() then registers the scan receiver,
 * requests updates and loops. Each onLocationChanged overwrites the shared fix fields; a fix under
 * the accuracy threshold, or any fix when exitAfterFirstFix is set, stops listening, quits the
 * Looper and notifies the thread waiting on waitLock, which can then read everything through
 * getResults().
 */
package com.garmevik.uAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.garmevik.datatypes.LocationAndScanResults;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.Precision;
import com.garmevik.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationFixThread extends Thread implements LocationListener {

	/**
	 * Static, so only the first instance constructed in the process logs last-known locations and
	 * fine-accuracy providers; initProviders clears it afterwards.
	 */
	private static boolean firstRun = true;
	/**
	 * Name of the thread that built this object, taken in initProviders; run() renames the worker
	 * thread but this field keeps the original name and serves as the log tag.
	 */
	private String threadName;
	private Object waitLock = null;
	private double latitude = 0.0;
	private double longitude = 0.0;
	private Precision locationSource = Precision.Unknown;
	/**
	 * Null until a fix that carries an accuracy value arrives; passed unchanged into the results.
	 */
	private Integer accuracyFeet = null;
	/**
	 * In meters and compared with Location.getAccuracy(); a fix counts as high accuracy only when
	 * strictly below it.
	 */
	private float accuracyThreshold = 0.0f;
	/**
	 * Set in run(); while it is null, stopListening only unregisters the receiver and skips
	 * removing updates and quitting.
	 */
	private Looper looper = null;
	private boolean exitAfterFirstFix = false;
	private long fixTime = 0L;
	/**
	 * Percent added to the reported accuracy of fixes that miss the threshold, e.g. 20 turns 100
	 * ft into 120 ft.
	 */
	private int accuracyMarginPercent = 0;
	
	private boolean passiveAllowed = true;
	/**
	 * Filled by ScanBssidCollector on every scan broadcast, so a BSSID seen in several scans
	 * appears several times.
	 */
	ArrayList scanBssids = new ArrayList();
	/**
	 * Lets stopListening run more than once, from onLocationChanged or from the owner, while
	 * unregistering only once; read and written under this object's lock.
	 */
	private boolean receiverRegistered = false;
	private BroadcastReceiver scanReceiver = new ScanBssidCollector ( this );
	private LocationManager locationManager;
	private int providerCount;
	private boolean gpsAvailable;
	private Context context;
	
	/**
	 * Calls initProviders on the caller's thread, so the provider count and GPS availability are
	 * known before start().
	 */
	public LocationFixThread ( Context context, LocationManager manager, Object waitLock, float accuracyThreshold,
			int accuracyMarginPercent, boolean exitAfterFirstFix ) {
		locationManager = manager;
		this.waitLock = waitLock;
		this.accuracyThreshold = accuracyThreshold;
		this.exitAfterFirstFix = exitAfterFirstFix;
		this.providerCount = 0;
		this.gpsAvailable = false;
		this.accuracyMarginPercent = accuracyMarginPercent;
		this.context = context;
		
		initProviders();
	}

	/**
	 * Only provider lists read after this call are affected: the constructor's count is already
	 * taken, so setting it before start() changes what run() requests but not getProviderCount().
	 */
	public void setPassiveAllowed( boolean allowed ) {
		passiveAllowed = allowed;
		if ( passiveAllowed == false ) {
			Logger.warn( threadName, "*** PASSIVE LOCATION PROVIDER DISALLOWED VIA PREFERENCE ***" );
		}
	}
	
	public int getProviderCount() {
		return providerCount;
	}
	public boolean isGpsAvailable() { return gpsAvailable; }
	
	/**
	 * Debug logging only: the cached location is labelled Fine whenever it has any accuracy value,
	 * and accuracy is logged as 0 when it has none.
	 */
	private void logLastKnownLocation( String provider ) {
		Location location = locationManager.getLastKnownLocation(provider);
		PreciseLocation preciseLocation;

		if ( location != null ) {
			float accuracy = 0f;
			Precision precision = Precision.Coarse;
			if ( location.hasAccuracy() == true ) {
				precision = Precision.Fine;
				accuracy = location.getAccuracy();
			}
			preciseLocation = new PreciseLocation ( location.getLatitude(), location.getLongitude(), precision );
			Logger.debug( threadName, "      Provider: ", provider, "  Last Loc:", preciseLocation.toString(), "   Accuracy:", Float.toString(accuracy) );
		} else {
			Logger.debug( threadName, "      Provider: ", provider, "  No Last Location" );
		}		
	}
	
	/**
	 * Removes "passive" from the list in place when the preference disallows it; a null list is
	 * left alone.
	 */
	private void removePassiveIfDisallowed( List providerList ) {
		if ( ( providerList != null ) && ( passiveAllowed == false ) ) {
			providerList.remove("passive");
		}
	}
	
	/**
	 * Counts the enabled providers after passive filtering and sets gpsAvailable when "gps" is
	 * among them; on the first run it also logs each provider's last location and the enabled
	 * providers that match fine accuracy.
	 */
	private void initProviders() {

		threadName = Thread.currentThread().getName();
		List providerList = locationManager.getProviders( true ); // Enabled only
		removePassiveIfDisallowed( providerList );		
		
		if ( providerList != null ) {
			providerCount = providerList.size();
			Iterator iter = providerList.iterator();
			while ( iter.hasNext() ) {
				String provider = (String) iter.next();
				if ( provider.equals("gps") == true ) {
					gpsAvailable = true;
				}
				if ( firstRun == true ) {
					logLastKnownLocation ( provider );
				}
			}
		}
		
		if ( firstRun == true ) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy( Criteria.ACCURACY_FINE );
			criteria.setAltitudeRequired( false );
			criteria.setBearingRequired( false );
			criteria.setSpeedRequired( false );
			List matchedProviders = locationManager.getProviders( criteria, true );		
			removePassiveIfDisallowed( matchedProviders );		
			if ( matchedProviders != null ) {
				Iterator iter = matchedProviders.iterator();
				while ( iter.hasNext() ) {
					String provider = (String) iter.next();
					Logger.debug( threadName, "      Viable Providers: ", provider );
				}
			} else {
				Logger.debug( threadName, "      No viable location providers!" );		
			}
			firstRun = false;
		}
	}
	
	/**
	 * Removing updates and quitting the Looper makes Looper.loop() in run() return; with the flag
	 * already false, a repeat call does nothing.
	 */
	public void stopListening() {
		
		synchronized ( this ) {
			if ( receiverRegistered ) {
				receiverRegistered = false;
				context.unregisterReceiver( scanReceiver );

				if ( looper != null ) {
					locationManager.removeUpdates( this );
					looper.quit();
				}
			}
		}
	}

	@Override
	public void run() {
		
		int providers;
		
		Logger.logThreadId();
		Thread.currentThread().setName( threadName + ":LocListener" );
		// requestLocationUpdates without a Looper argument delivers callbacks on the calling
		// thread's Looper, so this thread must have one before startLocationUpdates runs.
		Looper.prepare();
		looper = Looper.myLooper();
		providers = startLocationUpdates();
		// With no providers nothing would ever quit the loop, so the waiter is notified directly
		// after a short pause instead of entering Looper.loop().
		if ( providers == 0 ) {
			try {
				sleep ( 100 );
			} catch ( InterruptedException e ) {
			}
			notifyWaiter();
		} else {
			Looper.loop();
		}
		locationManager.removeUpdates ( this );
		
		// Keeps the thread alive for up to 500 ms after listening ends, unless another thread
		// notifies this object first.
		synchronized( this ) {
			try {
				wait(500L);
			} catch ( InterruptedException e ) {
			}
		}
	}
	
	/**
	 * Requests GPS at most every 500 ms or 1 m moved. Callbacks go to this thread's Looper, as the
	 * caller (the thread waiting for the fix) has none.
	 */
	public void startGpsUpdates() {
		
		// This list is not filtered for passive, but only "gps" is acted on, so the filter would
		// change nothing here.
		List providerList = locationManager.getProviders( true ); // Enabled only
		if ( providerList != null ) {
		
			Iterator iter = providerList.iterator();
			while ( iter.hasNext() ) {
				String provider = (String) iter.next();
				if ( provider.equals("gps") == true ) {
					Logger.info( threadName, "      Starting GPS Location provider." );
					// Uses the looper field set in run(), so this should be called only after the
					// thread has started.
					locationManager.requestLocationUpdates( provider, 500, 1.0f, this, looper );
				}
			}
		}
	}

	private int startLocationUpdates() {
		int providers;
		
		// Registered under the same lock that stopListening takes to check receiverRegistered.
		synchronized ( this ) {
			context.registerReceiver( scanReceiver, new IntentFilter( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION ) );
			receiverRegistered = true;
		}		
		List providerList = locationManager.getProviders( true ); // Enabled only
		removePassiveIfDisallowed( providerList );		
		if ( providerList != null ) {
			int enabledCount = providerList.size();
			Logger.debug( threadName, "      ", Integer.toString(enabledCount), " location provider", pluralSuffix(enabledCount), " are enabled." );
			Iterator iter = providerList.iterator();
			providers = 0;
			while ( iter.hasNext() ) {
				String provider = (String) iter.next();
				// With several providers enabled, GPS is left out
				if ( ( provider.equals("gps") == false ) || ( enabledCount == 1 ) ) {
					// Zero minimum time and distance ask for every update the provider produces.
					locationManager.requestLocationUpdates( provider, 0, 0, this );
					providers++;
					String providerDescription = "";
					if ( provider.equals("network") ) {
						providerDescription = "(network)";
					}
					Logger.info( threadName,  "      Starting ", provider, " provider ", providerDescription );
				}
			}
		} else {
			// Null list: no updates are requested and the fix fields are reset to an empty
			// location of Unknown precision.
			providers = 0;
			latitude = 0.0;
			longitude = 0.0;
			locationSource = Precision.Unknown;
			Logger.info( threadName,"      No Location Providers Enabled!" );
		}
		return( providers );
	}

	private String pluralSuffix( int number ) { 
		if ( number == 1 ) { 
			return( "" ); 
		} 
		return( "s" ); 
	}

	private float metersToFeet ( float meters ) {
		return( meters * 3.28084f );
	}
	
	@Override
	public void onLocationChanged(Location location) {
	
		boolean highAccuracy;
		int thresholdFeet;
		
		if ( location != null ) {
			highAccuracy = updateFix( location, accuracyThreshold );
			// Threshold in whole feet, used only for the log: 30 m gives (int)(98.43 + 0.5) = 98
			// ft.
			thresholdFeet = ( int ) ( metersToFeet ( accuracyThreshold ) + 0.5 );
			if ( location.hasAccuracy() == true ) {
				accuracyFeet = ( int ) ( metersToFeet ( location.getAccuracy() ) + 0.5 );				
				if ( highAccuracy == false ) {
					// Low-accuracy fixes get the configured margin added
					double accuracyMargin = 1.0 + ( (float) accuracyMarginPercent / 100.0 );
					// Margin 25 gives 1.0 + 25 / 100.0 = 1.25, so 80 ft becomes (int)100.0 = 100
					// ft; the product is truncated, not rounded.
					accuracyFeet = ( int ) ( accuracyMargin * accuracyFeet );
				}
				Logger.info( threadName, "          New Loc: ", location.getProvider(), "   Accuracy:", accuracyFeet == null ? null : accuracyFeet.toString(),
						" ft.   High Accuracy:", Boolean.toString(highAccuracy), " (", Integer.toString(thresholdFeet), " ft)" );
			} else {
				Logger.info( threadName, "          New Loc: ", location.getProvider(), "   High Accuracy:", Boolean.toString(highAccuracy), " (no accuracy)" );
			}
		
			if (( exitAfterFirstFix == true ) || ( highAccuracy == true )) {
			
				if ( exitAfterFirstFix == true ) {
					Logger.info( threadName, "          Requested to exit after first location update" );
				} else {
					Logger.info( threadName, "          High accuracy detected. Exiting." );				
				}
				// Quitting the Looper lets run() finish, and the notify wakes the thread blocked
				// on waitLock.
				stopListening( );
				notifyWaiter();
			}
		}
	}
	
	/**
	 * Snapshot of the last fix, or zeros and Unknown if none arrived, plus every collected BSSID
	 * string with duplicates kept; the fields are read without locking.
	 */
	public LocationAndScanResults getResults() {
		LocationAndScanResults results = new LocationAndScanResults( latitude, longitude, locationSource, accuracyFeet, fixTime );
		Iterator iter = scanBssids.iterator();
		while ( iter.hasNext() ) {
			String entry = (String) iter.next();
			results.addScanResult( entry );
		}
		return results;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled( String provider ) {
	}

	@Override
	public void onStatusChanged( String provider, int status, Bundle extras ) {
	}
	
	/**
	 * Wakes one thread waiting on waitLock; a null lock means nobody is notified.
	 */
	private void notifyWaiter( ) {
		if ( waitLock != null ) {
			synchronized ( waitLock ) {
				waitLock.notify();
			}
		}
	}

	/**
	 * Every location overwrites the fix fields and stamps the wall-clock time; the result is Fine
	 * and true only when an accuracy exists and is strictly below the threshold, e.g. 12 m against
	 * 15 m.
	 */
	private boolean updateFix( Location location, float threshold ) {

		boolean highAccuracy = false;
		
		fixTime = System.currentTimeMillis();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		locationSource = Precision.Coarse;
		if ( location.hasAccuracy() == true ) {
			if ( location.getAccuracy() < threshold ) {
				locationSource = Precision.Fine;
				highAccuracy = true;
			}
		}
		return highAccuracy;
	}
}
