/*
 * Shows one app's details and a grid of users tied to it, starting from either a passed SPAppInfo
 * or an app ID. onCreate fills the header from the app if one was given, otherwise it shows a
 * progress view. It then sets up a list adapter and a main-thread Handler and starts loadData. The
 * loader thread fetches the app if needed, queues icon downloads, and sends message 0 to fill the
 * header. When someone is logged in, it also fetches the app's user list using the current user's
 * friend IDs and hands that list over on the main thread before message 1 updates the count. Image
 * cache callbacks refresh the rows or the thumbnail, and tapping a user icon opens that user's
 * detail dialog.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralromex.air.R;
import com.ralromex.air.common.Util;
import com.ralromex.air.data.SPAppInfo;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.SPImageCacher;
import com.ralromex.air.internal.SPLoginManager;

import java.util.ArrayList;

public class SPAppDetailDialog extends SPAbsDialog implements View.OnClickListener {
	private ImageView
			ivThumbnail;
	private TextView
			tvTitle,
			tvName,
			tvDeveloper,
			tvDescription,
			tvUserCount;
	private View
			vgProgress;
	private ListView
			lvContent;
	private LayoutInflater
			inflater;
	private BaseAdapter
			mAdapter;
	
	private SPDataManager mDataManager;
	private SPLoginManager mLoginManager;
	private Thread mLoadThread;
	private Handler mHandler;
	private SPImageCacher mImageChacher;

	private SPGoogleAnalytics	tracker;

	/**
	 * Replaced rather than filled by the loader: the main thread swaps in the new list, so the
	 * adapter reads it only on that thread.
	 */
	private ArrayList<SPUser> mUsers;
	private SPAppInfo mApp;
	/**
	 * Set directly by the ID constructor, or taken from mApp once the app is known.
	 */
	private String mAppID;
	
	public SPAppDetailDialog(Context context, OnCancelListener onCancel, SPAppInfo appInfo) {
		super(context, onCancel);
		mApp = appInfo;
	}
	
	public SPAppDetailDialog(Context context, SPAppInfo appInfo) {
		super(context);
		mApp = appInfo;
	}
	
	public SPAppDetailDialog(Context context, String appID) {
		super(context);
		mAppID = appID;
	}
	
	protected void initializeWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_app_detail);
		
		super.initializeWindowFeature();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		tracker = SPGoogleAnalytics.get();
		tracker.trackingView("appdetail", null);
		mImageChacher = SPImageCacher.get();
		mDataManager = SPDataManager.get();
		mLoginManager = SPLoginManager.get(mContext);
		mUsers = new ArrayList<SPUser>();
		
		tvTitle = (TextView)findViewById(R.id.tvTitle); 
		vgProgress = findViewById(R.id.vgProgress);
		lvContent = (ListView)findViewById(R.id.lvContent);
		
		// The header holds the thumbnail, the texts and the user count, and it scrolls with the
		// list as its first row.
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.sp_row_header_app_detail, lvContent, false);
		ivThumbnail = (ImageView)header.findViewById(R.id.ivThumbnail);
		tvName = (TextView)header.findViewById(R.id.tvName);
		tvDeveloper = (TextView)header.findViewById(R.id.tvDeveloper);
		tvDescription = (TextView)header.findViewById(R.id.tvDescription);
		tvUserCount = (TextView)header.findViewById(R.id.tvUserCount);
		lvContent.addHeaderView(header);
		
		findViewById(R.id.btnDownload).setOnClickListener(this);
		tvTitle.getPaint().setFakeBoldText(true);
		if (mApp != null) {
			mAppID = mApp.getId();
			tvTitle.setText(mApp.getName());
			tvName.setText(mApp.getName());
			tvDescription.setText(mApp.getDescription());				
			tvDeveloper.setText(mApp.getDeveloper());
			
			// Type 2 is the slot used for the app icon. On a cache miss the icon URL is queued,
			// and the update listener sets the image when it arrives.
			Bitmap bm = mImageChacher.decodeChacheFile(mAppID, 2);
			if (bm != null) {
				ivThumbnail.setImageBitmap(bm);										
			} else {
				// 이미지 주소 encoding task
				mImageChacher.add(mAppID, 2, Util.encodeUrl(mApp.getIcon()));
			}
			
		} else {
			vgProgress.setVisibility(View.VISIBLE);
		}
		
		mAdapter = new BaseAdapter() {
			
			public long getItemId(int position) {
				return position;
			}
			
			public Object getItem(int position) {
				return mUsers.get(position * 5); 
			}
			
			public int getCount() {
				// Assumes five users per row and always gives at least one row. For example, 12
				// users give 12 / 5 + 1 = 3 rows, and 0 users give 1 row whose icons are all
				// hidden.
				return (mUsers.size() / 5) + 1;
			}
			
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout v;
				if (convertView == null) {
					v = (LinearLayout)inflater.inflate(R.layout.sp_row_app_detail, lvContent, false);
				} else {
					v = (LinearLayout)convertView;
				}
								
				// The row layout's child count sets how many icons a row holds. Icon i of row p
				// shows user p*length+i; with 5 icons, row 2 icon 3 is user 13. Icons past the end
				// of the list are hidden, and each visible icon carries its user as its tag.
				int length = v.getChildCount();
				for (int i = 0; i < length; i++) {
					ImageView iv = (ImageView)v.getChildAt(i);
					int idx = position * length + i;
					if (idx < mUsers.size()) {
						SPUser user = mUsers.get(idx);
						
						// Type 0 is the avatar slot. A miss shows the default image until the
						// cache's update callback triggers a refresh.
						Bitmap bm = mImageChacher.decodeChacheFile(user.getId(), 0);
						if (bm == null) {
							iv.setImageResource(R.drawable.ic_default_96_96);
						} else {
							iv.setImageBitmap(bm);
						}
						
						
						iv.setTag(user);
						iv.setOnClickListener(SPAppDetailDialog.this);
						iv.setVisibility(View.VISIBLE);
					} else {
						iv.setVisibility(View.GONE);
					}
					
				}
				
				return v;
			}
		};
		lvContent.setAdapter(mAdapter);
		// Created on the main thread in onCreate, so its messages run there. The loader thread
		// reaches the views only through this handler.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// What 0 fills the header once the app is known and hides the progress view. Any
				// other what (the loader sends 1) updates the user count and refreshes the list.
				if (msg.what == 0) {
					tvTitle.setText(mApp.getName());
					tvName.setText(mApp.getName());
					tvDescription.setText(mApp.getDescription());				
					tvDeveloper.setText(mApp.getDeveloper());
					
					Bitmap bm = mImageChacher.decodeChacheFile(mApp.getId(), 2);  
					if (bm != null) {
						ivThumbnail.setImageBitmap(bm);
						
					}
	
					vgProgress.setVisibility(View.GONE);
				} else {
					int size = mUsers.size(); 
					if (size == 0) {
						tvUserCount.setVisibility(View.GONE);
					} else {
						tvUserCount.setText(mContext.getString(R.string.sp_app_detail_dialog_friend_list) + " " + size);
					}

					mAdapter.notifyDataSetChanged();
					
				}
			}
		};
		// Started last, so mHandler and mAdapter already exist before the thread can post to them.
		loadData();
	}
	
	private void loadData() {
		mLoadThread = new Thread(new Runnable() {		
			public void run() {
				if (Thread.interrupted()) {
					return;
				} else {
					// When no app was passed in, it is fetched here by ID, off the main thread.
					if (mApp == null) {
						mApp = mDataManager.getAppInfo(mAppID);					
					}
					if (mApp == null) {
						// If no app is found for this ID, the dialog is closed.
						cancel();
					} else {
						mAppID = mApp.getId();
						mImageChacher.add(mAppID, 2, Util.encodeUrl(mApp.getIcon()));
						
						mHandler.sendEmptyMessage(0);
						// Without a logged-in user the friend lookup is skipped. Message 1 then
						// sees an empty list and hides tvUserCount.
						if (mLoginManager.getCurrentUser() != null) {
							ArrayList<SPUser> friends = new ArrayList<SPUser>();
							ArrayList<String> friendIDs = new ArrayList<String>();
							// friendKeySet fills the passed list, and only the IDs are sent on to
							// the user lookup.
							mLoginManager.friendKeySet(friends);
							for (SPUser friend : friends) {
								friendIDs.add(friend.getId());
							}
							
							// The new list is handed to mUsers on the UI thread, together with
							// notifyDataSetChanged.
							final ArrayList<SPUser> users = mDataManager.getUserListForApp(mAppID, friendIDs);
				
							
							for (SPUser user : users) {
								// Queues each user's avatar under type 0, using the user ID as
								// both the key and the source.
								mImageChacher.add(user.getId(), 0, user.getId());
							}
							// Posted before message 1 on the same handler, so the new list is in
							// place by the time message 1 reads its size.
							mHandler.post(new Runnable() {
								public void run() {
									mUsers = users;
									mAdapter.notifyDataSetChanged();
								}
							});
						}
						mHandler.sendEmptyMessage(1);						
					}					
				}
			}
		});
		
		mLoadThread.start();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart so the cache reports downloads to this dialog while it is shown.
		// Type 0 refreshes the avatar rows, and type 2 sets the app thumbnail when a bitmap
		// arrived.
		mImageChacher.setOnUpdateListener(new SPImageCacher.OnUpdateListener() {
			public void onUpdate(String id, int type, Bitmap bmp) {
				if (type == 0) {
					mAdapter.notifyDataSetChanged();
				} else if (type == 2) {
					if (bmp != null) {
						ivThumbnail.setImageBitmap(bmp);
					}
				}
			}
		});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if (id==R.id.btnDownload) {		// 앱다운로드 버튼 클릭리스너
		
			// mApp is null until loading finishes when only an ID was given, so a tap before then
			// does nothing.
			if (mApp != null) {
				// link 파라미터의 url로 이동
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(mApp.getLink()));
				mContext.startActivity(intent);

			}
		}  else {
			// Every other click comes from a user icon in the list, whose tag getView set to that
			// SPUser.
			SPUser user = (SPUser)v.getTag();
			SPUserDetailDialog dialog = new SPUserDetailDialog(mContext, user);
			dialog.show();
		}
	}
}
