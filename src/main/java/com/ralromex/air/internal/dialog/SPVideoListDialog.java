/*
 * Shows a dialog listing one program's episodes or clips, loaded 20 at a time from SPDataManager
 * as the user scrolls. Each load runs on a worker thread, which queues thumbnails in SPImageCacher
 * and posts the page to a Handler on the UI thread. The Handler appends the page and redraws the
 * adapter. A generation counter shared by loadData, the Handler and the sort buttons lets a sort
 * change discard pages still in flight. The mLockListView flag keeps onScroll from starting a
 * second load while one is pending or after the last page.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralromex.air.R;
import com.ralromex.air.common.Util;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPVideoInfo;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPImageCacher;

import java.util.ArrayList;

/**
 * The dialog is its own listener for row clicks, sort radio button changes and list scrolling.
 */
public class SPVideoListDialog extends SPAbsDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AbsListView.OnScrollListener{
	/**
	 * onCreate, loadData and onClick compare mType with 0, so any value other than TYPE_EPISODE is
	 * handled as a clip list.
	 */
	public static final int TYPE_EPISODE = 0;
	public static final int TYPE_CLIP = 1;

	private SPGoogleAnalytics tracker;
	private SPDataManager mDataManager;
	private SPImageCacher mImageChacher;
	private Thread mLoadThread;
	private Handler mHandler;
	private ArrayList<SPVideoInfo> mVideos;
	private BaseAdapter mAdapter;
	private LinearLayout vaMore;
	private TextView tvTitle;
	private RadioButton tvSort1, tvSort2, tvSort3;
	private ListView lvList;
	/**
	 * Number of pages already appended; the next request starts at offset mPage * 20.
	 */
	private int mPage, mType;
	/**
	 * Bumped by every loadData and every sort reset; the Handler drops any message whose arg1
	 * differs from the current value.
	 */
	private int mLoadGeneration;
	/**
	 * True while a fetch is pending or after a short page has arrived; onScroll starts a load only
	 * when it is false.
	 */
	private boolean mLockListView = false;
	/**
	 * Sort key passed to the data manager; the sort radio buttons change it and onCreate starts it
	 * at "-broadDt".
	 */
	private String mProgramID, sort;

	/**
	 * 생성자.
	 * @param context Context 인스턴스
	 * @param listener Listener 인스턴스
	 * @param programID Program ID
	 * @param type 타입
	 */
	public SPVideoListDialog(Context context, DialogInterface.OnCancelListener listener, String programID, int type) {
		super(context, listener);
		mProgramID = programID;
		mType = type;
	}
	/**
	 * 생성자.
	 * @param context Context 인스턴스
	 * @param programID Program ID
	 * @param type 타입
	 */
	public SPVideoListDialog(Context context, String programID, int type) {
		super(context);
		mProgramID = programID;
		mType = type;
	}

	@Override
	protected void initializeWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_list_video);
		super.initializeWindowFeature();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageChacher = SPImageCacher.get();
		mDataManager = SPDataManager.get();
		mVideos = new ArrayList<SPVideoInfo>();

		mPage = 0;
		sort = "-broadDt";

		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);

		tvSort1 = (RadioButton)findViewById(R.id.tvSort1);
		tvSort2 = (RadioButton)findViewById(R.id.tvSort2);
		tvSort3 = (RadioButton)findViewById(R.id.tvSort3);

		tvSort1.setOnCheckedChangeListener(this);
		tvSort2.setOnCheckedChangeListener(this);
		tvSort3.setOnCheckedChangeListener(this);

		// The two branches differ only in the tracking label, the title and the empty-list
		// message.
		if(mType == TYPE_EPISODE) {
			tracker = SPGoogleAnalytics.get();
			tracker.trackingView("videodetail", "episode");
			tvTitle.setText(R.string.sp_video_list_dialog_episode_title);
			lvList = (ListView)findViewById(R.id.lvList);
			View emptyView = View.inflate(mContext, R.layout.sp_row_child_no_content, null);
			TextView tvMessage = (TextView)emptyView.findViewById(R.id.tvMessage);
			tvMessage.setText(R.string.sp_video_list_dialog_no_episode);
			lvList.setEmptyView(emptyView);
		}else {
			tracker = SPGoogleAnalytics.get();
			tracker.trackingView("videodetail", "clip");
			tvTitle.setText(R.string.sp_video_list_dialog_clip_title);
			lvList = (ListView)findViewById(R.id.lvList);
			View emptyView = View.inflate(mContext, R.layout.sp_row_child_no_content, null);
			TextView tvMessage = (TextView)emptyView.findViewById(R.id.tvMessage);
			tvMessage.setText(R.string.sp_video_list_dialog_no_clip);
			lvList.setEmptyView(emptyView);
		}

		// The "more" footer stays until a page of fewer than 20 arrives, and it counts toward
		// totalItemCount in onScroll.
		vaMore = (LinearLayout)View.inflate(mContext, R.layout.sp_row_footer_more, null);
		lvList.addFooterView(vaMore);

		mAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;
				if(convertView == null) {
					v = View.inflate(mContext, R.layout.sp_row_video, null);
				}else {
					v = convertView;
				}

				ImageView ivThumbnail = (ImageView)v.findViewById(R.id.ivThumbnail);
				TextView tvName = (TextView)v.findViewById(R.id.tvName);
				TextView tvDescription = (TextView)v.findViewById(R.id.tvDescription);
				TextView tvDuration = (TextView) v.findViewById(R.id.tvDuration);
				TextView tvPrice = (TextView)v.findViewById(R.id.tvPrice);
				ImageButton btnBullet = (ImageButton)v.findViewById(R.id.btnBullet);

				SPVideoInfo video = mVideos.get(position);
				if(video != null) {
					// The id is kept in the button's tag so the click handler reads it from the
					// clicked view, and recycled rows get the current row's id.
					btnBullet.setTag(video.getId());
					btnBullet.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String id = (String)v.getTag();
							SmartPlatform.get().startPlayer(mContext, id);
						}
					});

					// The cached thumbnail is used if present; otherwise a placeholder is shown
					// until the cacher's update listener redraws the list.
					Bitmap bm = mImageChacher.decodeChacheFile(video.getId(), 1);
					if(bm != null) {
						ivThumbnail.setImageBitmap(bm);
					}else {
						ivThumbnail.setImageResource(R.drawable.ic_default_180_108);
					}

					String name = video.getName();

					int frequency = video.getFrequency();

					// For example, a frequency of 3 formats the name together with the number 3; 0
					// or less shows the bare name.
					if(frequency > 0) {
						tvName.setText(String.format(mContext.getString(R.string.sp_common_watch_video_frequency), name, Util.numberFormat(frequency)));
					} else {
						tvName.setText(name);
					}

					int price = video.getPrice();
					if(price == 0) {
						tvPrice.setText(Html.fromHtml(mContext.getString(R.string.sp_common_watch_price)));
					} else {
						tvPrice.setText(Html.fromHtml(String.format(mContext.getString(R.string.sp_common_watch_price_no_free), Util.numberFormat(price))));
					}

					tvDescription.setText(String.format(mContext.getString(R.string.sp_common_watch_count), Util.numberFormat(video.getViewerCount())));

					tvDuration.setText(SPVideoInfo.timeToString(video.getDuration()));

					// onClick reads the row's SPVideoInfo back from this tag.
					v.setTag(video);
					v.setOnClickListener(SPVideoListDialog.this);
				}
				return v;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public Object getItem(int position) {
				return mVideos.get(position);
			}
			@Override
			public int getCount() {
				return mVideos.size();
			}
		};
		lvList.setDivider(null);
		lvList.setAdapter(mAdapter);
		lvList.setOnScrollListener(this);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Results from a load started before the last sort reset or a newer load are
				// ignored.
				if(msg.arg1 != mLoadGeneration)
					return;
				// The page advances only for accepted results, so a discarded message does not
				// skip an offset.
				mPage++;
				mVideos.addAll((ArrayList<SPVideoInfo>)msg.obj);

				// msg.what is the number of items loaded; a short page means the list is complete
				if(msg.what < 20) {
					lvList.removeFooterView(vaMore);
					mLockListView = true;
				}else if(msg.what == 20) {
					mLockListView = false;
				}

				mAdapter.notifyDataSetChanged();
			}
		};

		// Fetches the first page with the default sort.
		loadData();
	}

	private void loadData() {
		// Locks before the thread starts so that scroll callbacks during the fetch do not start
		// another load.
		mLockListView = true;
		// Generation, page and sort are captured on the UI thread, so the worker uses the values
		// from the time of the call even if a sort change follows.
		final int generation = ++mLoadGeneration;
		final int page = mPage;
		final String loadSort = sort;
		mLoadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<SPVideoInfo> videos;
				// For example, page 2 asks for 20 items from offset 40.
				if(mType == 0) {
					videos = mDataManager.getEpisodeList(mProgramID, page * 20, 20, loadSort);
				} else {
					videos = mDataManager.getClipList(mProgramID, page * 20, 20, loadSort);
				}

				// mPage is only advanced by the handler after the fetch, so the next call asks for
				// the following offset.
				for(SPVideoInfo video : videos)
					mImageChacher.addFront(video.getId(), 1, video.getImgThumb());
				// The page is handed to the handler, which appends it on the UI thread and then
				// calls notifyDataSetChanged.
				// The item count travels as msg.what, and the handler uses it to decide whether
				// more pages exist.
				mHandler.sendMessage(mHandler.obtainMessage(videos.size(), generation, 0, videos));
			}
		});
		mLoadThread.start();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The listener is active only between onStart and onStop; any finished download redraws
		// the whole list.
		mImageChacher.setOnUpdateListener(new SPImageCacher.OnUpdateListener() {
			@Override
			public void onUpdate(String id, int target, Bitmap bmp) {
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();

		mImageChacher.removeOnDownloadedListener();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Sort buttons are skipped; any other click comes from a row whose tag holds its video.
		if(id == R.id.tvSort1 || id == R.id.tvSort2 || id == R.id.tvSort3)
			return;

		if(mType == 0) {
			tracker.trackingEvent("episodelist", "episodelist");
		}else {
			tracker.trackingEvent("episodelist", "cliplist");
		}

		SPVideoInfo video = (SPVideoInfo)v.getTag();

		SPVideoDetailDialog dialog = new SPVideoDetailDialog(mContext, video.getId());
		String name = video.getName();
		int frequency = video.getFrequency();
		if(frequency > 0) {
			dialog.setTitle(String.format(mContext.getString(R.string.sp_common_watch_video_frequency), name, Util.numberFormat(video.getFrequency())));
		} else {
			dialog.setTitle(name);
		}
		dialog.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		// Resets to page 0 and bumps the generation so a load still in flight is discarded, then
		// clears and redraws the list.
		mPage = 0;
		mLoadGeneration++;
		mVideos.clear();
		mAdapter.notifyDataSetChanged();
		lvList.setSelection(0);

		// Only the newly checked button reloads; a call for an unchecked button still clears the
		// list but loads nothing.
		if(id == R.id.tvSort1 && isChecked) {
			sort = "-broadDt";
			loadData();
		} else if(id == R.id.tvSort2 && isChecked) {
			sort = "frequency";
			loadData();
		} else if(id == R.id.tvSort3 && isChecked) {
			sort = "-extraInfo.watchCount";
			loadData();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, with 21 rows (20 videos plus the footer) and 6 visible, count is 15, so a
		// load starts once the first visible row is 15 or more.
		int count = totalItemCount - visibleItemCount;
		// totalItemCount of 0 means there are no rows yet, so no load starts.
		if(firstVisibleItem >= count && totalItemCount != 0) {
			if(!mLockListView) {
				synchronized (this) {
					loadData();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
