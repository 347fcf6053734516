/*
 * Parses the chart response and mirrors it into the local SQLite cache, so that a later load can
 * skip the network. getDataFromCache reads the time stamp from cache_info and returns the cached
 * rows only if they were written after the most recent noon. Otherwise it returns null, which
 * makes KpopHttpJsonLoader fetch the chart and call parse. parse replaces the time stamp and all
 * cache rows with the new list and fills mMovies for getData. Each of these two methods opens its
 * own database helper and closes it before returning.
 */
package com.torbezo.zimly.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.torbezo.zimly.content.SocialMovieProvider.UTMovie;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieListParser implements KpopHttpJsonLoader.JSONParser<ArrayList<UTMovie>> {
    private static final String KEY_STATUS = "status",
            KEY_DATA = "data";
    /**
     * Rebuilt by each successful parse and returned by getData; it stays empty until a response
     * has been parsed.
     */
    private ArrayList<UTMovie> mMovies = new ArrayList<UTMovie>();
    private Context mContext;

    public MovieListParser(Context context) {
        mContext = context;
    }

    @Override
    public ArrayList<UTMovie> getData() {
        return mMovies;
    }


    @Override
    public ArrayList<UTMovie> getDataFromCache() {
        ArrayList<UTMovie> ret;
        KpopChartDBOpenHelper dbOpener = new KpopChartDBOpenHelper(mContext);
        SQLiteDatabase db = dbOpener.getWritableDatabase();

        Cursor cursor = db.query(KpopChartDBOpenHelper.TABLE_NAME_CACHE_INFO,
                new String[] {KpopChartDBOpenHelper.COLUMN_NAME_TIME_STAMP},
                null, null, null, null, null);

        // With no cache_info row nothing has been cached, or an upgrade has reset the cache, so
        // null is returned and the server is asked instead.
        if(cursor.moveToPosition(0)) {
            Log.i("Parser", "judging the data should be from cache");
            long timeStamp = cursor.getLong(0);

            /* see if noon has passed */
            Date now = new Date();
            Date refreshDate;
            // The refresh boundary is the latest noon not later than now. At 15:30 it is today at
            // 12:00:00; at 09:00 it is yesterday at 12:00:00.
            if(now.getHours() >= 12) {
                refreshDate = now;
            } else {
                // Steps back 86,400,000 ms, one day, before the hour, minute and second are set to
                // noon.
                long yesterDay = now.getTime() - 1000 * 3600 * 24;
                refreshDate = new Date(yesterDay);
            }
            refreshDate.setHours(12);
            refreshDate.setMinutes(0);
            refreshDate.setSeconds(0);

            Log.i("Parser", "refresh date is " + refreshDate + " and the time stamp is " + new Date(timeStamp));

            // Example: at 09:00, data cached yesterday at 13:00 is newer than the boundary
            // (yesterday at 12:00) and is used, while data cached yesterday at 11:00 is older and
            // is fetched again.
            if(refreshDate.getTime() > timeStamp) {
                /* need refresh from server */
                cursor.close();
                db.close();
                dbOpener.close();
                ret = null;
            } else {
                /* get data from cache */
                Log.i("Parser", "data from cache");
    
                cursor.close();

                cursor = db.query(KpopChartDBOpenHelper.TABLE_NAME_CACHE, 
                        null, 
                        null, null, null, null, null);
                cursor.moveToFirst();

                ret = new ArrayList<UTMovie>();
                int colIdx;
                // Ranks follow the order in which the query returns rows and start at 0, like the
                // ranks set in parse.
                int rank = 0;
                if(cursor.moveToFirst()) {
                    do {
                        UTMovie movie = new UTMovie();

                        colIdx = cursor.getColumnIndex(KpopChartDBOpenHelper.COLUMN_NAME_TITLE);
                        movie.artist = cursor.getString(colIdx);

                        colIdx = cursor.getColumnIndex(KpopChartDBOpenHelper.COLUMN_NAME_VIDEO_ID);
                        movie.videoId = cursor.getString(colIdx);

                        colIdx = cursor.getColumnIndex(KpopChartDBOpenHelper.COLUMN_NAME_VIEW_COUNT);
                        movie.totalCount = cursor.getInt(colIdx);

                        colIdx = cursor.getColumnIndex(KpopChartDBOpenHelper.COLUMN_NAME_THUMBNAIL_URL);
                        movie.thumbnailUrl = cursor.getString(colIdx);


                        // A null blob leaves thumbnail unset. parse never writes this column, so
                        // the rows it stores read back with only thumbnailUrl.
                        colIdx = cursor.getColumnIndex(KpopChartDBOpenHelper.COLUMN_NAME_THUMBNAIL);
                        byte[] rawBytes = cursor.getBlob(colIdx);
                        if(rawBytes != null) {
                            BitmapDrawable btdr = new BitmapDrawable(
                                    new ByteArrayInputStream(rawBytes));
                            movie.thumbnail = btdr;
                        }

                        // numretweet restores retweetRawScore and view_count restores totalCount,
                        // the same mapping that parse writes.
                        colIdx = cursor.getColumnIndex(KpopChartDBOpenHelper.COLUMN_NAME_SCORE);
                        movie.retweetRawScore = cursor.getInt(colIdx);

                        movie.dailyRank = rank++;



                        ret.add(movie);

                    } while(cursor.moveToNext());
                }

                cursor.close();
                db.close();
                dbOpener.close();
            }



        } else {
            cursor.close();
            db.close();
            dbOpener.close();
            ret = null;
        }

        return ret;
    }




    @Override
    public void parse(String output) {
        Log.i("Parser", "parsing");
        KpopChartDBOpenHelper dbOpener = new KpopChartDBOpenHelper(mContext);
        SQLiteDatabase db = dbOpener.getWritableDatabase();


        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(output);

            // A response that lacks either key, or whose status is anything other than "success",
            // leaves both the database and mMovies unchanged.
            if(jsonObject.has(KEY_STATUS) && jsonObject.has(KEY_DATA)) {
                String status = jsonObject.getString(KEY_STATUS);
                if("success".equals(status)) {
                    /* record the cache time */
                    ContentValues metaData = new ContentValues();
                    metaData.put(KpopChartDBOpenHelper.COLUMN_NAME_TIME_STAMP, 
                            System.currentTimeMillis());

                    // Deleting before inserting keeps cache_info at one row, which
                    // getDataFromCache reads at position 0.
                    db.delete(KpopChartDBOpenHelper.TABLE_NAME_CACHE_INFO, null, null);
                    db.insert(KpopChartDBOpenHelper.TABLE_NAME_CACHE_INFO, null, metaData);

                    // Old chart rows are dropped before the new ones go in, so the cache holds
                    // only the latest list.
                    db.delete(KpopChartDBOpenHelper.TABLE_NAME_CACHE, null, null);

                    /* movie data */
                    mMovies.clear();
                    JSONArray movieItems = jsonObject.getJSONArray(KEY_DATA);
                    int cachedSize = movieItems.length();
                    ContentValues cacheRow = new ContentValues();

                    for(int i = 0; i < cachedSize; i++) {
                        JSONObject item = (JSONObject)movieItems.get(i);
                        // The constructor throws JSONException when a key is missing. The catch
                        // below then ends the loop, leaving the new time stamp with only the rows
                        // inserted so far.
                        UTMovie movie = new UTMovie(item);
                        movie.dailyRank = i;


                        mMovies.add(movie);

                        cacheRow.clear();

                        /* filling in cache_table */
                        final String 
                        COLUMN_NAME_SCORE = "numretweet", 
                        COLUMN_NAME_VIEW_COUNT = "view_count", 
                        COLUMN_NAME_TITLE = "title", 
                        COLUMN_NAME_THUMBNAIL_URL = "thumbnail_url",
                        COLUMN_NAME_VIDEO_ID = "video_id";

                        // artist goes into the title column and retweetRawScore into numretweet,
                        // the same names as KpopChartDBOpenHelper's constants.
                        cacheRow.put(COLUMN_NAME_SCORE, movie.retweetRawScore);
                        cacheRow.put(COLUMN_NAME_VIEW_COUNT, movie.totalCount);
                        cacheRow.put(COLUMN_NAME_THUMBNAIL_URL, movie.thumbnailUrl);
                        cacheRow.put(COLUMN_NAME_TITLE, movie.artist);
                        cacheRow.put(COLUMN_NAME_VIDEO_ID, movie.videoId);

                        // insert returns -1 on error; the failure is only logged, and the loop
                        // goes on with the next item.
                        if(db.insert(KpopChartDBOpenHelper.TABLE_NAME_CACHE, null, cacheRow) == -1)
                            Log.e("DB", "Movie cache data insertion failed");

                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        db.close();
        dbOpener.close();
    }
}
