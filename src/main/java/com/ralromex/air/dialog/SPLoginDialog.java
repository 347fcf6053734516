package com.ralromex.air.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralromex.air.R;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.internal.dialog.SPAbsDialog;
import com.ralromex.air.internal.dialog.SPLoginFBDialog;
import com.ralromex.air.internal.dialog.SPLoginMDDialog;
import com.ralromex.air.internal.dialog.SPLoginNTDialog;
import com.ralromex.air.internal.dialog.SPLoginTWDialog;
import com.ralromex.air.internal.dialog.SPLoginYZDialog;

/**
 * 로그인 다이얼로그를 위한 클래스.
 * <br>
 * 사용자 로그인 타입을 선택할 수 있게 해주는 다이얼로그.
 * 
 * <ul>
 * <li>벤더사 SDK에 따라 활성화된 로그인 타입만 얻을 수 있다.
 * <li>티빙 스마트플랫폼에서 활성화된 로그인 타입은 아래와 같다.
 *  <ul>
 *  	<li>페이스북 로그인</li>
 *  	<li>트위터 로그인</li>
 *  	<li>네이트 로그인</li>
 *  	<li>미투데이 로그인</li>
 *  	<li>요즘 로그인</li>
 *  </ul>
 * </ul>
 */
public class SPLoginDialog extends SPAbsDialog implements View.OnClickListener {
	/**
	 * 다이얼로그에 대한 정보를 사용자에게 받는 리스너
	 */
	public interface OnDialogShowListener {
		/**
		 * 로그인 다이얼로그 상에서 새로운 다이얼로그가 표출될 때 호출
		 */
		public void onDialogShow();
	}
	
	private SPUser mUser;
	private LoginListener mLoginListener;
	
	private Button btnLoginFB, btnLoginTW, btnLoginNT, btnLoginME2DAY, btnLoginYOZM;
	
	private OnDialogShowListener mListener;
	
	/**
	 * 로그인 다이얼로그 생성자.
	 * 
	 * @param context 플랫폼에서 사용되는 Context
	 * @param loginListener 로그인 후처리 리스너
	 */
	public SPLoginDialog (Context context, LoginListener loginListener) {
		super(context, false);
		mLoginListener = loginListener;

		// Every exit goes through cancel: the Cancel button, back, and a successful login. onLogin
		// therefore always fires, and mUser is null if no login succeeded.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mLoginListener != null) {
					mLoginListener.onLogin(mContext, mUser);
				}
			}
		});
	}

	@Override
	protected void initializeWindowFeature() {
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.sp_dialog_login);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        
        // The dialog is sized to its content, and the fullscreen flag keeps the status bar hidden
        // while it is shown.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(lp);
        window.setBackgroundDrawableResource(R.drawable.sp_bg_dialog_small);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        SmartPlatform tvingAir = SmartPlatform.get();
        
        // A button is found and wired only when its provider is enabled. A disabled provider
        // leaves its button field null and its visibility as set in the layout.
        if (tvingAir.hasFacebookLogin()) {
	        btnLoginFB = (Button) findViewById(R.id.btnLoginFB);
	        btnLoginFB.setOnClickListener(this);
	        btnLoginFB.setVisibility(View.VISIBLE);
        }
        
        if (tvingAir.hasTwitterLogin()) {
        	btnLoginTW = (Button) findViewById(R.id.btnLoginTW);
        	btnLoginTW.setOnClickListener(this);
        	btnLoginTW.setVisibility(View.VISIBLE);
        }
        
        if (tvingAir.hasNateLogin()) {
        	btnLoginNT = (Button) findViewById(R.id.btnLoginNT);
        	btnLoginNT.setOnClickListener(this);
        	btnLoginNT.setVisibility(View.VISIBLE);
        }
        
        if (tvingAir.hasMe2dayLogin()) {
        	btnLoginME2DAY = (Button) findViewById(R.id.btnLoginMD);
        	btnLoginME2DAY.setOnClickListener(this);
        	btnLoginME2DAY.setVisibility(View.VISIBLE);
        }
        
        if (tvingAir.hasYozmLogin()) {
        	btnLoginYOZM = (Button) findViewById(R.id.btnLoginYZ);
        	btnLoginYOZM.setOnClickListener(this);
        	btnLoginYOZM.setVisibility(View.VISIBLE);
        }
        
        // Cancel is always wired, so the dialog can be left even when no provider is enabled.
        findViewById(R.id.btnCancel).setOnClickListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.btnLoginFB) {					
			// A null user from the child dialog is ignored, so this dialog stays open for another
			// try. A non-null user is stored first, then cancel passes it to mLoginListener.
			SPLoginFBDialog dialog = new SPLoginFBDialog(mContext, new LoginListener() {
				@Override
				public void onLogin(Context mContext, SPUser user) {
					if (user != null) {
						mUser = user;
						cancel();
					}
				}
			});
			
			dialog.show();
			// Called after show, so the listener sees the child dialog already displayed. The same
			// steps repeat for each provider below.
			if (mListener != null) {
				mListener.onDialogShow();
			}
		} else if (id == R.id.btnLoginTW) {
			
			SPLoginTWDialog dialog = new SPLoginTWDialog(mContext, new LoginListener() {
				@Override
				public void onLogin(Context mContext, SPUser user) {
					if (user != null) {
						mUser = user;
						cancel();
					}
				}
			});
			
			dialog.show();
			if (mListener != null) {
				mListener.onDialogShow();
			}
		} else if (id == R.id.btnLoginNT) {
			
			SPLoginNTDialog dialog = new SPLoginNTDialog(mContext, new LoginListener() {
				@Override
				public void onLogin(Context mContext, SPUser user) {
					if (user != null) {
						mUser = user;
						cancel();
					}
				}
			});
			
			dialog.show();
			if (mListener != null) {
				mListener.onDialogShow();
			}
		} else if (id == R.id.btnLoginMD) {			
			
			SPLoginMDDialog dialog = new SPLoginMDDialog(mContext, new LoginListener() {
				@Override
				public void onLogin(Context mContext, SPUser user) {
					if (user != null) {
						mUser = user;
						cancel();
					}
				}
			});
			
			dialog.show();
			if (mListener != null) {
				mListener.onDialogShow();
			}
		} else if (id == R.id.btnLoginYZ) {
			
			SPLoginYZDialog dialog = new SPLoginYZDialog(mContext, new LoginListener() {
				@Override
				public void onLogin(Context mContext, SPUser user) {
					if (user != null) {
						mUser = user;
						cancel();
					}
				}
			});
			
			dialog.show();
			if (mListener != null) {
				mListener.onDialogShow();
			}
		} else if (id == R.id.btnCancel) {
			// Reaches onCancel, which reports mUser; that is null unless a provider login already
			// succeeded.
			cancel();
		}
	}

	/**
	 * 로그인 다이얼로그의 안내 텍스트 표시 설정.
	 * 
	 * @param show 안내 텍스트 설정 값. 1일 때만 표시
	 */
	public void setInformText (int show) {

		// Only 1 shows the text; any other value leaves the view as it is and never hides it.
		if (show == 1) {
			TextView tvTitleInform = (TextView) findViewById(R.id.tvTitleInform);
			tvTitleInform.setText(R.string.sp_login_dialog_memo);
			tvTitleInform.setVisibility(View.VISIBLE);
		} 
	}

	/**
	 * 새 다이얼로그 표출 시 호출되는 리스너 지정.
	 * 
	 * @param listener 다이얼로그 표출 리스너
	 */
	public void setListener (OnDialogShowListener listener) {
		// May be null, in which case showing a child dialog reports nothing.
		mListener = listener;
	}
	
	/**
	 * 로그인 후처리를 위한 리스너.<br>
	 * 로그인이 성공했을 때 로그인 이후 추가 작업등을 할 수 있다.
	 *
	 */
	public interface LoginListener {
		
		/**
		 * 최종 유저 정보를 사용자에게 제공하는 콜백
		 * @param context 호출하는 현재 상황을 나타내는 Context 객체
		 * @param user 로그인한 유저 객체
		 */
		public void onLogin(Context context, SPUser user);
	}
}
