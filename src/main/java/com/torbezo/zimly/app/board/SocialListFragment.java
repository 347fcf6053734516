/*
 * Shows a list of movies with thumbnails, medal or rank badges, view counts and a marker on the
 * current movie. setMovieList copies the given movies into the fragment's own list under a lock.
 * It then calls notifyDataSetChanged, which redraws the rows and starts a background task that
 * downloads each thumbnail over HTTP and redraws after each one. The adapter is created in
 * onCreate and attached in onActivityCreated, which also restores the list saved by
 * onSaveInstanceState. Row clicks are passed on to a listener set from outside.
 */
package com.torbezo.zimly.app.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.torbezo.zimly.content.SocialMovieProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class SocialListFragment extends ListFragment {
    /**
     * Key under which the movie list is stored in the saved-state bundle.
     */
    public static final String ARG_MOVIES = "ARG_MOVIES";
    /**
     * Value of mCurrentMovieIndex that matches no list position, so no row shows the playing mark.
     */
    public static final int CURRENT_MOVIE_NONE = -1;

    /**
     * Indexed by dailyRank 0 to 2 in getView; ranks outside that range get the plain numbered
     * badge or no badge.
     */
    private static final int[] MEDAL_DRAWABLES = new int[]{
            R.drawable.rk_ic_gm,
            R.drawable.rk_ic_sm,
            R.drawable.rk_ic_bm,
    };

    /**
     * Final and only cleared and refilled, so the adapter and the thumbnail task read the same
     * object; setMovieList and the task lock on it while touching its contents.
     */
    private final ArrayList<SocialMovieProvider.UTMovie> mUTMovies;

    private ThumbnailAsyncTask mThumbnailAsyncTask;
    private SocialAdapter mSocialAdapter;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * When true, rows whose rank is outside 0 to 2 show their 1-based position on a plain badge;
     * when false, those rows show no badge.
     */
    private boolean mIsRanked;

    private int mCurrentMovieIndex;

    public SocialListFragment() {
        mUTMovies = new ArrayList<>();
        mCurrentMovieIndex = CURRENT_MOVIE_NONE;
    }

    /**
     * Does nothing before onCreate has built the adapter. Otherwise it requests cancellation of
     * any running download pass and starts a new pass over the current list.
     */
    public void notifyDataSetChanged() {
        if (mSocialAdapter != null) {
            mSocialAdapter.notifyDataSetChanged();

            if (mThumbnailAsyncTask != null) {
                mThumbnailAsyncTask.cancel(true);
            }

            mThumbnailAsyncTask = new ThumbnailAsyncTask();
            mThumbnailAsyncTask.execute(mUTMovies);
        }
    }

    public void notifyDataSetInvalidated() {
        mSocialAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The one-argument setMovieList marks the list as ranked, so a restored list shows
        // position badges; it also starts a new thumbnail pass.
        if (savedInstanceState != null) {
            ArrayList<SocialMovieProvider.UTMovie> movies =
                    savedInstanceState.getParcelableArrayList(ARG_MOVIES);

            setMovieList(movies);
        }

        setEmptyText("No Recommended Movie");

        // onCreate runs before onActivityCreated, so the adapter exists by this point.
        setListAdapter(mSocialAdapter);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSocialAdapter = new SocialAdapter(getActivity());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(l, v, position, id);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the list only if movies have already arrived; with an empty list,
        // setListShown(false) keeps ListFragment's progress indicator up until setMovieList shows
        // the list.
        setListShown(mUTMovies.size() != 0);


        Log.d("SocialListFragment", "showing list in onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(ARG_MOVIES, mUTMovies);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setSelector(R.drawable.bg_list_selector);
    }

    /**
     * Casts the attached adapter, so it must be called after onActivityCreated has set it; the
     * redraw moves the playing mark to the new row.
     */
    public void setCurrentMovieByIndex(int index) {
        mCurrentMovieIndex = index;

        SocialAdapter a = (SocialAdapter) getListAdapter();
        a.notifyDataSetChanged();
    }

    public void setMovieList(ArrayList<SocialMovieProvider.UTMovie> movies) {
        setMovieList(movies, true);
    }

    /**
     * The copy happens under the list's lock so the download task never snapshots a half-filled
     * list. The list is shown here only when resumed; before that, onResume makes the same choice
     * from the list size.
     */
    public void setMovieList(ArrayList<SocialMovieProvider.UTMovie> movies, boolean isRanked) {
        synchronized (mUTMovies) {
            mUTMovies.clear();
            mUTMovies.addAll(movies);
        }
        mIsRanked = isRanked;

        if (isResumed()) {
            Log.d("SocialListFragment", "showing list in setMovieList");
            setListShown(true);
        }

        notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Runs off the main thread and stores each decoded bitmap in the movie object itself.
     * publishProgress after every thumbnail makes onProgressUpdate redraw the rows on the main
     * thread.
     */
    private class ThumbnailAsyncTask extends AsyncTask<List<SocialMovieProvider.UTMovie>, Object, Object> {
        @Override
        protected Object doInBackground(List<SocialMovieProvider.UTMovie>... params) {
            List<SocialMovieProvider.UTMovie> list = params[0];
            if (list == null) {
                return null;
            }

            // Locks the shared movie list only while copying it; the download loop runs on the copy.
            List<SocialMovieProvider.UTMovie> snapshot;
            synchronized (list) {
                snapshot = new ArrayList<>(list);
            }

            // Downloads run one after another; a malformed URL or I/O error is logged and the loop
            // goes on to the next movie.
            for (SocialMovieProvider.UTMovie m : snapshot) {
                try {
                    if (m.thumbnailUrl == null || m.thumbnailUrl.trim().equals("")) {
                        return null;
                    } else {
                        URL url = new URL(m.thumbnailUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        Bitmap bm = BitmapFactory.decodeStream(conn.getInputStream());
                        BitmapDrawable bdr = new BitmapDrawable(bm);
                        m.thumbnail = bdr;

                        publishProgress();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            mSocialAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps a row's subviews so recycled rows skip the findViewById lookups.
     */
    private static final class SocialViewHolder {
        ImageView thumbnail;
        ImageView isPlayingMark;
        TextView title;
        TextView medalIcon;
    }

    private final class SocialAdapter extends BaseAdapter {
        private Context mContext;

        public SocialAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return mUTMovies == null ? 0 : mUTMovies.size();
        }

        /**
         * Gives null instead of throwing for a position outside the list.
         */
        @Override
        public SocialMovieProvider.UTMovie getItem(int position) {
            SocialMovieProvider.UTMovie movie = null;

            try {
                movie = mUTMovies == null ? null : mUTMovies.get(position);
            } catch (Exception e) {
                // out of range: no item
            }
            return movie;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so click handlers have to rely on the position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SocialViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_social_movie, parent, false);

                holder = new SocialViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.isPlayingMark = (ImageView) convertView.findViewById(R.id.isPlayingMark);
                holder.medalIcon = (TextView) convertView.findViewById(R.id.medal);
                holder.title = (TextView) convertView.findViewById(R.id.title);

                convertView.setTag(holder);
            }

            // The holder is read from the tag in both cases, including a row that was just
            // inflated.
            holder = (SocialViewHolder) convertView.getTag();

            SocialMovieProvider.UTMovie movie = getItem(position);

            // Clearing the image matters because a recycled row still holds the previous movie's
            // thumbnail.
            if (movie.thumbnail == null) {
                holder.thumbnail.setImageDrawable(null);
            } else {
                holder.thumbnail.setImageDrawable(movie.thumbnail);
            }

            if (mCurrentMovieIndex == position) {
                holder.isPlayingMark.setVisibility(View.VISIBLE);
            } else {
                holder.isPlayingMark.setVisibility(View.GONE);
            }

            // Example: dailyRank 1 shows MEDAL_DRAWABLES[1] with no text; dailyRank 7 at position
            // 9 in a ranked list shows the plain badge with "10".
            final int rank = getItem(position).dailyRank;
            if (rank >= 0 && rank < 3) {
                holder.medalIcon.setVisibility(View.VISIBLE);
                holder.medalIcon.setBackgroundResource(MEDAL_DRAWABLES[rank]);
                holder.medalIcon.setText(null);
            } else if (mIsRanked) {
                holder.medalIcon.setVisibility(View.VISIBLE);
                holder.medalIcon.setBackgroundResource(R.drawable.rk_ic_nm);
                holder.medalIcon.setText(String.valueOf(position + 1));
            } else {
                holder.medalIcon.setVisibility(View.GONE);
            }

            holder.title.setText(movie.artist);

            // Example: a totalCount of 1234567 is shown as "1,234,567 views", with the grouping
            // separator taken from the default locale.
            DecimalFormat df = new DecimalFormat("#,###");
            String viewCountString = df.format(movie.totalCount);

            TextView viewCountDisplay = (TextView) convertView.findViewById(R.id.viewCount);
            viewCountDisplay.setText(viewCountString + " views");

            // Even and odd positions get different backgrounds so neighbouring rows stand apart.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.bg_list_selector_even);
            } else {
                convertView.setBackgroundResource(R.drawable.bg_list_selector_odd);
            }

            return convertView;
        }
    }
}
