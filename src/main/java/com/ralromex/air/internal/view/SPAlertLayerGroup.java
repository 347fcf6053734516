/*
 * Overlays one alert panel on this layout, inflated once in init and hidden until showAlertLayer
 * picks a message for an integer target code. Codes 1, 17, 33 and 256 show an action button and a
 * cancel button, and pressing the action button reports the stored code to the AlertLayerListener
 * as a login, billing, tving or age-certification click. The other handled codes show only a
 * message with no buttons, so that panel stays until dismissAlertLayer is called. mCurrentTarget
 * links what was shown to what onClick reports.
 */
package com.ralromex.air.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralromex.air.R;

public class SPAlertLayerGroup extends RelativeLayout implements View.OnClickListener
{
	
	public interface AlertLayerListener
	{
		
		public void onLoginClick();
		
		public void onBillingClick();
		
		public void onTvingClick();
		
		public void onCertificationAgeClick();
		
	}
	
	public interface OnDialogShowListener
	{
		
		/**
		 * Dialog 가 보여질 때 발생한다.
		 */
		public void onDialogShow();
		
	}
	
	private Context mContext;
	private View vgAlert;
	private TextView tvAlertMessage;
	private ImageButton ibAlertCancel;
	private Button btnAlert;
	
	/**
	 * Code of the alert last shown, 0 after init or dismissAlertLayer; onClick reads it to choose
	 * the listener callback.
	 */
	private int mCurrentTarget;
	
	/**
	 * Must be set before the action button can be pressed, because onClick calls it directly.
	 */
	private AlertLayerListener mListener;
	
	public SPAlertLayerGroup(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		this.init(context);
	}
	
	public SPAlertLayerGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.init(context);
	}
	
	public SPAlertLayerGroup(Context context)
	{
		super(context);
		
		this.init(context);
	}
	
	public void init(Context context)
	{	
		mContext = context;
		mCurrentTarget = 0;
		
		// Inflated without a parent so it can be added below with explicit layout params; starts
		// GONE so nothing shows until showAlertLayer.
		vgAlert = View.inflate(context, R.layout.sp_view_layer_alert, null);
		vgAlert.setVisibility(View.GONE);
		
		tvAlertMessage = (TextView) vgAlert.findViewById(R.id.tvAlertMessage);
		ibAlertCancel = (ImageButton) vgAlert.findViewById(R.id.ibAlertCancel);
		btnAlert = (Button) vgAlert.findViewById(R.id.btnAlert);
		
		ibAlertCancel.setOnClickListener(this);
		btnAlert.setOnClickListener(this);
		
		vgAlert.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// 하위 뷰에 이벤트 전달 막기 위함.
				return true;
			}
		});
		
		// Full width and content height; with no RelativeLayout rules the panel sits at the
		// top-left of this group.
		this.addView(vgAlert, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Codes not listed match no case and leave the panel and mCurrentTarget unchanged, so
	 * showAlertLayer(2) does nothing.
	 */
	public void showAlertLayer(int target)
	{
		switch (target)
		{
			case 1:
				tvAlertMessage.setText(mContext.getString(R.string.sp_player_alert_login));
				btnAlert.setText(mContext.getString(R.string.sp_dialog_login_title));
				btnAlert.setVisibility(View.VISIBLE);
				ibAlertCancel.setVisibility(View.VISIBLE);
				vgAlert.setVisibility(View.VISIBLE);
				mCurrentTarget = target;
				break;
				
			case 17:
				tvAlertMessage.setText(mContext.getString(R.string.sp_player_alert_billing));
				btnAlert.setText(mContext.getString(R.string.sp_player_alert_billing_button));
				btnAlert.setVisibility(View.VISIBLE);
				ibAlertCancel.setVisibility(View.VISIBLE);
				vgAlert.setVisibility(View.VISIBLE);
				mCurrentTarget = target;
				break;
			
			case 33:
				tvAlertMessage.setText(mContext.getString(R.string.sp_player_alert_tving));
				btnAlert.setText(mContext.getString(R.string.sp_player_alert_tving_button));
				btnAlert.setVisibility(View.VISIBLE);
				ibAlertCancel.setVisibility(View.VISIBLE);
				vgAlert.setVisibility(View.VISIBLE);
				mCurrentTarget = target;
				break;
			
			case 256:
				tvAlertMessage.setText(mContext.getString(R.string.sp_player_alert_adult));
				btnAlert.setText(mContext.getString(R.string.sp_player_alert_adult_button));
				btnAlert.setVisibility(View.VISIBLE);
				ibAlertCancel.setVisibility(View.VISIBLE);
				vgAlert.setVisibility(View.VISIBLE);
				mCurrentTarget = target;
				break;
			
			// From this case on the alert has no buttons, so the user can neither act on it nor
			// close it.
			case 65536:
				tvAlertMessage.setText(mContext.getString(R.string.sp_player_alert_program));
				btnAlert.setVisibility(View.GONE);
				ibAlertCancel.setVisibility(View.GONE);
				vgAlert.setVisibility(View.VISIBLE);
				mCurrentTarget = target;
				break;
			
			case 1114112:
				tvAlertMessage.setText(mContext.getString(R.string.sp_player_alert_network));
				btnAlert.setVisibility(View.GONE);
				ibAlertCancel.setVisibility(View.GONE);
				vgAlert.setVisibility(View.VISIBLE);
				mCurrentTarget = target;
				break;
			
			case android.R.bool.config_sendPackageName:
				tvAlertMessage.setText(mContext.getString(R.string.sp_player_alert_device));
				btnAlert.setVisibility(View.GONE);
				ibAlertCancel.setVisibility(View.GONE);
				vgAlert.setVisibility(View.VISIBLE);
				mCurrentTarget = target;
				break;
			
			case 286326784:
				tvAlertMessage.setText(mContext.getString(R.string.sp_player_alert_nation));
				btnAlert.setVisibility(View.GONE);
				ibAlertCancel.setVisibility(View.GONE);
				vgAlert.setVisibility(View.VISIBLE);
				mCurrentTarget = target;
				break;
		}
	}
	
	/**
	 * Resetting to 0 means a later action-button click matches no callback case.
	 */
	public void dismissAlertLayer()
	{
		vgAlert.setVisibility(View.GONE);
		mCurrentTarget = 0;
	}
	
	public void setAlertLayerListener(AlertLayerListener alertLayerListener)
	{
		mListener = alertLayerListener;
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Cancel only hides the panel and keeps mCurrentTarget, unlike dismissAlertLayer.
		if (id == R.id.ibAlertCancel)
		{
			vgAlert.setVisibility(View.GONE);
		}
		else if (id == R.id.btnAlert)
		{
			// Only codes that show the action button map to callbacks; for 65536 and the other
			// button-less codes the button is GONE and cannot be clicked.
			switch (mCurrentTarget)
			{
				case 1:
					mListener.onLoginClick();
					break;
				case 17:
					mListener.onBillingClick();
					break;
				case 33:
					mListener.onTvingClick();
					break;
				case 256:
					mListener.onCertificationAgeClick();
					break;
			}
		}
	}
	
}
