package com.garmevik.datatypes;

/**
 * This enum specifies how to handle the removal of an AP location entry from the local cache.
 */
public enum CacheRemoval {
	/** Remove from the cache without further action **/
	Remove_From_Cache,
	
	/** Remove from the cache and attempt to disconnect **/	
	Remove_From_Cache_And_Disconnect;
}
