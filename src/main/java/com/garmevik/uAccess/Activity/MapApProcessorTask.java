/*
 * Background task that fetches access points for the three numbers it is given, turns them into
 * location entries and draws them as map overlays. It then reports the outcome with a map repaint
 * or a toast. The display's apTable and locationEntries are only read and written under
 * display.cacheLock. The progress dialog shown before the work starts is hidden in showResults or,
 * for a cancelled task, in onCancelled.
 */
package com.garmevik.uAccess.Activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garmevik.datatypes.Precision;
import com.garmevik.uAccess.APLocationEntryList;
import com.garmevik.util.Logger;

class MapApProcessorTask extends AsyncTask<Double, Void, APLocationEntryList> { 
	
	final AccessPointsDisplay display;
	
	MapApProcessorTask(AccessPointsDisplay apd) {
		super();
		this.display = apd;
		this.progressDialog = new ProgressDialog(display.context);
	}
	
	private final ProgressDialog progressDialog; 
	
	@Override 
	protected void onPreExecute() {
		progressDialog.setMessage("Getting APs..."); 
		progressDialog.show(); 
	} 
	
	@Override 
	protected APLocationEntryList doInBackground(Double... args) {
		return fetchAndDisplayAps(args);
	} 

	@Override 
	protected void onPostExecute(APLocationEntryList results) { 
		showResults(results);
	} 

	/**
	 * Needs at least three arguments: all three go to fetchAps, but only the first two go to
	 * buildLocationList, together with the previous table. On interruption the display is cleared
	 * through clearExit and null is returned.
	 */
	protected APLocationEntryList fetchAndDisplayAps(Double... args) {
		long startTime, elapsedTime;
		Thread.currentThread().setName("MapApProcessor");
		APLocationEntryList locationList = null;
		
		Precision precision = Precision.Fine;

		try {
			//
			// Exchange with Web SiteServer
			//
			startTime = System.currentTimeMillis();
			
			Logger.info("UAccessPointsDisplay", "Accessing UAccess Web Service");
			
			synchronized(display.cacheLock) {
				// Requests the fetch at fine precision, with 100 as the last argument.
				display.apTable = display.fetchAps(args[0], args[1], args[2], precision, 100);
			}
	
			elapsedTime = System.currentTimeMillis() - startTime;
			Logger.info("UAccessPointsDisplay", "    ElapsedTime = ", Long.toString(elapsedTime), " ms.");
			
			//
			// Update List
			//
			if (display.apTable != null) {
				startTime = System.currentTimeMillis();
				Logger.info("UAccessPointsDisplay", "Updating List");
				
				synchronized(display.cacheLock) {
					display.locationEntries = display.buildLocationList(args[0], args[1], display.apTable, display.previousTable);
				}
				
				elapsedTime = System.currentTimeMillis() - startTime;
				Logger.info("UAccessPointsDisplay", "   Elapsed Time = ", Long.toString(elapsedTime), " ms.");
				display.fetchFailed = false;
			} else {
				// fetchFailed stays true after an empty fetch unless earlier entries are drawn below,
				// which resets it.
				display.fetchFailed = true;
			}

			//
			// Display AP Icons on Map
			//
			synchronized(display.cacheLock) {
				// Entries kept from an earlier round are drawn even when this fetch returned
				// nothing. For example, a null apTable with 3 earlier entries still draws 3
				// overlays and clears fetchFailed.
				if (! display.locationEntries.getEntries().isEmpty()) {
					Logger.info("UAccessPointsDisplay", "Displaying APs");
					startTime = System.currentTimeMillis();
			
					display.drawOverlays(display.locationEntries);
					
					elapsedTime = System.currentTimeMillis() - startTime;
					Logger.info("UAccessPointsDisplay", "   Elapsed Time = ", Long.toString(elapsedTime), " ms.");
					display.fetchFailed = false;
				}
			}
			
			locationList = display.locationEntries;
			
		} catch (InterruptedException e) {
			display.clearExit();

			Logger.info("UAccessPointsDisplay", "*** Exiting Async Task after Force Exit ***");
		}

		return locationList;
	}
	
	/**
	 * A null result while fetchFailed is false shows nothing beyond hiding the dialog.
	 */
	protected void showResults(APLocationEntryList results) {
		// Hide progress indicator
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// fetchFailed takes priority, so a failed fetch shows only the error toast. An empty list is
		// reported as no APs found.
		if (display.fetchFailed) {
			Toast.makeText(display.context, "Unable to contact uAccess Provider!", Toast.LENGTH_SHORT).show();
		} else if (results != null) {
			synchronized(display.cacheLock) {
				if (! results.getEntries().isEmpty()) {
					// The overlays were already drawn in fetchAndDisplayAps, so only a repaint of
					// the shared map view remains.
					AccessPointsDisplay.mapView.invalidate();
				} else {
					Toast.makeText(display.context, "No APs found!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	public void onCancelled() {
		Logger.info("UAccessPointsDisplay", "\tCancelling current AsyncTask.");
		// onPostExecute, which hides the progress indicator, does not run for a cancelled task.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
