package com.garmevik.uAccess.ipc;

import com.garmevik.datatypes.APTable;

/**
 * Reports the access points of a table and returns how many were found, or -1.
 */
public interface TableMeasure
{
	int scoreTable(APTable table);
}
