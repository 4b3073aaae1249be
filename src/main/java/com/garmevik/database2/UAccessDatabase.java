package com.garmevik.database2;

import android.content.Context;

import com.garmevik.database.DatabaseHolder;

/**
 * Holds the database opened through DatabaseHelper on "uAccess.db", registered under databaseName.
 */
public class UAccessDatabase extends DatabaseHolder {

    private static String databaseName = "UAccessDB";

    /**
     * This constructor creates the helper for the "uAccess.db" file and
     * passes it to the superclass constructor.
     */
    public UAccessDatabase(Context context) {
        super (new DatabaseHelper(context, "uAccess.db", null, 2,  databaseName), databaseName);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Close the database if it is still open.
            if (getDatabase() != null && getDatabase().isOpen()) {
                close();
            }
        }
        finally {
            super.finalize();
        }
    }
}
