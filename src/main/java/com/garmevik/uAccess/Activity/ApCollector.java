package com.garmevik.uAccess.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmevik.datatypes.AchievementListenerStub;
import com.garmevik.datatypes.ActivityScreen;
import com.garmevik.database2.ApCollectorTable;
import com.garmevik.database2.ControlTable;
import com.garmevik.database2.StatusTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.uAccess.AppPreferences;
import com.garmevik.uAccess.R;
import com.garmevik.uAccess.ipc.IServiceUtility;
import com.garmevik.uAccess.uAccessService;
import com.garmevik.util.ActivityLauncher;
import com.garmevik.util.Logger;

import java.util.Hashtable;

/**
 * Shows the AP counts kept in the local database. Its buttons upload the collected APs through the
 * background service or open the achievements list.
 */
public class ApCollector extends Activity implements View.OnClickListener {

	private UAccessDatabase dbHelper;
	private static Object lock= new Object();
	
	//display icons and text
	private TextView collectedCountText;
	private TextView newApCountText;
	private TextView enhancedApCountText;
	private ImageView uploadButton;
	private ImageView achievementsButton;
	
	Context context;
	
	ProgressDialog progressDialog;
	private AppPreferences prefStore;
	
	//Background service
	IServiceUtility uploadService = null;
	
	private ServiceConnection serviceConnection;
	
	// Callback for the service
	AchievementListenerStub serviceListener;
	
	//Handler for notifications
	Handler handler;
	
	/**
	 * uploadService starts out null, so the first upload request starts the service and binds to
	 * it rather than uploading.
	 */
	public ApCollector() {
		uploadService = null;
		serviceListener = new ApCollectorResultListener(this);
		handler = new ApCollectorHandler (this);
		serviceConnection = new ApCollectorServiceConnection(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ap_collector);
	
		// Connects this program to its database
		context = getApplicationContext();
		prefStore = new AppPreferences(context);
		
		dbHelper = new UAccessDatabase(context);
		
		collectedCountText = (TextView) findViewById(R.id.dbottomtext);
		// Each count opens and closes the database on its own. A database error shows 0.
		int recordCount = getRecordCount();
		collectedCountText.setText(Integer.toString(recordCount));

		newApCountText = (TextView) findViewById(R.id.vbottomtext);
		int newApCount = getNewApCount();
		newApCountText.setText(Integer.toString(newApCount));
		
		enhancedApCountText = (TextView) findViewById(R.id.ebottomtext);
		int enhancedApCount = getEnhancedApCount();
		enhancedApCountText.setText(Integer.toString(enhancedApCount));

		uploadButton = (ImageView) findViewById(R.id.buttonUpload);
		achievementsButton = (ImageView) findViewById(R.id.buttonAchievements);
		achievementsButton.setOnClickListener(this);
		
		// When nothing has been collected, the upload button is disabled and gets no click
		// listener.
		if (recordCount == 0)
			uploadButton.setEnabled(false);
		else
			uploadButton.setOnClickListener(this);

	}    // end onCreate 

	/**
	 * Any failure here is logged and ignored, including uploadService still being null. If
	 * unregisterCallback throws, unbindService is skipped. uploadService is dropped either way, so
	 * the next upload binds again and registers its listener.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		try {
			uploadService.unregisterCallback(serviceListener);
			unbindService(serviceConnection);
		} catch (Throwable t) {
			Logger.warn("ApCollector", "Failed to unbind from the service", t);
		}
		uploadService = null;
	}

	/**
	 * Asks the user whether to start collection. Yes goes to ApCollectorStartServiceListener and
	 * No to ApCollectorCancelListener.
	 */
	private void showStartServiceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.start_service_notification)
		.setPositiveButton("Yes", new ApCollectorStartServiceListener(this))
		.setNegativeButton("No", new ApCollectorCancelListener(this));
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();


	}
	
	/**
	 * Called after an upload. New and enhanced counts are read again, but the record count is
	 * set to 0 without a query.
	 */
	final void refreshCounts() {
		int enhancedApCount = getEnhancedApCount();	
		enhancedApCountText.setText(Integer.toString(enhancedApCount));
		
		int newApCount = getNewApCount();
		newApCountText.setText(Integer.toString(newApCount));
		
		collectedCountText.setText(Integer.toString(0));

		//Nothing is left to upload
		uploadButton.setEnabled(false);

	}
	
	/**
	 * When the service is not yet bound, this only starts and binds it, and no upload is requested
	 * on this call. Once it is bound, a cancelable progress dialog is shown and the service is
	 * asked to upload the collected APs. On a RemoteException the dialog is cancelled.
	 */
	final void startUpload() {
		Logger.info("ApCollector", "Requesting achievementUpload");
		
		if (uploadService == null) {
			// Start the background service process
			Intent intent = new Intent(uAccessService.class.getName()).setPackage("com.garmevik.uAccess");
			// The service is started first because bindService with flag 0 does not create it.
			startService(intent);
			Logger.info("ApCollector", "Service Started");
			bindService(intent, serviceConnection, 0);
		}
		else {
			progressDialog = ProgressDialog.show(this, "Uploading...", "Submitting APs", true);
			progressDialog.setCancelable(true);
			try {
				uploadService.uploadCollectedAps();
			} catch (RemoteException e) {
				Logger.error("ApCollector", "Error connecting to service");
				progressDialog.cancel();
			}
		}
	}
	
	
	/**
	 * Enhanced AP count, taken from ControlTable.getEnhancedApCount. Returns 0 on a database error.
	 */
	private int getEnhancedApCount() {
		try {
			dbHelper.openReadable();
			ControlTable control = new ControlTable(dbHelper);
			return control.getEnhancedApCount();
		} catch (SQLException e){
			Logger.error("ApCollector", "Problem with database ", e);
		} finally {
			dbHelper.close();
		}
		return 0;
	}
	
	/**
	 * New AP count, taken from ControlTable.getNewApCount. Returns 0 on a database error.
	 */
	private int getNewApCount() {
		try {
			dbHelper.openReadable();
			ControlTable control = new ControlTable(dbHelper);
			return control.getNewApCount();
		} catch (SQLException e){
			Logger.error("ApCollector", "Problem with database ", e);
		} finally {
			dbHelper.close();
		}
		return 0;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.apcollectormenu, menu);
	    return true;
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.collectorsettings:
	            Logger.info("ApCollector", "collectorsettings");
				ActivityLauncher.launchActivity(context, ActivityScreen.EditPreferences);
	            return true;
	        case R.id.collectorhelp:
	            Logger.info("ApCollector", "collectorhelp");
				ActivityLauncher.launchActivity(context, ActivityScreen.APCollectorHelp);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	
	/**
	 * Counts the collected (active) APs. A database error gives 0, which also disables upload
	 * in onCreate.
	 */
	private int getRecordCount(){
		int recordCount = 0;
		try {
			dbHelper.openReadable();
			
			ApCollectorTable act = new ApCollectorTable(dbHelper);
			recordCount = act.countActiveAps();
			Logger.info("ApCollector", "COUNT: ", Integer.toString(recordCount));
			return recordCount;
		} catch (SQLException e){
			Logger.error("ApCollector", "Problem with database ", e);
		} finally {
			dbHelper.close();
		}
		return recordCount;
	}
	
	@Override 
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.buttonUpload:
				// Upload runs only while collection is running. Otherwise the user is asked
				// whether to start the service.
				if (isCollectionRunning(context)) {
					startUpload();
				}
				else {
					showStartServiceDialog();
				}
				break;
			case R.id.buttonAchievements:
				ActivityLauncher.launchActivity(context, ActivityScreen.Achievements);
				break;
		}
	}
	
	/**
	 * Reads RunStatus from the status table. Returns false if the entry is missing, is not
	 * numeric, or the read throws SQLException.
	 */
	protected boolean isCollectionRunning(Context context) {
        UAccessDatabase database = new UAccessDatabase(context);
        boolean isRunning = false;
        try {
            database.openReadable();
            StatusTable statusTable = new StatusTable(database);
            Hashtable<String, String> table = statusTable.readAllStatus();
            database.close();
            
            isRunning = parseStatusFlag(table.get("RunStatus"));
        } catch (SQLException ignored) { database.close(); }
        return isRunning;
    }
	
   /**
    * Only the exact integer 1 counts as running. null, "0", "2" or " 1" all give false, because
    * parseInt throws on null and on spaces.
    */
   private boolean parseStatusFlag(String status) {
        boolean state = false;
        try {
            state = (Integer.parseInt(status) == 1);
        } catch(NumberFormatException ignored) {
            // this catches invalid values and non-numeric values
        }
        return state;
    }
	
	
	
}
