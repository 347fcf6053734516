/*
 * Shows a dialog of search results for one search word, loaded 20 at a time from SPDataManager as
 * the user scrolls. loadData fetches a page on a worker thread, queues each thumbnail in
 * SPImageCacher and posts the page to a Handler on the UI thread, which appends it and redraws the
 * adapter. The mLockListView flag keeps onScroll from starting a load while one is pending or
 * after a short page. The sort row is hidden, so the first page and any later pages use the
 * "broadDt" sort unless a sort button change is delivered.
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
 * The dialog is its own listener for row clicks, sort changes and list scrolling.
 */
public class SPVideoListSearchDialog extends SPAbsDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AbsListView.OnScrollListener {

	private SPGoogleAnalytics tracker;
	private SPDataManager mDataManager;
	private SPImageCacher mImageChacher;
	private Thread mLoadThread;
	private Handler mHandler;
	private ArrayList<SPVideoInfo> mVideos;
	private BaseAdapter mAdapter;
	private LinearLayout vaMore;
	private TextView tvEmptyList, tvTitle;
	private RadioButton tvSort1, tvSort2, tvSort3;
	private ListView lvList;
	/**
	 * mPage counts pages fetched; the next request starts at offset mPage * 20.
	 */
	private int mPage, mType;
	/**
	 * True while a fetch is pending or after a page of fewer than 20; onScroll loads only when it
	 * is false.
	 */
	private boolean mLockListView = false;
	/**
	 * sort is the key passed to the search call; mSearchWord is the fixed query from the
	 * constructor.
	 */
	private String sort, mSearchWord;

	/**
	 * 생성자.
	 * @param context Context 인스턴스
	 * @param listener Listener 인스턴스
	 * @param searchWord 검색어
	 */
	public SPVideoListSearchDialog(Context context, DialogInterface.OnCancelListener listener, String searchWord) {
		super(context, listener);
		mSearchWord = searchWord;
	}
	
	/**
	 * 생성자.
	 * @param context Context 인스턴스
	 * @param searchWord 검색어
	 */
	public SPVideoListSearchDialog(Context context, String searchWord) {
		super(context);
		mSearchWord = searchWord;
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
		sort = "broadDt";

		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);

		// Made visible by the Handler when the first response is empty.
		tvEmptyList = (TextView)findViewById(R.id.emptyList);

		tvSort1 = (RadioButton)findViewById(R.id.tvSort1);
		tvSort2 = (RadioButton)findViewById(R.id.tvSort2);
		tvSort3 = (RadioButton)findViewById(R.id.tvSort3);

		tvSort1.setOnCheckedChangeListener(this);
		tvSort2.setOnCheckedChangeListener(this);
		tvSort3.setOnCheckedChangeListener(this);

		// The sort row is hidden, but the listeners above stay attached to the buttons.
		findViewById(R.id.rvSort).setVisibility(View.GONE);

		tracker = SPGoogleAnalytics.get();
		tracker.trackingView("videodetail", "search");
		tvTitle.setText(R.string.sp_video_list_dialog_search_title);
		lvList = (ListView)findViewById(R.id.lvList);
		View emptyView = View.inflate(mContext, R.layout.sp_row_child_no_content, null);
		TextView tvMessage = (TextView)emptyView.findViewById(R.id.tvMessage);
		tvMessage.setText(R.string.sp_video_list_dialog_no_search);
		lvList.setEmptyView(emptyView);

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

					// The id travels in the button's tag so the click handler reads it from the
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
					String vodType = video.getVodType();
					// A null vod type becomes "" so that the equals call below works and the name
					// is shown without a frequency.
					if (vodType == null) vodType = "";

					int frequency = video.getFrequency();
					// Only results of type "episode" with a frequency above 0 show the number,
					// e.g. frequency 5 is formatted together with the name.
					if(frequency > 0 && vodType.equals("episode")) {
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

					v.setTag(video);
					v.setOnClickListener(SPVideoListSearchDialog.this);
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

				// A message without a list still runs the paging and empty-list checks below.
				if(msg.obj != null) {
					mVideos.addAll((ArrayList<SPVideoInfo>)msg.obj);
				}

				// msg.what is the number of items loaded; a short page means the list is complete
				if(msg.what < 20) {
					lvList.removeFooterView(vaMore);
					mLockListView = true;
				}else if(msg.what == 20){
					mLockListView = false;
				}

				// The empty label appears only when the response has 0 items and nothing was
				// loaded before.
				if(msg.what == 0 && mVideos.size() == 0) {
					tvEmptyList.setVisibility(View.VISIBLE);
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
		mLoadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// For example, with mPage 1 this asks for 20 results from offset 20.
				ArrayList<SPVideoInfo> videos = mDataManager.getVODListSearch(mSearchWord, mPage * 20, 20, sort);

				// mPage is advanced here on the worker thread, right after the fetch, so the next
				// call asks for the following offset.
				mPage++;
				for(SPVideoInfo video : videos) {
					mImageChacher.addFront(video.getId(), 1, video.getImgThumb());
				}
				// The item count travels as msg.what and the list as msg.obj, which the Handler
				// uses to append the page and decide whether more pages exist.
				mHandler.sendMessage(mHandler.obtainMessage(videos.size(), videos));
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
		// Sort buttons are skipped; other clicks come from rows whose tag holds their video.
		if(id == R.id.tvSort1 || id == R.id.tvSort2 || id == R.id.tvSort3)
			return;

		tracker.trackingEvent("episodelist", "searchlist");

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
		// Resets to page 0 and clears the list before a reload.
		mPage = 0;
		mVideos.clear();
		lvList.setSelection(0);

		// Only the newly checked button reloads; a call for an unchecked button still clears the
		// list.
		if(id == R.id.tvSort1 && isChecked) {
			sort = "broadDt";
			loadData();
		} else if(id == R.id.tvSort2 && isChecked) {
			sort = "frequency";
			loadData();
		} else if(id == R.id.tvSort3 && isChecked) {
			sort = "watchCount";
			loadData();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, with 21 rows (20 results plus the footer) and 6 visible, count is 15, so a
		// load starts once the first visible row is 15 or more; a total of 0 never loads.
		int count = totalItemCount - visibleItemCount;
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
