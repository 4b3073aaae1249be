/*
 * Shows a map centred on the device's location or on a geocoded address, draws the access points
 * found around it with an accuracy overlay, and pushes access-point data into the bound uAccess
 * service's cache. onCreate binds the service, looks up access points within the radius preference
 * and hands them to an AccessPointsDisplay helper. showLocation then records the position and
 * replaces the single AccuracyOverlay. Location tracking is one-shot: showLocation stops updates
 * on every call, and only onResume (while followLocation is true) or goToMyLocation request them
 * again. onResume redraws after the radius grows, comparing the setting with lastRadius saved by
 * showLocation.
 */
package com.garmevik.uAccess.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.ActivityScreen;
import com.garmevik.datatypes.GeoLocation;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.Precision;
import com.garmevik.datatypes.SecurityMode;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.uAccess.AccessPointLocator;
import com.garmevik.uAccess.R;
import com.garmevik.uAccess.ipc.IServiceUtility;
import com.garmevik.uAccess.ipc.ApCacheUpdater;
import com.garmevik.uAccess.uAccessService;
import com.garmevik.util.ActivityLauncher;
import com.garmevik.util.Logger;

import java.util.Collection;
import java.util.List;

public class MyLocationPresenter extends MapActivity implements LocationListener, ApCacheUpdater {
	
	private static MapView map;
	private static MapController cont;
	private Context context;
	private EditText addressField;
	private Geocoder gcoder;
	private String addressText;
	private SharedPreferences prefs;
	private LocationManager locmgr;
	private String provider;
	private Double latitude;
	private Double longitude;
	private float accuracy;
	/**
	 * True while updates should be requested again on resume; showLocation sets it false, and
	 * goToMyLocation sets it back to true.
	 */
	private Boolean followLocation;
	/**
	 * Set when map settings are opened, so the next onResume checks the radius; lastRadius holds
	 * getRadiusText() as of the last showLocation, as meter text.
	 */
	private Boolean radiusChanged;
	private String lastRadius; 
	IServiceUtility apCacheClient = null;
	APTable apTable = null;
	/**
	 * Once true, each new fix clears the overlays and redraws the access points around that fix in
	 * onLocationChanged.
	 */
	private Boolean goingToMyLocation = false;
	private static AccuracyOverlay accuracyOverlay = null;
	static int ZOOM;
	AccessPointLocator apFinder = null;
	private APTable nearbyAps = null;
	private AccessPointsDisplay mapHelper = null;


	private ServiceConnection serviceConnection = new MyLocationServiceConnection(this);

    /**
	 * Binds to the uAccess service, sets up the map, looks up the access points
	 * around the last known location (or a default location) and shows that location
	 * with its accuracy on the map.
	 */
	@Override
    public void onCreate(Bundle pSavedInstanceState) {
		Logger.info("MyLocationPresenter", "onCreate()");
		super.onCreate(pSavedInstanceState);
		
		this.bindUAccessService();
		
		setContentView(R.layout.map);
		
		context = MyLocationPresenter.this.getApplicationContext();
		Logger.info("MyLocationPresenter", "onCreate(", Thread.currentThread().getName(), ")");
		
		map = (MapView) findViewById(R.id.mapview);
		cont = map.getController();
		map.setBuiltInZoomControls(true);
		map.displayZoomControls(true);
		map.setClickable(true);
		map.setEnabled(true);
		
		// Starts two levels below the map's maximum zoom; for example, a maximum of 21 gives 19.
		ZOOM = map.getMaxZoomLevel() - 2;
		cont.setZoom(ZOOM);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		followLocation = true;
		radiusChanged = false;
		
		locmgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		Criteria _criteria = new Criteria();
		provider = locmgr.getBestProvider(_criteria, true);
		
		// With no enabled provider the user is warned, but the network provider is still requested
		// so that updates begin if it later becomes available.
		if (provider == null) {
			Toast.makeText(this, "Map will not display current location. No location providers are enabled.", Toast.LENGTH_LONG).show();
			provider = LocationManager.NETWORK_PROVIDER;
		}
		
		// Updates come at most every 20000 ms and only after 5 m of movement.
		locmgr.requestLocationUpdates(provider, 20000, 5, this);
		Location fix = locmgr.getLastKnownLocation(provider);
		Precision precision = Precision.Fine;

		// A fallback position with 100 m accuracy is used when the provider has no last known fix.
		// These locals shadow the fields, which are set only when showLocation runs below.
		Double latitude = 28.747243;
		Double longitude = -81.365107;
		float accuracy = 100;
		if (null != fix) {
			latitude = fix.getLatitude();
			longitude = fix.getLongitude();
			accuracy = fix.getAccuracy();
		}
		
		PreciseLocation currentLocation = new PreciseLocation(latitude, longitude, precision);
		
		this.apFinder = new AccessPointLocator(this.context);
		
		// The search distance is the radius preference in meters, widened by the location's
		// accuracy when it has one; the default of 10 miles gives 16100 m before widening.
		double searchMeters = this.getRadiusMeters();
		if (currentLocation.hasAccuracy()) {
			Integer accuracyI = currentLocation.getAccuracy();
			searchMeters += accuracyI.intValue();
		}
		
		this.nearbyAps = this.apFinder.lookupNearby(currentLocation, searchMeters, SecurityMode.DontCare, false, false);
		
		
		gcoder = new Geocoder(this);
		addressField = (EditText) findViewById(R.id.EditText01);
		
		this.mapHelper = new AccessPointsDisplay( this, map, this );
		
		// GeoPoint takes integer microdegrees, so degrees are multiplied by 1E6 and truncated; for
		// example, 12.5 becomes 12500000.
		GeoPoint currentPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		
		this.mapHelper.refresh(currentPoint, nearbyAps);
		
		this.showLocation(latitude, longitude, true, accuracy);
		
		map.invalidate();
	}
		
	@Override
	protected void onDestroy() {
		Logger.info("MyLocationPresenter", "onDestroy()");
		// A failure to unbind is logged and ignored, so the helper cleanup and super.onDestroy
		// below still run.
		try {
			this.unbindService(this.serviceConnection);
		} catch (Throwable t) {
			Logger.warn("MyLocationPresenter", "Failed to unbind from the service", t);
		}
		this.mapHelper.cancelSearch();

		this.mapHelper.clearExit();
		
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
		Logger.info("MyLocationPresenter", "onResume()");
		
		// Updates resume only if tracking was still on; showLocation has usually turned it off
		// already.
		if ( followLocation == true ) {
			locmgr.requestLocationUpdates(provider, 20000, 5, this);
		}
		
		// Radii are compared as the meter text from getRadiusText. For example, 10 miles saved as
		// "16100.0" and a new setting of 5 miles read as "8050.0" take the smaller branch, which
		// only redraws and keeps the points already drawn.
		if ( radiusChanged == true && !getRadiusText().equalsIgnoreCase(lastRadius) ) {
			Double d1 = Double.parseDouble(getRadiusText());
			Double d2 = Double.parseDouble(lastRadius);
			if (d1 < d2) 
			{
				Logger.info("MyLocationPresenter", "Distance less than fetched distance");
				radiusChanged = false;
				map.invalidate();
			}
			else 
			{
				Logger.info("MyLocationPresenter", "Distance more than fetched distance");
				// For a larger radius, every overlay is cleared, mapHelper redraws around the
				// position stored by showLocation, and the accuracy overlay is added back.
				this.clearOverlays();
				GeoPoint currentPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
				this.mapHelper.refresh(currentPoint, nearbyAps);
				
				this.showLocation(latitude, longitude, true, accuracy);
				radiusChanged = false;
				map.invalidate();
			}
		}
	}


	@Override
	protected void onPause() {
		Logger.info("MyLocationPresenter", "onPause()");
		
		super.onPause();

		locmgr.removeUpdates(this);		
	}

	@Override
	public void onStop() {
		Logger.info("MyLocationPresenter", "onStop()");
		
		super.onStop();

		locmgr.removeUpdates(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected boolean isRouteDisplayed() {
		return(false);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		Double _latitude;
		Double _longitude;
		// A value of -1 marks a fix without accuracy and is passed to the overlay unchanged.
		float _accuracy = -1;

		if (location != null) {
			_latitude = location.getLatitude();
			_longitude = location.getLongitude();
			if (location.hasAccuracy()) {
				_accuracy = location.getAccuracy();
			}

			// After goToMyLocation, updates stop at the first fix and the access points are
			// redrawn around it before the accuracy overlay is shown.
			if (goingToMyLocation == true) {
				locmgr.removeUpdates(this);
				this.clearOverlays();
				GeoPoint currentPoint = new GeoPoint((int) (_latitude * 1E6), (int) (_longitude * 1E6));
				this.mapHelper.refresh(currentPoint, nearbyAps);
			}
			showLocation(_latitude, _longitude, true, _accuracy);
		}	
		map.invalidate();
	}	

	/**
	 * Stores the position and accuracy that onResume reuses, records the radius into lastRadius
	 * and stops location updates, so every call ends tracking.
	 */
	private synchronized void showLocation(Double _latitude, Double _longitude, boolean animate, float pAccuracy) {

		this.latitude = _latitude;
		this.longitude = _longitude;
		this.accuracy = pAccuracy;
		lastRadius = getRadiusText();

		locmgr.removeUpdates(this);
		followLocation = false;

		if (animate) {
			cont.animateTo(new GeoPoint((int) (_latitude * 1E6), (int) (_longitude * 1E6)));
		}
		
		GeoPoint gp = new GeoPoint((int)(_latitude * 1E6), (int)(_longitude * 1E6));
		
		List<Overlay> mapOverlays = null;
		// Only one accuracy overlay is kept: the previous one is removed before the new one, built
		// with nearbyAps, is added.
		if (this.accuracyOverlay != null) {
			map.getOverlays().remove(accuracyOverlay);
		}		
		
		this.accuracyOverlay = new AccuracyOverlay(gp, this, pAccuracy, nearbyAps, this.map);
		
		mapOverlays = map.getOverlays();
		mapOverlays.add(accuracyOverlay);
		map.postInvalidate();
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public void goToMyLocation(View v) {
		goingToMyLocation = true;
		followLocation = true;
		// GPS with zero time and distance limits delivers fixes as fast as it can, while the
		// network updates keep the 20 s and 5 m limits from onCreate; the next fix from either one
		// goes to onLocationChanged.
		locmgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		locmgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 20000, 5, this);
		Toast.makeText(context, "Acquiring Location...", Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * Geocodes the entered address, clears the map and shows the access points
	 * around the found location.
	 * @param v
	 */
	public void onMap(View v) {

		addressText = addressField.getText().toString();

		Logger.info("MyLocationPresenter", "onMap(", Thread.currentThread().getName(), ")");
		Logger.info("MyLocationPresenter", "Got address text: ", addressText);

		locmgr.removeUpdates(this);
		followLocation = false;

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(addressField.getWindowToken(), 0);

		List<Address> _addressees = null;
		// Each call asks for at most one match, so the list holds zero or one address.
		int maxTries = 4;
		try {
			// retry the geocoder lookup until it returns a match
			for (int i = 0 ; i < maxTries; i++) {
				_addressees = gcoder.getFromLocationName(addressText, 1);
				if (_addressees.size() > 0) {
					break;
				}
			}
			Logger.info("MyLocationPresenter", "AddressList Size: ", Integer.toString(_addressees.size()));

			GeoLocation geoLocation = null;

			// If no call found a match, this loop is skipped and geoLocation stays null; the
			// exception raised when it is read is caught below and reported by the toast.
			for(int j=0; j < _addressees.size(); j++){

                Address address = _addressees.get(j);
                
                Logger.info("MyLocationPresenter", "ADDRESS: ", address.toString());
                geoLocation = new GeoLocation(address.getLatitude(), address.getLongitude());
			}
			clearOverlays();
			String _latitude = new Double(geoLocation.getLatitude()).toString();
			String _longitude = new Double(geoLocation.getLongitude()).toString();

			GeoPoint currentPoint = new GeoPoint((int) (geoLocation.getLatitude() * 1E6), (int) (geoLocation.getLongitude() * 1E6));
			
			this.mapHelper.refresh(currentPoint, nearbyAps); 
			
			// Accuracy 0 is passed because a geocoded address carries none; nearbyAps are still
			// the ones looked up in onCreate.
			showLocation(new Double(_latitude), new Double(_longitude), true, 0);
			map.invalidate();
		} catch (Exception e) {
	        Logger.info("MyLocationPresenter", "Address Server Exception: ", e);
	        Toast.makeText(this.context, "Could not find geolocation! Please try again.", Toast.LENGTH_SHORT).show();
		}
	}	
	
	/* This method displays a menu item.
	 * includes Map help and Map settings
	 */
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.mapmenu, menu);
	
		return(true);
	}
	
	/* This method launches the event
	 * when menu item is selected.
	 */
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.mapsettings:
				Logger.info("MyLocationPresenter", "mapsettings");
				ActivityLauncher.launchActivity(context, ActivityScreen.EditMapSettings);
				this.radiusChanged = true;
				result = true;
				break;
			case R.id.maphelp:
				Logger.info("MyLocationPresenter", "maphelp");
				showMapTips();
				result = true;
				break;
		}

		// Items not handled here fall through to the superclass.
		return(result==true)  ? result : super.onOptionsItemSelected(item);
	}
	
	private String getRadiusText() {
		// The radius preference is text in miles, default "10", converted at 1610 m per mile; a
		// value that is not a number makes parseDouble throw.
		String prefMiles = prefs.getString("mapradiusText", "10");
		Double prefMilesDouble = Double.parseDouble(prefMiles);
		// Returns meters as text, such as "16100.0" for 10 miles, so that it can be compared with
		// lastRadius.
		return Double.valueOf((prefMilesDouble * 1610.0)).toString();
	}
	
	private double getRadiusMeters() {
		String prefMiles = prefs.getString("mapradiusText", "10");
		double prefMilesDouble = Double.parseDouble(prefMiles);
		return (prefMilesDouble * 1610.0);
	}
	
	private void clearOverlays() {
		if (map != null && map.getOverlays() != null) {
		  map.getOverlays().clear();
		}
	}
	
	
	private void showMapTips() {
	    


	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Map Usage Tips");
	    
	    String mapTipText = "\nMap displays manually entered APs and uAccess registered APs around the current or specified location. Use menu setting to change AP search radius. Use buttons on top bar to find a location or revert back to current location.\n";
	    builder.setMessage(mapTipText);
	    
	    builder.setNeutralButton("Ok", new NoOpDialogListener(this));
	    builder.show();
	}
	

	private void bindUAccessService() {
		// The explicit package limits the intent to this app. Flags of 0 mean binding does not
		// create the service, so the connection comes up only while the service is running.
		Intent uAccessServiceIntent = new Intent(uAccessService.class.getName()).setPackage("com.garmevik.uAccess");
	    
		this.bindService(uAccessServiceIntent, this.serviceConnection, 0);
	}
	
	
	@Override
	public void onBackPressed() {
		Logger.info("MyLocationPresenter", "*** BACK BUTTON PRESSED ***");
		
		// The helper is told to exit before the default back handling finishes the activity.
		this.mapHelper.requestExit();
		
		super.onBackPressed();
	}

	@Override
	public int updateCache(APTable pTable) {
		// A result of -1 means no service connection was available; otherwise the result is the
		// number of APs the service reported as found.
		int foundCount = -1;
		
		if (null != this.apCacheClient) {
			Collection<AccessPointInfo> allKnownAps = pTable.values();
			
			foundCount = 0;
			// A RemoteException ends the loop, and the count reached so far is logged and
			// returned; for example, 5 APs with 3 found before the failure gives 3.
			try {
				for (AccessPointInfo ci:allKnownAps) {
					MacAddress ma = ci.getMacAddress();
					boolean found = this.apCacheClient.updateCachedAccessPoint(
						ci.getApId(), 
						ci.getLocation(), 
						ma, 
						ci.getPassphrase());
					if (found) {
						foundCount++;
					}
				}
			} catch (RemoteException re) {
				Logger.error("APUpdate", "Error updating cache.", re);
			}
			Logger.info("APUpdate", "Updated ", Integer.toString(foundCount), " of ", 
					Integer.toString(allKnownAps.size()), " cached APs in service.");					
									
		} else {
			Logger.warn("APUpdate", "Unable to update service's UAccess Cache. Service not connected.");
		}
		
		return foundCount;
	}

}
