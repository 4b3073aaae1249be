/*
 * Lists the collector table's columns. Each has the schema version it first appears in and its SQL
 * type text, and a null definition leaves the column typeless in CREATE TABLE.
 */
package com.garmevik.database2;

enum ApCollectorColumn {
	BSSID( 2, "bssid", 		"TEXT PRIMARY KEY" ),
	SSID( 2, "ssid",		"TEXT NOT NULL" ),
	LATITUDE( 2, "latitude",	null ),
	LONGITUDE( 2, "longitude",	null ),
	ACCURACY( 2, "accuracy",	null ),
	RSSI( 2, "rssi",		null ),
	STATUS( 2, "status",		null ),
	ERR_METRIC( 2, "errorMetric",	null );

	final String columnName;
	final String columnDefinition;
	final int minVersion;

	ApCollectorColumn( int dbVersion, String name, String definition ) {
		this.columnName = name;
		this.columnDefinition = definition;
		this.minVersion = dbVersion;
	}
}
