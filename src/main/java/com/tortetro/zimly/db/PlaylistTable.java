/*
 * Defines the playlist table, one row per distinct title, and runs reads and writes on the
 * connection stored by open, which must come first.
 */
package com.tortetro.zimly.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class PlaylistTable implements DatabaseHelper.DatabaseObject {
	
	public static final String TABLE_NAME = "playlist_table";

	public static final String ID 		= "_id";
	public static final String PLAYLIST_TITLE 	= "playlist_title";
	public static final String CREATED_DATE	= "created_date";
	
	private SQLiteDatabase db;

	@Override
	public void create(final SQLiteDatabase db) {
		// AUTOINCREMENT keeps a deleted playlist's id from being handed out again, so playlist_map
		// rows cannot point at a new playlist by accident. CREATED_DATE defaults to Unix seconds
		// at insert.
		String dmlCreate = 
				"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + 
				" ( " + 
					ID 			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					PLAYLIST_TITLE 	+ " TEXT NOT NULL UNIQUE, " +
					CREATED_DATE	+ " DATETIME DEFAULT( strftime('%s', 'now') ) " +
				");" ;
		
		db.execSQL(dmlCreate);
	}

	@Override
	public void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

		// In the helper's order this runs before playlist_map's upgrade, so the table that
		// references this one is dropped after it.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		
		create(db);
		
	}

	@Override
	public void open(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public Cursor query(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {

		return db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy,
				having, orderBy, limit);
	}

	@Override
	public long insert(ContentValues values) throws SQLException {

		// Fails with SQLException when the title already exists; on success it returns the new row
		// id.
		return db.insertOrThrow(TABLE_NAME, null, values);
	}

	@Override
	public int update(ContentValues values, String whereClause,
			String[] whereArgs) {
		return db.update(TABLE_NAME, values, whereClause, whereArgs);
	}

	@Override
	public int delete(String whereClause, String[] whereArgs) {
		return db.delete(TABLE_NAME, whereClause, whereArgs);
	}

}
