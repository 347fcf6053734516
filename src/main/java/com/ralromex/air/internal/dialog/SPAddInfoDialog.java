/*
 * Shows the extra-info signup screen with two login buttons. Each button opens the FB or TW login
 * dialog with the stored email, and a login that yields a user also cancels this dialog.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ralromex.air.R;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.dialog.SPLoginDialog;

public class SPAddInfoDialog extends SPAbsDialog implements View.OnClickListener {
	
	private Button
			btnLoginFB,
			btnLoginTW;
	
	private String email;
	public SPAddInfoDialog(Context context, String address) {
		super(context);
		this.email = address;
	}
	
	/**
	 * Called from the base constructor before email is assigned, so it only sets the window
	 * feature and the layout.
	 */
	protected void initializeWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sp_dialog_signup_add_info);
		
		super.initializeWindowFeature();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		btnLoginFB = (Button) findViewById(R.id.btnLoginFB);
		btnLoginTW = (Button) findViewById(R.id.btnLoginTW);
		
		// Both buttons share this dialog as their listener, and onClick tells them apart by view
		// id.
		btnLoginFB.setOnClickListener(this);
		btnLoginTW.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		
		int id = v.getId();
		if (id == R.id.btnLoginFB){		// 페이스북 로그인
			SPLoginFBDialog dialog = new SPLoginFBDialog(mContext, new SPLoginDialog.LoginListener() {
				public void onLogin(Context mContext, SPUser user) {
					// A null user means the login produced no account, so this dialog stays open.
					if( user != null ) {
						cancel();
					}
				}
			}, email);
			dialog.show();
		} else if (id == R.id.btnLoginTW){  // 트위터 로그인
			SPLoginTWDialog dialog = new SPLoginTWDialog(mContext, new SPLoginDialog.LoginListener() {
				public void onLogin(Context mContext, SPUser user) {
					if( user != null ) {
						cancel();
					}
				}
			}, email);
			dialog.show();
						
		}
		
	}
}
