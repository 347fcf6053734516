/*
 * Shows a payment-complete message naming the product and closes itself two seconds after
 * creation. Closing fires the cancel listener supplied by the caller. The option menu is turned
 * off, so the menu key gets normal dialog handling.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import com.ralromex.air.R;

/**
 * 결제완료 팝업 클래스
 */
public class SPBillingCompleteDialog extends SPAbsDialog {
	private Handler mHandler;
	private String productName;
	public SPBillingCompleteDialog(Context context, String name, OnCancelListener cancelListener) {
		super(context, false);
		setOnCancelListener(cancelListener);
		this.productName = name;
	}
	
	protected void initializeWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_billing_complete);
		
		super.initializeWindowFeature();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tvComplete1 = (TextView)findViewById(R.id.tvComplete1);
		tvComplete1.setText(mContext.getString(R.string.sp_dialog_billing_complete_tv1, productName));
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				cancel();
			}
		};
		// The message content is ignored, since any message cancels; 2000 ms is how long the
		// dialog stays on screen.
		mHandler.sendEmptyMessageDelayed(1, 2000);
	}
}
