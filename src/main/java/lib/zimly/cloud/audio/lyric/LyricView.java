/*
 * Shows the current song's lyrics as a list that highlights and scrolls to the line matching
 * playback. setSong starts a LyricTask, which shows a searching message and builds a LyricManager
 * off the UI thread. The task then copies its lines into the view's list or shows one of five
 * no-lyric messages. The player calls updateCurrent with the play position; it asks the manager
 * for the index, redraws the adapter and scrolls unless a finger is down. A tap with little
 * movement toggles visibility and reports the change to the listener.
 */
package lib.zimly.cloud.audio.lyric;

import android.content.Context;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.data.Song;

import java.util.ArrayList;

public class LyricView extends ListView {

	public interface OnVisibilityChangeListener {
		public void onChange(boolean visible);
	}
	public static final int TEXT_SIZE_MODE_MEDIUM = 0;
	public static final int TEXT_SIZE_MODE_SMALL = 1;
	public static final int TEXT_SIZE_MODE_LARGE = 2;
	private Context mContext;

	private Song mSong;
	private LyricTask mLyricTask;
	private LyricManager mLyricManager;
	private LyricAdapter mAdapter;
	private ArrayList<Lyric> mLyrics;
	private int mLyricPosition;
	/**
	 * Becomes 2 when the user hides the view by tapping and 1 when shown. While it is 2,
	 * updateCurrent does nothing and a new song does not make the view visible.
	 */
	private int mLyricMode = 0;
	private boolean mEnable;
	private boolean isScrolling;

	private boolean hasLyric;
	private PointF mLastPoint;
	private float mTextSize;
	private int mTextSizeMode;
	private OnVisibilityChangeListener mOnVisibilityChangeListener;

	public LyricView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public LyricView(Context context) {
		super(context);
		initialize(context);
	}
	
	/**
	 * A touch that ends within R.dimen.lib5dip of where it began counts as a tap and toggles
	 * visibility. isScrolling keeps updateCurrent from moving the list while a finger is down.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastPoint.set(ev.getX(), ev.getY());
			isScrolling = true;
			Analytics.sendEvent(Category.AUDIO_PLAYBACK, Action.LYRIC_SCREEN, "Scroll", 0L);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// 이동거리 5dip 이상이면 토글 적용 안됨
			double moveLen = Math.hypot(mLastPoint.x-ev.getX(), mLastPoint.y-ev.getY());
			if (moveLen < mContext.getResources().getDimension(R.dimen.lib5dip)) {
				toogleLyric();
			}
			isScrolling = false;
		}
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Set Current Song Display Lyric
	 * @param song
	 * Lyric Info
	 */
	public void setSong(Song song) {
		// A song equal to the current one is ignored. Otherwise any running task is cancelled, so
		// only the newest song's result is applied.
		if (song != null && !song.equals(mSong)) {
			if (mLyricTask != null)
				mLyricTask.cancel(true);
			mLyricTask = new LyricTask();
			mLyricTask.execute(song);
			mSong = song;
		}
	}

	/**
	 * Set enable Lyric Display
	 * @param isEnable
	 * True is Enable, False is Disable. 
	 */
	public void setEnable(boolean isEnable) {
		mEnable = isEnable;
		if (mEnable) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.INVISIBLE);
		}
	}

	public boolean getEnable() {
		return mEnable;
	}

	/**
	 * Show and Hide switching of Lyric
	 */
	public void toogleLyric() {
		if (isVisible()) {
			setVisibility(View.INVISIBLE);
			mLyricMode = 2;
		} else {
			setVisibility(View.VISIBLE);
			if (hasLyric) {
			}
			mLyricMode = 1;
		}

		if (mOnVisibilityChangeListener != null)
			mOnVisibilityChangeListener.onChange(isVisible());
	}
	
	/**
	 * Lyric View Visibility status
	 * @return
	 * True is in Screen, False otherwise Case
	 */
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	/**
	 * Display current lyric to update
	 * @param startTime
	 * The current time of play (total_length x progress)
	 * @param totalTime
	 * The length of play 
	 */
	public void updateCurrent(int startTime, int totalTime) {
		if (!hasLyric || mLyricMode == 2 || mLyricManager == null)
			return;

		int result = mLyricManager.searchLyric(startTime + 250, totalTime); //delaySync : 250
		if (mLyricPosition != result) {
			mLyricPosition = result;
			mAdapter.notifyDataSetChanged();
			if (!isScrolling) {
				smoothScrollCompat(mLyricPosition);
			}
		}
	}

	/**
	 * Selects the row a third of the visible rows above the current one: with rows 10 to 19
	 * visible, visibleTotal is 9 and position 25 selects 22. Negative results, including those for
	 * index -1, clamp to row 0.
	 */
	private void smoothScrollCompat(int newPosition) {
		int firstVisiblePosition = this.getFirstVisiblePosition();
		int lastVisiblePosition = this.getLastVisiblePosition();
		int visibleTotal = lastVisiblePosition - firstVisiblePosition;

		if (Build.VERSION.SDK_INT >= 8) {
			setSelection(Math.max(newPosition - visibleTotal / 3, 0));
		} else {
			setSelection(Math.max(newPosition - visibleTotal / 3, 0));
		}

	}

	private void initialize(Context context) {
		mContext = context;
		mLyrics = new ArrayList<Lyric>();
		mAdapter = new LyricAdapter();
		mLastPoint = new PointF();
		setAdapter(mAdapter);
		setVerticalScrollBarEnabled(false);
		mLyricMode = 1;
		mTextSize = context.getResources().getDimension(R.dimen.lyrics_textsize_medium);
		mTextSizeMode = TEXT_SIZE_MODE_MEDIUM;
	}

	/**
	 * getLyric, getLyricSize and setMessage all hold the view's lock while touching mLyrics.
	 */
	private synchronized Lyric getLyric(int position) {
		return mLyrics.get(position);
	}

	private synchronized int getLyricSize() {
		return mLyrics.size();
	}

	/**
	 * Replaces the list with one message row. Its start time of -1 makes the adapter skip
	 * highlight styling. rest is a string resource id.
	 */
	private synchronized void setMessage(int rest) {
		mLyrics.clear();
		mLyrics.add(new Lyric(-1, mContext.getString(rest), -1));
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * On success the screen is kept on when the mode is 1. On failure one of five messages is
	 * shown, since Math.random() * 5 truncates to 0 through 4, and the screen is allowed to turn
	 * off.
	 */
	private void onLyricResult(Boolean result) {
		hasLyric = result;
		if (result) {
			if (mLyricMode == 0)
				setVisibility(View.VISIBLE);
			if (mLyricMode == 1 || (mLyricMode == 0 && hasLyric))
				setKeepScreenOn(true);			
			mAdapter.notifyDataSetChanged();
		} else {
			if (mLyricMode == 0) {
			}
			
			int rand = (int) (Math.random() * 5);
			
			setMessage(new int[] {
					R.string.libLyricNothing1, R.string.libLyricNothing2,
					R.string.libLyricNothing3, R.string.libLyricNothing4,
					R.string.libLyricNothing5
			}[rand]);

			setKeepScreenOn(false);
		}
	}
	
	public final void setTextSize(float textSize) {
		mTextSize = textSize;
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * An unknown mode leaves size and mode unchanged but still redraws.
	 */
	public final void setTextSize(int textSizeMode) {
		switch (textSizeMode) {
		case TEXT_SIZE_MODE_MEDIUM:
			mTextSize = getContext().getResources().getDimension(R.dimen.lyrics_textsize_medium);
			mTextSizeMode = textSizeMode;
			break;

		case TEXT_SIZE_MODE_SMALL:
			mTextSize = getContext().getResources().getDimension(R.dimen.lyrics_textsize_small);
			mTextSizeMode = textSizeMode;
			break;

		case TEXT_SIZE_MODE_LARGE:
			mTextSize = getContext().getResources().getDimension(R.dimen.lyrics_textsize_large);
			mTextSizeMode = textSizeMode;
			break;

		default:
			break;
		}
		mAdapter.notifyDataSetChanged();
	}
	
	public final int getTextSizeMode() {
		return mTextSizeMode;
	}
	
	public void setOnVisibilityChangeListener(OnVisibilityChangeListener l) {
		mOnVisibilityChangeListener = l;
	}

	private class LyricAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public LyricAdapter() {
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reuses convertView when given. Timed rows on the current position get the highlight
		 * colour at 1.2 times mTextSize; other timed rows are white at mTextSize. Text passes
		 * through Html.fromHtml, so the <br /> joins made while parsing become line breaks.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.lib_row_lyric, null);
			}

			TextView textSubject = (TextView) view;

			Lyric item = getLyric(position);
			textSubject.setText(Html.fromHtml(item.getText()));

			if (item.getStartTime() != -1) {
				if (position == mLyricPosition) {
					textSubject.setTextColor(0xffffd200);
					textSubject.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize * 1.2f);
				} else {
					textSubject.setTextColor(0xffffffff);
					textSubject.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
				}
			}

			return view;
		}

		public int getCount() {
			return getLyricSize();
		}

		public Lyric getItem(int position) {
			return getLyric(position);
		}

		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
	 * thread, where LyricManager does its disk and network I/O.
	 */
	class LyricTask extends AsyncTask<Song, Object, ArrayList<Lyric>> {
		private boolean iscanceled;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			iscanceled = false;
			// Clearing hasLyric makes updateCurrent ignore the old song until this task delivers a
			// result.
			hasLyric = false;
			mLyricPosition = -1;
			if (mLyricMode != 2)
				setVisibility(View.VISIBLE);
			setMessage(R.string.libLyricSearch);
		}

		@Override
		protected ArrayList<Lyric> doInBackground(Song... params) {
			ArrayList<Lyric> result = null;
			
			Song song = params[0];
			if (song != null) {
				// Replaces the manager that updateCurrent queries once hasLyric becomes true
				// again.
				mLyricManager = new LyricManager(getContext(), song.getFingerprint());
				if (mLyricManager.isAvailable()) {
					ArrayList<Lyric> temp = mLyricManager.getLyrics();
					result = temp;
				}
			}			
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Lyric> result) {
			super.onPostExecute(result);
			// iscanceled is set by onCancelled. When it is set, the list is emptied instead of
			// showing results or a message.
			if (!iscanceled) {
				if (result != null) {
					mLyrics.clear();
					mLyrics.addAll(result);
					onLyricResult(true);
				} else {
					onLyricResult(false);
				}
			} else {
				mLyrics.clear();
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			iscanceled = true;
		}
	}
}
