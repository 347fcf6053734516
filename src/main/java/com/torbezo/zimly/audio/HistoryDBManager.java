package com.torbezo.zimly.audio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database adapter with methods to manipulate the tb_history table.
 */
public class HistoryDBManager {
	/**
	 * Column names for tb_history. _id is the integer primary key.
	 */
	public static final String ID = "_id";
	public static final String SONG_KEY = "song_key";
	public static final String SONG_TITLE = "song_title";
	public static final String SONG_ARTIST = "song_artist";
	public static final String SONG_ALBUM = "song_album";
	public static final String REG_DATE = "reg_date";
	
	public HistoryDBManager(Context ctx) {
		this.mContext = ctx;
	}
	
	
	/**
	 * Open the database. If it cannot be opened, try to create a new instance of
	 * the database. If it cannot be created, throw an exception to signal the
	 * failure
	 * @return this (self reference, allowing this to be chained in an
	 * initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public HistoryDBManager open() throws SQLException {
		dbHelper = new DatabaseHelper(mContext);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public Cursor query(String[] projection, String selection, String sortOrder) {
		return db.query(TABLE_NAME, projection, selection, null, null, null, sortOrder);	
	}
	
	public long insert(String songKey, String songTitle, String songArtist, 
			String songAlbum, long regDate, String version) {
		ContentValues values = new ContentValues();
		values.put(SONG_KEY, songKey);
		values.put(SONG_TITLE, songTitle);
		values.put(SONG_ARTIST, songArtist);
		values.put(SONG_ALBUM, songAlbum);
		values.put(REG_DATE, regDate);
		
		return db.insert(TABLE_NAME, null, values);
	}
	
	public int delete(long id) {
		// id is a long, so concatenating it yields a numeric where clause such as "_id = 42".
		return db.delete(TABLE_NAME, ID + " = " + id, null);
	}
	
	public int deleteAll() {
		return db.delete(TABLE_NAME, "", null);
	}
	
	/**
	 * The history comes back oldest row id first.
	 */
	public Cursor selectAll() {
		return db.query(TABLE_NAME, 
				new String[] {ID, SONG_KEY, SONG_TITLE, SONG_ARTIST, SONG_ALBUM, REG_DATE},
				null, null, null, null, ID + " ASC");
	}
	
	/* Initial Version of the Database */
	private final String DATABASE_NAME = "zimly_history";
	/**
	 * Raising this version runs onUpgrade, which drops the table and all stored history before
	 * recreating it.
	 */
	private final int DATABASE_VERSION = 1;
	private final String TABLE_NAME = "tb_history";

	private Context mContext = null;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		/**
		 * Constructor
		 * @param ctx the context within which to work
		 */
		DatabaseHelper(Context ctx) {
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}
				
		/* Called only if a database does not exist
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			String dmlCreate = "create table " + TABLE_NAME + " ( "
					+ ID + " integer primary key, "
					+ SONG_KEY + " text , "
					+ SONG_TITLE + " text , "
					+ SONG_ARTIST + " text, "
					+ SONG_ALBUM + " text, "
					+ REG_DATE + " integer);";
			db.execSQL(dmlCreate);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The upgrade keeps no data: the table is dropped and recreated empty.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
