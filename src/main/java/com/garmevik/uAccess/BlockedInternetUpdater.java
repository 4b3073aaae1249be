package com.garmevik.uAccess;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;

import com.garmevik.database2.StatusTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.uAccess.webservice.PingClient;
import com.garmevik.util.Logger;

/**
 * Pings the server every 10 seconds until a ping succeeds or shutdown is requested. A ping success
 * clears the blocked-internet notification and the stored TOS block, and broadcasts the unblocked
 * state.
 */
public class BlockedInternetUpdater extends Thread{
	private static final String TAG = BlockedInternetUpdater.class.getSimpleName();
	private static Object classLock = new Object();
	private static boolean running = false;
	private static boolean shutdownRequested = false;
	private static boolean waitingForPing = true;
	private static Object pingLock = new Object();
	private Context context = null;
	private boolean pingSucceeded = false;
	private String pingUrl = null;
	private APCollectorInfo connectedApInfo;

	// Constructor
	public BlockedInternetUpdater(Context caller, String sPingUrl, APCollectorInfo apInfo) {
		synchronized(classLock) {
			context = caller;
			pingUrl = sPingUrl;
			connectedApInfo = apInfo;
		}
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName(TAG);
		super.run();
		Logger.logThreadId();
		Logger.info(TAG, " Started Blocked Internet Updater thread ...");
		// Only the updater that set running resets the shared flags when it ends.
		boolean owner = false;

		try {
			synchronized(classLock) {
				if (running) {
					Logger.info(TAG,"Blocked Internet Updater already running. Exiting...");
					return;
				}
				else {
					running = true;
					owner = true;
				}
			}
			  
	        do{
				synchronized(pingLock) {
					try {
						Logger.info(TAG," Waiting for Http Ping Request");
						waitingForPing = true;
						// Waits up to 10 s, or until requestShutdown() notifies, so the first ping
						// can come up to 10 s after start. A shutdown requested before the wait
						// skips it.
						if (!shutdownRequested) pingLock.wait(10000);
					}
					catch (InterruptedException ex) {
						
					}
					waitingForPing = false;
				}

				if (!shutdownRequested) {
					if (false) {  // FIXME: What is the purpose of this check???
						Logger.info(TAG," ###Ping already in progress. Skipping this request.");
					}
					else {
						Logger.info(TAG," Sending Http Ping to server...");
				        PingClient httpPingClient = new PingClient(pingUrl);
				        if (httpPingClient.ping()) {
				        	pingSucceeded = true;
				        	// Shutdown is checked again because the ping itself can take a long
				        	// time.
				        	if (!shutdownRequested) {
								Logger.info(TAG," Clearning notification and changing widget status");
								NotificationHelper.cancelBlockedInternetNotification(context);
								UAccessDatabase db = new UAccessDatabase(context);
								// A database failure is ignored, and the unblock broadcast is
								// still sent.
								try {
									db.openWritable();
									StatusTable table = new StatusTable(db);
									table.setTosBlocked(false);
									db.close();
								} catch (SQLException ex) {
								}
								// send up TosUnblocked intent to update the widget
				        		Intent intent = new Intent("com.garmevik.uAccess.TOS_BLOCK_UPDATE");
				        		intent.putExtra("com.garmevik.uAccess.CurrentTosBlockState", false);
				        		intent.putExtra("com.garmevik.uAccess.CurrentConnectedApInfo", connectedApInfo);
				        		context.sendBroadcast(intent);
				        	}
				        }
			        }
		        }
	        } while (!shutdownRequested && !pingSucceeded);
		} finally  {
			synchronized(classLock) {
				Logger.info(TAG,"Cleanup before exiting");
				context = null;
				pingUrl = null;
				// These are static fields, reset by their owner so that a later instance can run.
				if (owner) {
					running = false;
					shutdownRequested = false;
				}
			}
		}

		Logger.info(TAG,"Thread exiting.");
	}

	public void requestShutdown() {
		Logger.info(TAG,"*** Shutdown Received ***");
		
		synchronized(classLock) {
			shutdownRequested = true;
		}
		
		// The notify is sent only during the wait. Otherwise the flag is read after the current
		// ping, or before the next wait.
		synchronized(pingLock) {
			if (waitingForPing) {
				//Release lock to shutdown immediately
				pingLock.notify();
			}
		}	
	}
}
