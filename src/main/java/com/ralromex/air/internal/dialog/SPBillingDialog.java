/*
 * Shows the billing voucher for the platform's current content key. On success it shows a header
 * with the name, type, price and memo above a list of the voucher's available channels; when no
 * named voucher comes back it shows an error layout instead. The order button opens
 * SPWebViewBillingDialog on the payment URL. When that dialog reports success, this one sets
 * isSucceeded and cancels, so the caller's cancel listener can read the result. The option menu is
 * turned off.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralromex.air.R;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.data.SPVoucher;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * 결제 상품 안내 팝업
 */
public class SPBillingDialog extends SPAbsDialog implements View.OnClickListener {
	private SPDataManager mDataManager;
	
	private BaseAdapter mAdapter;
	private ListView lvList;
	private Button btnOrder;
	private TextView
	tvProductName,
	tvProductMemo,
	tvProductPrice,
	tvProductType;
	
	
	private RelativeLayout header;
	private ArrayList<String> channel_list;
	
	private String productId;
	/**
	 * Public so the cancel listener given to the constructor can check whether the payment
	 * finished.
	 */
	public boolean isSucceeded = false;
	
	private SPVoucher spVoucher;
	public SPBillingDialog(Context context, OnCancelListener cancelListener) {
		super(context, false);
		setOnCancelListener(cancelListener);
	}
	
	protected void initializeWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_billing);
		
		super.initializeWindowFeature();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDataManager = SPDataManager.get();
		spVoucher = mDataManager.getBillingItem(SmartPlatform.get().getContentKey());
		if(spVoucher != null ) {
			// The adapter that reads this list is built only on the branch where it has been
			// assigned.
			channel_list = spVoucher.getAvailableChannel();
		}
		
		// A null voucher, or one without a name, replaces the layout with the error screen.
		if(spVoucher != null && spVoucher.getName()!=null){
			// 성공
			lvList = (ListView)findViewById(R.id.lvProduct);
			header = (RelativeLayout) RelativeLayout.inflate(mContext, R.layout.sp_row_header_product, null);
			btnOrder = (Button)header.findViewById(R.id.btnOrder);
			tvProductMemo = (TextView)header.findViewById(R.id.tvProductMemo);
			tvProductPrice = (TextView)header.findViewById(R.id.tvProductPrice);
			tvProductName = (TextView)header.findViewById(R.id.tvProductName);
			tvProductType = (TextView)header.findViewById(R.id.tvProductType);		
			
			String  appID = SmartPlatform.get().getSettings().getAppID();
			// The product-type label is chosen by comparing the app ID with two fixed IDs. Any
			// other app ID leaves the layout's default text.
			if("hv74mww5d7y74mww5q8w74mww5r3maph".equals(appID)){
				tvProductType.setText(R.string.sp_dialog_billing_product_fashion);
			}else if("hv74mww5d7y74mww5q8w74mww5r3eaph".equals(appID)){
				tvProductType.setText(R.string.sp_dialog_billing_product_basic);
			}
			
			
			tvProductName.setText(spVoucher.getName());
			String price = spVoucher.getPrice();
			
			// A price that already contains a comma is shown as is. Otherwise it is parsed as an
			// int and grouped for the default locale before the won suffix is added; for example
			// "15000" becomes "15,000" where the locale groups with commas.
			if(price.lastIndexOf(",") == -1){
				NumberFormat nf = NumberFormat.getInstance();
				price = nf.format(Integer.parseInt(price));
			}
			tvProductPrice.setText(price+ "원");
			tvProductMemo.setText(spVoucher.getDescription());
			btnOrder.setOnClickListener(this);
			
			// The product header becomes the list's first row, above the channel rows.
			lvList.addHeaderView(header);						
			mAdapter = new BaseAdapter() {
				
				public long getItemId(int position) {
					return position;
				}
				
				public Object getItem(int position) {
					return channel_list.get(position);
				}
				
				public int getCount() {
					return channel_list.size();
				}
				
				public View getView(int position, View convertView, ViewGroup parent) {
					View v;
					if (convertView == null) {
						// Rows are inflated without a parent and reused through convertView. Each
						// row shows one channel name and keeps it as its tag.
						v = (View)RelativeLayout.inflate(mContext, R.layout.sp_row_voucher_list, null);
					} else {
						v = convertView;
					}
					
					TextView tvChannelName = (TextView)v.findViewById(R.id.tvChannelName);
					String name= channel_list.get(position); 
					if (tvChannelName != null) {
						v.setTag(name);
						tvChannelName.setText(name);
					} 
					return v;
				}
			};
			
			lvList.setDivider(null);
			lvList.setAdapter(mAdapter);
		} else { 
			// 실패
			setContentView(R.layout.sp_dialog_error);
		}
	}
	public void onClick(View v) {
		int id = v.getId();
		if(id ==R.id.btnOrder){
			String uri = mDataManager.getPaymentUrl();
			// A null or empty payment URL makes the order button do nothing.
			if(uri != null && !uri.equals("")){
				SPWebViewBillingDialog dialog = new SPWebViewBillingDialog(mContext, uri, spVoucher.getName(), new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						final SPWebViewBillingDialog d = (SPWebViewBillingDialog) dialog;
						// isSucceeded is set before cancel, so this dialog's own cancel listener
						// already sees the success.
						if( d.isSucceeded ) {
							isSucceeded = true;
							cancel();
						}
					}
				});
				dialog.setTitle(mContext.getString(R.string.sp_dialog_product_billing_title));
				dialog.show();				
			}
		}
	}
}
