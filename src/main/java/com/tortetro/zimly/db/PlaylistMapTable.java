/*
 * Defines the table that links playlists to media keys, one row per pair, and runs reads and
 * writes on the connection handed over in open.
 */
package com.tortetro.zimly.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class PlaylistMapTable implements DatabaseHelper.DatabaseObject {
	
	public static final String TABLE_NAME = "playlist_map";

	public static final String ID 		= "_id";
	public static final String PLAYLIST_ID 	= "playlist_id";
	public static final String MEDIA_KEY	= "media_key";
	public static final String SORT_ORDER	= "sort_order";
	public static final String ADDED_DATE	= "added_date";
	
	private SQLiteDatabase db;

	@Override
	public void create(final SQLiteDatabase db) {
		// PLAYLIST_ID points at playlist_table's _id. When SQLite enforces foreign keys, deleting
		// or renumbering a playlist removes or updates its entries. The '_key' constraint lets a
		// media key appear once per playlist but in any number of playlists.
		String dmlCreate = 
				"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + 
				" ( " + 
					ID 			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					PLAYLIST_ID + " INTEGER NOT NULL REFERENCES " + PlaylistTable.TABLE_NAME + "( " + PlaylistTable.ID + " ) ON DELETE CASCADE ON UPDATE CASCADE, " +
					MEDIA_KEY	+ " TEXT NOT NULL, " +
					SORT_ORDER	+ " REAL DEFAULT( last_insert_rowid() ), " +
					ADDED_DATE	+ " DATETIME DEFAULT( strftime('%s', 'now') ), " +
					"CONSTRAINT '_key' UNIQUE (" + PLAYLIST_ID + ", " + MEDIA_KEY + ")" +
				" );" ;
		
		db.execSQL(dmlCreate);
	}

	@Override
	public void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

		// Every playlist entry is lost on any version change, because the table is dropped and
		// created again.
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

		// Throws SQLException for a repeated playlist and media key pair, or when the playlist_id
		// value is missing.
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
