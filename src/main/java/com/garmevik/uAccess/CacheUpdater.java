package com.garmevik.uAccess;

import android.content.Context;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.Precision;
import com.garmevik.uAccess.webservice.AccessPointClient;
import com.garmevik.util.Logger;

/**
 * CacheUpdater Class
 * 
 * This class runs in a separate thread and retrieves the 
 * cache of locally enabled access points via a web service
 * once a location has been received.
 * 
 */
public class CacheUpdater extends Thread
{
	// general data
	private static final String tag = CacheUpdater.class.getSimpleName();
	/**
	 * One lock for all instances. It guards the static running and cancelled flags and each
	 * instance's locator and settings fields.
	 */
	private static Object lock = new Object();
	private static boolean running = false;
	/**
	 * This flag is static, so cancel() on any instance stops every updater. It stays set until an
	 * updater is built with isResume set to true.
	 */
	private static volatile boolean cancelled = false;
	private LocationScanner locator = null;
	private AppPreferences settings = null;
	private Context context = null;
	
	/**
	 * Constructor.  
	 * 
	 * Creates the location scanner and settings and sets device context.
	 * 
	 * @param context	Context of activity.
	 */
	public CacheUpdater(Context context)
	{
		super();
		synchronized(lock)
		{
			this.locator = new LocationScanner(context);
			this.locator.setAllowNetwork(false);			
			// Release builds always use a fast fix. Other builds follow the test-mode preference.
			this.locator.setFastFix(!AppMode.isRelease() ? AppPreferences.isTestMode() : true);
			this.settings = new AppPreferences(context);
			this.context = context;			
		}		
	}
	
	/**
	 * Constructor.  
	 * 
	 * Creates the location scanner and settings and sets device context.
	 * A flag may be specified to reset the cancel flag.
	 * 
	 * @param context	Context of activity.
	 * @param isResume  If true, resets the cancelled flag.
	 */	
	public CacheUpdater(Context context, boolean isResume)
	{
		this(context);
		synchronized(lock)
		{
			if (isResume)
			{
				// Without this reset, an updater made after a cancel would skip the location loop
				// and exit at once with nothing fetched.
				cancelled = false;
			}
		}	
	}	
	
	/**
	 * Returns the current state of the running flag.
	 */
	public static boolean isRunning()
	{
		synchronized(lock)
		{
			return running;
        }
	}		
	
	/**
	 * Main function that wakes up the thread.  
	 * 
	 * Continously loops until the access points are fetched or until shutdown.
	 * Retrieves the cache of locally enabled access points.
	 */
	@Override
	public void run()
	{
		Thread.currentThread().setName(tag);
		super.run();
		Logger.logThreadId();
		
		try
		{
			// are we already running
			synchronized(lock)
			{
				// Only one updater runs at a time across all instances. Later ones log and return
				// here.
				if (running == true)
				{
					Logger.info(tag, "Cache Updater already running. Exiting...");
					return;
				}
				else
				{
					running = true;					
				}
			}
			
			// are we logged in w/an auth_id
			String authId = this.settings.getAuthId();
			// A null or empty auth id means guest mode. running must be cleared before returning,
			// or every later updater would think one is still active.
			if ((authId == null) || (0 == authId.length()))
			{
				// need to be logged in to run this thread
				Logger.info(tag, "Logged in using Guest Mode. Exiting.");
				synchronized(lock)
				{
					running = false;
				}
				return;
			}					
			
			final int accuracyMarginPercent = AppPreferences.getAccuracyMarginPercent();
			
			// wait for a location
			boolean fetched = false;
			// A failed fetch does not end the thread. It gets a fresh location and tries again
			// until a fetch succeeds or the updater is cancelled.
			while(true)
			{
 				PreciseLocation location = new PreciseLocation();
				// An unknown location is requested again. A cancelled location request is only
				// logged here; the loop ends only when the static cancelled flag is set.
				while(!cancelled && location.isUnknown())
				{
					location = this.locator.getLocation(30 * 1000, 15 * 1000L, 100.0f, accuracyMarginPercent);
					if (this.locator.isCancelRequested() == true)
					{
						Logger.info(tag, "location retrieval was cancelled.");
					}
				}				
				
				// did the location retrieval complete?
				if (!cancelled)
				{
					Logger.info(tag, "Received Location: ", location.toString());

					// fetch the list of access points
					fetched = fetchAccessPoints(location);
				}
				if (cancelled || fetched)
				{
					break;		
				}
			}
			synchronized(lock)
			{
				running = false;
			}
		}
		catch (RuntimeException e)
		{
			// An exception from the loop must not leave running set, or every later updater would
			// exit at once.
			synchronized(lock)
			{
				running = false;
			}
			throw e;
		}
		finally
		{
			synchronized(lock)
			{
				// Fields are cleared under the lock. A cancel() after exit then sees a null
				// locator and skips cancelRequest.
				this.settings = null;
				this.locator = null;
			}						
		}
		Logger.info(tag, "Thread exiting.");
	}

	/**
	 * Returns true if a cached table already exists or a new one was fetched. Returns false on a
	 * null table or any exception.
	 */
	private boolean fetchAccessPoints(PreciseLocation loc)
	{
		boolean result = false;
		final String appServicesUrl = AppPreferences.getServicesUrl();
		final String appKey = AppPreferences.getAppKey();			
		final long feetPerMile = AppPreferences.getFeetPerMile();
		final long retentionTime = AppPreferences.getHourMillis();
		final Precision defaultPrecision = AppPreferences.getDefaultPrecision();
		final Integer defaultAccuracy = AppPreferences.getDefaultAccuracy();
		long radius = 0;
		if (loc.hasAccuracy())
		{
			radius = loc.getAccuracy();
		}
		// Radius is the fix accuracy (0 if none) plus a mile, capped at getMaxSearchRadius().
		// For example, accuracy 40 plus 5280 gives 5320, or the cap if that is lower.
		radius += feetPerMile;
		if (radius > AppPreferences.getMaxSearchRadius())
		{
			radius = AppPreferences.getMaxSearchRadius();
		}
		final boolean allowAll = AppPreferences.isAlwaysEnabled();
		final long excludeRadius = this.settings.getRemainingRadius();
		String authId = this.settings.getAuthId();
		AccessPointClient client = new AccessPointClient(appServicesUrl, appKey, authId);
		
		try
		{
			// An existing static cache counts as success, so no second web request is made.
			if (AccessPointClient.getCachedTable() != null)
			{
				// cache already exists, return
				Logger.info(tag, "Cached results already exist. Exiting.");
				result = true;
			}
			else
			{
				// Accuracy is truncated to an int here, while radius is passed as the long
				// computed above.
				APTable table = client.fetchAccessPoints(this.context, loc, (int)(loc.getAccuracy()), radius, excludeRadius, retentionTime, defaultPrecision, defaultAccuracy.intValue(), allowAll);
				if (table == null)
				{	// failed to get APs
					Logger.info(tag, "Failed to retrieve UAccess APs");
				}
				else
				{	// success
					result = true;
					Logger.info(tag, "Retrieved ", Integer.toString(table.size()), " UAccess APs");
				}
			}
		} 
		catch (UAccessException e)
		{
			Logger.error(tag, "      Caught UAccessDbRequestException!", e);
		}
		catch (Exception e)
		{
			Logger.error(tag, "      Caught Exception!", e);
		}	
		
		return result;
	}

	/**
	 * Sets the shared flag and interrupts any pending location request, so the wait loop in run()
	 * can end.
	 */
	public void cancel()
	{
		synchronized(lock)
		{
			if (this.locator != null)
			{
				this.locator.cancelRequest();
			}
			cancelled = true;			
		}	
	}
}
