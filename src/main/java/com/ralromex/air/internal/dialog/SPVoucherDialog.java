/*
 * Shows the user's vouchers. onCreate shows the loading view, builds the adapter and a handler,
 * then starts a thread that fetches the billing list and passes it to mHandler as the message
 * object. The handler hides the loading view, appends the vouchers, and swaps the list for a
 * message view if there are none.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralromex.air.R;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPGoogleAnalytics;
import com.ralromex.air.internal.data.SPVoucher;

import java.util.ArrayList;

public class SPVoucherDialog extends SPAbsDialog {
	
	private ListView lvList;
	private BaseAdapter mAdapter;
	
	/**
	 * Filled only on the UI thread by mHandler and read by the adapter.
	 */
	private ArrayList<SPVoucher> mVouchers;
	private Handler mHandler;
	
	//tracking
	private SPGoogleAnalytics tracker;
	
	public SPVoucherDialog(Context context) {
		super(context, false);
	}
	
	public SPVoucherDialog(Context context, DialogInterface.OnCancelListener cancelListener, SPUser user) {
		super(context, cancelListener);
		
		mContext = context;
	}
	
	public SPVoucherDialog(Context context, SPUser user) {
		super(context);
		
		mContext = context;
	}
	public SPVoucherDialog(Context context, String user) {
		super(context);
		mContext = context;
	}
	
	@Override
	protected void initializeWindowFeature() {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_voucher);
		
		super.initializeWindowFeature();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mVouchers = new ArrayList<SPVoucher>();
		
		lvList = (ListView)findViewById(R.id.lvList);
		
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);
		
		// Stays visible until the handler receives the loaded list.
		findViewById(R.id.vgLoading).setVisibility(View.VISIBLE);
		
		mAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;
				
				// Rows are recycled, so both text fields are set again for each position.
				if (convertView == null)
					v = View.inflate(mContext, R.layout.sp_row_voucher, null);
				else
					v = convertView;
					
				TextView tvName = (TextView)v.findViewById(R.id.tvName);
				TextView tvValidDate = (TextView)v.findViewById(R.id.tvValidDate);
				
				SPVoucher voucher = mVouchers.get(position);
				
				if (voucher != null) {
					tvName.setText(voucher.getName());
					
					// Strings of 16 or more characters are read by fixed positions: year from 0–3,
					// month 5–6, day 8–9, hour 11–12 and minute 14–15, skipping the separators
					// between them. A non-digit in any of those ranges makes parseInt throw.
					// Shorter strings are shown as they are.
					if (voucher.getValidDate().length() >= 16) {
						int year = Integer.parseInt(voucher.getValidDate().substring(0, 4));
						int month = Integer.parseInt(voucher.getValidDate().substring(5, 7));
						int day = Integer.parseInt(voucher.getValidDate().substring(8, 10));
						int hour = Integer.parseInt(voucher.getValidDate().substring(11, 13));
						int min = Integer.parseInt(voucher.getValidDate().substring(14, 16));
						
						tvValidDate.setText(String.format(mContext.getString(R.string.sp_dialog_my_voucher_validdate), year, month, day, hour, min));
					}
					else
						tvValidDate.setText(voucher.getValidDate());
				}
				
				return v;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return mVouchers.get(position);
			}
			
			@Override
			public int getCount() {
				return mVouchers.size();
			}
		};
		lvList.setAdapter(mAdapter);
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				findViewById(R.id.vgLoading).setVisibility(View.GONE);
				
				@SuppressWarnings("unchecked")
				ArrayList<SPVoucher> vouchers = (ArrayList<SPVoucher>)msg.obj;
				mVouchers.addAll(vouchers);
				
				// The total is checked after appending, so the message view shows only when there
				// are no vouchers at all.
				if (mVouchers.size() < 1) {
					findViewById(R.id.vgMessage).setVisibility(View.VISIBLE);
					lvList.setVisibility(View.GONE);
				}
				else {
					mAdapter.notifyDataSetChanged();
				}
			}
		};
		
		// The handler is created above before this thread starts, so it exists when the thread
		// sends its message.
		new Thread(){
			public void run() {
				ArrayList<SPVoucher> vouchers = SPDataManager.get().getBillingList();
				
				// The message carries the loaded list to the UI thread, where it is added.
				mHandler.sendMessage(mHandler.obtainMessage(0, vouchers));
			};
		}.start();
	}
}
