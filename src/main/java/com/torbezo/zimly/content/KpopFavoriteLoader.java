/*
 * Loads every row of the favorite table into UTMovie objects on a background thread. Each load
 * opens its own KpopChartDBOpenHelper and closes the cursor, the database and the helper before
 * returning. The query has no ordering, so rows come back in whatever order SQLite returns them,
 * and no rank is set.
 */
package com.torbezo.zimly.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import com.torbezo.zimly.content.SocialMovieProvider.UTMovie;

import java.util.ArrayList;

public class KpopFavoriteLoader extends AsyncTaskLoader<ArrayList<UTMovie>> {
    /**
     * Starts true, so the first onStartLoading always triggers a load.
     */
    private boolean mIsDataInvalidated = true;
    private ArrayList<UTMovie> mLoadedData = null;



    public KpopFavoriteLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Reloads unless a previous result is held and has not been invalidated; in that case the
        // held list goes straight to the callbacks.
        if(mIsDataInvalidated || mLoadedData == null) {
            forceLoad();
        }
        else {
            deliverResult(mLoadedData);
        }
    }

    @Override
    public ArrayList<UTMovie> loadInBackground() {
        mIsDataInvalidated = false;
        KpopChartDBOpenHelper dbOpener = new KpopChartDBOpenHelper(getContext());
        SQLiteDatabase db = dbOpener.getReadableDatabase();
        Cursor cursor = db.query(KpopChartDBOpenHelper.TABLE_NAME_FAVORITE, null, null, null, null, null, null);
        ArrayList<UTMovie> ret = new ArrayList<UTMovie>();
        int colIdx;

        if(cursor.moveToFirst()) {
            do {
                UTMovie movie = new UTMovie();

                // The title column fills artist and the score column fills totalCount. An empty
                // table yields an empty list, not null.
                colIdx = cursor.getColumnIndex(KpopChartDBOpenHelper.COLUMN_NAME_TITLE);
                movie.artist = cursor.getString(colIdx);

                colIdx = cursor.getColumnIndex(KpopChartDBOpenHelper.COLUMN_NAME_VIDEO_ID);
                movie.videoId = cursor.getString(colIdx);

                colIdx = cursor.getColumnIndex(KpopChartDBOpenHelper.COLUMN_NAME_SCORE);
                movie.totalCount = cursor.getInt(colIdx);

                colIdx = cursor.getColumnIndex(KpopChartDBOpenHelper.COLUMN_NAME_THUMBNAIL_URL);
                movie.thumbnailUrl = cursor.getString(colIdx);

                ret.add(movie);


            } while(cursor.moveToNext());
        }

        cursor.close();
        db.close();
        dbOpener.close();
        return ret;
    }

}
