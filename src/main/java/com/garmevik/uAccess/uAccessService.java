/*
 * Background Android service that owns the access workflow thread and its helpers. onCreate()
 * builds ServicePreferences, a SleepController gate and the AccessWorkflowService thread that uses
 * both, then registers broadcast receivers; onDestroy() unregisters them and stops the debug
 * monitor and the workflow. Bound clients reach it through ServiceStub. As a Callback, it turns
 * upload results into toasts posted through its Handler, and it passes finished uploads on to
 * registered achievement listeners.
 */
package com.garmevik.uAccess;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.garmevik.datatypes.AchievementListener;
import com.garmevik.datatypes.AchievementUploadResult;
import com.garmevik.uAccess.ipc.Callback;
import com.garmevik.uAccess.ipc.ServiceUtilityStub;
import com.garmevik.uAccess.sleep.ConnectionGate;
import com.garmevik.uAccess.sleep.SleepController;
import com.garmevik.util.CrashReporter;
import com.garmevik.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class uAccessService extends Service implements Callback {
	AccessWorkflowService workflowThread = null;
	private BroadcastReceiver stateReceiver = null;
	private Boolean debugFlag = null;
	CacheUpdater cacheUpdater = null;
	static Object lock = new Object();
	Context serviceContext=null;
	private WifiMonitor debugThread = null;
	private ServicePreferences cacheHelper = null;
	ConnectionGate connectionGate = null;
	private ToastShower notifier = new ToastShower();
	/**
	 * Created together with the service object, so it posts to the looper of the thread that
	 * builds the service, the application's main thread, where toasts can be shown.
	 */
	Handler handler = new Handler();
	/**
	 * onUploadFinished() casts each entry to AchievementListener and iterates while holding the
	 * list's own monitor.
	 */
	List listeners=new ArrayList();
	final Object listenersLock = new Object();
	AchievementUploadResult uploadResult = new AchievementUploadResult();
	private BroadcastReceiver shutdownReceiver = new PowerdownReceiver(this);
	private BroadcastReceiver tosBlockReceiver = new UnblockedReceiver(this);
	private BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);
	private BroadcastReceiver scanResultReceiver = new ScanCountLogger(this);
	final Runnable notifyRunnable = new ScreenUnlockedRunnable( this);

    private final ServiceUtilityStub binder = new ServiceStub(this);

    public  Callback getService() {
    	return this;
    }



	@Override
	public void onCreate() {
		
        // Set as the default handler for every thread in the process, including the workflow and
        // debug threads started below.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter("UAccessSvc"));
		
		super.onCreate();
		Thread.currentThread().setName("uAccessSvcMain");
		Logger.info("uAccessSvcMain", "Creating New uAccess Service");
		Logger.logThreadId();

		synchronized (lock) {
			serviceContext = this;
			
		}

		BuildType mode = AppMode.getMode();
		if (mode == BuildType.DeveloperDebug) {
			Logger.debug("uAccessSvcMain", "Waiting for debugger to attach.");
			Debug.waitForDebugger();
		}
		
		startDebugMonitor();

		cacheHelper = new ServicePreferences (this);

		connectionGate = new SleepController(this, cacheHelper);
		
		if (workflowThread != null) {
			Logger.warn ("uAccessSvcMain", "Service Restarting. workflowThread already allocated!");
		}
		
		// The workflow thread receives cacheHelper and connectionGate, so both must be created before
		// it.
		workflowThread = new AccessWorkflowService (this, cacheHelper, connectionGate);
		workflowThread.start();
	      registerReceivers();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug("uAccessSvcMain", "Destroying Service");
		unregisterStateReceiver ();
		// All four receivers registered in onCreate() are removed here; unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		unregisterReceivers();
		
		stopDebugMonitor();
		stopWorkflow();
		Logger.info("uAccessSvcMain", "Shutdown Complete");

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String flagString = "";
		// Builds a readable flag list for the log, for example
		// "START_FLAG_RETRY|START_FLAG_REDELIVERY" when both bits are set, or "0" when neither is.
		if ((flags & Service.START_FLAG_RETRY) == Service.START_FLAG_RETRY) {
			flagString += "START_FLAG_RETRY";
		}
		if ((flags & Service.START_FLAG_REDELIVERY) == Service.START_FLAG_REDELIVERY) {
			if (flagString.length() > 0)
				flagString += "|";
			flagString += "START_FLAG_REDELIVERY";
		}
		if (flagString.length() == 0)
			flagString = "0";
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		} else {
			action = "[null]";
		}
		String TAG = "uAccessSvcMain";
		Logger.debug(TAG, "onStartCommand(", 
				action, 
				", ", flagString, ", ", Integer.toString(startId), ")");
		
		// The system passes a null intent when it restarts a sticky service after killing its
		// process.
		if (intent == null) {
			Logger.info("uAccessSvc", "-- OS Restarted Service --");
		}
		// The superclass decides the return value; this method only logs it.
		int result = super.onStartCommand(intent, flags, startId);
		String resultString = null;
		switch (result) {
		case Service.START_NOT_STICKY: {
			resultString = "START_NOT_STICKY";
			break;
		}
		case Service.START_STICKY_COMPATIBILITY: {
			resultString = "START_STICKY_COMPATIBILITY";
			break;
		}
		case Service.START_STICKY: {
			resultString = "START_STICKY";
			break;
		}
		case Service.START_REDELIVER_INTENT: {
			resultString = "START_REDELIVER_INTENT";
			break;
		}
		default: {
			resultString = new Integer(result).toString();
			break;
		}
		
		}
		Logger.debug(TAG, "onStartCommand() returning ", resultString);
		return result;
	}

	/**
	 * The server returns our stub on bind request.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug("uAccessSvcMain", "uAccessService.onBind()");
		// Only an intent whose action is this class's full name gets the binder. Any other action
		// gets null, so that client receives no interface.
		if (uAccessService.class.getName().equals(intent.getAction())) {
			return binder;
		}
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.debug("uAccessSvcMain", "onConfigurationChanged()");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.warn("uAccessSvcMain", "******* LOW MEMORY *******");
	}

	@Override
	protected void finalize() throws Throwable {
		Logger.debug("uAccessSvcMain", "Finalizing");
		super.finalize();
	}

	
	private void startDebugMonitor() {
		// WifiMonitor runs only in DeveloperDebug builds; stopDebugMonitor() interrupts it and
		// does nothing if it was never started.
		if (AppMode.getMode() == BuildType.DeveloperDebug) {
			debugThread  = new WifiMonitor (this);
			debugThread.start();			
		}
	}
	
	private void stopDebugMonitor() {
		if (debugThread != null) {
			debugThread.interrupt();
		}
	}

	/**
	 * The connection gate is shut down only while the workflow thread is still alive.
	 */
	final void stopWorkflow() {
		if (workflowThread != null &&
				workflowThread.isAlive()) {
			workflowThread.shutdown();
			
				connectionGate.shutdown();
			
		}
	}
	
	private void unregisterStateReceiver () {
		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
		}		
	}
	
    /**
     * Screen on/off and battery changes are delivered only to receivers registered at runtime.
     * TOS_BLOCK_UPDATE is the action that BlockedInternetUpdater broadcasts after a successful
     * ping.
     */
    private void registerReceivers() {
            registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

            IntentFilter intent = new IntentFilter (Intent.ACTION_SCREEN_OFF);
            intent.addAction(Intent.ACTION_SCREEN_ON);
            intent.addAction(Intent.ACTION_BATTERY_CHANGED);
            intent.addAction (Intent.ACTION_USER_PRESENT);
            registerReceiver(screenReceiver, intent);
            registerReceiver(tosBlockReceiver, new IntentFilter ("com.garmevik.uAccess.TOS_BLOCK_UPDATE"));	
            
            registerReceiver(scanResultReceiver, new IntentFilter ("android.net.wifi.SCAN_RESULTS"));	
    }
    
    private void unregisterReceivers() {
            unregisterReceiver(shutdownReceiver);
            unregisterReceiver(screenReceiver);	
    		unregisterReceiver(tosBlockReceiver);
    		unregisterReceiver(scanResultReceiver);
    }

	@Override
	public void onUploadFailed(final String message) {
		handler.sendEmptyMessage(1);
		// The text is set on the shared ToastShower, which is then posted, so the toast runs on
		// the handler's thread no matter which thread reports the failure.
		notifier.configure(getApplicationContext(),
		"Experiencing temporary problem uploading APs.\nPlease try again later");
		handler.post(notifier);
	}

	@Override
	public void onUploadSucceeded(int newCount, int enhanced) {
		// Follows the same pattern as onUploadFailed, with the new and enhanced AP counts in the
		// text.
		notifier.configure(getApplicationContext(),
			    "AP Upload Result: \n\n" +
			    		"NewAPs: " + newCount + "\n" +
			    		"EnhancedAPs: " + enhanced + "\n");
		handler.post(notifier);	
	}

	@Override
	public void onUploadFinished() {
		// A RemoteException from one listener is logged and the loop moves on, so the remaining
		// listeners are still notified.
		synchronized (listeners) {
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				AchievementListener listener = (AchievementListener)i.next();
				try {
					Logger.info("uAccessSvcMain", "Notifying Activity");
					listener.notifyAchievement();
				} catch ( RemoteException e) {
					Logger.warn("uAccessSvcMain", "Failed to notify listener ", e);
				}
			}
		}
	}
}
