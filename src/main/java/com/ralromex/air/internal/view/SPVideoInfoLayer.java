/*
 * Shows the details of one video in a side panel and pages through its related videos. show()
 * starts a background thread that fetches the video and its related list into fields, then posts
 * an empty message to a Handler. That Handler is the one place that redraws the whole panel from
 * mVideoInfo, mRelatedVideos and mPage. Button clicks, horizontal swipes, orientation changes and
 * image-cache updates only change mPage or the orientation and post the same message. Related
 * videos show three per page in portrait and four in landscape, and mRelatedVideos is locked
 * whenever it is read or replaced.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralromex.air.R;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPVideoInfo;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPImageCacher;

import java.util.ArrayList;
import java.util.Date;

public class SPVideoInfoLayer extends LinearLayout implements View.OnClickListener {
    private Context mContext;
    private View contentView;
    private Thread mLoadThread;
    private int mOrientation;
    
    private String mVideoID;
    private int mPage;

    private Handler mHandler;

    private SPDataManager mDataManager;
    private SPVideoInfo mVideoInfo;
    private ArrayList<SPVideoInfo> mRelatedVideos;

    private View ibPrev;
    private View ibNext;
    private View ibClose;
    private View progress;
    
    private View vgUpperInfo;
    private LinearLayout vgVideo;
    private ImageView ivThumb;
    private TextView tvTitle;
    private TextView tvInfo;

    private SPImageCacher mImageChacher;
    private SPImageCacher.OnUpdateListener mOnDownloadedListener;

    /**
     * These are bit flags rather than exclusive states: MOVE is OR-ed onto DOWN, so a drag is
     * detected by testing only the MOVE bit.
     */
    private final int TOUCH_MODE_NONE = 0;
    private final int TOUCH_MODE_DOWN = 1;
    private final int TOUCH_MODE_MOVE = 2;

    /**
     * This distance is in pixels. The intercept check compares it with |dx|+|dy|, while the swipe
     * decision on release compares it with |dx| alone.
     */
    private final float swipeThreshold = 20.0f;
    private int touchMode;
    private PointF startPoint = new PointF();

    public SPVideoInfoLayer(Context context) {
        super(context);
        mContext = context;
        init(context);
    }

    public SPVideoInfoLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context);
    }

    /**
     * Both constructors call this once. The listener below refers to mHandler, which is assigned
     * after it, but the listener only reads it when an update arrives, so the handler exists by
     * then.
     */
    public void init(Context context) {
        mOrientation = context.getResources().getConfiguration().orientation;

        mDataManager = SPDataManager.get();
        mImageChacher = SPImageCacher.get();

        mRelatedVideos = new ArrayList<SPVideoInfo>();
        // Pages are 1-based. The page index and the prev/next checks all assume page 1 is the
        // first.
        mPage = 1;
        // An empty ID means the first show() call with a real ID always differs and triggers a
        // load.
        mVideoID = "";

        contentView = View.inflate(context, R.layout.sp_view_layer_info, null);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        vgUpperInfo = contentView.findViewById(R.id.vgUpperInfo);        
        vgVideo = (LinearLayout) contentView.findViewById(R.id.vgVideo);
        ibPrev = contentView.findViewById(R.id.ibPrev);
        ibNext = contentView.findViewById(R.id.ibNext);
        ibClose = contentView.findViewById(R.id.ibClose);
        progress = contentView.findViewById(R.id.progress);
        ivThumb = (ImageView) contentView.findViewById(R.id.ivThumb);
        tvTitle = (TextView) contentView.findViewById(R.id.tvTitle);
        tvInfo = (TextView) contentView.findViewById(R.id.tvInfo);

        ibPrev.setOnClickListener(this);
        ibNext.setOnClickListener(this);
        ibClose.setOnClickListener(this);

        // The id, type and bitmap are ignored. Any finished download just asks for a full redraw,
        // which reads the thumbnails back from the cache.
        mOnDownloadedListener = new SPImageCacher.OnUpdateListener() {
            @Override
            public void onUpdate(String id, int type, Bitmap bmp) {
                mHandler.sendEmptyMessage(0);
            }
        };

        // A Handler built without a Looper binds to the thread that creates this view. The load
        // thread and the cache listener therefore reach the views only through messages. The
        // message content is never inspected, and every message means a full redraw.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Resources resources = mContext.getResources();
                String title;
                String content;
                int count;
                int viewCount;
                int forward = 1;
                super.handleMessage(msg);

                // 현재 보고 있는 동영상 정보
                if( mVideoInfo != null ) {
                    int padding = resources.getDimensionPixelSize(R.dimen.spInfoLayerUpperPadding);
                    vgUpperInfo.setPadding(padding, 0, padding, 0);
                    // On a cache miss, addFront is given the thumbnail source and a placeholder is
                    // shown, so the real image only appears on a later redraw.
                    Bitmap bm = mImageChacher.decodeChacheFile(mVideoInfo.getId(), forward);
                    if( bm != null ) {
                        ivThumb.setImageBitmap(bm);
                    } else {
                        mImageChacher.addFront(mVideoInfo.getId(), forward, mVideoInfo.getImgThumb());
                        ivThumb.setImageResource(R.drawable.ic_default_121_72);
                    }

                    viewCount = mVideoInfo.getFrequency();
                    title = mVideoInfo.getName();
                    if( viewCount > 0 ) {
                        title = resources.getString(R.string.sp_common_watch_video_frequency, mVideoInfo.getName(), mVideoInfo.getFrequency());
                    }
                    tvTitle.setText(title);

                    content = "";
                    // The first and last characters of the actor string are dropped. For example,
                    // "[A, B]" (length 6) becomes "A, B". With length 1 or less, or nothing
                    // between them, no cast part is added.
                    count = mVideoInfo.getActor().length();
                    if( count > 1 ) {
                        title = mVideoInfo.getActor().substring(1, count - 1);
                        if( title.length() > 0 ) {
                            title =  resources.getString(R.string.sp_cast);
                            content = String.format("  %s: %s", title, mVideoInfo.getActor().substring(1, count - 1));
                        }
                    }
                    
                    Date date = mVideoInfo.getReleaseDate();
                    String release = "";
                    if (date != null) {
                        // Date.getYear counts years from 1900 and getMonth starts at 0, so both
                        // are shifted to give a calendar-style year and a 1-based month.
                        int year = date.getYear() + 1900;
                        int month = date.getMonth() + 1;
                        int day = date.getDate();
                        release = String.format("  %s: %d.%d.%d", resources.getString(R.string.sp_release_date), year, month, day);
                    }

                    title = resources.getString(R.string.sp_genre);
                    // The parts appear as genre, then release date, then cast. The latter two each
                    // carry their own two leading spaces, or are empty.
                    tvInfo.setText(String.format("%s: %s%s%s", title, mVideoInfo.getGenre(), release, content));
                }

                // 관련 동영상
                viewCount = mRelatedVideos.size();
                // vgVideo must have at least four children. The fourth slot is hidden in portrait,
                // where a page holds three.
                int displayCount = 4;
                mOrientation = mContext.getResources().getConfiguration().orientation;
                if( mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    displayCount = 3;
                    vgVideo.getChildAt(3).setVisibility(View.GONE);
                } else {
                    vgVideo.getChildAt(3).setVisibility(View.VISIBLE);
                }

                for(int i=0; i<displayCount; ++i) {
                    // Since i is always below displayCount, the modulo leaves i unchanged.
                    View vgInfo = vgVideo.getChildAt( i % displayCount);
                    ImageView ivThumb = (ImageView) vgInfo.findViewById(R.id.ivThumb);
                    TextView tvTitle = (TextView) vgInfo.findViewById(R.id.tvTitle);
                    TextView tvDuration = (TextView) vgInfo.findViewById(R.id.tvDuration);
                    
                    SPVideoInfo rVi = null;
                    synchronized(mRelatedVideos) {
                        // The global index is (page-1)*displayCount+i. For example, page 2 in
                        // portrait with i=1 gives 4, the fifth related video.
                        count = (mPage-1) * displayCount + i;
                        if( count < mRelatedVideos.size()) {
                            rVi = mRelatedVideos.get( count );
                        }
                    }

                    if( rVi != null ) {
                        Bitmap bm;
                        bm = mImageChacher.decodeChacheFile(rVi.getId(), forward);
                        if( bm != null) {
                            ivThumb.setImageBitmap(bm);
                        } else {
                            mImageChacher.addFront(rVi.getId(), forward, rVi.getImgThumb());
                            ivThumb.setImageResource(R.drawable.ic_default_121_72);
                        }
                        
                        int frequency = rVi.getFrequency();
                        title = rVi.getName();
                        if( frequency > 0 ) {
                            title = resources.getString(R.string.sp_common_watch_video_frequency, title, frequency);
                        }
                        tvTitle.setText(title);
                        tvDuration.setText(" " + SPVideoInfo.timeToString(rVi.getDuration()) + " ");
                        // The tag is what onClick's last branch reads to know which video to
                        // start.
                        vgInfo.setTag(rVi);
                        vgInfo.setOnClickListener(SPVideoInfoLayer.this);
                    } else {
                        ivThumb.setImageBitmap(null);
                        tvTitle.setText("");
                        tvDuration.setText("");
                        vgInfo.setOnClickListener(null);
                    }
                }

                // This hides the spinner that loadData showed once the data has been drawn, or
                // whenever any redraw happens.
                progress.setVisibility(View.GONE);
                handlePrevButtonVisibility( mPage );
                handleNextButtonVisibility( mPage, displayCount, viewCount );
            }
        };
    }

    private void handlePrevButtonVisibility( int page ) {
        int visibility = View.VISIBLE;
        if( page <= 1 ) visibility = View.INVISIBLE;
        ibPrev.setVisibility(visibility);
    }

    private void handleNextButtonVisibility( int page, int displayCount, int viewCount ) {
        // This is ceiling division: 7 videos at 3 per page gives 2 rem 1, so 3 pages. With 0
        // videos pageCount is 0, so Next stays hidden on page 1.
        int pageCount = viewCount / displayCount;
        if( viewCount % displayCount > 0 ) pageCount++;

        int visibility = View.VISIBLE;
        if( page >= pageCount ) visibility = View.INVISIBLE;
        ibNext.setVisibility(visibility);
    }

    /**
     * Any earlier load thread is interrupted. It checks Thread.interrupted() after each fetch and
     * returns before posting a redraw.
     */
    private void loadData() {
        progress.setVisibility(View.VISIBLE);

        if (mLoadThread != null) {
            mLoadThread.interrupt();
        }

        mLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 현재 보고 있는 동영상 정보 요청
                SPVideoInfo info = mDataManager.getVideoInfo(mVideoID);
                if (Thread.interrupted() == true) return;
                mVideoInfo = info;

                // 연관된 동영상 정보 요청
                ArrayList<SPVideoInfo> array = mDataManager.getRelatedVideo(mVideoID, 0, 12);
                if (Thread.interrupted() == true) return;
                // The list is replaced under the same lock the redraw and the Next click use,
                // because those read it on the UI thread.
                synchronized (mRelatedVideos) {
                    mRelatedVideos.clear();
                    mRelatedVideos.addAll(array);
                }

                // UI 갱신 요청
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
			// This reads the cached mOrientation, which onConfigurationChanged and each redraw
			// keep updated.
			int displayCount = 4;
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				displayCount = 3;
			} else {
				displayCount = 4;
			}
			int viewCount;
			synchronized (mRelatedVideos) {
				viewCount = mRelatedVideos.size();
			}
			// (viewCount-1)/displayCount+1 is the page count. For example, 12 videos at 4 per page
			// gives 11/4+1 = 3. With 0 videos, Java division gives -1/4 = 0, so the limit is 1 and
			// mPage stays at 1.
			if (mPage < ((viewCount - 1) / displayCount) + 1) {
				++mPage;
			}

			mHandler.sendEmptyMessage(0);
		} else if (v.getId() == R.id.ibPrev) {
			if (mPage > 1) {
				--mPage;
			}

			mHandler.sendEmptyMessage(0);
		} else {
			// 선택한 연관 동영상 재생
			SPVideoInfo vi = (SPVideoInfo) v.getTag();
			// Only related-video slots reach this branch; they get this listener together with a
			// video tag in the redraw.
			SmartPlatform.get().startPlayer(mContext, vi.getId());
		}
	}

    /**
     * The cache listener is registered again on every call. Showing the same ID keeps the current
     * page and only redraws it.
     */
    public void show(String videoID) {
        mImageChacher.setOnUpdateListener(mOnDownloadedListener);

        // 현재 보여주고 있는 동영상이면 페이지만 갱신
        if( !mVideoID.equals( videoID )) {
            mPage = 1;
            mVideoID = videoID;
            loadData();
        } else {
            mHandler.sendEmptyMessage(0);
        }

        // This assumes the view already has layout params from its parent; otherwise params is
        // null here.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = Math.round(mContext.getResources().getDimension(R.dimen.spInfoLayerWidth));
        setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        setVisibility(View.GONE);
    }

    /**
     * The page is remapped so roughly the same videos stay in view when the page size changes
     * between 4 and 3.
     */
    public void onConfigurationChanged(int orientation) {
        mOrientation = orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // For example, page 2 becomes ceil(2.67)-1 = 2, page 3 becomes 3, and page 1 stays 1.
            mPage = (int) Math.ceil((double) mPage * (double) 4 / (double) 3) - 1;
        } else {
            // For example, page 1 becomes round(0.75) = 1, page 3 becomes round(2.25) = 2, and
            // page 4 becomes 3.
            mPage = (int) Math.round((double) mPage * (double) 3 / (double) 4);
        }

        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = Math.round(mContext.getResources().getDimension(R.dimen.spInfoLayerWidth));

        // The redraw runs 150 ms later and re-reads the orientation from the resources itself.
        mHandler.sendEmptyMessageDelayed(0, 150);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        switch ((action & MotionEvent.ACTION_MASK)) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TOUCH_MODE_DOWN;
                startPoint.set(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if ((touchMode & TOUCH_MODE_MOVE) != TOUCH_MODE_MOVE) {
                    float dx = x - startPoint.x;
                    float dy = y - startPoint.y;

                    // Manhattan distance is used: for example, dx 12 and dy 10 sum to 22, which is
                    // over 20 and counts as a drag.
                    if (Math.abs(dx) + Math.abs(dy) > swipeThreshold) {
                        touchMode |= TOUCH_MODE_MOVE;
                    }
                }
                break;
        }

        if ((touchMode & TOUCH_MODE_MOVE) == TOUCH_MODE_MOVE) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch ((action & MotionEvent.ACTION_MASK)) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TOUCH_MODE_DOWN;
                startPoint.set(x, y);
                break;
            case MotionEvent.ACTION_UP:
                float dx = x - startPoint.x;
                // A release more than 20 px to the left acts like Next, and one to the right acts
                // like Prev. Each applies only while that button is visible, so swipes cannot page
                // past either end.
                if (Math.abs(dx) > swipeThreshold) {
                    if (dx < 0.0f) {
                        if (ibNext.getVisibility() == View.VISIBLE ) {
                            onClick(ibNext);
                        }
                    } else {
                        if (ibPrev.getVisibility() == View.VISIBLE ) {
                            onClick(ibPrev);
                        }
                    }
                }

                // The mode is reset so the next gesture starts without the MOVE bit and taps can
                // reach the thumbnails again.
                touchMode = TOUCH_MODE_NONE;
                break;
        }

        return true;
    }

}
