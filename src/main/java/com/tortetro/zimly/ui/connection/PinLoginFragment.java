package com.tortetro.zimly.ui.connection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.torbezo.zimly.R;
import com.tortetro.zimly.App;
import com.tortetro.zimly.network.RendezConnector;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PIN form: signs in with a PIN (and passcode), keeps the PIN in the login history and returns
 * the token and the one streaming server to PinLoginActivity's caller.
 */
public class PinLoginFragment extends Fragment implements View.OnClickListener {

	private EditText mPincode;
	private EditText mPasscode;
	private View mConnectButton;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pin_login, container, false);
		mPincode = (EditText)v.findViewById(R.id.pincode);
		mPasscode = (EditText)v.findViewById(R.id.passcode);
		mConnectButton = v.findViewById(R.id.connect_button);
		mConnectButton.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick (View v) {
		mConnectButton.setEnabled(false);
		new ConnectTask(new PinInfo(mPincode.getText().toString(), mPasscode.getText().toString(), null)).execute();
	}

	// The newest login comes first; an older entry of the same PIN is dropped.
	private void saveHistory (PinInfo pinInfo) {
		SharedPreferences sp = getActivity().getSharedPreferences(PinLoginFragment.class.getName(), Context.MODE_PRIVATE);
		JSONArray jRoot = new JSONArray();
		jRoot.put(pinInfo.toJSONObject());
		try {
			JSONArray jOld = new JSONArray(sp.getString(PinInfo.class.getName(), "[]"));
			for (int i = 0,length = jOld.length();i < length;i++) {
				if (!pinInfo.pincode.equals(new PinInfo(jOld.getJSONObject(i)).pincode)) {
					jRoot.put(jOld.getJSONObject(i));
				}
			}
		} catch (JSONException e) {
		}
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(PinInfo.class.getName(), jRoot.toString());
		edit.commit();
	}

	private class ConnectTask extends AsyncTask<Void, Void, Integer> {

		public static final int RESULT_OK = 0;
		public static final int RESULT_ERROR_PASSCODE = -1;
		public static final int RESULT_ERROR_PINCODE = -2;
		public static final int RESULT_ERROR_NO_SERVER = -3;
		public static final int RESULT_ERROR_NETWORK = -4;
		public static final int RESULT_ERROR_SERVER = -5;

		private PinInfo pinInfo;
		private String mZCToken;

		private ArrayList<Server> mServers;

		ConnectTask (PinInfo pinInfo) {
			this.pinInfo = pinInfo;
		}

		@Override
		protected Integer doInBackground (Void... param) {
			int ret;
			String pincode = pinInfo.pincode.replaceAll("-", "");
			String passcode = pinInfo.passcode.length() > 0 ? pinInfo.passcode : null;
			try {
				String strResult = RendezConnector.authenticateWithPin(App.sDeviceId, pincode, passcode);

				try {
					JSONObject jRoot = new JSONObject(strResult);
					String status = jRoot.getString("status");
					if (status.equals("OK")) {
						mZCToken = jRoot.getString("authToken");
						mServers = new ArrayList<Server>();
						RendezConnector.getStreamingServers(mZCToken, mServers);
						if (mServers.size() == 1 && Float.parseFloat(mServers.get(0).version.substring(0, 4)) > 3.24f) {
							ret = RESULT_OK;
						} else {
							ret = RESULT_ERROR_NO_SERVER;
						}
					} else if (status.equals("PIN_NOT_FOUND")) {
						ret = RESULT_ERROR_PINCODE;
					} else if (status.equals("PASSCODE_NOT_MATCHED")) {
						ret = RESULT_ERROR_PASSCODE;
					} else {
						ret = RESULT_ERROR_SERVER;
					}
				} catch (JSONException e) {
					ret = RESULT_ERROR_SERVER;
				}
			} catch (NullPointerException e) {
				ret = RESULT_ERROR_NETWORK;
			}
			return ret;
		}

		@Override
		protected void onPostExecute (Integer result) {
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			mConnectButton.setEnabled(true);

			switch (result) {
				case RESULT_OK:
					Server server = mServers.get(0);
					pinInfo.name = server.name;
					saveHistory(pinInfo);

					Intent data = new Intent();
					data.putExtra("RESULT_PIN", pinInfo.pincode);
					data.putExtra("RESULT_ZCTOKEN", mZCToken);
					data.putExtra("RESULT_SERVER", server);
					activity.setResult(Activity.RESULT_OK, data);
					activity.finish();
					break;
				case RESULT_ERROR_PASSCODE:
					Toast.makeText(activity, R.string.pin_login_passcode_error, Toast.LENGTH_SHORT).show();
					break;
				case RESULT_ERROR_PINCODE:
					Toast.makeText(activity, R.string.pin_login_na_error, Toast.LENGTH_SHORT).show();
					break;
				case RESULT_ERROR_NO_SERVER:
					if (isResumed()) {
						new ConnectionActivity.EmailSendDialog().show(getFragmentManager(), ConnectionActivity.EmailSendDialog.class.getName());
					}
					Toast.makeText(activity, R.string.pin_login_pcserver_error, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
}
