/*
 * Runs the PIN form. A click disables the button and starts ConnectTask, a
 * ConnectionActivity.PinAuthTask, with the typed PIN and passcode. On success onPostExecute takes
 * the first server found, saves the entry to the PIN history in SharedPreferences and finishes the
 * host activity with the PIN, token and server. Each failure shows a toast and leaves the form
 * open.
 */
package com.tortetro.zimly.ui.connection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.torbezo.zimly.R;

import org.json.JSONArray;
import org.json.JSONException;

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
		// Blocks a second task while one runs; onPostExecute enables the button again.
		mConnectButton.setEnabled(false);
		// name stays null until a successful login fills it from the server.
		new ConnectTask(new PinInfo(mPincode.getText().toString(), mPasscode.getText().toString(), null)).execute();
	}

	// The newest login comes first; an older entry of the same PIN is dropped.
	private void saveHistory (PinInfo pinInfo) {
		// The history is a JSON array in a private preferences file named after this class, stored
		// under PinInfo's class name as key.
		SharedPreferences sp = getActivity().getSharedPreferences(PinLoginFragment.class.getName(), Context.MODE_PRIVATE);
		JSONArray jRoot = new JSONArray();
		jRoot.put(pinInfo.toJSONObject());
		try {
			// A missing value parses as an empty array. Example: stored [A, B, C] and a new login
			// with B's PIN gives [B, A, C].
			JSONArray jOld = new JSONArray(sp.getString(PinInfo.class.getName(), "[]"));
			for (int i = 0,length = jOld.length();i < length;i++) {
				// Entries are matched by PIN alone, so the new passcode and server name replace
				// the older entry's.
				if (!pinInfo.pincode.equals(new PinInfo(jOld.getJSONObject(i)).pincode)) {
					jRoot.put(jOld.getJSONObject(i));
				}
			}
		} catch (JSONException e) {
		}
		// If parsing fails midway, entries copied before the failure are kept along with the new
		// one.
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(PinInfo.class.getName(), jRoot.toString());
		// commit() writes synchronously before returning.
		edit.commit();
	}

	private class ConnectTask extends ConnectionActivity.PinAuthTask {

		ConnectTask (PinInfo pinInfo) {
			super(pinInfo);
		}

		@Override
		protected void onPostExecute (Integer result) {
			Activity activity = getActivity();
			// A detached fragment has no activity to update, so the result is dropped.
			if (activity == null) {
				return;
			}
			mConnectButton.setEnabled(true);

			switch (result) {
				case RESULT_OK:
					// Only the first server of the list is returned and recorded.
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
					// A DialogFragment cannot be shown after state is saved, so the dialog appears
					// only while resumed; the toast shows either way.
					if (isResumed()) {
						new ConnectionActivity.EmailSendDialog().show(getFragmentManager(), ConnectionActivity.EmailSendDialog.class.getName());
					}
					Toast.makeText(activity, R.string.pin_login_pcserver_error, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
}
