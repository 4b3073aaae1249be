/*
 * Runs an Android WiFi auto-connect service as a long-lived thread that repeats one pass after
 * another until shutdown. Each pass waits for policy or motion, gets a location fix, and builds
 * connect candidates from remembered APs or a remote lookup. It then scans and filters the
 * candidates by signal strength, security and blocked status, connects to the first one, and
 * monitors the link until it ends. Other threads steer the loop through shutdown(),
 * connectToAccessPoint() and the callbacks: each sets flags under small lock objects, then cancels
 * the current wait through abortWaits(), and resetWaits() later clears those cancels. Every status
 * change is written to a status table and also sent as a broadcast intent.
 */
package com.garmevik.uAccess;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.AchievementUploadResult;
import com.garmevik.datatypes.ConnectionState;
import com.garmevik.datatypes.LocationAndScanResults;
import com.garmevik.datatypes.LocationQuality;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.Precision;
import com.garmevik.datatypes.PreferenceValue;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.datatypes.SecurityMode;
import com.garmevik.database2.ApCollectorTable;
import com.garmevik.database2.StatusTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.uAccess.ipc.Callback;
import com.garmevik.uAccess.ipc.EventListener;
import com.garmevik.uAccess.sleep.ConnectionGate;
import com.garmevik.uAccess.sleep.WifiDecision;
import com.garmevik.uAccess.webservice.AccessPointClient;
import com.garmevik.uAccess.webservice.AchievementClient;
import com.garmevik.uAccess.webservice.PingClient;
import com.garmevik.util.ApStatisticsReporter;
import com.garmevik.util.GeoDistance;
import com.garmevik.util.Logger;

import java.util.Iterator;
import java.util.Vector;

/**
 * Runs the connect workflow on its own thread, one pass after another until shutdown. Other
 * threads steer it through shutdown(), connectToAccessPoint() and the notification methods, which
 * cancel whatever wait the workflow is in.
 */
public class AccessWorkflowService extends Thread implements EventListener
{
	/**
	 * Tag passed to every Logger call of the workflow, and also used as the workflow thread's
	 * name.
	 */
	private static String LOG_TAG = "uAccessSvc";

	/**
	 * Set once by shutdown() and read through isShutdownRequested(); the run() loop and most steps
	 * of a pass stop as soon as it is true.
	 */
	private Boolean shutdownRequested = false;
	/**
	 * True from connectToAccessPoint() until the workflow injects the forced AP. While it is true,
	 * motion waits, location fixes and radio shutdowns are skipped, so the pass reaches the
	 * injection step quickly.
	 */
	private Boolean forceConnectPending = false;

	/**
	 * The four components below are created in initComponents() on the workflow thread and stay
	 * null until then. abortWaits() and resetWaits() null-check them because another thread may
	 * call in earlier.
	 */
	private MotionWaiter motionDetector = null;
	private LocationScanner locationProvider = null;
	private WifiAccessPointManager wifiManager = null;
	private AccessPointLocator apCache = null;

	private Context context = null;
	private ApConnector connectionManager = null;	
	private ServicePreferences preferences = null;

	private Boolean wifiWasOffAtStart = false;

	private boolean paused = false;
	/**
	 * Lock for wifiWanted only.
	 */
	private Object stateLock = new Object();
	/**
	 * False between suspendWifiControl() and resumeWifiControl(); while false,
	 * disableWifiIfAllowed() leaves the radio on.
	 */
	private boolean wifiWanted = true;

	/**
	 * Guarded together with forceConnectPending, under forceConnectLock.
	 */
	private AccessPointInfo forcedAccessPoint = null;
	private final Object forceConnectLock = new Object();
	private CacheUpdater cacheUpdater = null;

	private Object connectLock = new Object();
	/**
	 * True only while connectionManager.connect() runs, and reset in a finally block so it also
	 * clears on break or exception; isNotConnectingToAp() reports its inverse.
	 */
	private boolean connecting = false;

	/**
	 * The AP of the latest successful connection. A disconnect does not clear it, so
	 * cleanupLastConnection() and shutdown() use it to choose between forgetting a uAccess network
	 * and disabling any other network.
	 */
	private AccessPointInfo connectedAccessPoint = null;
	private Object connectedApLock = new Object();

	private LocationSpeedFilter travelDetector = null;
	private boolean guestMode = false; // Set per workflow pass, based on whether the user is logged in.

	/**
	 * Both start as null, meaning nothing has been broadcast yet. broadcastConnectState() uses
	 * lastConnectState to drop repeated values.
	 */
	private Boolean lastTosBlockState = null;
	private Boolean lastConnectState = null;

	/**
	 * Used only as the monitor for the timed pause after a failed connect attempt.
	 */
	private Object wifiSleepLock = new Object();
	private Object sleepLock = new Object();
	private boolean wakeupWaiting = false; 

	/**
	 * Started by handleBlockedInternet() when the ping fails; asked to shut down when monitoring
	 * ends and again in shutdown().
	 */
	private BlockedInternetUpdater blockedInternetThread = null;
	private APCollector collector = null;
	private ApUploader uploader = null;
	/**
	 * True while the connected AP's capabilities equal the open-security value.
	 * onCollectionEnabled() reads it to decide whether to collect the current AP.
	 */
	private boolean connectedToOpenAp = false;

	/**
	 * Location qualities by source: activity is 0 (force-connect), service is 1 and uAccess is 2.
	 * The workflow writes them under qualityLock and clears all four after each connect attempt.
	 * getQualityForSource() and getCombinedLocationQuality() read them.
	 */
	LocationQuality activityQuality = null;
	LocationQuality serviceQuality = null;
	LocationQuality uAccessQuality = null;
	LocationQuality combinedQuality = null;
	private Object qualityLock = new Object();

	/**
	 * The radio state the service last requested through setWifiState(). resumeWifiControl()
	 * compares it with the real state and turns the radio off when the service had asked for off.
	 */
	private boolean wifiStateExpected = false;
	/**
	 * Connection policy gate: it decides whether WiFi may be used now, and it blocks callers in
	 * waitForConnection() until abortWaits() releases them.
	 */
	private ConnectionGate policyChecker;

	/**
	 * Only stores its arguments. The components are built later in initComponents(), on the
	 * workflow thread, once run() starts.
	 */
	public AccessWorkflowService(Context context, ServicePreferences preferences, ConnectionGate gate) 
	{
		this.context = context;
		this.preferences = preferences;
		policyChecker = gate;
	}


	/**
	 * Builds the components, clears the shared monitor's cancel flag and the client's server
	 * cache, and records the radio state. It must run before any step that uses the components.
	 */
	private void initComponents()
	{
		// Create local instances of the service components.
		motionDetector = new MotionWaiter(context);
		locationProvider = new LocationScanner(context);
		wifiManager = new WifiAccessPointManager(context);
		apCache = new AccessPointLocator(context);
		connectionManager = new ApConnector(context, this);
		cacheUpdater = new CacheUpdater(context, true);
		travelDetector = new LocationSpeedFilter(preferences);
		collector = new APCollector(context);

		// ConnectionMonitor is a shared instance obtained through getInstance(). A cancel raised
		// on it earlier would end the first monitoring of this run at once, so the flag is cleared
		// first.
		ConnectionMonitor.getInstance().clearCancel();

		// Save state of WiFi at start of service
		synchronized(wifiWasOffAtStart)
		{
			// True when the WiFi manager reports that WiFi is not allowed at start.
			wifiWasOffAtStart = !wifiManager.isWifiAllowed();
		}

		// Empties the table that getCachedAps() and findAccessPointByAddress() read, so quality
		// lookups only see server results fetched during this run.
		AccessPointClient.clearCache();
	}


	// This is the "WorkFlow" and should be running in a separate thread
	@Override
	public void run() 
	{ 	
		super.run();
		// Gives the workflow thread the same name as the log tag, so its log lines can be told
		// apart.
		Thread.currentThread().setName("uAccessSvc");
		Logger.logThreadId();
		
		initComponents();
		
		// Save whether or not we're already connected to an access point. 		
		boolean alreadyConnected = wifiManager.isConnected();
		// Seeding the expected state with the current link keeps resumeWifiControl() from turning
		// off a connection that existed before the service started.
		wifiStateExpected = alreadyConnected;

		broadcastRunState(true);

		if (!alreadyConnected)
		{
			// Under the sleep policy the service would start with the radio off, so it blocks in
			// the gate until the policy allows WiFi. abortWaits() can release this wait early.
			if(isWifiSleepDisallowed())
			{
				Logger.warn(LOG_TAG, "      Service Initialization paused due to WiFi Sleep Policy. Waiting for wakeup.");
				onEvent("Starting...");
				awaitSleepPolicyWakeup();
				Logger.info(LOG_TAG, "      Service Initialization resuming. Wakeup detected.");
			}
			setWifiState(true, true); // Force enable in order to get a good location fix and to be able to scan for Access Points
		}
		// shutdown() undoes this through enableAllNetworks() once the workflow thread has exited.
		wifiManager.disableOtherNetworks(); // Disable all currently configured networks

		wifiManager.logCacheStatus();
		Logger.info(LOG_TAG, "Service Initialization Complete. Beginning workflow.");

		boolean coldStart = true; // This is the first-ever run through workflow.
		// Each iteration runs one full pass. An exception is logged and the loop goes on to the
		// next pass, so only a shutdown request ends the thread.
		while (!isShutdownRequested()) 
		{
			try
			{
				broadcastRunState(true);

				// Refreshed before every pass. onAuthenticatedAccessRequested() reads it from
				// another thread to decide whether to cut the motion wait short.
				guestMode = isUserLoggedOut();
				runWorkflow(coldStart, alreadyConnected);
			}
			catch (Exception e) 
			{
				// Logs the cause when there is one, otherwise the exception's message. The stack
				// trace printed below is always the outer exception's.
				StackTraceElement[] trace = e.getStackTrace();
				Throwable cause = e.getCause();
				if (cause != null)
					Logger.info(LOG_TAG, "Exception caught in workflow: ", cause.toString());
				else
					Logger.info(LOG_TAG, "Exception caught in workflow: ", e.getMessage());

				for (int i = 0; i < trace.length; i++)
				{
					StackTraceElement element = trace[i];
					Logger.info(LOG_TAG, element.toString());
				}
			}
			// Reset state variables after workflow so the initial-start logic is not re-applied when the workflow is re-run
			alreadyConnected = false;
			coldStart = false;
		}

		Logger.info(LOG_TAG, "Workflow Thread Exiting");
	}


	// This method runs the entire workflow once
	private void runWorkflow(boolean coldStart, boolean alreadyConnected) 
	{ 		
		Logger.info(LOG_TAG, "====================== Workflow beginning. ColdStart=", Boolean.toString(coldStart), "  AlreadyConnected=", Boolean.toString(alreadyConnected), " ======================");
		// Counts candidate-less scans within this pass; a successful connection resets it. For
		// example, with a maximum of 2, the third empty result ends the pass.
		int retry = 0;

		resetWorkflowState();

		boolean justWaited = false;		
		onEvent("Processing");
		// The policy checks apply only when no link exists. A state-machine block turns the radio
		// off, and a plain block waits; justWaited then skips the motion wait, since the pass has
		// already been delayed.
		if (!alreadyConnected)
		{
			WifiDecision policy = getPolicy();
			if(policy.isStateMachineBlocked())
				disableWifiIfAllowed(false);

			if(policy.isBlocked())
				justWaited = waitForPolicyDelay();
		}

		// On later passes the radio goes off before the motion wait. The call does nothing during
		// a force-connect and keeps the radio on while WiFi control is suspended.
		if (!alreadyConnected && !coldStart)
			disableWifiIfAllowed(false);

		if (!coldStart && !alreadyConnected && !justWaited) // This wait is bypassed if the service is just being started.
		{		
			if(preferences.isMotionDetection())
				waitForMotion();
			else 		
				Logger.info(LOG_TAG, "  Motion Detection feature is disabled");

			// A shutdown that arrives during the motion wait ends the pass here, and run() then
			// exits its loop.
			if (isShutdownRequested())
			{
				ConnectionStateHolder.setStatus(ScanOutcome.ShutdownRequest);
				return;			
			}	
		}

		// Every break workflow ends this pass and returns to run(). Each iteration of this loop
		// starts from a new location fix. It repeats after a lost or failed connection, after a
		// retry with no candidates, and after a travel wait.
		workflow:
		while (true) // Loop for Location detection. All other logic is within this loop.
		{
			LocationAndScanResults data = new LocationAndScanResults();
			// With a link already in place, no location is needed; the cache updater starts
			// instead. The Connected branch clears alreadyConnected, so later iterations get a fix
			// as usual.
			if (alreadyConnected)
				cacheUpdater.start();
			else // Normal state. (not already connected)
			{
				if(isWifiSleepDisallowed()){    					
					Logger.info(LOG_TAG, "  WiFi Disabled due to WiFi Sleep Policy. Restarting Workflow.");
					break;
				}
				if(isSbiDisallowed()){
					Logger.info(LOG_TAG, "      Restarting workflow due to preference. Screen is off.");
					break;
				}

				// The fix is taken with the radio on, because acquireLocation() turns it on.
				// Afterwards the radio is turned off, with radioMayBeInitializing set because it
				// may still be starting.
				data = acquireLocation();   				
				disableWifiIfAllowed(true);
			}				

			if (isShutdownRequested())
			{
				ConnectionStateHolder.setStatus(ScanOutcome.ShutdownRequest);
				break;			
			}
			
			// A force-connect or an existing link skips the location bookkeeping and the travel
			// check entirely.
			if (!isForceConnectPending() && !alreadyConnected)
			{
				ConnectionStateHolder.setLocation(data);
				if (shouldStopWorkflow())
					break;

				// When the filter decides the device is moving too fast to scan, the radio goes
				// off, the thread waits for a recheck, and then a new fix is taken without
				// scanning. abortWaits() cuts that wait short.
				if (travelDetector.updateLocation(data) && travelDetector.shouldSkipScan() && !isShutdownRequested())
				{
					onEvent("Travelling...");
					disableWifiIfAllowed(false);
					travelDetector.waitForRecheck();
					continue;
				}

				ConnectionStateHolder.updateState();
			}

			connectedToOpenAp = false;

			// The block below fills in these five values. On a force-connect or an existing link
			// they are all null or false, and only the injected AP or the current link is used.
			APTable blockedAPs;
			APTable cachedAPs;
			boolean uAccessDbCalled;
			APTable scannedAPs;
			APTable uAccessDbAPs;

			if (!isForceConnectPending() && !alreadyConnected)
			{
				// 1. Retrieve list of available APs from Local Cache
				SecurityMode requestedSecurityMode;
				if (preferences.isSecureNetworksOnly())
					requestedSecurityMode = SecurityMode.Secure;
				else
					requestedSecurityMode = SecurityMode.DontCare;

				Logger.info(LOG_TAG, "  Search Cached APs  (", requestedSecurityMode.toString(),  ")");
				boolean loggedOut = isUserLoggedOut();
				// The logged-out flag is passed to the cache lookup so that it can depend on the
				// login state.
				cachedAPs = apCache.lookupAccessPoints(requestedSecurityMode, loggedOut);

				int numCachedApsBeforeBlock = cachedAPs.size();
				// Strips blocked entries from cachedAPs and keeps them in blockedAPs. They are
				// later removed from every scan and server result too, so a blocked AP is never a
				// candidate.
				blockedAPs = AccessPointTables.removeBlocked(cachedAPs);
				int numBlockedCachedAps = blockedAPs.size();
				Logger.info(LOG_TAG, "      ", Integer.toString(numBlockedCachedAps), " of ", Integer.toString(numCachedApsBeforeBlock), " remembered AP", pluralSuffix(numCachedApsBeforeBlock), " removed due to Blocked status.");			

				APTable nearbyCachedAPs;
				// A low-accuracy fix cannot be matched against AP locations, so the cache is
				// checked with a quick scan instead. A null nearbyCachedAPs later counts as
				// "nothing nearby".
				if (data.isLowAccuracy())
				{    					
					if (cachedAPs.size() > 0)
					{
						if (getPolicy().isBlocked())
						{
							Logger.info(LOG_TAG, "  WiFi Disabled due to Policy. Restarting Workflow.");
							break;
						}
	
						Logger.info(LOG_TAG, "  Sneak-Peek Scan for Access Points (with ", Integer.toString(cachedAPs.size()), " in cache)");
						setWifiStateExpected(true);
						scannedAPs = scanForAccessPoints(true);
						AccessPointTables.removeAllFrom(scannedAPs, blockedAPs);
						if (isShutdownRequested())
							break;
						nearbyCachedAPs = null;
					}
					else
					{
						nearbyCachedAPs = null;
						scannedAPs = null;
					}
				}
				else
				{
					// fuzzyRadius is used only in the log message; filterNearby() receives the
					// bare proximity radius. For example, a radius of 300 and an accuracy of 50
					// log a radius of 350 (300 + 50).
					long proximityRadius = preferences.getProximityRadius();
					int accuracy;
					if (data.hasAccuracy())
						accuracy = data.getAccuracy();
					else
						accuracy = 0;
					long fuzzyRadius = accuracy + proximityRadius;
					nearbyCachedAPs = apCache.filterNearby(cachedAPs, data, proximityRadius);

					if (nearbyCachedAPs.isEmpty())
						Logger.info(LOG_TAG, "      No Remembered APs within modified proximity radius of ", Long.toString(fuzzyRadius), " ft. (", Long.toString(proximityRadius), " + ", Integer.toString(accuracy), ")");
					scannedAPs = null;
				}

				if (!isForceConnectPending())
				{
					// A low-accuracy fix with no remembered APs offers nothing to match, so the
					// pass ends.
					if (cachedAPs.isEmpty() && data.isLowAccuracy())
					{
						if (scannedAPs == null)
						{
							Logger.info(LOG_TAG, "    No cached APs. Sneak-Peek Scan skipped. Restarting Workflow.");
						}
						else
						{
							Logger.info(LOG_TAG, "    No cached APs matched the Sneak-Peek Scan. Restarting Workflow.");
						}
						break;
					}
					
					// The server is asked only when the location is known and no remembered AP is
					// nearby. The request also needs uAccess enabled and the policy not blocking,
					// and a null answer ends the pass with a status.
					if (data.isKnown())
					{						
						// 2. If no cached APs are nearby, retrieve the list of available APs from the uAccess Server.
						if (nearbyCachedAPs == null || nearbyCachedAPs.isEmpty())
						{    	
							if(!preferences.isUAccessEnabled())
							{
								Logger.info(LOG_TAG, "      No Cached APs and uAccess DB is DISABLED. Restarting Workflow.");
								ConnectionStateHolder.setStatus(ScanOutcome.NoCachedAPsInProximityAndUAccessDisabled);
								break;
							}

							if (getPolicy().isBlocked())
							{
								Logger.info(LOG_TAG, "      WiFi Disabled due to Policy. Restarting Workflow.");
								break;
							}

							Logger.info(LOG_TAG, "  Send Request to uAccess DB (1)");
							// Returns null on failure, when nothing was found, or when every
							// result was blocked.
							uAccessDbAPs = fetchUAccessApsFiltered(data, blockedAPs, preferences.isSecureNetworksOnly());
							if (uAccessDbAPs == null)
							{   									
								ConnectionStateHolder.setStatus(ScanOutcome.NoCachedAPsInProximityAndNoUAccessAPs);
								break;
							}
							// Marks the server as already asked, which prevents the second request
							// further down in this pass.
							uAccessDbCalled = true;
						}
						else 
						{
							Logger.info(LOG_TAG, "      Found ", Integer.toString(nearbyCachedAPs.size()), " Nearby Remembered APs which should be in range.");
							uAccessDbAPs = null;
							uAccessDbCalled = false;
						}
					} 
					else 
					{
						uAccessDbAPs = null;
						uAccessDbCalled = false;
					}
				}
				else
				{
					uAccessDbAPs = null;
					uAccessDbCalled = false;
				}
			}
			else
			{
				blockedAPs = null;
				cachedAPs = null;
				scannedAPs = null;
				uAccessDbAPs = null;
				uAccessDbCalled = false;
			}

			// Set to true when the signal of a connected AP drops; the scan then repeats at the
			// same location without a new fix.
			boolean scanForAPs = false;
			do // Loop for Scan/Connect and rescan after the signal of a connected AP drops
			{
				// && binds tighter than ||, so a scan runs when the location is known with neither
				// a force-connect nor an existing link, or whenever a rescan was requested.
				if (data.isKnown() && !isForceConnectPending() && !alreadyConnected || scanForAPs)
				{
					if (getPolicy().isBlocked())
					{
						Logger.info(LOG_TAG, "  WiFi Disabled due to policy. Restarting Workflow.");
						break workflow;
					}

					Logger.info(LOG_TAG, "  Standard Scan for Access Points");
					setWifiStateExpected(true);
					scannedAPs = scanForAccessPoints(false);

					// Display statistics on RSSI comparisons
					ApStatisticsReporter.reportApStatistics(scannedAPs, blockedAPs, preferences.getConnectThreshold(), LOG_TAG, 6);    						

					AccessPointTables.removeAllFrom(scannedAPs, blockedAPs);
					Logger.info(LOG_TAG, "      Scan found ", Integer.toString(scannedAPs == null ? 0 : scannedAPs.size()), " APs");
					logScanResults(scannedAPs);
					if (isShutdownRequested())
						break workflow;
				}

				scanForAPs = false;

				// 3. Filter out scan results that aren't in cached AP list or uAccess List, and that are below the connect threshold
				int connectThreshold = preferences.getConnectThreshold();
				// Open APs from the scan are kept aside as extra candidates, but only when
				// secure-only is off; otherwise poiAPs stays null.
				APTable poiAPs = null;
				if (!preferences.isSecureNetworksOnly())
					poiAPs = AccessPointTables.extractOpen(scannedAPs);

				// Per the log below, these are remembered APs that appear in the scan at or above
				// the connect threshold.
				APTable connectAPs = AccessPointTables.filterByRssi(scannedAPs, cachedAPs, connectThreshold);
				if (!isForceConnectPending())
					Logger.info(LOG_TAG, "      There are ", Integer.toString(connectAPs.size()), " remembered APs in the scan list above the connect threshold of ", Integer.toString(connectThreshold), " dBm");
				// The removed count decides whether the open APs from the scan may be added as
				// candidates. With the server list null, as on a cache-only path, the count is
				// used as returned.
				int numUadbPois = AccessPointTables.removeBroadcast(uAccessDbAPs);
				APTable filteredUadbAPs = AccessPointTables.filterByRssi(scannedAPs, uAccessDbAPs, connectThreshold);

				if (!isForceConnectPending())
					Logger.info(LOG_TAG, "      There are ", Integer.toString(filteredUadbAPs.size()), " nearby UAccess APs in the scan list above the connect threshold of ", Integer.toString(connectThreshold), " dBm");

				// Add the uAccess data to the connect AP list.
				APTable sortList = AccessPointTables.mergeTables(filteredUadbAPs, connectAPs);

				if (preferences.isSecureNetworksOnly())
				{						
					if (!isForceConnectPending())
					{
						Logger.debug(LOG_TAG, "       Secure-Only-Networks enabled. No OPEN APs will be attempted.");
					}

					AccessPointTables.removeBySecurity(sortList, WifiAccessPointManager.openSecurity);    						
				}
				else if (numUadbPois > 0) // POIs exist and secure-only is disabled, so allow OPEN APs
				{
					sortList = AccessPointTables.mergeTables(sortList, poiAPs);
					if (poiAPs != null && !isForceConnectPending())
					{
						Logger.debug(LOG_TAG, "      POIs exist. Connections to the ", Integer.toString(poiAPs.size()), " scanned OPEN APs will be allowed.");    								
					}
				}
				else if (!isForceConnectPending())
				{
					Logger.debug(LOG_TAG, "      No POIs were returned. Connections to OPEN APs will not be attempted.");    							
				}

				// Second server request, made when no candidates remain. It needs a known
				// location, uAccess enabled, no earlier request in this pass and no force-connect.
				if (sortList.isEmpty() && data.isKnown() && preferences.isUAccessEnabled() && !uAccessDbCalled && !isForceConnectPending())
				{
					if (getPolicy().isBlocked())
					{
						Logger.info(LOG_TAG, "  WiFi Disabled due to policy. Restarting Workflow.");
						break workflow;
					}
					Logger.info(LOG_TAG, "  Send Request to uAccess DB (2) - No connect candidates from remembered APs.");
					uAccessDbAPs = fetchUAccessApsFiltered(data, blockedAPs, preferences.isSecureNetworksOnly());
					if (uAccessDbAPs == null)
					{
						Logger.info(LOG_TAG, "    Nothing to connect to, restarting workflow.");
						ConnectionStateHolder.setStatus(ScanOutcome.NoCachedAPsAboveConnectThresholdAndNoUAccessAPs);
						break workflow;
					}

					// Unlike the first path, broadcast entries are only counted here and stay in
					// the server list.
					int numPois = AccessPointTables.countBroadcast(uAccessDbAPs);

					filteredUadbAPs = AccessPointTables.filterByRssi(scannedAPs, uAccessDbAPs, connectThreshold);
					Logger.info(LOG_TAG, "      There are ", Integer.toString(filteredUadbAPs.size()), " uAccess APs in the scan list above the connect threshold of ", Integer.toString(connectThreshold), " dBm");
					// The candidates are rebuilt from server results alone; the remembered
					// candidates were already empty at this point.
					sortList = AccessPointTables.mergeTables(filteredUadbAPs, (APTable) null);

					if (preferences.isSecureNetworksOnly())
					{
						AccessPointTables.removeBySecurity(sortList, WifiAccessPointManager.openSecurity);    							
						Logger.info(LOG_TAG, "      There are ", Integer.toString(sortList.size()), " uAccess APs after removal of OPEN APs.");
					}
					else if (numPois > 0) // POIs exist and secure-only is disabled, so allow OPEN APs
					{
						sortList = AccessPointTables.mergeTables(sortList, poiAPs);
						if (poiAPs != null)
						{    										
							Logger.debug(LOG_TAG, "      POIs exist. Connections to the ", Integer.toString(poiAPs.size()), " scanned OPEN APs will be allowed.");
						}
					}
					else
					{    									
						Logger.debug(LOG_TAG, "      There are NO POIs available, so no connections to scanned OPEN APs will not be allowed.");
					}								
				}

				// A force-connect replaces every candidate with the single forced AP. resetWaits()
				// clears the cancel flags that connectToAccessPoint() raised through
				// abortWaits(); without it the connect and monitor calls below would see a cancel
				// at once. The forced AP and the pending flag are cleared together under the same
				// lock they were set under.
				if (isForceConnectPending())
				{
					Logger.info(LOG_TAG, "Injecting Force-Connect AP [", forcedAccessPoint.getSsid(), "]");
					synchronized(forceConnectLock)
					{
						// The forced AP provides quality source 0 only when its location is known
						// and it carries an error metric.
						if (forcedAccessPoint.getLocation().isKnown() && forcedAccessPoint.getErrorMetric() != null)
						{
							activityQuality = new LocationQuality(forcedAccessPoint.getLocation(), forcedAccessPoint.getErrorMetric().intValue(), 0);
							Logger.info("APCollector", "ErrMetric from Activity: ", forcedAccessPoint.getErrorMetric().toString());
						}
						sortList = new APTable();
						sortList.put(forcedAccessPoint.getMacAddress(), forcedAccessPoint);
						resetWaits();
						forcedAccessPoint = null;
						forceConnectPending = false;
					}
				}

				// No candidates: a low-accuracy fix ends the pass at once. Otherwise the radio
				// goes off and the outer loop fetches a new fix, until the retry count passes the
				// maximum.
				if (sortList.isEmpty() && !alreadyConnected)
				{
					if (data.isLowAccuracy())
						break workflow;

					disableWifiIfAllowed(false);
					Logger.info(LOG_TAG, "  Nothing to connect to at this time.");
					
					int retryMax = preferences.getMaxRetry();							
					// Pre-increment: with a maximum of 3, empty results 1, 2 and 3 retry, and the
					// fourth ends the pass with NoAPsAboveConnectThreshold.
					if (++retry > retryMax)
					{
						Logger.info(LOG_TAG, "  Max Connect Retries exceeded. Restarting Workflow.");
						ConnectionStateHolder.setStatus(ScanOutcome.NoAPsAboveConnectThreshold);
						break workflow;
					}
					Logger.info(LOG_TAG, "  Connect Retry ", Integer.toString(retry), " of ", Integer.toString(retryMax), ". Trying for a new location.");
				}
				else
				{
					// 4. Sort remaining APs
					if (!alreadyConnected)
						Logger.info(LOG_TAG, "  Sort and Connect");
					// Captured before the radio is turned on for the connect. After a Disconnected
					// result the radio is turned off again only when it had been off here.
					boolean wifiWasDisabled = wifiManager.isWifiDisabled();
					// Candidates are tried in this list's order. Each failure removes the head and
					// tries the next one.
					Vector<AccessPointInfo> accessPoints = AccessPointTables.toSortedList(sortList);

					// 5. Step through Access Points attempting to connect
					boolean connect;
					// Repeats only after UnableToConnect when no force-connect is pending; every
					// other result leaves after one attempt.
					do 
					{
						connect = false; // Set when the next candidate should be tried.

						// All candidates failed. The inner loop ends and the outer loop starts
						// over with a new fix.
						if (!alreadyConnected && accessPoints.size() <= 0) 
						{
							ConnectionStateHolder.setStatus(ScanOutcome.ConnectFailed);
							Logger.info(LOG_TAG, "      No other candidates left to connect to.");
						}
						else 
						{								
							ConnectionState connectState = new ConnectionState();
							AccessPointInfo target;

							// A link that already existed is treated as a successful connect with
							// no target; the Connected branch then reads the current AP from the
							// WiFi manager.
							if (alreadyConnected)
							{
								connectState.setState(ConnectionResult.Connected);
								Logger.info(LOG_TAG, "    Service started with AP already connected. Skipping connect.");
								target = null;
							}
							else
							{
								target = accessPoints.firstElement();
								synchronized(connectLock)
								{
									connecting = true;
								}
								try 
								{
									Logger.info(LOG_TAG, "      Connect will be attempted for BSSID:", target.getMacAddress().toString(), "  SSID:[", target.getSsid(), "]  Passphrase:[", (target.getPassphrase() == null ? "{null}" : "********"),"]");
									// The policy and screen checks are repeated right before the
									// radio is forced on, because the earlier checks may be stale
									// after scans and server requests.
									if(isWifiSleepDisallowed()){										
										Logger.info(LOG_TAG, "      WiFi Disabled due to WiFi Sleep Policy. Restarting Workflow.");
										break workflow;
									}
									if(isSbiDisallowed()){
										Logger.info(LOG_TAG, "      Connect attempt abandoned due to preference. Screen is off.");
										break workflow;
									}
									setWifiState(true, true);     
									if (isForceConnectPending()) // A "force connect" may have been requested while waiting
									{
										Logger.info(LOG_TAG, "      Force Connect request detected. Restarting workflow.");										
										break workflow;
									}
									// Quality sources: 0 = activity (force-connect), 1 = service,
									// 2 = uAccess server, 3 = the target's own location. Combined
									// is the better of 1 and 0; the value passed to connect is the
									// better of 2 and combined; 3 is used only when all of these
									// are null and the target has an error metric.
									AccessPointInfo matchedAccessPointFromServer = findAccessPointByAddress(target.getMacAddress());
									synchronized(qualityLock)
									{
										uAccessQuality = uAccessQuality(matchedAccessPointFromServer);
										serviceQuality = serviceQuality(data, target.getRssi().intValue());
										
										// Only combine values which are not null.
										if (serviceQuality != null || activityQuality != null)
										{
											combinedQuality = new LocationQuality(LocationQuality.pickBetter(serviceQuality, activityQuality));
										}
									}
									LocationQuality quality = LocationQuality.pickBetter(uAccessQuality, combinedQuality);

									if (quality == null && target.getLocation() != null && target.getLocation().hasAccuracy() && target.getErrorMetric() != null) {
										quality = new LocationQuality(target.getLocation(), target.getErrorMetric().intValue(), 3);
									}
									// Each connect attempt may run for up to the configured minute
									// value.
									long timeoutMillis = AppPreferences.getMinuteMillis();
									connectState = connectionManager.connect(target, timeoutMillis, quality);
								} 
								finally 
								{
									synchronized(connectLock)
									{
										connecting = false;
									}
								}
							}
							// Results other than Cancelled, UnableToConnect and Connected leave
							// connect false, so the inner loop ends.
							switch (connectState.getState())
							{
							// Reached after abortWaits() cancelled the attempt. The attempted
							// configuration is forgotten if it is a uAccess AP and disabled
							// otherwise, and then the pass restarts. target is never null here,
							// because only real attempts can be cancelled.
							case Cancelled:
							{
								onEvent("Connect Cancelled");
								broadcastConnectState(false);
								Logger.info(LOG_TAG, "Connect Cancelled. Restarting workflow.");
								// For these results connectState carries the network id of the
								// attempt.
								int networkId = connectState.getNetworkId();
								if (target.getAccessMode().isUAccess())
								{
									removeUAccessNetwork(networkId);
									break workflow;
								}
								disableNetwork(networkId);
								break workflow;
							}
							case UnableToConnect:
							{
								onEvent("Unable to connect");
								broadcastConnectState(false);
								Logger.info(LOG_TAG, "      Failed to connect!");
								int networkId = connectState.getNetworkId();
								Logger.info(LOG_TAG, "      Removing NetID: ", Integer.toString(networkId), " from WiFi Manager.");
								if(target.getAccessMode().isUAccess())
									removeUAccessNetwork(networkId);
								else
								{   									
									disableNetwork(networkId);
								}    								
								// Pause for a few seconds, as the connected state may still be reported shortly after removing a network.
								synchronized (wifiSleepLock)
								{
									try
									{
										Logger.info(LOG_TAG, "      Pause few seconds for supplicant state change...");
										// A timed pause of up to 3 seconds on a private lock.
										wifiSleepLock.wait(3000L);
									} catch (InterruptedException e) {}										
								}
								// When a force-connect is pending, the remaining candidates are
								// dropped. The outer loop then reaches the injection step, because
								// acquireLocation() returns an empty result while the flag is set.
								if (!isForceConnectPending())
								{
									Logger.info(LOG_TAG, "      Trying next connect candidate...");
									accessPoints.removeElementAt(0);
									connect = true;
								}
								else
								{
									Logger.info(LOG_TAG, "      New connect will be attempted after retrieving new location.");
								}
								break;   							
							}
							case Connected:
							{
								onEvent("Connected");
								broadcastConnectState(true);
								String ssid;
								Integer networkId;
								// For a link that existed before the pass, the AP and network id
								// come from the WiFi manager. alreadyConnected is then cleared, so
								// later iterations take fixes and scan as usual.
								if (alreadyConnected)
								{
									AccessPointInfo ap = wifiManager.getCurrentAccessPoint();
									setConnectedAccessPoint(ap);
									ssid = ap.getSsid();
									networkId = wifiManager.getCurrentConnection().getNetworkId();
									alreadyConnected = false;
								}
								else
								{
									setConnectedAccessPoint(target);
									ssid = target.getSsid();
									networkId = connectState.getNetworkId();

									if(target.getCapabilities().equals(WifiAccessPointManager.openSecurity))
										connectedToOpenAp = true;										
									// The collector entry uses the combined quality. It is marked
									// as reported when the AP came from the server and the
									// server's error metric is no greater than the entry's quality
									// value.
									APCollectorInfo collectorInfo = new APCollectorInfo(target, combinedQuality);
									if(target.getAccessMode() == ScanMode.UAccess && uAccessQuality != null
											&& collectorInfo.getQuality() != null && uAccessQuality.getErrorMetric() <= collectorInfo.getQuality().intValue())
									{	
										collectorInfo.setReported(true);
										Logger.info("APCollector", "[", collectorInfo.getName(), "]metricFromUAccessServer is TRUE");
									}
									
									//Blocked internet checker
									handleBlockedInternet(collectorInfo);
									if(target.getCapabilities().equals(WifiAccessPointManager.openSecurity) && preferences.isVpnNotification())
									{
										NotificationHelper.showVpnNotification(context, target.getSsid(), preferences);
									}
								}
								broadcastSsid(ssid);
								// The current IP address is published as a status event.
								updateIpAddress();
								Logger.info(LOG_TAG, "          Connected - Monitoring AP for Disconnect or Low RSSI");
								// Blocks until the link drops, the signal weakens, the link goes
								// idle, or abortWaits() cancels the monitor, and returns which of
								// these happened.
								ConnectionStatus status = ConnectionMonitor.getInstance().monitor(preferences, context, networkId);
								broadcastSsid("");
								broadcastConnectState(false);
								// On shutdown the configuration is left alone here, because
								// shutdown() itself removes the last uAccess network.
								if (!isShutdownRequested()) {
									cleanupLastConnection();										
								} 
								NotificationHelper.cancelAllNotifications(context);
								
								if(blockedInternetThread != null && blockedInternetThread.isAlive())
									blockedInternetThread.requestShutdown();
								// Cancelled ends the pass, and a low signal sets scanForAPs to
								// rescan at once. The other results fall through to a new location
								// fix.
								switch (status)
								{
								case Cancelled:
									onEvent("Monitoring cancelled");
									Logger.info(LOG_TAG, "** Monitor detected shutdown/Force-Connect request.");										
									break workflow;
								case RssiFellBelowThreshold:
									onEvent("Low Signal");
									Logger.info(LOG_TAG, "              RSSI fell below disconnect threshold. Forcing Disconnect.");
									scanForAPs = true;    							
									break;    							
								case Disconnected:
									onEvent("Disconnected");
									Logger.info(LOG_TAG, "              Lost connection to AP (Disconnect)");
									if(wifiWasDisabled)
										disableWifiIfAllowed(false);
									break;
								case Failed:
									onEvent("Connection failed");
									Logger.info(LOG_TAG, "              **** Lost connection to AP (Failed) ****");
									break;									
								case Idle:
									onEvent("Connection idle");
									if(isWifiSleepDisallowed()){
										Logger.info(LOG_TAG, "              Lost Connection Due To WiFi Sleep Policy.");
										break workflow;
									}
									Logger.info(LOG_TAG, "              IDLE not caused by WiFi Sleep Policy.");
									break;
								default:
									break;
								}
								connectedToOpenAp = false;
								retry = 0;
								break;
							}
							default:
								break;
							}    					
						}
						// Cleared after every attempt, so the next candidate's qualities are not
						// mixed with stale values, and the forced AP's activity quality applies to
						// one attempt only.
						synchronized(qualityLock)
						{
							combinedQuality = null;
							activityQuality = null;
							serviceQuality = null;
							uAccessQuality = null;
						}
					} while (connect); 
				}
			} while (scanForAPs);
		}
	}

	
	private void resetWorkflowState()
	{
	}

	/**
	 * Forgets the monitored network when the last connected AP was a uAccess AP, and disables it
	 * otherwise.
	 */
	private void cleanupLastConnection()
	{
		int networkId = ConnectionMonitor.getInstance().getMonitoredNetworkId();
		AccessPointInfo lastConnectedAp = getConnectedAccessPoint();
		if (lastConnectedAp != null && lastConnectedAp.getAccessMode().isUAccess())
			removeUAccessNetwork(networkId);
		else
			disableNetwork(networkId);
	}

	// Disable WiFi unless a force connect is pending or disabling of WiFi has been prohibited.
	private void disableWifiIfAllowed(boolean radioMayBeInitializing)
	{
		if (isForceConnectPending())
			return;
		
		if(isWifiWanted())
		{
			setWifiState(false, radioMayBeInitializing);
			Logger.info(LOG_TAG, ">> WiFi now off.");
		}
		else
		{
			Logger.info(LOG_TAG, ">> WiFi staying on: Disabling of WiFi has been prohibited!");			
		}
	}


	/**
	 * Returns at once during a force-connect. A positive force means motion was detected; zero or
	 * less means a timeout or a cancel through stopWait(). For example, a 30000 ms timeout is
	 * logged as 30 sec.
	 */
	private void waitForMotion() 
	{    	
		if (isForceConnectPending())
			return;
		// Wait for significant motion to occur
		long timeout = preferences.getMotionCheckTimeout();
		double motionThreshold = preferences.getMotionThreshold();
		Logger.info(LOG_TAG, "  Waiting For Significant Motion (", Double.toString(motionThreshold), "G or Timeout:", Long.toString(timeout / 1000L), " sec.)");

		onEvent("Waiting for Motion...");

		double force = motionDetector.detectMotion(timeout, motionThreshold);
    		
		if(force > 0.0)
		{
			onEvent("Motion detected");
			Logger.info(LOG_TAG, "    Force Detected: ", Double.toString(force), " G");
		}
		else
		{
			onEvent("Motion detect cancelled");
			Logger.info(LOG_TAG, "    Force Detection Timeout/Cancelled");
		}		
	} 


	private boolean shouldStopWorkflow()
	{
		return false;
	}


	/**
	 * Waits out the scan retry interval first. During a force-connect it returns an empty result,
	 * so the location-based steps that follow are skipped.
	 */
	private LocationAndScanResults acquireLocation()
	{
		// wait for previous scan to timeout
		long waitSeconds = preferences.getApScanRetryInterval();
		locationProvider.waitBeforeRetry(waitSeconds);

		long timeout = AppPreferences.getWaitTimeout();
		long ttffOverride = AppPreferences.getConnectTimeout();
		float accuracy = preferences.getRequiredAccuracyMeters();
		int accuracyMarginPercent = AppPreferences.getAccuracyMarginPercent();

		// Fast fixes are always allowed in release mode; otherwise the test-mode preference
		// decides.
		boolean canBypassWaitTime = (AppMode.isRelease() ? true : AppPreferences.isTestMode());

		LocationAndScanResults data;
		if (isForceConnectPending())
		{
			data = new LocationAndScanResults();
		}
		else
		{
			Logger.info(LOG_TAG, "  Getting Location. (Required Accuracy:", Float.toString(accuracy), "m or Timeout:", Long.toString(timeout), "ms)");
			locationProvider.setFastFix(canBypassWaitTime);  
			onEvent("Getting Location...");
			setWifiState(true, false); // Turn on wifi to speed-up the Location Detection

			data = locationProvider.getLocation(timeout, Long.valueOf(ttffOverride), accuracy, accuracyMarginPercent);
			Logger.debug(LOG_TAG,"Location Retrieved: ", data.toString());

			onEvent("Processing Location");

			// A cancelled or timed-out fix comes back with fix type Unknown and is logged as such;
			// callers check isKnown() and isLowAccuracy() on it.
			if (isShutdownRequested())
				Logger.info(LOG_TAG, "      Service Shutdown Request Detected");
			else if(data.getFixType() == Precision.Unknown)
			{
				Logger.info(LOG_TAG, "      Location Detection Timed-Out/Cancelled.");
			}
			else
			{
				Logger.info(LOG_TAG, "      Received location ", data.toString(), ". Elapsed Time(ms) = ", Long.toString(locationProvider.getLastDuration()));
			}
		}
		return data;
	}

	
	/**
	 * Server lookup with blocked APs removed. It returns null rather than an empty table, so
	 * callers test only for null.
	 */
	private APTable fetchUAccessApsFiltered(PreciseLocation location, APTable blockedAPs, boolean removeUnsecure)
	{
		APTable requestTable = requestUAccessAps(location, removeUnsecure);
		if (requestTable != null)
		{
			int blockAPs = AccessPointTables.removeAllFrom(requestTable, blockedAPs);
			if (blockAPs > 0)
				Logger.info(LOG_TAG, "      Removed ", Integer.toString(blockAPs), " Blocked AP", pluralSuffix(blockAPs), " from retrieved UAccess List.");			
			if (requestTable.size() == 0)
				requestTable = null;
		}
		return requestTable;
	}


	/**
	 * Asks the server within a wide radius, then trims the result to the proximity radius. For
	 * example, a radius of 5280 with an accuracy of 40 searches 5320, and a proximity of 300 then
	 * trims to 340. Any exception yields null.
	 */
	private APTable requestUAccessAps(PreciseLocation location, boolean removeUnsecure) 
	{
		String URL = AppPreferences.getServicesUrl();
		String apiKey = AppPreferences.getAppKey();
		long radius = AppPreferences.getFeetPerMile();
		long minimumMovement = preferences.getRemainingRadius();
		long historyInterval = AppPreferences.getHourMillis();	// History Interval
		Precision defaultPrecision = AppPreferences.getDefaultPrecision();
		Integer defaultAccuracy = AppPreferences.getDefaultAccuracy();
		String authToken = preferences.getAuthId();
		boolean getInfraMode = AppPreferences.isAlwaysEnabled();
		
		long accuracy;
		if (location.hasAccuracy())
			accuracy = location.getAccuracy().intValue(); 
		else
			accuracy = 0L;
		long searchRadius = radius + accuracy;
		
		APTable uAccessDbAPs;
		try {
			AccessPointClient client = new AccessPointClient(URL, apiKey, authToken, this);
			uAccessDbAPs = client.fetchAccessPoints(context, location, (int) accuracy, searchRadius, minimumMovement, historyInterval, defaultPrecision, defaultAccuracy.intValue(), getInfraMode);		
		}
		catch (UAccessException e) 
		{
			Logger.error(LOG_TAG, "      Caught UAccessDbRequestException!");
			uAccessDbAPs = null;
		}
		catch (Exception e)
		{
			Logger.error(LOG_TAG, "      Caught Exception : ", e);
			uAccessDbAPs = null;
		}    		

		if (uAccessDbAPs == null)
		{
			Logger.info(LOG_TAG, "      No UAccess AP's retrieved within modified search radius of ", Long.toString(searchRadius), "ft (", Long.toString(radius), " + ", Long.toString(accuracy), ") from ", location.toString(), ". Restarting Workflow.");
			uAccessDbAPs = null;
		}
		else
		{    			
			// Under secure-only, entries without a passphrase are dropped before anything is
			// counted.
			if (removeUnsecure)
			{
				int removeCt = AccessPointTables.removeWithoutPassphrase(uAccessDbAPs);
				Logger.info(LOG_TAG, "      Removed ", Integer.toString(removeCt), " open access points due to Secure-Only preference.");
			}
    		
			int numBroadcast = AccessPointTables.countBroadcast(uAccessDbAPs);
			Logger.info(LOG_TAG, "      There are ", Integer.toString(uAccessDbAPs.size()), " UAccess AP's within modified search radius of ", Long.toString(searchRadius), " ft (", Long.toString(radius), " + ", Long.toString(accuracy), ") including ", Integer.toString(numBroadcast), " POIs");
			// The POIs are logged twice: with distances from the fix before trimming, then without
			// distances after trimming, when the table may already be null.
			logPoiDetails(location, uAccessDbAPs);
			
			// Remove out-of-radius APs from the retrieved list
			long proximityRadius = preferences.getProximityRadius();
			long poiRadius = proximityRadius + accuracy;
			AccessPointTables.removeOutsideRadius(uAccessDbAPs, location, poiRadius);
			int numBroadcastAfter = AccessPointTables.countBroadcast(uAccessDbAPs);
			
			Logger.info(LOG_TAG, "      Found ", Integer.toString(uAccessDbAPs.size()), " UAccess AP's within modified proxmity radius of ", Long.toString(poiRadius), " ft. (", Long.toString(proximityRadius), " + ", Long.toString(accuracy), ") including ", Integer.toString(numBroadcastAfter), " POIs");
			if (uAccessDbAPs.size() == 0)
				uAccessDbAPs = null;
			logPoiDetails(null, uAccessDbAPs);
		}

		return uAccessDbAPs;
	}


	/**
	 * Logs only broadcast entries, numbered from 1, with passphrases masked. A distance is added
	 * when both locations are present, and a null table logs nothing.
	 */
	private void logPoiDetails(PreciseLocation location, APTable table)
	{
		if (table != null)
		{
			int index = 0;
			for (AccessPointInfo ap : table.values())
			{
				if (AccessPointTables.isBroadcast(ap.getMacAddress()))
				{
					PreciseLocation loc = ap.getLocation();
					String passphrase = ap.getPassphrase() == null ? "" : "********";

					index = index + 1;    			    					    				
					if (location != null && loc != null)
					{
						int distance = (int)GeoDistance.distanceFeetBetween(location, loc);
						Logger.info(LOG_TAG, "          POI #", Integer.toString(index), ": [", ap.getSsid(), "]  Distance:", Integer.toString(distance), " ft.  Passphrase:[", passphrase, "]");
					}
					else
					{    						
						Logger.info(LOG_TAG, "          POI #", Integer.toString(index), ": [", ap.getSsid(), "]   Passphrase:[", passphrase, "]");    						
					}
				}
			}
		}
	}


	/**
	 * Returns null when no scan could be performed, for example in airplane mode.
	 */
	private APTable scanForAccessPoints(boolean sneakPeek)
	{
		onEvent(sneakPeek ? "Sneak-Peak..." : "Searching...");
		APTable scan = wifiManager.scanAccessPoints();
		if (scan == null)
		{
			Logger.info(LOG_TAG, "      Scan could not be performed. Device may have Airplane Mode enabled.");
		}

		return scan;
	}

	
	/**
	 * Used around the network restore in shutdown(); while suspended, disableWifiIfAllowed() keeps
	 * the radio on.
	 */
	public void suspendWifiControl()
	{
		synchronized(stateLock)
		{
			wifiWanted = false;
		}
	}

	
	/**
	 * Restores control and, under the same lock, turns the radio off when the service last asked
	 * for off but the radio is on.
	 */
	public void resumeWifiControl()
	{
		synchronized(stateLock)
		{
			wifiWanted = true;
			if(!wifiStateExpected && !wifiManager.isWifiDisabled())
			{
				Logger.info(LOG_TAG, ">> Last Wifi state requested by service is OFF, but it is currently on. Turning OFF now.");
				setWifiState(false, false);
			}
		}
	}

	
	private boolean isWifiWanted()
	{
		boolean wanted;
		synchronized (stateLock)
		{
			wanted = wifiWanted;
		}
		return wanted;
	}

	
	private boolean isShutdownRequested()
	{
		boolean result;
		synchronized(shutdownRequested)
		{
			result = shutdownRequested;
		}
		return result;
	}

	
	/**
	 * Reads the flag under the same lock that connectToAccessPoint() and the injection step use to
	 * write it.
	 */
	private boolean isForceConnectPending()
	{
		boolean result;
		synchronized(forceConnectLock)
		{
			result = forceConnectPending;
		}
		return result;
	}
	

	/**
	 * Raises the cancel flag on every wait the workflow can be blocked in. resetWaits() must clear
	 * them before the next wait, or it returns at once. The travel wait and the policy wait are
	 * not reset there. Both are synchronized, so a workflow woken by the first cancels cannot reset
	 * before the last ones are raised.
	 */
	private synchronized void abortWaits()
	{
		Logger.info(LOG_TAG, "Aborting all waits");
		
		// Abort motion detection wait
		if (motionDetector != null)
			motionDetector.stopWait();

		if (locationProvider != null)
			locationProvider.cancelRequest();

		// Allow scan to be aborted.
		if (wifiManager != null)
			wifiManager.onScanResultsAvailable();

		// Abort connection attempt in progress
		if (connectionManager != null)
			connectionManager.cancel();

		ConnectionMonitor.getInstance().cancel();
		
		if (travelDetector != null)
			travelDetector.cancelWait();
		
		synchronized (sleepLock)
		{    		
			if (wakeupWaiting)
				sleepLock.notify();    		
		}
		
		policyChecker.releaseWaitingUser();
	}


	/**
	 * Clears the cancel flags raised by abortWaits() on five of its targets. It runs at the
	 * force-connect injection step, before the forced connect and monitor calls.
	 */
	private synchronized void resetWaits()
	{
		if (motionDetector != null)
			motionDetector.clearStop();
		if (locationProvider != null)
			locationProvider.clearCancel();
		if (wifiManager != null)
			wifiManager.resetScanComplete();
		if (connectionManager != null)
			connectionManager.clearCancel();
		ConnectionMonitor.getInstance().clearCancel();
	}


	/**
	 * Must be called from a thread other than the workflow thread, because it polls until that
	 * thread has exited. In order, it raises the flag, cancels the waits, stops the helper
	 * threads, forgets the last uAccess network, waits for exit, restores the networks, sets the
	 * radio and broadcasts the stop.
	 */
	public void shutdown() 
	{
		onEvent("Shutting Down...");
		Logger.info(LOG_TAG, "uAccess Service Shutdown Request Received");
		synchronized(shutdownRequested)
		{ 			
			shutdownRequested = true; 
		}

		abortWaits();

		if(blockedInternetThread != null && blockedInternetThread.isAlive())			
			blockedInternetThread.requestShutdown();
		// cacheUpdater and wifiManager are created in initComponents() on the workflow thread, so
		// this expects run() to have got that far.
		cacheUpdater.cancel();

		// Check whether last "active" AP is uAccess AP and then delete it. 
		AccessPointInfo lastConnectedAp = getConnectedAccessPoint();
		if (lastConnectedAp != null && lastConnectedAp.getAccessMode().isUAccess())
		{
			int networkId = ConnectionMonitor.getInstance().getMonitoredNetworkId();
			Logger.info(LOG_TAG, "Last connected AP was a uAccess AP. Removing [", lastConnectedAp.getSsid(), "]  ID=", Integer.toString(networkId));
			removeUAccessNetwork(networkId);
		}
		else
		{
			Logger.info(LOG_TAG, "Last connected AP was not a uAccess AP. Leaving...");
		}
 
		// Polls every 100 ms; cancelled waits let the workflow thread reach the end of run().
		while(isAlive())
		{
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {}
		}		

		// Suspend WiFi controlling so we can disable all networks, then re-enable.
		suspendWifiControl();
		restoreWifiAfterShutdown();
		wifiManager.enableAllNetworks(); 
		resumeWifiControl();

		wifiManager.logCacheStatus();

		// The stored choice: the Quit screen stores it and stops the service without pushing it.
		if (new AppPreferences(context).isKeepWifiOnUponQuit())
		{
			// The radio's final state comes from the stored quit preference, not from the state
			// the service last requested.
			setWifiState(true, false); // leave wifi turned on after uAccess service exits
		}
		else
		{
			setWifiState(false, false);
		}
		broadcastRunState(false);
	}


	/**
	 * The log label falls back to an invalid-id text when no configuration exists for the id. A
	 * failed removal logs the current connection, or that no connection remains.
	 */
	private void removeUAccessNetwork(int networkId)
	{
		String ssidIn = "(Invalid Network ID: " + networkId + ")";
		WifiConfiguration config = wifiManager.getConfigByNetId(networkId);
		if (config != null)
			ssidIn = config.SSID;
		
		Logger.info(LOG_TAG, "              Disconnecting from and removing uAccess AP from WiFi Manager. ID=", Integer.toString(networkId), "  SSID: [", ssidIn, "]");
		if (!wifiManager.forgetNetwork(networkId))
		{
			Logger.warn(LOG_TAG, "              Removal FAILED!");

			WifiInfo connectedNetwork = wifiManager.getCurrentConnection();
			if (connectedNetwork != null)
			{
				Logger.warn(LOG_TAG, "              Currently Connected To ID:", Integer.toString(connectedNetwork.getNetworkId()), "  SSID:[", connectedNetwork.getSSID(), "]");
			}
			else
			{
				Logger.warn(LOG_TAG, "              No longer connected.");
			}
		}    		
	}


	/**
	 * Skipped while the sleep policy disallows WiFi; otherwise uAccess configurations are removed
	 * with the radio expected on.
	 */
	private void restoreWifiAfterShutdown()
	{
		if (!isWifiSleepDisallowed())
		{
			setWifiStateExpected(true);
			wifiManager.removeUAccessNetworks();
		}
	}


	/**
	 * Non-uAccess networks are only disabled, so the user's own saved configuration remains.
	 */
	private void disableNetwork(int networkId)
	{
		String ssidIn = "(Invalid Network ID: " + networkId + ")";
		WifiConfiguration config = wifiManager.getConfigByNetId(networkId);
		if (config != null)
			ssidIn = config.SSID;
		
		Logger.info(LOG_TAG, "              Disabling non-uAccess AP in WiFi Manager. ID=", Integer.toString(networkId), "  SSID: [", ssidIn, "]");
		if (!wifiManager.disableNetwork(networkId))
		{
			Logger.warn(LOG_TAG, "              Disable FAILED!");
		}
	}


	/**
	 * Requests a connection to the given access point and aborts all current waits.
	 * @param targetAccessPoint
	 * @return Always true.
	 */
	public boolean connectToAccessPoint(AccessPointInfo targetAccessPoint)
	{
		MacAddress mac = targetAccessPoint.getMacAddress(); 
		String macString = (mac != null) ? " [" + mac.toString() + "]" : "";
		Logger.info(LOG_TAG, "connectToAccessPoint(", targetAccessPoint.getSsid(), macString, ") request received");

		// The flag and the AP are set together before the waits are aborted, so the woken workflow
		// finds a complete request.
		synchronized(forceConnectLock)
		{
			forceConnectPending = true;
			forcedAccessPoint = targetAccessPoint;
		}
		abortWaits();
		return true;
	}


	public APTable getCachedAps()
	{
		return AccessPointClient.getCachedTable();
	}


	public int getCurrentNetworkId()
	{
		return ConnectionMonitor.getInstance().getMonitoredNetworkId();
	}


	/**
	 * Synchronized with setConnectedAccessPoint() through connectedApLock, so other threads such
	 * as shutdown() read a consistent value.
	 */
	public AccessPointInfo getConnectedAccessPoint()
	{
		synchronized(connectedApLock)
		{
			return connectedAccessPoint;
		}
	}


	private void setConnectedAccessPoint(AccessPointInfo ap)
	{
		synchronized(connectedApLock)
		{
			connectedAccessPoint = ap;
		}
	}


	/**
	 * True whenever no connect attempt is running, including between passes.
	 */
	public boolean isNotConnectingToAp()
	{
		boolean result;
		synchronized(connectLock)
		{
			result = !connecting;
		}

		return result;
	}


	/**
	 * Only a guest-mode pass has its motion wait cut short, so the next pass starts sooner and
	 * re-reads the login state.
	 */
	public void onAuthenticatedAccessRequested() {
		Logger.info(LOG_TAG, "** Request to change to Authenticated Access received **");
		if (motionDetector != null) {
			// If current workflow is in "Guest Mode", then explicitly cancel the motion detector.
			if(guestMode)
			{
				Logger.info(LOG_TAG, "   Current workflow running in guest mode. Cancelling motion detection.");
				motionDetector.stopWait();
			}
			else // Current workflow is already running in "Authenticated Mode".
			{
				Logger.info(LOG_TAG, "   Current workflow running in authenticated mode. Ignoring request.");
			}
			
		}		
	}

	/**
	 * The motion wait is stopped only while the connection monitor is not waiting.
	 */
	public void onDeviceUnblocked()
	{
		Logger.info(LOG_TAG, "Device Unblock request received.");
		if(!ConnectionMonitor.getInstance().isWaiting() && motionDetector != null)
			motionDetector.stopWait();
	}
	
	/**
	 * Logged out means the auth id is null or empty.
	 */
	private boolean isUserLoggedOut() // Determine whether user has logged in or not.
	{
		String auth = preferences.getAuthId();
		if (auth == null || auth.length() == 0)
			return true;
		else
			return false;		
	}


	/**
	 * 1 gives ""; 0 or 2 gives "s".
	 */
	private String pluralSuffix(int number)
	{
		return ((number == 1) ? "" : "s");
	}
	
	/**
	 * Builds one debug line in which each AP appears as {[ssid]/[mac]/[rssi]}.
	 */
	private void logScanResults(APTable scan)
	{
		if (scan != null)
		{
    		StringBuilder logMessage;
    		Iterator<AccessPointInfo> i = scan.values().iterator();
    	
    		logMessage = new StringBuilder();
    		logMessage.append("        ");
    		AccessPointInfo ap;
    		while (i.hasNext())
    		{
    			ap = i.next();
    			logMessage.append("{[");
    			logMessage.append(ap.getSsid());
    			logMessage.append("]/[");
    			logMessage.append(ap.getMacAddress().toString());
    			logMessage.append("]/[");
    			logMessage.append(ap.getRssi());
    			logMessage.append("]}  ");

    		}
    		Logger.debug(LOG_TAG, logMessage.toString());
  		
		}    		
	}
	
	/**
	 * Every call stores the state, writes it to the database and broadcasts it. The disconnect
	 * flag and, when present, the collected AP travel as extras.
	 */
	public void broadcastTosBlockState(boolean state, boolean disconnectState, APCollectorInfo collectedAccessPoint) {
		if(lastTosBlockState == null || state == lastTosBlockState)
		{
		}
		// Save the new state, either for the first time or updated from old.
		lastTosBlockState = state;
		updateTosBlockInDb(state);
		Intent intent = new Intent("com.garmevik.uAccess.TOS_BLOCK_UPDATE");
		intent.putExtra("com.garmevik.uAccess.CurrentTosBlockState", state);
		intent.putExtra("com.garmevik.uAccess.ClearBlockDueToDisconnect", disconnectState);
		if(collectedAccessPoint != null)
			intent.putExtra("com.garmevik.uAccess.CurrentConnectedApInfo", collectedAccessPoint);
		context.sendBroadcast(intent);
	}
	
	/**
	 * A repeated value is neither stored nor broadcast. A false value always also broadcasts a
	 * cleared block state, so a disconnect resets the block indicator.
	 */
	public void broadcastConnectState(boolean state) {
		boolean broadcast = true;
		if(lastConnectState == null) // lastConnectState is initialized as null and only set here.
			broadcast = true; // First-State caught.
		else if (state == lastConnectState) // Same state IS passed!
			broadcast = false;
		
		if (broadcast)
		{
			// This is an update, so save the new status and broadcast.
			lastConnectState = state;
			updateConnectStateInDb(state);
			Intent intent = new Intent("com.garmevik.uAccess.CONNECT_STATE_UPDATE");
			intent.putExtra("com.garmevik.uAccess.CurrentConnectState", state);
			context.sendBroadcast(intent);
		}
		
		if(state == false)
			broadcastTosBlockState(false, true, null);
	}
	
	/**
	 * Writes and broadcasts on every call. When stopping, it also reports the link as down and
	 * posts a stopped status.
	 */
	public void broadcastRunState(boolean state) {
		updateRunStateInDb(state);
		Intent intent = new Intent("com.garmevik.uAccess.SERVICE_RUN_STATE_UPDATE");
		intent.putExtra("com.garmevik.uAccess.CurrentRunState", state);
		context.sendBroadcast(intent);
		if (!state)
		{
			broadcastConnectState(false);
			onEvent("Service Stopped");
		}
	}

	/**
	 * Null is ignored. Every other status is stored in the database and broadcast, and one of the
	 * listener callbacks leads here.
	 */
	@Override
	public void onEvent(String status) {
		if (status != null)
		{
			updateStatusInDb(status);
			Intent intent = new Intent("com.garmevik.uAccess.SERVICE_STATUS_UPDATE");
			intent.putExtra("com.garmevik.uAccess.CurrentStatus", status);
			context.sendBroadcast(intent);
		}
	}
	
	public void broadcastSsid(String ssid) {
		if (ssid != null)
		{
			updateSsidInDb(ssid);
			Intent intent = new Intent("com.garmevik.uAccess.SSID_UPDATE");
			intent.putExtra("com.garmevik.uAccess.CurrentSSID", ssid);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Does nothing without a current connection.
	 */
	private void updateIpAddress()
	{
		WifiInfo connectedNetwork = wifiManager.getCurrentConnection();
		if(connectedNetwork != null)
			onEvent(IpAddressFormatter.format(connectedNetwork.getIpAddress()));
	}
	
	/**
	 * The five database writers share one pattern: open, write, close. A SQLException leaves
	 * success false, which is only logged as a warning.
	 */
	private boolean updateTosBlockInDb(boolean tosBlocked) {
		boolean success = false;
		UAccessDatabase db = new UAccessDatabase(context);
		StatusTable t = new StatusTable(db);
		try {
			db.openWritable();
			success = t.setTosBlocked(tosBlocked);
			db.close();
		} catch (SQLException e) {
		}
		if(!success)
			Logger.warn(LOG_TAG, "Failed to update status in DB");					
		return success;
	}	
	
	private boolean updateRunStateInDb(boolean status) {
		boolean success = false;
		UAccessDatabase db = new UAccessDatabase(context);
		StatusTable t = new StatusTable(db);
		try {
			db.openWritable();
			success = t.setRunning(status);
			db.close();
		} catch (SQLException e) {
		}
		if(!success)
			Logger.warn(LOG_TAG, "Failed to update status in DB");					
		return success;
	}

	private boolean updateConnectStateInDb(boolean status) {
		boolean success = false;
		UAccessDatabase db = new UAccessDatabase(context);
		try {
			db.openWritable();
			StatusTable t = new StatusTable(db);
			success = t.setConnected(status);
			db.close();
		} catch (SQLException e) {
		}
		if(!success)
			Logger.warn(LOG_TAG, "Failed to update status in DB");					
		return success;
	}

	private boolean updateStatusInDb(String statusString) {
		boolean success = false;
		String status = statusString == null ? "" : statusString;
		UAccessDatabase db = new UAccessDatabase(context);
		StatusTable t = new StatusTable(db);
		try {
			db.openWritable();
			success = t.setSvcStatus(status);
			db.close();
		} catch (SQLException e) {
		}
		if(!success)
			Logger.warn(LOG_TAG, "Failed to update status in DB");					
		return success;
	}
	
	private boolean updateSsidInDb(String ssid)
	{
		boolean success = false;
		String s = ssid == null ? "" : ssid;
		UAccessDatabase db = new UAccessDatabase(context);
		StatusTable t = new StatusTable(db);
		try{
			db.openWritable();
			success = t.setSsid(s);
			db.close();
		}catch(SQLException e){}
		
		if(!success)
			Logger.warn(LOG_TAG, "Failed to update SSID in DB");
		return success;
	}

	
	/**
	 * Each call starts a sanitizer thread, then collects the AP when one is given.
	 */
	public void onConnectionAvailable(APCollectorInfo connectedAccessPoint) {
		Logger.debug(LOG_TAG, "WiFi connection to back-end server now available.");		
		startSanitizer();
		if (connectedAccessPoint != null)
		{
			Logger.debug(LOG_TAG, "onUnblockedConnection(): Received connected AP: [", connectedAccessPoint.getName(), "]");
			collectApInfo(connectedAccessPoint);
		}
	}
	
	/**
	 * A new sanitizer thread is started on every call, but only for a logged-in user.
	 */
	private void startSanitizer() {
 		String baseURL = AppPreferences.getServicesUrl();
		String auth = preferences.getAuthId();
		String apiKey = AppPreferences.getAppKey();
		if (auth != null && auth.length() > 0)
		{
			Logger.debug(LOG_TAG, "Starting sanitizer");
			CleanSweepThread sanitizer = new CleanSweepThread(context, baseURL, apiKey, auth); 
			sanitizer.start();			
		}
		else
		{
			Logger.info(LOG_TAG, "User Not Logged In. Skipping Sanitizer.");
		}
	}
	
	/**
	 * Returns 0 when the database cannot be read.
	 */
	private int countCollectedAps() {
		int count = 0;
		UAccessDatabase db = new UAccessDatabase(context);
		ApCollectorTable table = new ApCollectorTable(db);
		try {
			db.openReadable();
			count = table.countActiveAps();
			db.close();
		} catch(SQLException e) {
		} 
		return count;
	}

	
	/**
	 * Replaces the uploader field with a new uploader thread on every call. A null callback and
	 * null results are passed when an automatic upload triggers it.
	 */
	public void uploadCollectedAps(
		Callback callback, 
		boolean uploadCurrentAp, 
		AchievementUploadResult results) {
	
		String baseURL = AppPreferences.getServicesUrl();
		String apiKey = AppPreferences.getAppKey();
		String auth = preferences.getAuthId();
		
		AchievementClient client = new AchievementClient(baseURL, auth, apiKey);
		uploader = new ApUploader(client, collector, callback, uploadCurrentAp, results);		
		try {
			Logger.info("APCollector", "Starting AP Uploader thread.");
			uploader.start();
		}
		catch (IllegalThreadStateException e) {
			Logger.info("APCollector", "ApCollector Uploader is already running.");
		}
	}	

    
    /**
     * Each policy helper queries the gate anew, so every check reflects the current screen state
     * and preferences.
     */
    private WifiDecision getPolicy()
    {
    	boolean screenOffBlock = preferences.isScreenOffPolicy();
    	return policyChecker.checkConnection(context, screenOffBlock);
    }
    
    private boolean isSbiDisallowed()
    {
    	boolean screenOffBlock = preferences.isScreenOffPolicy();    	
		return policyChecker.checkConnection(context, screenOffBlock) == WifiDecision.DISALLOWED_SBI; 
    }

    private boolean isWifiSleepDisallowed()
    {
    	boolean screenOffBlock = preferences.isScreenOffPolicy();    	
		return policyChecker.checkConnection(context, screenOffBlock) == WifiDecision.DISALLOWED_WIFI_SLEEP_POLICY; 
    }

   
    /**
     * Holds the thread awaiting the WifiSleepPolicy to allow connections.
     */
    private boolean awaitSleepPolicyWakeup()
    {
    	// The screen-off flag is false here, so only the sleep policy can hold this wait.
    	return policyChecker.waitForConnection(context, false);
    }
    
    /**
     * Waits for the connection policy to allow connections, reporting the configured delay as status.
     */
    private boolean waitForPolicyDelay()
    {
    	// The status shows the configured delay in seconds; for example, 60000 ms shows "60 sec.
    	// wait...". The gate's result becomes justWaited in runWorkflow.
    	boolean screenOffBlock = preferences.isScreenOffPolicy();
    	
    	onEvent(preferences.getLongDelay() / 1000 + " sec. wait...");
    	
    	boolean interrupted = policyChecker.waitForConnection(context, screenOffBlock);
    	
    	onEvent("Wait Complete");
    	return interrupted;
    }
    
    /**
     * A successful ping clears the block state. A failed one sets it and starts the updater
     * thread, with an optional notification, unless a shutdown or force-connect is pending.
     */
    private boolean handleBlockedInternet(APCollectorInfo collectedAccessPoint)
    {
		boolean internetAvailable;
		// Test whether an internet connection is available
		String pingUrl = AppPreferences.getPingUrl();

		if(new PingClient(pingUrl).ping())
		{
			broadcastTosBlockState(false, false, collectedAccessPoint);
			internetAvailable = true;
		}
		else
		{
			Logger.info(LOG_TAG, "          Internet access is blocked at this AP");
			if(!isShutdownRequested() && !isForceConnectPending())
			{
				broadcastTosBlockState(true, false, collectedAccessPoint);
				blockedInternetThread = new BlockedInternetUpdater(context, pingUrl, collectedAccessPoint);
				try{
					blockedInternetThread.start();
				}catch(IllegalThreadStateException e){ Logger.info(LOG_TAG, "              Blocked Internet Thread is already running."); }

				if(preferences.isBlockedNotification()){
					String name = collectedAccessPoint.getName();
					NotificationHelper.showBlockedInternetNotification(context, name, preferences);
					Logger.info(LOG_TAG, "          Post blocked internet notification!");
				}
			}
			internetAvailable = false;
		}
		return internetAvailable;
    }
    
    /**
     * Only entries whose description equals the open-security value are collected. An upload
     * starts once the stored count reaches the threshold; for example, a threshold of 10 triggers
     * at 10.
     */
    private void collectApInfo(APCollectorInfo collectedAccessPoint)
    {
		if (preferences.isDataCollectionEnabled())
		{
			if(collectedAccessPoint.getDescription().equals(WifiAccessPointManager.openSecurity))
				collector.collect(collectedAccessPoint);

			int collectedAps = countCollectedAps();
			Logger.info("APCollector", "Current collected AP Count: ", Integer.toString(collectedAps), "  UploadThreshold: ", Integer.toString(preferences.getAutoUploadThreshold()));
			if (collectedAps >= preferences.getAutoUploadThreshold()) 
			{
				uploadCollectedAps(null, false, null);
			}
		}
		else
		{
			Logger.info("APCollector", "AP Collection is Disabled.");
		}
    }    
    
    /**
     * Looks the MAC address up in the table that AccessPointClient holds. Returns null when there
     * is no table, no MAC, or no match.
     */
    private AccessPointInfo findAccessPointByAddress(MacAddress mac)
    {
    	AccessPointInfo server = null;
    	APTable fromServer = AccessPointClient.getCachedTable();
    	if (fromServer != null && mac != null)
    		server = fromServer.get(mac);
    	return server;
    }
    
    /**
     * Source 2 quality, built only when the server entry has a location with accuracy and an error
     * metric.
     */
    private LocationQuality uAccessQuality(AccessPointInfo serverAp)
    {
    	LocationQuality metricFromUAccessServer = null;   	
		if(serverAp != null && serverAp.getLocation() != null && serverAp.getLocation().hasAccuracy() && serverAp.getErrorMetric() != null)
		{			
			int errorMetric = serverAp.getErrorMetric().intValue();							
			metricFromUAccessServer = new LocationQuality(serverAp.getLocation(), errorMetric, 2);
			Logger.debug("APCollector","ErrMetric from uAccessDB: ", Integer.toString(errorMetric));
		}    
		return metricFromUAccessServer;
    }
    
    /**
     * The second argument receives the target's RSSI.
     */
    private LocationQuality serviceQuality(PreciseLocation fromGps, int rssi)
    {
    	LocationQuality metricFromTheService = null;
		if (fromGps != null && fromGps.hasAccuracy())
		{
			// A null metric means the service contributes no quality for this target.
			Integer priority = APCollector.computeErrMetric(fromGps, Integer.valueOf(rssi));
			if (priority != null)
			{
		    	metricFromTheService = new LocationQuality(fromGps, priority.intValue(), 1);
		    	Logger.debug("APCollector","ErrMetric from Service: ", priority.toString());
			}
		}
		return metricFromTheService;
    }

    /**
     * Collects the current AP only while linked to an open AP and a combined quality exists from
     * the latest attempt.
     */
    private void onCollectionEnabled()
    {
    	Logger.info("APCollector", "AP Collection got Enabled.");
    	if (wifiManager.isConnected() && connectedToOpenAp)
    	{
    		Logger.info("APCollector", "Currently connected to OPEN Access Point");
    		if (combinedQuality != null)
    		{
    			Logger.info("APCollector", "My Current Location Quality: Available.");
    			AccessPointInfo ap = wifiManager.getCurrentAccessPoint();
    			ap.setCapabilities(WifiAccessPointManager.openSecurity);
    			APCollectorInfo collectorInfo = new APCollectorInfo(ap, combinedQuality);
    			collector.collect(collectorInfo);
    		}
    	}
    }
	
    /**
     * Records the requested WiFi state and passes the request on to the WiFi manager.
     * @param enable Pass true to enable Wifi, pass false to disable.
     * @param forceEnable Passed on to the WiFi manager.
     * @return The result of the WiFi manager's request.
     */
    private boolean setWifiState(boolean enable, boolean forceEnable)
    {
    	// The expectation is recorded before the request, so resumeWifiControl() sees it even if
    	// the request fails.
    	setWifiStateExpected(enable);
    	return wifiManager.setWifiState(enable, forceEnable);
    }
    
    public void setWifiStateExpected(boolean isExpected)
    {
    	wifiStateExpected = isExpected;
    }

	public void onPreferenceChanged(String preference, PreferenceValue value)
	{
		// Keys the preferences object does not recognise are ignored. A data-collection policy
		// turned on, with the key matched case-insensitively, collects the current AP at once.
		if(preferences.isPreferenceKey(preference))
		{
			Logger.info(LOG_TAG, "Updating Preferences due to change in [", preference, "] to ", value.toString());
			preferences.applyPreference(preference, value);
			if (preference.equalsIgnoreCase("dataCollectionPolicy") && value.getBooleanValue())
				onCollectionEnabled();
		}
	}

	/**
	 * Gets the LocationQuality for the specified source value (0, 1 or 2).
	 * 
	 * @param source The category of source.
	 * @return The LocationQuality for the specified source, or null if there is not a value for that source.
	 */
	public LocationQuality getQualityForSource(int source)
	{ 
		// Any source other than 0, 1 or 2 yields null.
		LocationQuality q = null;
		switch(source)
		{
		case 0:
			q = activityQuality;
			break;
		case 1:
			q = serviceQuality;
			break;
		case 2:
			q = uAccessQuality;
			break;
		default:
			break;
		}
    	
		return q;
	}

	/**
	 * Null unless the current attempt had a service or activity quality; it is cleared after each
	 * attempt.
	 */
	public LocationQuality getCombinedLocationQuality(){
		return combinedQuality;
	}
}
