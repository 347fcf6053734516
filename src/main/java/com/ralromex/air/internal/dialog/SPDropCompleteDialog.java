/*
 * Shows the deactivation-complete layout and records a settings view event when it is created. Its
 * confirm button calls SmartPlatform's start method with mContext and does not dismiss this dialog
 * itself.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ralromex.air.R;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.internal.SPGoogleAnalytics;

public class SPDropCompleteDialog extends SPAbsDialog implements
		View.OnClickListener {

	private SPGoogleAnalytics tracker;

	public SPDropCompleteDialog(Context context) {
		super(context, false);
	}

	@Override
	protected void initializeWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_drop_complete);

		super.initializeWindowFeature();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.btnConfirm).setOnClickListener(this);
		
		tracker = SPGoogleAnalytics.get();
		// The same settings and deactivation names are logged by the other drop dialogs, so each
		// step of the flow records the same view.
		tracker.trackingView("setting", "deactivite");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnConfirm) {
			SmartPlatform.get().startTvingAir(mContext, 16);
		}
	}

}
