/*
 * Lets a caller push a whole APTable into the service's cache with one call.
 */
package com.garmevik.uAccess.ipc;

import com.garmevik.datatypes.APTable;

/**
 * Reports the access points of a table to the service's cache and returns how many it found, or
 * -1 when the service is not connected.
 */
public interface ApCacheUpdater
{
	int updateCache(APTable table);
}
