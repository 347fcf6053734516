package com.torbezo.zimly.playlist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * 재생목록을 관리하기 위한 DBManager 
 * 재생된 기록에 관한것을 DataBase에 저장관리한다.
 * 
 * 플레이 횟수, 등록 날짜 정보가 담긴 리스트를 반환한다.
 */
public class PlaylistDBManager {

	private final String DATABASE_NAME = "zimly_playlist";
	private final int DATABASE_VERSION = 5;
	private final String TABLE_NAME = "tb_Playlist";

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private Context mContext = null;
	private ContentResolver mResolver;

	public static final String ID = android.provider.BaseColumns._ID;
	public static final String SONG_ID = "song_id";
	public static final String COUNT = "count";
	public static final String REG_DATE = "reg_date";
	
	public class ListItem {
		private long id; 
		private int count;
		private long regDate;
		
		public ListItem(long id, int count, long regDate){
			this.id = id;
			this.count = count;
			this.regDate = regDate;
		}
		
		public long getId() {
			return id;
		}
		public int getCount() {
			return count;
		}
		public long getRegDate() {
			return regDate;
		}
	}

	/**
	 * DB에 테이블을 새로 만들게 되면 처음으로 만들게 되는 클래스
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String dmlCreate = "create table " + TABLE_NAME + " ( " + ID + " integer primary key autoincrement, "
			+ SONG_ID + " integer , " /* 음원의 ID */
			+ COUNT + " integer , " /* 플레이 횟수 */
			+ REG_DATE + " integer);"; /* 등록 날짜 */

			db.execSQL(dmlCreate);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table, losing all play counts.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	/**
	 * 데이터 베이스를 열기위한 생성자
	 * @param ctx
	 */
	public PlaylistDBManager(Context ctx) {
		mContext = ctx;
	}

	/**
	 * 데이터 베이스 open과 close
	 * @return
	 * @throws SQLException
	 */
	public PlaylistDBManager open() throws SQLException {
		dbHelper = new DatabaseHelper(mContext);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

    public Cursor query(String projection[], String selection, String sortOrder) {
        return db.query(TABLE_NAME, projection, selection, null, null, null,
                sortOrder);
    }

    /**
     * 데이터 베이스에서 레코드를 삭제한다.
     * @param seq 하나의 곡 삭제
     * @return
     */
    public int delete(int seq) {
        return db.delete(TABLE_NAME, SONG_ID + " = " + seq, null);
    }

    /**
     * 데이터베이스 레코드 삭제.
     * @return
     */
    public int deleteAll() {
        // An empty where clause deletes every row.
        return db.delete(TABLE_NAME, "", null);
    }

    /**
	 * 해당 id의 음원을 조회해서 횟수를 증가시킨다. 
	 * 꼭 open과 close를 해줘야 한다.
	 * ( 처음 데이터 베이스를 만들때 음원의 정보가 먼저 있어야 하기때문에 getPlaylist()를 호출한다. )
	 * @param songid mediastore에 들어가있는 음원의 아이디값. 데이터베이스의 고유 ID와는 다른 것. 
	 */
	public void addSong(long songid) {
		Cursor c = db.query(TABLE_NAME, new String[] { COUNT }, SONG_ID + "= "+ songid, null, null, null, "_id DESC");
		if(c.getCount() == 0){
			// getPlaylist() inserts missing MediaStore songs with count 0 but closes the database,
			// so it has to be reopened before the second query.
			getPlaylist();
			open();
			c = db.query(TABLE_NAME, new String[] { COUNT }, SONG_ID + "= "+ songid, null, null, null, "_id DESC");
		}
		
		c.moveToFirst();
		// The song may still be absent if MediaStore excludes it; in that case nothing is updated.
		if(c.getCount() != 0){
			int count = c.getInt(0);
			updateType(songid, count);
		}
		c.close();
		// The database is always closed on return, so callers must open() again before the next
		// call.
		close();
	}

	/**
	 * 데이터를 삽입한다. 주어진 id에 해당하는 데이터가 없는 경우 최초 insert시에는 count가 0으로 들어간다.
	 * 
	 * @param songid 음원의 id값.
	 * @return 삽입된 레코드의 id값.
	 */
	public long insert(long songid) {
		ContentValues values = new ContentValues();
		values.put(SONG_ID, songid);
		values.put(COUNT, 0); //처음 insert시는 0으로 설정한다.
		values.put(REG_DATE, 0); //처음 insert시는 0으로 설정한다.

		return db.insert(TABLE_NAME, null, values);
	}

	public int updateType(long songid, int count) {
		ContentValues values = new ContentValues();
		// Count is incremented here, so the caller passes the stored value, not the new one.
		values.put(COUNT, ++count);
		values.put(REG_DATE, System.currentTimeMillis()); //현재 시간을 밀리세컨드로 등록한다.
		return db.update(TABLE_NAME, values, SONG_ID + " = " + (songid), null);
	}
	
	/**
	 * MediaStore의 음원 목록과 테이블을 맞추고(새 음원은 추가, 사라진 음원은 삭제),
	 * 재생 횟수가 1 이상인 음원들의 목록을 반환한다.
	 * 작업이 끝나면 데이터베이스를 닫는다.
	 * 
	 * @return 재생 기록이 있는 음원 목록
	 */
	public ArrayList<ListItem> getPlaylist() {
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Media.IS_MUSIC + " > 0 ");
		// Need to make sure we only include ogg files that are not ringtones, alarms, or
		// notifications because android treats all ogg files as such. We do this by making sure
		// they are at least 30 seconds long, in which case they probably are more than some
		// stupid ringtone.
		where.append(" and (" + MediaStore.Audio.Media.MIME_TYPE
				+ " != 'application/ogg' or " + MediaStore.Audio.Media.DURATION + " > 30000 )");
		
		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String sortOrder = "CAST(" + MediaStore.Audio.Media._ID + " AS TEXT) ASC"; //이거 바꿔서 정렬을 적당히 해줌   		
		
        Cursor cursor_dbsql = db.query(TABLE_NAME, new String[]{SONG_ID, COUNT, REG_DATE}, "", null, null, null, "CAST(" + SONG_ID + " AS TEXT) ASC");
        mResolver = mContext.getContentResolver();
        Cursor cursor  = mResolver.query(uri, new String[]{MediaStore.Audio.Media._ID}, where.toString(), null, sortOrder); 
        MatrixCursor cursor_new = new MatrixCursor(new String[] {SONG_ID, COUNT, REG_DATE});
		
        if (cursor != null && cursor_dbsql != null){
            // CursorJoiner compares the join keys as strings, which is why both
            // queries order by id as text ascending.
            CursorJoiner joiner = new CursorJoiner(cursor, new String[] {MediaStore.Audio.Media._ID}, cursor_dbsql, new String[] {SONG_ID});
            for (CursorJoiner.Result joinerResult : joiner) {
                switch (joinerResult) {
                    case BOTH:
                    	int count = cursor_dbsql.getInt(cursor_dbsql.getColumnIndex(COUNT));
                    	// Only songs played at least once are returned; rows that are present but
                    	// not yet played stay in the table.
                    	if(count > 0){
                    		MatrixCursor.RowBuilder builder = cursor_new.newRow();
                            builder.add(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                            builder.add(cursor_dbsql.getInt(cursor_dbsql.getColumnIndex(COUNT)));
                            builder.add(cursor_dbsql.getLong(cursor_dbsql.getColumnIndex(REG_DATE)));
                    	}
                        break;
                    case LEFT:
                        // handle case where a row in cursor1 is unique
                    	long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    	insert(id);
                        break;
                    case RIGHT:
                        // handle case where a row in cursor2 is unique
                    	int addtionalId = cursor_dbsql.getInt(cursor_dbsql.getColumnIndex(SONG_ID));
                    	// Rows whose song no longer appears in MediaStore are removed from the
                    	// table.
                    	delete(addtionalId);
                        break;
                }
            }
            cursor.close();
            cursor_dbsql.close();
            // The database is closed only when both cursors were obtained; otherwise it stays
            // open.
            close();
        }
        cursor_new.moveToFirst();
        ArrayList<ListItem> list = new ArrayList<ListItem>();
    	while (!cursor_new.isAfterLast()){
    		long id = cursor_new.getLong(0);
    		int count = cursor_new.getInt(1);
    		// REG_DATE is stored in milliseconds.
    		long regDate = cursor_new.getLong(2);

    		list.add(new ListItem(id, count, regDate));
    		cursor_new.moveToNext();
    	}
    	return list;
	}
}
