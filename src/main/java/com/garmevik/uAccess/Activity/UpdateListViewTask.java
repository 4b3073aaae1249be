/*
 * Background task that turns a Wi-Fi scan into the access point list shown by the connection
 * manager. The scan becomes a table keyed by MAC address and is merged with the data store's known
 * access points. When the service is enabled in settings, it is merged again with the table held
 * by the bound service. With showProgress set, each stage's table is published and the list is
 * redrawn on the UI thread as it arrives; otherwise only the final table is drawn. Finishing
 * updates the status bar and reschedules the manager's repeating scan.
 */
package com.garmevik.uAccess.Activity;

import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.datatypes.SecurityMode;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.uAccess.AccessPointInfoBuilder;
import com.garmevik.uAccess.AccessPointTables;
import com.garmevik.uAccess.WifiAccessPointManager;
import com.garmevik.util.Logger;

import java.util.List;
import java.util.Vector;

class UpdateListViewTask extends AsyncTask<List<ScanResult>, APTable, APTable> {
	
	final NetworkConnectionManager manager;

	/**
	 * Chooses between redrawing after every stage and redrawing once at the end; only the
	 * constructor sets it.
	 */
	private  boolean showProgress;

	public UpdateListViewTask(NetworkConnectionManager cm, boolean showProgress) {
		super();
		this.manager = cm;
		this.showProgress = showProgress;
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected APTable doInBackground(List<ScanResult>... results) {
		return buildAccessPointTable(results);
	}

	@Override
	protected void onPostExecute(APTable result) {
		finishUpdate(result);
	}

	@Override
	protected void onProgressUpdate(APTable... results) {
		updateListViewProgress(results);
	}
	
	/**
	 * Only the first scan list is read. Besides returning the final table, it stores stage tables
	 * on the manager from the background thread: apResults and knownTable, and possibly
	 * uAccessCache.
	 */
	protected APTable buildAccessPointTable(List<ScanResult>... results) {
		long elapsedTime;
		Thread.currentThread().setName("updateListViewTask");
		
		Logger.info(NetworkConnectionManager.TAG, "      UpdateListViewTask: Starting background processing...");
		
		long startTime = System.currentTimeMillis();
		APTable scanTable = createAPTableFromScan(results[0]);
		elapsedTime = System.currentTimeMillis() - startTime;
		Logger.info(NetworkConnectionManager.TAG, "      UpdateListViewTask: createAPTableFromScan() took ", Long.toString(elapsedTime), " ms.");

		if (showProgress) {
			publishProgress(scanTable);
		}
		
		startTime = System.currentTimeMillis();
		APTable cachedTable = createCachedList(scanTable);
		elapsedTime = System.currentTimeMillis() - startTime;
		Logger.info(NetworkConnectionManager.TAG, "      UpdateListViewTask: createCachedList() took ", Long.toString(elapsedTime), " ms.  #UAccess=", Integer.toString(countUAccessAps(cachedTable)));
		
		if (showProgress) {
			publishProgress(cachedTable);
		}
		
		// With the service disabled, the list stays at the known-AP merge and the service is not
		// queried.
		if (manager.settings.isServiceEnabled()) {
			startTime = System.currentTimeMillis();
			cachedTable = createuAccessList(cachedTable);
			elapsedTime = System.currentTimeMillis() - startTime;
			Logger.info(NetworkConnectionManager.TAG, "      UpdateListViewTask: createuAccessList() took ", Long.toString(elapsedTime), " ms.  #UAccess=", Integer.toString(countUAccessAps(cachedTable)));
			
			if (showProgress) {
				publishProgress(cachedTable);
			}
		}
		
		return cachedTable;
	}
	
	protected void updateListViewProgress(APTable... results) {
		super.onProgressUpdate(results);
		
		if (results[0] != null) {
			this.refreshListView(results[0]);
		}
	}

	protected void finishUpdate(APTable results) {
		long startTime, elapsedTime;
		startTime = System.currentTimeMillis();
		
		// With showProgress set, the final table was already drawn as the last progress update, so
		// drawing it again here is skipped.
		if (! showProgress) {
			refreshListView(results);
		}
		
		elapsedTime = System.currentTimeMillis() - startTime;
		Logger.info(NetworkConnectionManager.TAG, "      UpdateListViewTask: updateListView() took ", Long.toString(elapsedTime), " ms.");
		
		manager.updateStatusBar();
		manager.created = false;
		
		// Reschedule the repeating scan
		manager.handler.removeCallbacks(manager.scanRunnable);
		// Removing first leaves at most one pending scan on the handler; the next scan runs 5000
		// ms after this update finishes.
		manager.handler.postDelayed(manager.scanRunnable, 5000);
	}
	
	@Override
	public void onCancelled() {
		Logger.info(NetworkConnectionManager.TAG, "\tCancelling current updateListViewTask.");
	}

	private APTable createAPTableFromScan(List<ScanResult> scanResults) {
		APTable scanTable = new APTable();
		// A null scan list yields an empty table, which still replaces the manager's last results.
		if (scanResults != null) {
			MacAddress currentMacAddr;
			for (ScanResult result : scanResults) {
				String capabilities;
				// An empty capability string is replaced with the open security value, so open
				// networks get an explicit mode.
				if (result.capabilities.equals("")) {
					capabilities = WifiAccessPointManager.openSecurity;
				} else {
					capabilities = result.capabilities;
				}
				currentMacAddr = MacAddress.parse(result.BSSID);
				
				// Each scan entry is marked as a scan result and not blocked; its signal level,
				// capabilities and frequency come straight from the scan.
				AccessPointInfo scanAp = new AccessPointInfoBuilder(currentMacAddr, result.SSID)
						.setRssi(result.level)
						.setCapabilities(capabilities)
						.setAccessMode(ScanMode.Scan)
						.setFrequency(result.frequency)
						.setBlocked(false)
						.build();
				
				scanTable.put(currentMacAddr, scanAp);
			}
		}
		manager.apResults = scanTable;  // Set as the last read results.
		
		return scanTable;
	}
	
	private APTable createCachedList(APTable scanTable) {
		// The filtered lookup is kept on the manager as knownTable before copyUpdatedInfo combines
		// it with the scan.
		manager.knownTable = applyFilter(scanTable);
		return AccessPointTables.copyUpdatedInfo(scanTable, manager.knownTable, true);
	}
	
	private APTable createuAccessList(APTable updatedTable) {
		APTable cachedTable = null;
		// Any exception from the fetch is logged and treated as no service table, so this stage
		// returns its input table unchanged.
		try {
			cachedTable = fetchuAccessCache();
		} catch (Exception ex) {
			Logger.info(NetworkConnectionManager.TAG, "Exception in createuAccessList()", ex);
		}
		
		if (cachedTable != null) {
        	cachedTable = AccessPointTables.copyUpdatedInfo(updatedTable, cachedTable, false);
        } else {
        	cachedTable = updatedTable;
        }
		
		return cachedTable;
	}
	
	private APTable applyFilter(APTable scanTable) {
		// An empty auth id sets the flag passed to the data store lookup; any non-empty id clears
		// it.
		boolean noAuthId = manager.settings.getAuthId().equals("");
		return manager.dataStore.lookupAccessPointsInto(SecurityMode.DontCare, scanTable, noAuthId);
	}
	
	/**
	 * When the service is unbound, the call throws or the call returns null, this falls back to
	 * the stored manager.uAccessCache. It can still return null if no table was ever stored.
	 */
	private APTable fetchuAccessCache() {
		APTable cachedTable = null;
		if (manager.mService != null) {
			try {
				cachedTable = manager.mService.getApTable();
				if (cachedTable != null) {
					Logger.info(NetworkConnectionManager.TAG, "Retrieved uAccess Cache containing ", Integer.toString(cachedTable.size()), " entries.");
				}
			} catch (RemoteException e) {
				Logger.info(NetworkConnectionManager.TAG, "Remote Exception attempting to retrieve service's UAccess cache");
			}
		} else {
			Logger.info(NetworkConnectionManager.TAG, "Unable to retrieve UAccess cache. Not connected to service.");
		}
		// Only a non-null fetched table replaces the stored cache, so a failed call keeps
		// returning the last table the service provided.
		if (cachedTable != null) {
			manager.uAccessCache = cachedTable;
		}
		
		return manager.uAccessCache;
	}

	private void refreshListView(APTable results) {
		int uAccessApCount = 0;
        // Clearing the adapter and re-adding the sorted list replaces every row, so the rows
        // follow the order toSortedList gives.
        Vector<AccessPointInfo> sorted = AccessPointTables.toSortedList(results);
        
        // populate listview
        manager.apAdapter.clear();
        for (AccessPointInfo ap : sorted) {
        	if (ap.getAccessMode().isUAccess()) {
        		uAccessApCount++;
        	}
        	manager.apAdapter.add(ap);
        }
        
        manager.apAdapter.notifyDataSetChanged(); 
        Logger.info(NetworkConnectionManager.TAG, "      UpdateListViewTask: Refreshed ", Integer.toString(sorted.size()), " APs. (", Integer.toString(uAccessApCount), " UAccess APs)");
	}

	
	private int countUAccessAps(APTable cachedTable) {
		int count = 0;
		for (AccessPointInfo ap : cachedTable.values()) {
			if (ap.getAccessMode().isUAccess()) {
				count++;
			}
		}
		return count;
	}
}
