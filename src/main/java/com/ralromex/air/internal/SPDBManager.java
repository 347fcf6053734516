/*
 * Wraps one SQLite database that holds a single friends table, with the FIELD_ constants naming
 * its columns. open() must run before any other method, because each of them uses the helper or
 * the database handle set there. Any version change drops and recreates the table, so raising
 * DATABASE_VERSION discards every stored row. The query, update and delete methods pass null
 * selection arguments, so callers put their values directly into the SQL text.
 */
package com.ralromex.air.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SPDBManager
{
	public final static String TB_FRIENDS			= "tb_friends";
	public final static String FIELD_ID				= "_id";
	public final static String FIELD_USER_ID		= "userid";
	public final static String FIELD_EMAIL			= "email";
	public final static String FIELD_NAME			= "name";
	public final static String FIELD_NICKNAME		= "nickName";
	public final static String FIELD_VIDEO_COUNT	= "videoCount";
	public final static String FIELD_APP_COUNT		= "appCount";
	public final static String FIELD_LAST_VIEW		= "last_view";
	public final static String FIELD_LAST_VIEW_DATE	= "last_view_date";
	public final static String FIELD_STATUS			= "status";
	public final static String FIELD_TYPE			= "type";
	
	private final String DATABASE_NAME = "db_smartplatform";
	/**
	 * Raising this value makes onUpgrade run on existing installs, and onUpgrade wipes the table.
	 */
	private final int DATABASE_VERSION = 9;
	
	private Context mContext = null;
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	
	public SPDBManager(Context ctx)
	{
		mContext = ctx;
	}
	
	/**
	 * Android calls onCreate when the database file does not exist yet, and calls onUpgrade when
	 * the stored version differs from DATABASE_VERSION.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// create table
			String dmlCreate = "create table " +TB_FRIENDS+" ( _id integer primary key, userid text, email text, name text, nickName text, videoCount integer, appCount integer, last_view text, last_view_date integer, status integer, type integer);";
			// The column names here must stay in step with the FIELD_ constants that callers use
			// in ContentValues and selections.
			db.execSQL(dmlCreate);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// No data is migrated: the table is rebuilt empty for any old version.
			db.execSQL("DROP TABLE IF EXISTS " + TB_FRIENDS);
			onCreate(db);
		}
	}
	
	public SPDBManager open() throws SQLException
	{
		dbHelper = new DatabaseHelper(mContext);
		// Opening may create or upgrade the database, which runs the helper callbacks. If the
		// database cannot be opened, SQLException is thrown.
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close()
	{
		// dbHelper is null until open() runs, so this must follow open().
		dbHelper.close();
	}
	
	public Cursor query(String table, String[] projection, String selection, String sortOrder)
	{
		// Grouping and having are not used. The caller owns the returned cursor and must close it.
		Cursor cursor = db.query(table, projection, selection, null, null, null, sortOrder);
		return cursor;
	}
	
	public long insert(String table, ContentValues values)
	{
		// Returns the new row id, or -1 if the insert failed.
		return db.insert(table, null, values);
	}
	
	public long update(String table, ContentValues values, String where)
	{
		// Returns the number of rows changed; a null where clause updates every row.
		return db.update(table, values, where, null);
	}
	
	public int delete(String table, String where)
	{
		return db.delete(table, where, null);
	}
	
	public void deleteAll(String table)
	{
		// The table name is joined into the SQL text, and every row is removed.
		db.execSQL("delete from " + table);
	}
	
	public void setTransactionSuccessful()
	{
		db.setTransactionSuccessful();
	}
	
	public void endTransaction()
	{
		db.endTransaction();
	}
	
	public void beginTransaction()
	{
		// Use in this order: beginTransaction, the writes, setTransactionSuccessful,
		// endTransaction. If setTransactionSuccessful is skipped, endTransaction rolls the writes
		// back.
		db.beginTransaction();
	}
}
