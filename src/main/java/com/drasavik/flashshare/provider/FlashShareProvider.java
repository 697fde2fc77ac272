/*
 * Exposes one SQLite table of transfer history through the ContentProvider interface, addressed
 * either as the whole table or as one row by a numeric id after the table path. A static
 * UriMatcher turns each URI into one of two codes, and every operation dispatches on that code.
 * The framework calls onCreate first; it builds the database helper and the resolver that the
 * other methods depend on for storage and change notification.
 */
package com.drasavik.flashshare.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class FlashShareProvider extends ContentProvider {
	private static final int HIST = 1;
	private static final int HIST_ID = 2;

	private static final UriMatcher uriMatcher;
	/**
	 * Identity map of the column names that queries may request; the query builder translates
	 * projections through it.
	 */
	private static final HashMap<String, String> projectionMap;

	private HistDatabaseHelper dbHelper = null;
	private ContentResolver resolver = null;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.drasavik.flashshare.provider", "hist", HIST);
		// '#' matches only digits, so hist/42 gives HIST_ID while hist/abc gives NO_MATCH.
		uriMatcher.addURI("com.drasavik.flashshare.provider", "hist/#", HIST_ID);

		projectionMap = new HashMap<String, String>();
		projectionMap.put("_id", "_id");
		projectionMap.put("serial", "serial");
		projectionMap.put("username", "username");
		projectionMap.put("direction", "direction");
		projectionMap.put("result", "result");
		projectionMap.put("downloadSize", "downloadSize");
		projectionMap.put("filename", "filename");
		projectionMap.put("filepath", "filepath");
		projectionMap.put("filesize", "filesize");
		projectionMap.put("fileType", "fileType");
		projectionMap.put("tmpfilename", "tmpfilename");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case HIST:
			count = db.delete("hist", selection,
					selectionArgs);
			break;
		case HIST_ID:
			// For hist/42 the path segments are hist and 42, so index 1 holds the row id.
			String rowId = uri.getPathSegments().get(1);
			// The row id condition is ANDed with any caller selection, which is parenthesized so
			// an OR inside it cannot widen the match; id 42 with selection result=1 gives _id=42
			// and (result=1).
			count = db.delete(
					"hist",
					"_id"
							+ "="
							+ rowId
							+ (!TextUtils.isEmpty(selection) ? " and ("
									+ selection + ')' : ""), selectionArgs);
			break;
		}
		resolver.notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type = "";
		switch (uriMatcher.match(uri)) {
		case HIST:
			type = "vnd.android.cursor.dir/vnd.com.hero678.flashshare.provider";
			break;
		case HIST_ID:
			type = "vnd.android.cursor.item/vnd.com.hero678.flashshare.provider";
			break;
		default:
			throw new IllegalArgumentException("Error Uri: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri newUri = null;
		if (uriMatcher.match(uri) == HIST) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// With CONFLICT_REPLACE, a row whose serial already exists is replaced instead of
			// causing a failure; a result of -1 still signals an error and is thrown below.
			long insertId = db.insertWithOnConflict(
					"hist", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			if (insertId >= 0) {
				// The row URI is the table URI plus the id, e.g. .../hist/7, a form that query,
				// update and delete accept as HIST_ID.
				newUri = ContentUris.withAppendedId(uri, insertId);
				resolver.notifyChange(newUri, null);
			} else {
				throw new SQLiteException("Unable to insert " + values
						+ " for " + uri);
			}
		} else {
			throw new IllegalArgumentException("Error Uri: " + uri);
		}

		return newUri;
	}

	@Override
	public boolean onCreate() {
		Context context = this.getContext();
		resolver = context.getContentResolver();
		dbHelper = new HistDatabaseHelper(context, "hist.db");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("hist");
		qb.setProjectionMap(projectionMap);
		switch (uriMatcher.match(uri)) {
		case HIST:
			break;
		case HIST_ID:
			// The builder ANDs this id restriction with the caller's selection.
			qb.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Error Uri: " + uri);
		}
		// With no sort order, rows come newest first because AUTOINCREMENT ids only grow.
		String orderBy = TextUtils.isEmpty(sortOrder) ? "_id desc"
				: sortOrder;
		c = qb.query(db, projection, selection, selectionArgs, null, null,
				orderBy, null);
		// Lets the notifyChange calls in insert, update and delete trigger a reload of this
		// cursor.
		c.setNotificationUri(resolver, uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		switch (uriMatcher.match(uri)) {
		case HIST:
			count = db.update("hist", values,
					selection, selectionArgs);
			break;
		case HIST_ID:
			String rowId = uri.getPathSegments().get(1);
			count = db.update(
					"hist",
					values,
					"_id"
							+ "="
							+ rowId
							+ (!TextUtils.isEmpty(selection) ? " and ("
									+ selection + ')' : ""), selectionArgs);
			break;
		}
		resolver.notifyChange(uri, null);
		return count;
	}
}
