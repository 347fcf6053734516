/*
 * Collects a name and the two parts of a registration number, checks their lengths on the UI
 * thread, and runs the adult check on a worker thread. The worker encodes the joined query and
 * calls SPDataManager. On a positive result it stores the new certification state and refreshes
 * user info, then posts the code to mHandler. The handler hides the progress view and passes the
 * code to showDialog, which subclasses override. Callers read isSucceeded once the dialog is
 * cancelled.
 */
package com.ralromex.air.internal.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tortetro.util.AESCrypto;
import com.tortetro.util.ExtendedRunnable;
import com.ralromex.air.R;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPLoginManager;

/**
 * 성인 확인 다이얼로그
 */
public class SPCertificationSSNDialog extends SPAbsDialog implements View.OnClickListener {

	protected static final int MSG_ERROR = 0; // 입력정보 오류일때
	protected static final int MSG_SUCCESS = 1; // 성공

	/**
	 * This holds the worker for the latest submit. A new submit interrupts it so that its result
	 * is dropped.
	 */
	private Thread mSendThread;
	private Handler mHandler;
	private Button btnSubmit;
	private View vgProgress;
	private EditText etName;
	private EditText etRegiNumber1;
	private EditText etRegiNumber2;

	private SPDataManager mDataManager;
	private SPLoginManager mLoginManager;

	/**
	 * Set only when the user confirms the success alert, just before cancel(), so its value is
	 * final by the time the cancel listener runs.
	 */
	public boolean isSucceeded = false;

	public SPCertificationSSNDialog(Context context) {
		super(context, false);
	}

	@Override
	protected void initializeWindowFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.sp_dialog_confirmation_adult);

		super.initializeWindowFeature();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLoginManager = SPLoginManager.get(mContext);
		mDataManager = SPDataManager.get();

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.getPaint().setFakeBoldText(true);
		tvTitle.setText(R.string.sp_dialog_name_check);

		vgProgress = findViewById(R.id.vgProgress);
		vgProgress.setVisibility(View.GONE);

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		etName = (EditText) findViewById(R.id.etName);
		etRegiNumber1 = (EditText) findViewById(R.id.etRegiNumber1);
		etRegiNumber2 = (EditText) findViewById(R.id.etRegiNumber2);
		btnSubmit.setOnClickListener(this);

		// Created in onCreate, so handleMessage runs on the UI thread even though the worker
		// thread sends the message.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				vgProgress.setVisibility(View.GONE);
				showDialog(msg.what);
			}
		};
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSubmit) {

			// The pieces are joined in this order into one query. For example, a 6-character first
			// part, a 7-character second part and a name give
			// SSN1=<first>&SSN2=<second>&USERNM=<name>.
			String reg_number1 = "SSN1=" + etRegiNumber1.getText().toString();
			String reg_number2 = "&SSN2=" + etRegiNumber2.getText().toString();
			String name = "&USERNM=" + etName.getText().toString();

			Message msg = new Message();
			// A length failure goes through the handler as MSG_ERROR, so showDialog gets 0 and
			// shows the failure alert, and no request is made.
			if (etRegiNumber1.getText().toString().length() != 6) {
				msg.what = MSG_ERROR;
				mHandler.sendMessage(msg);
			} else if (etRegiNumber2.getText().toString().length() != 7) {
				msg.what = MSG_ERROR;
				mHandler.sendMessage(msg);
			} else if (etName.getText().toString().length() == 0) {
				msg.what = MSG_ERROR;
				mHandler.sendMessage(msg);
			} else {
				if (mSendThread != null) {
					mSendThread.interrupt();
				}
				vgProgress.setVisibility(View.VISIBLE);
				mSendThread = new Thread(new ExtendedRunnable(reg_number1 + reg_number2 + name) {
					@Override
					public void run() {
						String sendParams = "";
						try {
							// If encoding throws, sendParams stays the empty string and the
							// request below still runs with it.
							sendParams = AESCrypto.AESEncode((String) params[0]);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Each of these checks ends the run if a newer submit has interrupted this
						// thread. A superseded request therefore neither changes stored state nor
						// posts a result.
						if (Thread.interrupted()) {
							return;
						}
						int res = mDataManager.getAdultCheck(sendParams);
						if (res > 0) {
							if (Thread.interrupted()) {
								return;
							}
							mDataManager.changeUserCretState(res);
							if (Thread.interrupted()) {
								return;
							}
							mLoginManager.updateUserInfo();
						}

						Message msg = new Message();
						msg.what = res;

						if (!Thread.interrupted()) {
							mHandler.sendMessage(msg);
						}
					}
				});
				mSendThread.start();
			}
		}
	}

	protected void showDialog(int res) {
		// Any code of 1 or more counts as success. Validation's 0 and any negative code show the
		// failure alert, which leaves the form open.
		if (res >= MSG_ERROR + 1) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setMessage(mContext.getString(R.string.sp_dialog_name_check_succesed));
			dialog.setPositiveButton(mContext.getString(R.string.sp_common_complet), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isSucceeded = true;
					cancel();
				}
			}).show();
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setMessage(mContext.getString(R.string.sp_dialog_name_check_fail));
			dialog.setPositiveButton(mContext.getString(R.string.sp_common_complet), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	}
}
