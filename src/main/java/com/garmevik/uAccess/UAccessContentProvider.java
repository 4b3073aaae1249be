/*
 * Serves content URIs under the status path of the uAccess provider authority, in a list form and
 * a single-item form with a numeric id. getType maps the two forms to their MIME types and insert
 * returns a status URI. query returns null, and delete and update throw for every URI.
 */
package com.garmevik.uAccess;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

public class UAccessContentProvider extends ContentProvider
{
	private static final int STATUS_DIR = 1;
	private static final int STATUS_ITEM = 2;
	/**
	 * ID is both the row number that insert appends and the path-segment index that query parses:
	 * in status/7, segment 0 is status and segment 1 is 7.
	 */
	final static int ID = 1;

	private static final UriMatcher uriMatcher;
	public static final Uri statusUri = Uri.parse("content://com.garmevik.provider.uAccess/status");

	@Override
	public int delete(
		Uri uri,
		String selection,
		String[] selectionArgs
		)
	{
		// Both matched cases fall through to the throw below, so every URI, matched or not, ends
		// in IllegalArgumentException.
		switch (uriMatcher.match(uri))
		{
		case STATUS_DIR:
		case STATUS_ITEM:
		}
		throw new IllegalArgumentException("Unsupported URI: " + uri);
	}

	@Override
	public String getType(Uri uri)
	{
		String result = null;
		switch (uriMatcher.match(uri))
		{
		case STATUS_DIR:
			result = "vnd.garmevik.com.cursor.dir/status";
			break;
		case STATUS_ITEM:
			result = "vnd.garmevik.com.cursor.item/status";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// rowID is always ID, which is 1, so the check passes and the result is statusUri with /1
		// appended.
		long rowID = ID;
		if (rowID > 0)
		{
			return ContentUris.withAppendedId(statusUri, rowID);
		}
		throw new SQLException("Failed to add new item into " + uri);
	}

	@Override
	public boolean onCreate()
	{
		return false;
	}

	@Override
	public Cursor query(
		Uri uri,
		String[] projection,
		String selection,
		String[] selectionArgs,
		String sortOrder
		)
	{
		Integer id = null;
		switch (uriMatcher.match(uri))
		{
		case STATUS_ITEM:
			try
			{
				// The # pattern only matches digits, so parsing fails when the value exceeds the
				// int range; id then stays null.
				id = Integer.valueOf(Integer.parseInt(uri.getPathSegments().get(ID)));
				break;
			} catch (NumberFormatException e)
			{
				break;
			}
		default:
			break;
		}
		return null;
	}

	@Override
	public int update(
		Uri uri,
		ContentValues values,
		String selection,
		String[] selectionArgs
		)
	{
		switch (uriMatcher.match(uri))
		{
		case STATUS_DIR:
		case STATUS_ITEM:
		}
		throw new IllegalArgumentException("Unsupported URI: " + uri);
	}

	static
	{
		// NO_MATCH is what match returns for any URI outside these two patterns, which sends
		// getType to its default throw.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.garmevik.provider.uAccess", "status", STATUS_DIR);
		uriMatcher.addURI("com.garmevik.provider.uAccess", "status/#", STATUS_ITEM);
	}
}
