/*
 * Stores extra per-media rows for audio and video in two SQLite tables of the same shape: an
 * auto-assigned _id, a hidden flag that defaults to 1, and the media id the row refers to. open()
 * must run before any query, because it creates the helper and the writable database that every
 * other method uses; close() releases them. Rows are listed sorted, added per media id, deleted by
 * _id, and have their flag set by media id.
 */
package com.torbezo.zimly;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdditionalDBManager {
	
	public static final String FIELD_ID = "_id";
	public static final String FIELD_HIDDEN_FILE = "hidden";
	public static final String FIELD_FK_MEDIA_ID = "fk_media_id";
	
	private final String DATABASE_NAME = "db_default";
	/**
	 * Raising this number makes onUpgrade drop and recreate both tables, so every stored row is
	 * lost.
	 */
	private final int DATABASE_VERSION = 2;
	
	private final String TABLE_AUDIO_ADDITIONAL = "tb_audio_additional";
	private final String TABLE_VIDEO_ADDITIONAL = "tb_video_additional";
	
	private Context mContext = null;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	
	public AdditionalDBManager(Context ctx) {
		mContext = ctx;
	}
	
	public AdditionalDBManager open() throws SQLException {
		 dbHelper = new DatabaseHelper(mContext);
		 db = dbHelper.getWritableDatabase();
		 return this;
	}
	
	public void close() {
		dbHelper.close();
	}
	
	// Table = audio_additional
	// 1. select all old audio INFO 
	public Cursor selectAudioDB() {
		// Sorting the id as text gives string order, not numeric order: 10 comes before 9, because
		// '1' is less than '9'.
		return db.query(TABLE_AUDIO_ADDITIONAL, 
						new String[] { FIELD_ID, FIELD_FK_MEDIA_ID, FIELD_HIDDEN_FILE }, 
						null, 
						null, 
						null, 
						null, 
						"CAST(" + FIELD_FK_MEDIA_ID + " AS TEXT) ASC");
	}
	
	// DB Insert audio
	public long insertAudioRow(long media_ID) {
		ContentValues values = new ContentValues();
		values.put(FIELD_FK_MEDIA_ID, media_ID);

		// Returns the new row's id, or -1 if the insert fails; the hidden column takes its default
		// of 1.
		return db.insert(TABLE_AUDIO_ADDITIONAL, null, values);
	}
	
	// 2. delete a row of audio by its _id
	public int deleteAudioRow(long _ID) {
		// Returns the number of rows deleted, which is 0 when no row has that _id.
		return db.delete(TABLE_AUDIO_ADDITIONAL, FIELD_ID + " = " + _ID, null);
	}
	
	// Table = video_additional
	// 1. select all old video INFO 
	public Cursor selectVideoDB() {
		// Sorted by media id, as the CursorJoiner that pairs these rows with the media rows needs.
		return db.query(TABLE_VIDEO_ADDITIONAL, 
						new String[] { FIELD_ID, FIELD_FK_MEDIA_ID, FIELD_HIDDEN_FILE }, 
						null, 
						null, 
						null, 
						null,
						"CAST(" + FIELD_FK_MEDIA_ID + " AS TEXT) ASC");
	}
	
	// DB Insert video
	public long insertVideoRow(long media_ID) {
		ContentValues values = new ContentValues();
		values.put(FIELD_FK_MEDIA_ID, media_ID);
		
		return db.insert(TABLE_VIDEO_ADDITIONAL, null, values);
	}
	
	// 2. delete a row of video by its _id
	public int deleteVideoColumn(long _id) {
			
		return db.delete(TABLE_VIDEO_ADDITIONAL, FIELD_ID + " = " + _id, null);
	}
	
	// audio hide
	public long updateAudioFileHidden(long fk_media_id)
    {
        ContentValues values = new ContentValues();
        values.put(FIELD_HIDDEN_FILE, 0);	// false

        // Matches every row with this media id, so duplicates from repeated inserts are all
        // changed; returns the count of rows updated.
        return db.update(TABLE_AUDIO_ADDITIONAL, values, FIELD_FK_MEDIA_ID + " = ?", new String[] { fk_media_id + "" });
    }
	
	// audio unhide
	public long updateAudioFileUnHidden(long fk_media_id)
    {
        ContentValues values = new ContentValues();
        values.put(FIELD_HIDDEN_FILE, 1);	// true

        return db.update(TABLE_AUDIO_ADDITIONAL, values, FIELD_FK_MEDIA_ID + " = ?", new String[] { fk_media_id + "" });
    }
	
	// video hide
	public long updateVideoFileHidden(long fk_media_id)
    {
        ContentValues values = new ContentValues();
        // Writes 0 into the hidden column, the same value that updateAudioFileHidden writes.
        values.put(FIELD_HIDDEN_FILE, 0);

        return db.update(TABLE_VIDEO_ADDITIONAL, values, FIELD_FK_MEDIA_ID + " = ?", new String[] { fk_media_id + "" });
    }
	
	// video unhide
	public long updateVideoFileUnHidden(long fk_media_id)
    {
        ContentValues values = new ContentValues();
        values.put(FIELD_HIDDEN_FILE, 1);	// true

        return db.update(TABLE_VIDEO_ADDITIONAL, values, FIELD_FK_MEDIA_ID + " = ?", new String[] { fk_media_id + "" });
    }
	
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Declaring _id as integer primary key makes it the row id, so SQLite assigns it when
			// insert leaves it out.
			String sql = "create table " + TABLE_AUDIO_ADDITIONAL + " ( " + FIELD_ID + " integer primary key, "
			+ FIELD_HIDDEN_FILE + "  BOOLEAN DEFAULT 1, " + FIELD_FK_MEDIA_ID + " integer not null);";
			
			db.execSQL(sql);
			
			sql = "create table " + TABLE_VIDEO_ADDITIONAL + " ( " + FIELD_ID + " integer primary key, "
			+ FIELD_HIDDEN_FILE + "  BOOLEAN DEFAULT 1, " + FIELD_FK_MEDIA_ID + " integer not null);";
			
			db.execSQL(sql);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs on any version change and discards all data instead of migrating it.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIO_ADDITIONAL);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEO_ADDITIONAL);
            onCreate(db);
		}
		
	}
	
}
