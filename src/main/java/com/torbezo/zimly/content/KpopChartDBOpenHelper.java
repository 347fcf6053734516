/*
 * Defines and opens the local SQLite database, version 3, that backs the chart cache and the
 * favorites list. onCreate builds three tables: cache_info has a single time stamp column, cache
 * holds the chart rows including a thumbnail blob, and favorite has the same columns as cache
 * except view_count. The loaders and parsers use the column name constants to query these tables.
 */
package com.torbezo.zimly.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KpopChartDBOpenHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME_DAILY_RANK = "daily";
    public static final String TABLE_NAME_CACHE_INFO = "cache_info";
    public static final String TABLE_NAME_CACHE = "cache";
    public static final String TABLE_NAME_FAVORITE = "favorite";


    /**
     * Column names shared by the cache and favorite tables; the score column is named numretweet,
     * which matches UTMovie's retweet key.
     */
    public static final String COLUMN_NAME_SCORE = "numretweet", 
            COLUMN_NAME_VIEW_COUNT = "view_count", 
            COLUMN_NAME_TITLE = "title", 
            COLUMN_NAME_THUMBNAIL = "thumbnail",
            COLUMN_NAME_THUMBNAIL_URL = "thumbnail_url",
            COLUMN_NAME_VIDEO_ID = "video_id";

    public static final String COLUMN_NAME_TIME_STAMP = "time_stamp";
    public static final String COLUMN_NAME_CACHE_ID = "cache_id";

    private static final int DB_VERSION = 3;
    private static final String DB_NAME = "kpop_chart";
    
    
    
    public KpopChartDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Each statement uses CREATE TABLE IF NOT EXISTS, so onUpgrade can call this again without
     * failing on tables that survive the upgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String query;

        /****************************
         *  cache_info table
         ****************************/
        query = String.format("CREATE TABLE IF NOT EXISTS `%s` ", TABLE_NAME_CACHE_INFO);
        query += "(";
        query +=  COLUMN_NAME_TIME_STAMP + " INTEGER";
        query += ");";
        db.execSQL(query);

        /****************************
         *  cache table
         ****************************/
        query = String.format("CREATE TABLE IF NOT EXISTS `%s` ", TABLE_NAME_CACHE);
        query += "(";
        query += COLUMN_NAME_SCORE + " INTEGER, ";
        query += COLUMN_NAME_VIEW_COUNT + " INTEGER, ";
        query += COLUMN_NAME_TITLE + " TEXT, ";
        query += COLUMN_NAME_THUMBNAIL + " BLOB, ";
        query += COLUMN_NAME_THUMBNAIL_URL + " TEXT, ";
        query += COLUMN_NAME_VIDEO_ID + " TEXT";
        query += ");";
        db.execSQL(query);
        
        /****************************
         *  favorite table
         ****************************/
        query = String.format("CREATE TABLE IF NOT EXISTS `%s` ", TABLE_NAME_FAVORITE);
        query += "(";
        query += COLUMN_NAME_SCORE + " INTEGER, ";
        query += COLUMN_NAME_TITLE + " TEXT, ";
        query += COLUMN_NAME_THUMBNAIL + " BLOB, ";
        query += COLUMN_NAME_THUMBNAIL_URL + " TEXT, ";
        query += COLUMN_NAME_VIDEO_ID + " TEXT";
        query += ");";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases below version 3 lose their cached chart rows and their time stamp. With
        // cache_info empty, MovieListParser finds no time stamp and returns null from
        // getDataFromCache, so the next load fetches from the server. The favorite table is left
        // untouched.
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME_CACHE);
            db.delete(TABLE_NAME_CACHE_INFO, null, null);
            onCreate(db);
        }

    }

}
