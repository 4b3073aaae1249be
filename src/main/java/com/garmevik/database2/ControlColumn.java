/*
 * Lists the columns of the single-row Control table, all introduced in schema version 2 as
 * integers. FirstServiceStart defaults to 1 and every other column to 0.
 */
package com.garmevik.database2;

enum ControlColumn {
	KEYCHECK_DATE(		2, "keycheck_date", 	"INTEGER DEFAULT 0"),
	ENHANCED_APS(		2, "enhanced_aps",		"INTEGER DEFAULT 0"),
	NEW_APS(			2, "new_aps",			"INTEGER DEFAULT 0"),
	FIRST_SVC_RUN(		2, "FirstServiceStart",	"INTEGER DEFAULT 1"),
	WIFI_ENABLES(		2, "NumWifiEnables", 	"INTEGER DEFAULT 0"),
	WIFI_ENABLE_TIME(	2, "TotalWifiEnableTime", "INTEGER DEFAULT 0");

	final String columnName;
	final String columnDefinition;
	final int minVersion;

	ControlColumn( int dbVersion, String name, String definition ) {
		this.columnName = name;
		this.columnDefinition = definition;
		this.minVersion = dbVersion;
	}
}
