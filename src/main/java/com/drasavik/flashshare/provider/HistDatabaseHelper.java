/*
 * Creates the single history table behind the provider, with serial unique and non-null and
 * filepath required, so an insert that reuses a serial replaces the old row under the provider's
 * replace policy. Raising the version drops and recreates the table, discarding stored rows.
 */
package com.drasavik.flashshare.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class HistDatabaseHelper extends SQLiteOpenHelper {

	public HistDatabaseHelper(Context context, String dbName) {
		super(context, dbName, null, 1);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE hist (_id INTEGER PRIMARY KEY AUTOINCREMENT,serial TEXT UNIQUE NOT NULL,username TEXT,direction INTEGER,fileType INTEGER,result INTEGER,filename TEXT,tmpfilename TEXT,filepath TEXT NOT NULL,downloadSize INTEGER,filesize INTEGER);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS hist");
		onCreate(db);
	}
}
