/*
 * Lists the columns of a network table with the schema version each first appears in. The _id key
 * and most fields date from version 1, while websvc_key and err_metric arrive in version 2. A null
 * definition leaves the column typeless.
 */
package com.garmevik.database2;

enum NetworkColumn {
	LOCAL_DB_KEY( 1, "_id", "INTEGER PRIMARY KEY"),
	SSID( 1, "ssid", "TEXT NOT NULL"),
	PASSPHRASE( 1, "passphrase", null),
	LATITUDE( 1, "latitude", null),
	LONGITUDE( 1, "longitude", null),
	SOURCE( 1, "type", "TEXT NOT NULL"),
	BSSID( 1, "bssid", "TEXT NOT NULL"),
	LAST_CONN_DATE( 1, "connection_date", "TEXT NOT NULL"),
	NAME( 1, "key_name", null),
	DESCRIPTION( 1, "venue_description", null),
	ACCURACY( 1, "accuracy", null),
	BLOCKED( 1, "blocked", null),
	WEBSVC_KEY( 2, "websvc_key", "TEXT"),
	ERR_METRIC( 2, "err_metric", null);

	final int minVersion;
	final String columnName;
	final String columnDefinition;

	NetworkColumn(int sinceDbVersion, String name, String definition) {
		this.minVersion = sinceDbVersion;
		this.columnName = name;
		this.columnDefinition = definition;
	}
}
