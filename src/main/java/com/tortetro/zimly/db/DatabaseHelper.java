/*
 * Opens the single SQLite database and passes each lifecycle callback to a registry of table
 * objects, which then serve reads and writes on the shared connection. The constructor fills the
 * registry before it asks for a writable database. That request runs onCreate or onUpgrade and
 * then onOpen, and all three loop over the registry. onOpen is the step that hands each table its
 * connection.
 */
package com.tortetro.zimly.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {

	@SuppressWarnings("unused")
	private static final String TAG = DatabaseHelper.class.getSimpleName();
	
	public static final String DATABASE_NAME = "zimly";

	protected static final int DATABASE_VERSION = 6;
	
	/**
	 * Keyed by each table class's full name. Insertion order fixes the order of create and
	 * upgrade, so playlist_table is built before playlist_map, which references it.
	 */
	private Map<String, DatabaseObject> mDataConnectors = new LinkedHashMap<String, DatabaseObject>();
	
	private SQLiteDatabase db;
	
	/**
	 * Contract for one table: create and upgrade build the schema, and open stores the connection.
	 * The query and write methods use that stored connection, so they need open to have run first.
	 */
	public static interface DatabaseObject {
		public void create(final SQLiteDatabase db);

		public void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion);

		public void open(final SQLiteDatabase db);

		public Cursor query(final String[] columns, final String selection, final String[] selectionArgs,
				final String groupBy, final String having, final String orderBy, final String limit);

		public long insert(ContentValues values);

		public int update(ContentValues values, String whereClause, String[] whereArgs);
		
		public int delete(String whereClause, String[] whereArgs);
	}
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		mDataConnectors.put(PlaylistTable.class.getName(), new PlaylistTable());
		mDataConnectors.put(PlaylistMapTable.class.getName(), new PlaylistMapTable());
		mDataConnectors.put(FavoriteTable.class.getName(), new FavoriteTable());
		
		db = getWritableDatabase();		
		
	}

	@Override
	protected void finalize() throws Throwable {

		close();

		super.finalize();
	}

	@Override
	public void onOpen(final SQLiteDatabase db) {

		super.onOpen(db);

		final Collection<DatabaseObject> dataConnectors = mDataConnectors.values();
		for (final DatabaseObject dc : dataConnectors) {
			dc.open(db);
		}
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {

		final Collection<DatabaseObject> dataConnectors = mDataConnectors.values();
		for (final DatabaseObject dc : dataConnectors) {
			dc.create(db);
		}
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		final Collection<DatabaseObject> dataConnectors = mDataConnectors.values();
		for (final DatabaseObject dc : dataConnectors) {
			dc.upgrade(db, oldVersion, newVersion);
		}
	}
	
	/**
	 * These run on the same connection the tables use. The usual order is begin,
	 * setTransactionSuccessful, then end; ending without the success call rolls the work back.
	 */
	public void beginTransaction()
	{
		db.beginTransaction();
	}
	
	public void endTransaction()
	{
		db.endTransaction();
	}
	
	public void setTransactionSuccessful()
	{
		db.setTransactionSuccessful();
	}

	/**
	 * The key is a class name such as PlaylistTable.class.getName(), not a TABLE_NAME value; any
	 * other string returns null.
	 */
	public DatabaseObject getDatabaseObject(String tableName) {
		return mDataConnectors.get(tableName);
	}
}
