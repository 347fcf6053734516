/*
 * Shows, after a video, its title and view count, one page of viewer thumbnails and a pageable row
 * of related videos. show starts a background load only when the video id changes. The loader
 * thread fetches the video info, the related videos and the viewer list, swaps them into the
 * shared lists under their own locks, and posts to mHandler, which redraws everything on the
 * handler's thread. Page sizes depend on orientation: 3 videos and 4 viewers in portrait, 4 and 6
 * otherwise. The prev/next buttons and horizontal swipes change the 1-based mPage.
 */
package com.ralromex.air.internal.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortetro.util.sns.OAuthUtil;
import com.ralromex.air.R;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.data.SPVideoInfo;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPImageCacher;
import com.ralromex.air.internal.dialog.SPViewerDialog;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * 동영상 재생 후 표시되는 레이어
 */
public class SPPostLayer extends LinearLayout	implements View.OnClickListener {

	private Context mContext;
	private SPGoogleAnalytics mTracker;
	private SPImageCacher mImageChacher;
	private SPImageCacher.OnUpdateListener mOnDownloadedListener;
	private SPInfoLayerGroup.InfoLayerListener mListener;

	private final int TOUCH_MODE_NONE = 0;
	private final int TOUCH_MODE_DOWN = 1;
	/**
	 * MOVE is used as a bit OR-ed onto touchMode, so a pressed and moved gesture holds DOWN|MOVE =
	 * 3.
	 */
	private final int TOUCH_MODE_MOVE = 2;
	/**
	 * The threshold is in pixels; interception compares the sum |dx|+|dy| against it, while
	 * onTouchEvent compares only |dx|.
	 */
	private final float swipeThreshold = 20.0f;
	private int touchMode;
	private PointF startPoint = new PointF();

	private View contentView;
	private View vgUpperInfo;
	private LinearLayout vgVideo;
	private LinearLayout vgViewer;
	private View ibClose;
	private View ibPrev;
	private View ibNext;
	private View progress;

	/**
	 * A 1-based page into mRelatedVideos: slot i on the page shows index (mPage-1)*pageSize+i.
	 */
	private int mPage;
	private int mOrientation;
	private String mVideoID;
	private Handler mHandler;
	/**
	 * Only the newest loader is kept; loadData interrupts any earlier one before starting another.
	 */
	private Thread mLoadThread;
	private SPDataManager mDataManager;

	private SPVideoInfo mVideoInfo;
	/**
	 * Both lists are written by the loader thread and read by the handler and onClick, so each
	 * access locks the list itself.
	 */
	private ArrayList<SPUser> mViewers;
	private ArrayList<SPVideoInfo> mRelatedVideos;

	public SPPostLayer(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	public SPPostLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(context);
	}

	public void init(Context context) {
		mOrientation = context.getResources().getConfiguration().orientation;
		mTracker = SPGoogleAnalytics.get();
		mDataManager = SPDataManager.get();
		mImageChacher = SPImageCacher.get();

		mRelatedVideos = new ArrayList<SPVideoInfo>();
		mViewers = new ArrayList<SPUser>();
		mPage = 1;
		// The empty id makes the first show with any non-empty id trigger a load.
		mVideoID = "";

		contentView = View.inflate(context, R.layout.sp_view_layer_post, null);
		addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		vgVideo = (LinearLayout) contentView.findViewById(R.id.vgVideo);
		vgViewer = (LinearLayout) contentView.findViewById(R.id.vgViewer);
		vgUpperInfo = contentView.findViewById(R.id.vgUpperInfo);
		ibPrev = contentView.findViewById(R.id.ibPrev);
		ibNext = contentView.findViewById(R.id.ibNext);
		ibClose = contentView.findViewById(R.id.ibClose);
		progress = contentView.findViewById(R.id.progress);

		ibPrev.setOnClickListener(this);
		ibNext.setOnClickListener(this);
		ibClose.setOnClickListener(this);

		mOnDownloadedListener = new SPImageCacher.OnUpdateListener() {
			@Override
			public void onUpdate(String id, int type, Bitmap bmp) {
				mHandler.sendEmptyMessage(0);
			}
		};

		// Redraws the whole layer from mVideoInfo and the two lists; it runs after loads, image
		// downloads, paging and rotation alike.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Resources res = mContext.getResources();
				super.handleMessage(msg);

				// 비디오 이름, 시청자수
				if (mVideoInfo != null) {
					TextView tvTitle = (TextView) contentView.findViewById(R.id.tvTitle);
					TextView tvInfo = (TextView) contentView.findViewById(R.id.tvInfo);

					int frequency = mVideoInfo.getFrequency();
					String name = mVideoInfo.getName();

					if (frequency > 0) {
						tvTitle.setText(res.getString(R.string.sp_common_watch_video_frequency, mVideoInfo.getName(), mVideoInfo.getFrequency()));
					} else {
						tvTitle.setText(name);
					}

					int viewerCount = mVideoInfo.getViewerCount();
					// NumberFormat groups digits by the default locale, e.g. 12345 may appear as
					// 12,345.
					NumberFormat nf = NumberFormat.getInstance();
					String viewerCountText = nf.format(viewerCount);
					String text = String.format("%s %s", res.getString(R.string.sp_view), viewerCountText);

					tvInfo.setText(text);
				}

				int videoCount = mRelatedVideos.size();
				int videoPageSize;
				int viewerPageSize;

				// The orientation is reread from resources here, so the layout follows the device
				// even before onConfigurationChanged updates mOrientation.
				mOrientation = mContext.getResources().getConfiguration().orientation;

				// The layout must hold at least 4 video slots and 6 viewer slots; portrait hides
				// the fourth video and the last two viewers.
				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					videoPageSize = 3;
					viewerPageSize = 4;
					vgVideo.getChildAt(3).setVisibility(GONE);
					vgViewer.getChildAt(4).setVisibility(GONE);
					vgViewer.getChildAt(5).setVisibility(GONE);
				} else {
					videoPageSize = 4;
					viewerPageSize = 6;
					vgVideo.getChildAt(3).setVisibility(VISIBLE);
					vgViewer.getChildAt(4).setVisibility(VISIBLE);
					vgViewer.getChildAt(5).setVisibility(VISIBLE);
				}

				int padding = res.getDimensionPixelSize(R.dimen.spInfoLayerUpperPadding);
				vgUpperInfo.setPadding(padding, 0, padding, 0);

				// 시청자 목록
				synchronized (mViewers) {
					// Fills at most one page of viewer thumbnails; slots beyond the list are
					// cleared and stop responding to clicks.
					int lim = Math.min(viewerPageSize, mViewers.size());
					for (int i = 0; i < viewerPageSize; i++) {
						ImageView ivThumb = (ImageView) vgViewer.getChildAt(i);
						if (i >= lim) {
							ivThumb.setImageBitmap(null);
							ivThumb.setOnClickListener(null);
							continue;
						}
						SPUser viewer = mViewers.get(i);

						// Type 0 is used for user pictures and type 1 for video thumbnails,
						// matching the types passed to addFront.
						Bitmap bm = mImageChacher.decodeChacheFile(viewer.getId(), 0);
						if (bm != null) {
							ivThumb.setImageBitmap(bm);
						} else {
							String imageSource = OAuthUtil.getUserPictureURI(viewer.getType(), viewer.getId());
							mImageChacher.addFront(viewer.getId(), 0, imageSource);
							ivThumb.setImageResource(R.drawable.ic_default_96_96);
						}

						ivThumb.setOnClickListener(SPPostLayer.this);
					}
				}

				// 연관 비디오 목록 (현재 페이지)
				for (int i = 0; i < videoPageSize; i++) {
					View v = vgVideo.getChildAt(i);
					ImageView ivThumb = (ImageView) v.findViewById(R.id.ivThumb);
					TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
					TextView tvDuration = (TextView) v.findViewById(R.id.tvDuration);
					SPVideoInfo video = null;

					synchronized (mRelatedVideos) {
						// Example: page 2 in landscape (size 4) covers indices 4 to 7, so slot 1
						// shows index 5; indices past the list leave the slot blank and
						// unclickable.
						int idx = (mPage - 1) * videoPageSize + i;
						if (idx < mRelatedVideos.size()) {
							video = mRelatedVideos.get(idx);
						}
					}

					if (video != null) {
						Bitmap bm = mImageChacher.decodeChacheFile(video.getId(), 1);
						if (bm != null) {
							ivThumb.setImageBitmap(bm);
						} else {
							mImageChacher.addFront(video.getId(), 1, video.getImgThumb());
							ivThumb.setImageResource(R.drawable.ic_default_121_72);
						}

						int frequency = video.getFrequency();
						String name = video.getName();

						if (frequency > 0) {
							tvTitle.setText(res.getString(R.string.sp_common_watch_video_frequency, name, frequency));
						} else {
							tvTitle.setText(name);
						}

						tvDuration.setText(" " + SPVideoInfo.timeToString(video.getDuration()) + " ");
						// The tag is how onClick tells a video tile apart from a viewer thumbnail.
						v.setTag(video);
						v.setOnClickListener(SPPostLayer.this);
					} else {
						ivThumb.setImageBitmap(null);
						tvTitle.setText("");
						tvDuration.setText("");
						v.setOnClickListener(null);
					}
				}

				progress.setVisibility(View.GONE);
				handlePrevButtonVisibility(mPage);
				// The next button is judged on related videos, since videoCount is that list's
				// size.
				handleNextButtonVisibility(mPage, videoPageSize, videoCount);
			}
		};
	}

	private void handlePrevButtonVisibility(int curPage) {
		int visibility;
		if (curPage <= 1) {
			visibility = View.INVISIBLE;
		} else {
			visibility = View.VISIBLE;
		}
		ibPrev.setVisibility(visibility);
	}

	private void handleNextButtonVisibility(int curPage, int pageSize, int viewerCount) {
		// Ceiling division: 10 videos at 4 per page gives 2 plus 1, i.e. 3 pages; with 0 videos
		// pageCount is 0, so next stays hidden on page 1.
		int pageCount = viewerCount / pageSize;
		if (viewerCount % pageSize > 0) {
			pageCount++;
		}

		int visibility;
		if (curPage >= pageCount) {
			visibility = View.INVISIBLE;
		} else {
			visibility = View.VISIBLE;
		}

		ibNext.setVisibility(visibility);
	}

	private void loadData() {
		// The spinner stays visible until the handler finishes a redraw.
		progress.setVisibility(View.VISIBLE);

		// Interrupting only sets a flag: the old thread checks it between fetches and drops its
		// results, but a fetch already in progress still runs to completion.
		if (mLoadThread != null) {
			mLoadThread.interrupt();
		}

		mLoadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				SPVideoInfo videoInfo = mDataManager.getVideoInfo(mVideoID);

				if (Thread.interrupted())
					return;

				ArrayList<SPVideoInfo> relatedVideos = mDataManager.getRelatedVideo(mVideoID, 0, 12);

				if (Thread.interrupted())
					return;

				ArrayList<SPUser> userListForVideo = mDataManager.getUserListForVideo(mVideoID, null, 1, 6, 1);

				if (Thread.interrupted())
					return;

				// Results are published only after all three fetches have finished without an
				// interrupt, so the handler never sees a half-updated set.
				mVideoInfo = videoInfo;
				synchronized (mViewers) {
					mViewers.clear();
					mViewers.addAll(userListForVideo);
				}
				synchronized (mRelatedVideos) {
					mRelatedVideos.clear();
					mRelatedVideos.addAll(relatedVideos);
				}

				mHandler.sendEmptyMessage(0);
			}
		});

		mLoadThread.start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ibClose) {
			setVisibility(View.GONE);
		} else if (v.getId() == R.id.ibNext) {
			int videoPageSize;
			int size;

			// Uses the stored mOrientation, which onConfigurationChanged keeps current.
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				videoPageSize = 3;
			} else {
				videoPageSize = 4;
			}

			synchronized (mRelatedVideos) {
				size = mRelatedVideos.size();
			}

			// (size-1)/videoPageSize+1 is the page count: 10 videos at 3 per page gives 9/3+1 = 4.
			// With 0 videos, Java truncates -1/3 to 0, giving 1, so mPage never passes 1.
			if (mPage < (size - 1) / videoPageSize + 1) {
				mPage++;
			}

			mHandler.sendEmptyMessage(0);
		} else if (v.getId() == R.id.ibPrev) {

			if (mPage > 1) {
				mPage--;
			}

			mHandler.sendEmptyMessage(0);
		} else if (v.getTag() instanceof SPVideoInfo) {
			SPVideoInfo video = (SPVideoInfo) v.getTag();
			SmartPlatform.get().startPlayer(mContext, video.getId());
		} else {
			// The only other views given this listener are the viewer thumbnails, and any of them
			// opens the viewer dialog for the whole video.
			mTracker.trackingEvent("player", "endviewer");
			SPViewerDialog dialog = new SPViewerDialog(mContext, mVideoID);
			dialog.show();

			if (mListener != null) {
				mListener.onDialogShow();
			}
		}
	}

	public void show(String videoID) {
		mImageChacher.setOnUpdateListener(mOnDownloadedListener);
		// Reshowing the same video keeps the current page and data and only redraws.
		if (!mVideoID.equals(videoID)) {
			mPage = 1;
			mVideoID = videoID;
			loadData();
		} else {
			mHandler.sendEmptyMessage(0);
		}

		getLayoutParams().width = Math.round(mContext.getResources()
				.getDimension(R.dimen.spInfoLayerWidth));
		setVisibility(View.VISIBLE);
	}

	public void dismiss() {
		setVisibility(View.GONE);
	}

	public void onConfigurationChanged(int orientation) {
		mOrientation = orientation;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Maps a landscape page (4 per page) to portrait (3 per page): page 2 gives ceil(8/3)
			// = 3, minus 1, so 2; page 1 gives ceil(1.33) - 1 = 1.
			mPage = (int) Math.ceil((double) mPage * 4 / 3) - 1;
		} else {
			// Maps a portrait page to landscape: page 4 gives round(3.0) = 3, page 2 gives
			// round(1.5) = 2, and page 1 gives round(0.75) = 1.
			mPage = (int) Math.round((double) mPage * 3 / 4);
		}

		getLayoutParams().width = Math.round(mContext.getResources()
				.getDimension(R.dimen.spInfoLayerWidth));
		mHandler.sendEmptyMessageDelayed(0, 150);
	}

	public void setListener(SPInfoLayerGroup.InfoLayerListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Lets children such as the tiles receive taps, but returns true once the pointer has moved
	 * past the threshold, which takes the rest of the gesture away from them so the swipe reaches
	 * onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		action &= MotionEvent.ACTION_MASK;

		float x = ev.getX();
		float y = ev.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchMode = TOUCH_MODE_DOWN;
			startPoint.set(x, y);

			break;

		case MotionEvent.ACTION_MOVE:
			// Once the MOVE bit is set it stays set until the next DOWN or onTouchEvent's
			// ACTION_UP resets touchMode.
			if ((touchMode & TOUCH_MODE_MOVE) != TOUCH_MODE_MOVE) {
				float diffX = x - startPoint.x;
				float diffY = y - startPoint.y;
				float dist = Math.abs(diffX) + Math.abs(diffY);
				if (dist > swipeThreshold) {
					touchMode |= TOUCH_MODE_MOVE;
				}
			}
			break;
		}

		if ((touchMode & TOUCH_MODE_MOVE) != TOUCH_MODE_MOVE) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		action &= MotionEvent.ACTION_MASK;

		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchMode = TOUCH_MODE_DOWN;
			startPoint.set(x, y);

			break;

		case MotionEvent.ACTION_UP:
			float diffX = x - startPoint.x;

			// A left swipe goes to the next page and a right swipe to the previous one, each only
			// if that button is visible. For example, down at x=200 and up at x=150 gives -50,
			// which is past 20, so next is pressed.
			if (Math.abs(diffX) > swipeThreshold) {
				if (diffX < 0) {
					if (ibNext.getVisibility() == View.VISIBLE) {
						onClick(ibNext);
					}
				} else {
					if (ibPrev.getVisibility() == View.VISIBLE) {
						onClick(ibPrev);
					}
				}
			}

			touchMode = TOUCH_MODE_NONE;
			break;
		}

		return true;
	}
}
