/*
 * Shows a paged list of the videos a given user has watched, and lets that user delete entries
 * from their own list. onCreate builds the views and the adapter, fetches the nickname for the
 * title in an AsyncTask, and starts the first page load. Each page is fetched on a worker thread
 * and handed to mHandler on the UI thread, which appends it to mVideos. Scrolling near the end
 * starts the next page, with mLockListView preventing overlapping or further loads. Deletes also
 * run on a worker thread and report back to the same handler with what = -1.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetro.util.ExtendedRunnable;
import com.ralromex.air.R;
import com.ralromex.air.common.Util;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.data.SPVideo;
import com.ralromex.air.data.SPVideoInfo;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPImageCacher;
import com.ralromex.air.internal.SPLoginManager;

import java.util.ArrayList;

public class SPUserVideoListDialog extends SPAbsDialog implements View.OnClickListener, AbsListView.OnScrollListener
{
	private SPGoogleAnalytics tracker;
	
	private SPImageCacher mImageChacher;
	private SPDataManager mDataManager;
	private Thread mLoadThread;
	private Handler mHandler;
	
	private BaseAdapter mAdapter;
	private ArrayList<SPVideoInfo> mVideos;
	
	/**
	 * Next page number to request; it starts at 1 and advances only after a page has been fetched
	 * without interruption.
	 */
	private int mPage;
	
	private TextView tvTitle;
	private Button btnSetting;
	
	private ListView lvList;
	private LinearLayout vaMore;
	
	private String mUserID;
	/**
	 * True while a page load is running or after the last page has arrived; onScroll starts no
	 * load while it is set.
	 */
	private boolean mLockListView = false;
	/**
	 * True is normal mode, where a row's bullet opens the player; false is edit mode, where the
	 * bullet deletes that entry.
	 */
	private boolean mMode = true;
	
	public SPUserVideoListDialog(Context context, DialogInterface.OnCancelListener cancelListener, String userID)
	{
		super(context, cancelListener);
		mUserID = userID;
	}
	
	public SPUserVideoListDialog(Context context, String userID)
	{
		super(context);
		mUserID = userID;
	}
	
	@Override
	protected void initializeWindowFeature()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_list);
		
		super.initializeWindowFeature();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		mImageChacher = SPImageCacher.get();
		mDataManager = SPDataManager.get();
		mVideos = new ArrayList<SPVideoInfo>();
		
		mPage = 1;
		tracker = SPGoogleAnalytics.get();		
		//Title
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);
		
		btnSetting = (Button)findViewById(R.id.btnSetting);
		SPUser user = SPLoginManager.get(mContext).getCurrentUser();
		// The settings button, and with it edit mode, exists only when the list belongs to the
		// logged-in user.
		if(user != null && user.getId().equals(mUserID))
		{	
			tracker.trackingView("myinfo", "watched");
			btnSetting.setVisibility(View.VISIBLE);			
			btnSetting.setOnClickListener(new View.OnClickListener() { // 클릭 버튼  설정
				@Override
				public void onClick(View v) 
				{
					mMode = !mMode;
					if(mMode)
					{
						btnSetting.setText(mContext.getString(R.string.sp_dialog_list_edit));
					}
					else
					{
						tracker.trackingEvent("myinfo", "watchededit");
						btnSetting.setText(mContext.getString(R.string.sp_common_finish));
					}
				
					mAdapter.notifyDataSetChanged();					
				}
			});
		}
		else
		{
			btnSetting.setVisibility(View.GONE);
			tracker.trackingView("userinfo", "watched");
		}
		
		//Setting Title
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... args) {
				String title = null;
				
				ArrayList<String> userList = new ArrayList<String>();
				userList.add((String)args[0]);
				
				ArrayList<SPUser> list = mDataManager.getUserInfo(userList, 1, 1, 0, 0);
				if(list != null && list.size() > 0)
				{
					SPUser user = list.get(0);
					if(user != null)
						title = user.getNickname();
				}
		        return title;
			}
			protected void onPostExecute(Object result) {
		        super.onPostExecute(result);
		        
		        // A null result means the lookup found no user, and the title then keeps the text
		        // from the layout.
		        if(result != null)
		            tvTitle.setText(result + mContext.getString(R.string.sp_user_video_list_dialog_watch_video));
		    }
		}.execute(mUserID);	    

	    //Contents
	    lvList = (ListView)findViewById(R.id.lvList);
		lvList.setDivider(null);
		
		//Empty view
        View vaEmpty = View.inflate(mContext, R.layout.sp_row_child_no_content, null);
        TextView tvMessage = (TextView)vaEmpty.findViewById(R.id.tvMessage);
        tvMessage.setText(R.string.sp_user_video_list_dialog_no_watch);
        lvList.setEmptyView(vaEmpty);
        
        //More        
        vaMore = (LinearLayout)View.inflate(mContext, R.layout.sp_row_footer_more, null);
		// The footer is part of the totalItemCount that onScroll receives, and it is removed once
		// a short last page arrives.
		lvList.addFooterView(vaMore);
		
		//Adapter
		mAdapter = new BaseAdapter() 
		{
	        @Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	        	View v = convertView;
	     
	        	//첫번째 단계에서 row layout을 inflate 해서 convertView를 만들어 낸다.
	            if (v == null) {
	                v = View.inflate(mContext, R.layout.sp_row_video, null);
	            }
	            
	            ImageView ivThumbnail = (ImageView)v.findViewById(R.id.ivThumbnail);
		        
	            TextView tvName = (TextView)v.findViewById(R.id.tvName);
	            TextView tvDescription = (TextView)v.findViewById(R.id.tvDescription);
	            TextView tvDuration = (TextView)v.findViewById(R.id.tvDuration);
	            TextView tvPrice = (TextView)v.findViewById(R.id.tvPrice);
	            ImageButton btnBullet = (ImageButton)v.findViewById(R.id.btnBullet);  
	             
	            SPVideoInfo video = mVideos.get(position);
		        if(video != null)
		        {
		        	//Edit Button
		        	if(mMode)
		        	{
		        		btnBullet.setImageResource(R.drawable.sp_selector_bullet);
		        		
		        		// Channel entries have no detail view, so in normal mode their bullet and
		        		// price are hidden.
		        		if(video.getId().startsWith("C")) //채널은 상세 보기가 없음.
		        		{
		        			btnBullet.setVisibility(View.GONE);
		        			tvPrice.setVisibility(View.GONE);
		        		}	
		        		else
		        		{
		        			btnBullet.setVisibility(View.VISIBLE);
		        			tvPrice.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else
		        	{
		        		// In edit mode every row, including channels, shows a visible delete
		        		// bullet.
		        		btnBullet.setImageResource(R.drawable.sp_selector_my_video_delete);
		        		btnBullet.setVisibility(View.VISIBLE);
		        	}
		        	// The tag holds [position, videoID]; the bullet's click handler and
		        	// deleteVideo read it back in that order.
		        	ArrayList<Object> arrParams = new ArrayList<Object>(); //버튼이 눌렸을 때를 대비해서
		        	arrParams.add(position);
		        	arrParams.add(video.getId());
		        	btnBullet.setTag(arrParams);
		        	btnBullet.setOnClickListener(new View.OnClickListener() { // 클릭 버튼  설정
		    			@Override
		    			public void onClick(View v) 
		    			{
		    				@SuppressWarnings("unchecked")
							ArrayList<Object> arrParams = (ArrayList<Object>)v.getTag();
		    				if(mMode)
		    				{
		    					String videoID = (String)arrParams.get(1);
				    			SmartPlatform.get().startPlayer(mContext, videoID);
		    				}
		    				else
		    				{
		    					deleteVideo(arrParams);
		    				}	    				
		    			}
	    			});
		        	
		        	
	            	// Returns null when the thumbnail is not cached yet, and the default image
	            	// shows until the cacher's update listener refreshes the list.
	            	Bitmap bitmap = mImageChacher.decodeChacheFile(video.getId(), 1);
	            	if(bitmap != null)
	            		ivThumbnail.setImageBitmap(bitmap);
	            	else
	            		ivThumbnail.setImageResource(R.drawable.ic_default_180_108);
	            	
	            	String name = video.getName();
	            	int frequency = video.getFrequency();
	            	if(frequency > 0)
	            		tvName.setText(String.format(mContext.getString(R.string.sp_common_watch_video_frequency), name, Util.numberFormat(frequency)));
	            	else
	            		tvName.setText(name);
	            	
	            	//가격
	            	int price = video.getPrice();
	            	if(price == 0)
	            	{
	            		tvPrice.setText(Html.fromHtml(mContext.getString(R.string.sp_common_watch_price)));
	            	}
	            	else
	            	{
	            		String priceDesc = Util.numberFormat(price);
	            		tvPrice.setText(Html.fromHtml(String.format(mContext.getString(R.string.sp_common_watch_price_no_free), priceDesc)));
	            	}
	            	
	            	//시청 횟수
	            	int viewCount = video.getViewerCount();
	            	String countDesc = Util.numberFormat(viewCount);
	            	tvDescription.setText(String.format(mContext.getString(R.string.sp_common_watch_count), countDesc));
	       			
	            	tvDuration.setText(SPVideoInfo.timeToString(video.getDuration()));  //시청 시간
	            	
	            	// The row's tag is read by this dialog's onClick to open the detail dialog.
	            	v.setTag(video);
	            	v.setOnClickListener(SPUserVideoListDialog.this);
	            }
	            
	            return v;
	        }
	 
	        public long getItemId(int position) {
	            return position;
	        }
	 
	        public Object getItem(int position) {
	            return mVideos.get(position);
	        }
	      
	        public int getCount() {
	            return mVideos.size();
	        }
	    };  
	    lvList.setDivider(null);
	    lvList.setAdapter(mAdapter);	 
	    lvList.setOnScrollListener(this);
	    
	    //Handler
	    mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The loading view is hidden on every message, whether it reports a load or a
				// delete.
				findViewById(R.id.vgLoading).setVisibility(View.GONE);
				
				// -1 marks a delete result; any other value is the raw entry count of a loaded
				// page.
				if(msg.what == -1) //삭제 결과
					deleteResult(msg);
				else //로드 결과
				{
					@SuppressWarnings("unchecked")
					ArrayList<SPVideoInfo> loaded = (ArrayList<SPVideoInfo>)msg.obj;
					if(loaded != null)
						mVideos.addAll(loaded);
					// A full page of 20 unlocks scrolling for the next load. A shorter one, for
					// example 7, is the last page, so the footer is dropped and the lock stays on
					// for good.
					if(msg.what < 20)
					{
						lvList.removeFooterView(vaMore);
						mLockListView = true;
					}
					else if(msg.what == 20)
					{
						mLockListView = false;
					}
												
					mAdapter.notifyDataSetChanged();
				}
			}

			private void deleteResult(Message msg) 
			{
				if(msg.arg1 == 1) //성공
				{
					// arg2 is an int, so this removes by index, using the row position captured
					// when the row was bound.
					mVideos.remove(msg.arg2);
					
					//카운트 정보를 올바르게 표시하기 위해 
					SPUser user = SPLoginManager.get(mContext).getCurrentUser();
					if(user != null)
					{
						// The count is clamped so it never goes below zero.
						if(user.getVideoCount() > 0)
							user.setVideoCount(user.getVideoCount() - 1);
					
						mAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(mContext, mContext.getString(R.string.sp_user_video_list_dialog_delete_error), Toast.LENGTH_SHORT).show();
				}			
			}
	    };
	    
	    loadData();
	}
	
	private void loadData()
	{
		// The lock is set before the thread starts, so further scroll callbacks during this load
		// start no second one.
		mLockListView = true;
		mLoadThread = new Thread(new Runnable() {
			public void run()
			{
				// 20 is the page size that the handler compares against to detect the last page.
				ArrayList<SPVideo> logList = mDataManager.getVideoListForUser(mUserID, mPage, 20, -1);
				// If the thread is interrupted, nothing is posted and the page number does not
				// advance.
				if (!Thread.interrupted())
				{					
					ArrayList<SPVideoInfo> loaded = new ArrayList<SPVideoInfo>();
					for(SPVideo videoLog : logList)
					{
						if(Thread.interrupted())
							return;
						
						SPVideoInfo video = mDataManager.getVideoInfo(videoLog.getId());
						if(video != null)
							loaded.add(video);
					}
					
					++mPage;
					
					//이미지 처리
					for(SPVideoInfo video : loaded)
						mImageChacher.addFront(video.getId(), 1, video.getImgThumb());
					
					// what carries logList.size(), counted before entries without info were
					// dropped, so a full page still reads as 20 and keeps paging going.
					mHandler.sendMessage(mHandler.obtainMessage(logList.size(), loaded));
				}
			}			
		});
		
		mLoadThread.start();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		mImageChacher.setOnUpdateListener(new SPImageCacher.OnUpdateListener() {
			public void onUpdate(String id, int type, Bitmap bmp)
			{
				// Only updates of type 1, the thumbnail type rows ask for, refresh the list.
				if(type == 1)
			    	mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// The listener is removed while stopped, so cache updates no longer touch this adapter.
		mImageChacher.removeOnDownloadedListener();
	}
	
	//-----------------------------------------------------
	//Action
	//-----------------------------------------------------
	public void onClick(View v) {
		SPVideoInfo video = (SPVideoInfo)v.getTag();
		// The tag is the SPVideoInfo that getView set on the row.
		SPVideoDetailDialog dialog = new SPVideoDetailDialog(mContext, null, video.getId());
		
		String name = video.getName();
    	int frequency = video.getFrequency();
    	
    	if(frequency > 0)
    		dialog.setTitle(String.format(mContext.getString(R.string.sp_common_watch_video_frequency), name, Util.numberFormat(frequency)));
    	else
    		dialog.setTitle(name);
    	
		dialog.show();
	}
	
	public void deleteVideo(ArrayList<Object> arrParams)
	{
		//삭제 처리
		Thread th = new Thread(new ExtendedRunnable(arrParams.get(1), arrParams.get(0)) {
			public void run()
			{
				String videoID =(String) params[0];
				//화면 업데이트
				Message msg = new Message();
				msg.what = -1;
				// deleteResult treats 1 as success and any other value as failure, which shows a
				// toast.
				msg.arg1 = mDataManager.deleteForVideoList(mUserID, videoID);
				msg.arg2 = (Integer)params[1];
				mHandler.sendMessage(msg);
			}
		});
		th.start();
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		// With 21 items (20 rows plus the footer) and 8 visible, the limit is 13, so a load starts
		// once the first visible index reaches 13. totalItemCount != 0 skips the empty state.
		int lastHeightLimitForLoad = totalItemCount - visibleItemCount; // 로드 하는 위치
	    if (firstVisibleItem >= lastHeightLimitForLoad && totalItemCount != 0 && !mLockListView) // 마지막
	    {
	    	synchronized(this)
	    	{
	    		loadData();
	    	}
	    }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	@Override
	public void onBackPressed() 
	{
		// In edit mode, back returns to normal mode instead of closing the dialog.
		if(mMode)
		{
			super.onBackPressed();
		}
		else
		{
			btnSetting.setText(mContext.getString(R.string.sp_dialog_list_edit));
			mMode = !mMode;
			mAdapter.notifyDataSetChanged();	
		}

	}
}
