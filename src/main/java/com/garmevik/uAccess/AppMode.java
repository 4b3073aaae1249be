package com.garmevik.uAccess;

import com.garmevik.util.MethodFilterEntry;

/**
 * AppMode
 * 
 * This class controls the current application behavior in regards to being a debug
 * version, demo version, or release version.
 * 
 */
public class AppMode
{
	// data
	private static BuildType mode = BuildType.Release;
	/**
	 * A null or empty value means no override. Only non-release builds return these values.
	 */
	private static String customUrl = null;
	private static String customKey = null;
	
	// flags
	private static boolean allowDemo = true;	// allow demo mode
	/**
	 * These flags are separate from mode and are read without synchronization.
	 */
	private static boolean debugEnabled = true;	// allow debugging
	
	// testing classes
	private static Class[] testClasses = new Class[]
    {
    };

	// testing methods
	private static MethodFilterEntry[] testModules = new MethodFilterEntry[]
	{																			
    };	
	
	/**
	 * Returns the current application type.
	 */
	public static synchronized BuildType getMode()
	{
		return mode;
	}	
		
	/**
	 * Returns the custom services URL.
	 * 
	 * If in Release Mode, it is not allowed to override the
	 * services URL and thus this function returns null.
	 * 
	 * Otherwise, it should contain the custom URL set at compile time.
	 * 
	 * Note: Supplying a URL will enable the custom URL.  To disable
	 * 		 the custom URL, simply leave it null.
	 * 
	 * @return The Custom URL or null depending on the value of mode.
	 */
	public static String getCustomUrl()
	{
		String url = null;
		// Release builds always get null, even when customUrl is set. An empty string counts as
		// unset.
		if (!AppMode.isRelease())
		{	// non-release builds can override services URL
			if ((customUrl != null) && (0 < customUrl.length()))
			{
				url = customUrl;
			}
		}
		return url;
	}
	
	/**
	 * Returns the custom application key.
	 * 
	 * If in Release Mode, it is not allowed to override the
	 * application key and thus this function returns null.
	 * 
	 * Otherwise, it should contain the custom key set at compile time.
	 * 
	 * Note: Supplying a key will enable the custom key.  To disable
	 * 		 the custom key, simply leave it null.
	 * 
	 * @return The Custom Key or null depending on the value of mode.
	 */
	public static String getCustomKey()
	{
		String key = null;
		// Same rule as getCustomUrl: release builds always get null, and an empty key counts as
		// unset.
		if (!AppMode.isRelease())
		{	// non-release builds can override app key
			if ((customKey != null) && (0 < customKey.length()))
			{
				key = customKey;
			}
		}				
		return key;
	}	
	
	/**
	 * Returns true if this app is not a client demo.
	 */
	public static synchronized boolean isNotClientDemo()
	{
		return (mode != BuildType.ClientDemo);
	}
	
	/**
	 * Returns true if this app is not released to the public.
	 */
	public static synchronized boolean isNotRelease()
	{
		return (mode != BuildType.Release);
	}	
	
	/**
	 * Returns true if this app is the developer debug version.
	 */
	public static synchronized boolean isDeveloperDebug()
	{
		return (mode == BuildType.DeveloperDebug);
	}		
	
	/**
	 * Returns true if this app is released to the public.
	 */
	public static synchronized boolean isRelease()
	{
		return (mode == BuildType.Release);
	}	
	
	/**
	 * Returns true if demo mode or debug mode is enabled.
	 */
	public static boolean isDebugOrDemo()
	{
		// This depends only on the two flags, not on mode. With either flag true, it returns true
		// even in a Release build.
		boolean result = 
			allowDemo || // demo mode is enabled
			debugEnabled; // debug mode is enabled
		return result;
	}	
	
	/**
	 * Returns true if debug mode is enabled.
	 */
	public static boolean isDebug()
	{
		return debugEnabled;
	}
	
	/**
	 * Returns a list of UnitTest classes.
	 */
	public static Class[] getTestClasses()
	{
		// Returns the shared array itself, not a copy.
		return testClasses;
	}

	/**
	 * Returns a list of UnitTest modules.
	 */	
	public static MethodFilterEntry[] getTestModules()
	{
		return testModules;
	}	


}
