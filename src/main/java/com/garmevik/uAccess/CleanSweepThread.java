/*
 * Runs a once-a-day key cleanup against the web service when the due time has passed. run() asks
 * shouldRunNow(), which turns the Wi-Fi MAC address, or a random number when no usable address
 * exists, into a time of day and compares it with the last run stored in the ControlTable. When
 * due, a WebServiceSync refreshes missing keys and removes deauthorized entries. Only a successful
 * removal stores the current time as the new last run, so a failed sweep is retried the next time
 * the thread is started.
 */
package com.garmevik.uAccess;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.garmevik.database2.ControlTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CleanSweepThread extends Thread {
	private String serviceUrl = null;
	private String apiKey = null;
	private String authToken = null;
	private Context context = null;
	
	public CleanSweepThread(Context context, String serviceUrl, String apiKey, String token) {
		this.serviceUrl = serviceUrl;
		this.apiKey = apiKey;
		authToken = token;
		this.context = context;
		
	}

	@Override
	public void run() {
		String TAG = "MrClean";
		Thread.currentThread().setName(TAG);
		Logger.debug(TAG, "Running");
		super.run();
		
		// When the sweep is not yet due the thread just ends; it has to be started again to check
		// later.
		if (shouldRunNow()) {
			Logger.debug(TAG, "Beginning Clean Sweep");
			WebServiceSync worker = new WebServiceSync(serviceUrl,apiKey, authToken);
			worker.refreshMissingKeys(context);
			// The outcome of refreshMissingKeys is not checked; only removeDeauthorized decides
			// whether this run is recorded.
			boolean success = worker.removeDeauthorized(context);
			if (success) {
				scheduleNextRun();
			}
		}
	}

	private boolean shouldRunNow () {
		String TAG = "MrClean";

		// Use the MAC address (if available) to determine a pseudo random check time
		int offset = getWifiOffset();
		
		Logger.debug(TAG, "Check Time Offset: ", Integer.toString(offset), " minutes from midnight");
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 

		
		// With no stored last run (null), nextRun stays at today's scheduled time, so the sweep
		// starts as soon as that time has passed today.
		Calendar lastRun = readLastRunTime();
		Calendar nextRun = getScheduledTime(offset);
		// Example: a last run at 22:10 with a scheduled time of 17:03 gives 17:03 on the following
		// day; the milliseconds come from the last run.
		if (lastRun != null) {
			// Next run is the day after the last run, at today's scheduled time of day
			Calendar nextAfterLast = (Calendar)lastRun.clone();
			nextAfterLast.add(Calendar.DATE, 1);
			nextAfterLast.set(Calendar.HOUR_OF_DAY, nextRun.get(Calendar.HOUR_OF_DAY));
			nextAfterLast.set(Calendar.MINUTE, nextRun.get(Calendar.MINUTE));
			nextAfterLast.set(Calendar.SECOND, nextRun.get(Calendar.SECOND));
			Logger.debug(TAG, "Based on last run at ", fmt.format(lastRun.getTime()), " and todays run time of ", fmt.format(nextRun.getTime()), ", next run is at ", fmt.format(nextAfterLast.getTime()));
			nextRun = nextAfterLast;
		}
		Calendar now = Calendar.getInstance();
		
		Logger.debug(TAG, "Next Run Time Scheduled For: ",fmt.format(nextRun.getTime()),"   Current Time: ",fmt.format(now.getTime()));
		
		if (now.getTimeInMillis() > nextRun.getTimeInMillis()) {
			return true;
		}


		
		Logger.debug(TAG, "Not time to run check yet.");

		return false;
	}
	
	private Calendar readLastRunTime () {
		UAccessDatabase db = new UAccessDatabase(context);
		db.openReadable();
		try {
			ControlTable tab = new ControlTable(db);
			return tab.getKeyCheckDate ();
		} finally {
			db.close();
		}

	}

	private boolean scheduleNextRun() {
		UAccessDatabase db = new UAccessDatabase(context);
		db.openWritable();
		try {
			ControlTable tab = new ControlTable(db);
			return tab.setKeyCheckDate(Calendar.getInstance());
		} finally {
			db.close();
		}

	}
	
	/**
	 * Returns minutes after midnight from 480 to 1319 (08:00 to 21:59): a MAC-based value when the
	 * connection reports an address, otherwise a random one.
	 */
	private int getWifiOffset() {
		String TAG = "MrClean";

		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);	
		WifiInfo connectionInfo = wm.getConnectionInfo();

		int result = 0;
		if (connectionInfo != null) {
			String macAddress = connectionInfo.getMacAddress();
			if (macAddress != null) {
				Logger.debug(TAG, "MAC Address: [", macAddress, "]");
				MacAddress mac = MacAddress.parseOrEmpty(macAddress);
				result = macCheckTime (mac);
			}
		}
		
		return adjustOffset(result);
	}
	
	/**
	 * A zero offset, whether from a missing MAC, an all-zero MAC or a value scaled down to zero,
	 * is replaced by a random one that is drawn again on every run.
	 */
	private int adjustOffset(int offset) {
		String TAG = "MrClean";
		
		if (offset==0) {
			offset = randomCheckTime();
		}
		Logger.debug(TAG, "Check Time Offset is ", Integer.toString(offset), " minutes.");

		// Add 8 hours to the offset
		offset += 8 * 60;
		return offset;
		
	}
	
	private int macCheckTime (MacAddress mac) {
		String TAG = "MrClean";
		long macAsLong = mac.toLong();
		int result = 0;
		if (macAsLong != 0) {
			// Take the low 10 bits and scale them to minutes within a 14 hour window.
			// This gives us a possible range of 1024 values. We only want 840. (14 hours)
			// So we need to adjust the value appropriately.
			long bitMask = 0x3FF; // All 1's for the low 10 bits.
			macAsLong &= bitMask; // Strip all but the low 10 bits.
			// Rotates the 10-bit value: the low 8 bits move up by two places and the top 2 bits
			// move to the bottom, so minutes stay within 0..1023. Example: 677 gives (165 << 2) +
			// 2 = 662.
			long minutes = (((macAsLong % 256) << 2) + (macAsLong >> 8));
			Logger.debug(TAG, "Raw minutes = ", Long.toString(minutes));
			Logger.debug(TAG, "Using MAC-Based Check Time");
			// Scales 0..1023 down to 0..838; 662 * 840 / 1024 truncates to 543, which adjustOffset
			// turns into 1023 minutes, that is 17:03.
			result = (int)((double)minutes * (double)840/(double)1024);
		}
		return result;
	}
	
	private int randomCheckTime() {
		String TAG = "MrClean";

		Logger.debug(TAG, "Using Random Check Time");
		// Random between 0 and 840 minutes
		double rnd = Math.random() * 14 * 60;
		return (int)rnd;
	}
	
	/**
	 * Today's midnight in the default time zone plus offset minutes; an offset of 1023 gives 17:03
	 * today.
	 */
	private Calendar getScheduledTime (int offset) {
		Calendar scheduledTime = Calendar.getInstance();
		scheduledTime.set(Calendar.HOUR_OF_DAY, 0);
		scheduledTime.set(Calendar.MINUTE, 0);
		scheduledTime.set(Calendar.SECOND, 0);
		scheduledTime.set(Calendar.MILLISECOND, 0);
		scheduledTime.add(Calendar.MINUTE, offset);
		return scheduledTime;

	}
}
