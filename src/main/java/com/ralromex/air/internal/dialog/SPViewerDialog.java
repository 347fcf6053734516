/*
 * Shows a paged list of the users who watched one video, titled with the video's name. onCreate
 * builds the list, footer and adapter, then calls loadData. loadData fetches 20 users at a time on
 * a worker thread and hands them to the UI thread through mHandler. Scrolling to the end, or
 * tapping the footer, asks for the next page. mLockListView stops a new load from starting while
 * one is running or after a short page, and mPage both picks the next page and caps the rows the
 * adapter reports.
 */
package com.ralromex.air.internal.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetro.util.ExtendedRunnable;
import com.tortetro.util.sns.OAuthUtil;
import com.ralromex.air.R;
import com.ralromex.air.common.Util;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.data.SPVideoInfo;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPImageCacher;
import com.ralromex.air.internal.SPLoginManager;

import java.util.ArrayList;

/**
 * <b>SPViewerDialog</b>
 * 시청자 목록 다이얼로그
 */
public class SPViewerDialog extends SPAbsDialog implements AbsListView.OnScrollListener {

	private TextView tvTitle;
	private ListView lvList;
	private BaseAdapter mAdapter;
	
	/**
	 * Filled on the UI thread from the loader thread's results and read by the adapter; when
	 * logged in, the caller's own entry is added first on page 1.
	 */
	private ArrayList<SPUser> mViewers;
	/**
	 * Next page to request, starting at 1; it is raised on the UI thread after each page arrives,
	 * so getCount's cap of mPage * 20 stays a page above the rows loaded.
	 */
	private int mPage;
	private String mVideoID;
	private Handler mHandler;
	private Thread mLoadThread;
	private SPDataManager mDataManager;
	private SPImageCacher mImageChacher;
	private LinearLayout vaMore;
	/**
	 * True while a load is running or after a page came back with fewer than 20 users; onScroll
	 * starts a load only while it is false.
	 */
	private boolean mLockListView = false;
	/**
	 * Id of the signed-in user read in onCreate, null when logged out; it decides which row shows
	 * the delete button and which entry later pages skip.
	 */
	private String myID;
	private SPGoogleAnalytics tracker;
	private SPLoginManager mLoginManager;


	public SPViewerDialog(Context context, DialogInterface.OnCancelListener cancelListener, String videoID) {
		super(context, cancelListener);
		
		mVideoID = videoID;
	}
	
	public SPViewerDialog(Context context, String videoID) {
		super(context);
		mVideoID = videoID;
	}
	
	@Override
	protected void initializeWindowFeature() {
		
		// The no-title feature has to be requested before setContentView adds content, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_list);
		
		super.initializeWindowFeature();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLoginManager = SPLoginManager.get(mContext);
		mImageChacher = SPImageCacher.get();
		mDataManager = SPDataManager.get();
		mViewers = new ArrayList<SPUser>();
		mPage = 1;
		
		tracker = SPGoogleAnalytics.get();
		tracker.trackingView("setting", "viewer");
		
		SPUser me = mLoginManager.getCurrentUser();
		if (me!=null) myID = me.getId();
		
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);
		findViewById(R.id.btnSetting).setVisibility(View.GONE);
		
		// Loads the video info off the UI thread to build the title; a null result means the video
		// could not be read, so the dialog shows an error and cancels itself.
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				SPVideoInfo video = mDataManager.getVideoInfo(params[0].toString());
				
				if (video == null)
					return null;					
				else if (video.getFrequency() < 1)
					return String.format(mContext.getString(R.string.sp_viewer_dialog_viewer), video.getName());
				else
					return String.format(mContext.getString(R.string.sp_viewer_dialog_viewer_episode), video.getName(), video.getFrequency());
				
			}
			
			@Override
			protected void onPostExecute(Object result) {
				if (result == null) {
					new SPErrorDialog(mContext, mContext.getString(R.string.sp_viewer_dialog_error)).show();
					SPViewerDialog.this.cancel();
				}
				else
					tvTitle.setText(result.toString());
			}
		};
		task.execute(mVideoID);
		
		lvList = (ListView)findViewById(R.id.lvList);		
		lvList.setDivider(null);
		
		// Tapping the footer asks for the next page; the first load result removes it, and after
		// that paging goes through onScroll.
		vaMore = (LinearLayout)View.inflate(mContext, R.layout.sp_row_footer_more, null);
		vaMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		
		View empty = View.inflate(mContext, R.layout.sp_row_child_no_content, null);
		TextView tvMessage = (TextView)empty.findViewById(R.id.tvMessage);
		tvMessage.setText(R.string.sp_viewer_dialog_no_watch);
		
		lvList.setEmptyView(empty);
		lvList.addFooterView(vaMore);
		
		mAdapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;
				
				// Rows are recycled, so every field and listener below is set again for each
				// position, not only when the row is inflated.
				if (convertView == null)
					v = View.inflate(mContext, R.layout.sp_row_viewer, null);
				else
					v = convertView;
					
				ImageView ivThumbnail = (ImageView)v.findViewById(R.id.ivThumbnail);
				TextView tvName = (TextView)v.findViewById(R.id.tvName);
				TextView tvNickname = (TextView)v.findViewById(R.id.tvNickname);
				TextView tvViewCount = (TextView)v.findViewById(R.id.tvViewCount);
				Button btnDelete = (Button)v.findViewById(R.id.btnDelete);
				
				SPUser spUser = mViewers.get(position);
				
				v.setTag(spUser);
				
				
				
				if (spUser != null) {
					
					// Only the signed-in user's own row shows the delete button; with myID null,
					// equals is false for every row.
					if (spUser.getId().equals(myID))
						btnDelete.setVisibility(View.VISIBLE);
					else
						btnDelete.setVisibility(View.GONE);

					// The position rides on the button's tag, so the click handler knows which
					// entry to remove once the server confirms.
					btnDelete.setTag(position);
					btnDelete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showDelete((Integer)v.getTag());
						}
					});
					
					// The thumbnail is read from the image cache by user id at index 0, with the
					// default image until the download queued in loadData lands; onStart's
					// listener then redraws the list.
					Bitmap bm = mImageChacher.decodeChacheFile(spUser.getId(), 0);
					
					if (bm != null)
						ivThumbnail.setImageBitmap(bm);
					else
						ivThumbnail.setImageResource(R.drawable.ic_default_96_96);	
					
					tvName.setText(spUser.getName());
					tvNickname.setText(spUser.getNickname());
					tvViewCount.setText(R.string.sp_friends_view);
					tvViewCount.append(" " + Util.numberFormat(spUser.getVideoCount()));
					
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SPUser user = (SPUser)v.getTag();
							
							if (user != null) {
								Context context = mContext;
								
								//tracking
								tracker.trackingEvent("viewerlist", "viewerlist");								
								
								SPUserDetailDialog dialog = new SPUserDetailDialog(context, user);
								dialog.show();
							}
						}
					});
				}
				
				return v;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return mViewers.get(position);
			}
			
			@Override
			public int getCount() {
				// Caps the reported rows at mPage * 20. For example, a logged-in first page gives
				// the own entry plus up to 20 others; mPage is then 2, so the cap of 40 lets all
				// 21 show.
				return Math.min(mViewers.size(), mPage * 20);
			}
		};
		lvList.setAdapter(mAdapter);
		lvList.setOnScrollListener(this);
		
		// Handles load results, where what is the number of users the server returned, and delete
		// results, marked by what == -1.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				findViewById(R.id.vgLoading).setVisibility(View.GONE);
				
				if (msg.what == -1) {
					deleteResult(msg);
				} else {
					lvList.removeFooterView(vaMore);
					// A page shorter than 20 means there are no more pages, so the lock stays on;
					// exactly 20 unlocks further loads, and any other count leaves the lock as it
					// is.
					if (msg.what < 20)
						mLockListView = true;
					else if (msg.what == 20)
						mLockListView = false;
					
					mAdapter.notifyDataSetChanged();					
				}
				
			}
			private void deleteResult(Message msg) {
				if (msg.arg1 == 1) {
					// arg2 holds the row position, so remove(int) drops that index.
					mViewers.remove(msg.arg2);
					mAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(mContext, mContext.getString(R.string.sp_user_video_list_dialog_delete_error), Toast.LENGTH_SHORT).show();
				}				
			}
		};
		
		loadData();
	}
	
	private void loadData() {
		mLockListView = true;
		// The page number is copied now because mPage only changes on the UI thread, after the
		// result is posted.
		final int page = mPage;
		mLoadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<SPUser> loaded = new ArrayList<SPUser>();
				SPUser currentUser = mLoginManager.getCurrentUser();
				// On page 1 with someone logged in, the own entry is fetched first so that it
				// heads the list.
				if (currentUser!=null && page==1) {
					ArrayList<String> myIds = new ArrayList<String>();
					myIds.add(currentUser.getId());
					ArrayList<SPUser> myResult = mDataManager.getUserListForVideo(mVideoID, myIds, 1, 1, 1);
					//my data 저장 : page 가 1이면서, 현재 로그인 되어 있을때만
					loaded.addAll(myResult);
				}
				
				ArrayList<SPUser> users = mDataManager.getUserListForVideo(mVideoID, null, page, 20, 1);
				
				for(SPUser user : users) {
					//파일 정리 시 myid는 넣지 않는다.
					if (currentUser!=null && user.getId().equals(myID)) continue;
					loaded.add(user);
				}
				
				// The append and the page increment are posted to the same handler before the
				// message below, so they run first and handleMessage's notifyDataSetChanged sees
				// the new rows.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mViewers.addAll(loaded);
						mPage++;
					}
				});
				
				// 이미지의 경우 어차피 id로 저장되므로 버퍼링 요청시 id와 함께 정보를 날려보내줌
				for (SPUser user : users) {
					// Images are queued for the whole page, including a skipped own entry; the
					// cache keys them by user id.
					String imageSource = OAuthUtil.getUserPictureURI(user.getType(), user.getId());
					mImageChacher.addFront(user.getId(), 0, imageSource);
				}
				
				// Sends the raw page size, not the filtered count, so dropping the own entry does
				// not make a full page look short.
				mHandler.sendEmptyMessage(users.size());
			}
		});
		mLoadThread.start();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Cache updates for index 0 are thumbnails, so the list redraws to show them; onStop
		// removes the listener.
		mImageChacher.setOnUpdateListener(new SPImageCacher.OnUpdateListener() {
			@Override
			public void onUpdate(String path, int index, Bitmap bmp) {
				if (index == 0)
					mAdapter.notifyDataSetChanged();
			}
		});
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		mImageChacher.removeOnDownloadedListener();
	}
	
	private void showDelete(int position) {
		final int positionVlaue = position;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.sp_common_delete_question));
		builder.setPositiveButton(mContext.getString(R.string.sp_common_question_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				// The position reaches the worker through ExtendedRunnable and comes back in arg2;
				// the delete result code goes in arg1, where 1 means success.
				Thread t = new Thread(new ExtendedRunnable(positionVlaue) {

					@Override
					public void run() {
						
						int resultCode = mDataManager.deleteForVideoList(myID, mVideoID);
						Message msg = new Message();
						msg.what = -1;
						msg.arg1 = resultCode;
						msg.arg2 = (Integer)params[0];
						mHandler.sendMessage(msg);
					}
					
				});
				t.start();
			}
		});
		
		builder.setNegativeButton(mContext.getString(R.string.sp_common_question_no), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   // User cancelled the dialog 
			   }
			});
		
		builder.show();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        
        // Fires when the last item is on screen, footers counted in totalItemCount. For example,
        // with 21 items and 8 visible, any first visible index of 13 or more triggers a load. A
        // zero total is ignored.
        if((firstVisibleItem >= (totalItemCount - visibleItemCount)) && (totalItemCount != 0)) {
        	if (!mLockListView)
        		loadData();
        }
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
