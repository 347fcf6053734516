/*
 * Keeps comments in a local SQLite table where each row carries three columns set to 1 to mark it
 * as part of the all, friends or me view. open() must run before any query, insert, delete or
 * update, since those use the database it opens, and close() releases it. View flags are bits that
 * can be combined when a row is written, but selectAll reads one view at a time, highest sequence
 * first. A version change drops the table and builds it again, losing every stored row.
 */
package com.torbezo.zimly.sns;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManager {
	public static final String ID 				= "_id";
	public static final String SEQ 				= "seq";
	public static final String ID_ACCOUNT 		= "id_account";
	public static final String DISPLAYAME 		= "displayname";
	public static final String SONG_TITLE 		= "song_title";
	public static final String SONG_ARTIST 		= "song_artist";
	public static final String SONG_ALBUM 		= "song_album";
	public static final String COMMENT 			= "comment";
	public static final String REG_DATE 		= "reg_date";

	public static final String TYPE_IS_ALL 		= "type_is_all";
	public static final String TYPE_IS_FRIENDS 	= "type_is_friends";
	public static final String TYPE_IS_ME 		= "type_is_me";
	
	private final String DATABASE_NAME 		= "zimly_sns";
	//version이 없을때 onCreate가 실행되는듯..
	//새로운 업그레이드에서 테이블이 추가될때 이부분으로 version을 올리면 새로생성
	private final int DATABASE_VERSION 		= 13;
	private final String TABLE_NAME 		= "tb_Comment";
	
	private Context mContext = null;
	private DatabaseHelper dbHelper;

	private SQLiteDatabase db;
	
	public DBManager(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Must be called first; until it runs, db is unset for every other method.
	 */
	public DBManager open() throws SQLException{
		dbHelper = new DatabaseHelper(this.mContext);
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		dbHelper.close();
	}

	/**
	 * Passes no selection arguments, so any values must already be written into the selection
	 * string.
	 */
	public Cursor query(String[] projection, String selection, String sortOrder) {
		return db.query(TABLE_NAME, projection, selection, null, null, null, sortOrder);
	}
	

	public long insert(Comment comment){
		ContentValues values = new ContentValues();
		
		values.put(SEQ, comment.getId());
		values.put(ID_ACCOUNT, comment.getAccount());
		values.put(DISPLAYAME, comment.getDisplayName());
		values.put(SONG_TITLE, comment.getTitle());
		values.put(SONG_ARTIST, comment.getArtist());
		values.put(SONG_ALBUM, comment.getAlbum());
		values.put(COMMENT, comment.getComment());
		values.put(REG_DATE, comment.getDate());

		putType(values, comment.getType());
		
		return db.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * Matches on the seq column, the id taken from Comment.getId, not the local _id key.
	 */
	public int delete(int id){
		return db.delete(TABLE_NAME, SEQ + " = " + id, null);
	}

	/**
	 * An empty where clause adds no WHERE, so every row is removed.
	 */
	public int deleteAll(){
		return db.delete(TABLE_NAME, "", null);
	}
	
	/**
	 * Bit values that can be combined; 1|2 = 3 marks a row for both the all and friends views.
	 */
	public static final int FLAG_TYPE_ALL = 1;
	public static final int FLAG_TYPE_FRIENDS = 2;
	public static final int FLAG_TYPE_ME = 4;
	public Cursor selectAll(int type){
		String typeName;
		// Any value other than exactly 1 or 2 reads the me column; for example, 3 selects me rows.
		if(type == FLAG_TYPE_ALL) typeName = TYPE_IS_ALL;
		else if(type == FLAG_TYPE_FRIENDS) typeName = TYPE_IS_FRIENDS;
		else typeName = TYPE_IS_ME;
		
		Cursor c = db.query(TABLE_NAME, new String[] { ID, //0
				SEQ, //1
				ID_ACCOUNT,//2
				DISPLAYAME,//3
				SONG_TITLE,//4
				SONG_ARTIST,//5
				SONG_ALBUM,//6
				COMMENT,//7
				REG_DATE//8
				}, 
				typeName + " = 1", null, null, null, SEQ + " DESC");
		return c;
	}
	
	/**
	 * Since putType only writes 1s, this can add a row to views but never take it out;
	 * updateType(seq, 2) sets type_is_friends and leaves the other columns alone.
	 */
	public int updateType(long id, int type){
		ContentValues values = new ContentValues();
		
		putType(values, type);
		return db.update(TABLE_NAME, values, SEQ + " = " + id, null);
	}
	
	/**
	 * Unset bits put nothing, so on insert those columns stay NULL, which the "= 1" selection in
	 * selectAll leaves out.
	 */
	private void putType(ContentValues values, int type){
		if((type & FLAG_TYPE_ALL) == FLAG_TYPE_ALL)
			values.put(TYPE_IS_ALL, 1);
		if((type & FLAG_TYPE_FRIENDS) == FLAG_TYPE_FRIENDS)
			values.put(TYPE_IS_FRIENDS, 1);
		if((type & FLAG_TYPE_ME) == FLAG_TYPE_ME)
			values.put(TYPE_IS_ME, 1);
	}
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			String dmlCreate = 
					"create table " + 
					TABLE_NAME + " ( " + ID + " integer primary key, " + 
					SEQ + " integer , " + 
					ID_ACCOUNT + " text , " + 
					DISPLAYAME + " text , " + 
					SONG_TITLE + " text , " + 
					SONG_ARTIST + " text, " + 
					SONG_ALBUM + " text, " + 
					COMMENT + " text , " + 
					REG_DATE + " integer , " + 
					TYPE_IS_ALL + " integer , " +
					TYPE_IS_FRIENDS + " integer , " +
					TYPE_IS_ME + " integer);";
			
			db.execSQL(dmlCreate);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops rather than migrates, so each upgrade empties the stored comments.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}

	}

}
