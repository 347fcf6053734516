package com.tortetro.zimly.ui.setting;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.torbezo.zimly.R;
import com.tortetro.zimly.analytics.Action;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.network.ApiConnector;

/**
 * Feedback form of the More page: mails the user's message, with the user's address to answer
 * to, through the mail API; closes once it is sent.
 */
public class FeedbackFragment extends Fragment implements View.OnClickListener {
	/** Where feedback goes. */
	private static final String FEEDBACK_ADDRESS = "feedback@app.example";

	private EditText mFrom;
	private EditText mContent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.more_feedback);
		View v = inflater.inflate(R.layout.fragment_send_mail, container, false);
		v.findViewById(R.id.mail_to).setVisibility(View.GONE);
		mFrom = (EditText) v.findViewById(R.id.mail_from);
		mContent = (EditText) v.findViewById(R.id.mail_content);
		v.findViewById(R.id.mail_send).setOnClickListener(this);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.sendPageView(Screen.FEEDBACK);
	}

	@Override
	public void onClick(final View button) {
		final String from = mFrom.getText().toString();
		if (!from.matches("(.+)@(.+)\\.(.+)")) {
			mFrom.setError(getString(R.string.error_email_format));
			return;
		}
		final String subject = getString(R.string.more_feedback);
		final String content = mContent.getText().toString();
		button.setEnabled(false);
		Analytics.sendEvent(Category.FEEDBACK, Action.SEND, "Send", 0L);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				return ApiConnector.sendEmail(FEEDBACK_ADDRESS, from, subject, content);
			}

			@Override
			protected void onPostExecute(String result) {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				if (result == null) {
					Toast.makeText(activity, R.string.mail_send_fail, Toast.LENGTH_SHORT).show();
					button.setEnabled(true);
				} else {
					Toast.makeText(activity, R.string.mail_send_ok, Toast.LENGTH_SHORT).show();
					activity.finish();
				}
			}
		}.execute();
	}
}
