/*
 * Builds a mail form whose subclass supplies send() and an optional fixed recipient. onClick takes
 * the recipient, fixed or typed, checks both addresses against EMAIL_PATTERN, disables the button
 * and logs the send event. It then calls send() on an AsyncTask. A null result shows a failure
 * toast and enables the button again; any other result shows success and finishes the host
 * activity.
 */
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

/**
 * Mail form of the More page (feedback, invite): checks the addresses, sends the mail through the
 * mail API in the background; closes once it is sent.
 */
public abstract class SendMailFragment extends Fragment implements View.OnClickListener {
	private static final String EMAIL_PATTERN = "(.+)@(.+)\\.(.+)";

	/**
	 * String resource id, used both as the screen title and as the mail subject.
	 */
	private final int mTitle;
	private final Screen mScreen;
	private final Category mCategory;
	/** The address the mail goes to, or null when the user names it in the form. */
	private final String mFixedTo;

	private EditText mTo;
	private EditText mFrom;
	private EditText mContent;

	SendMailFragment(int title, Screen screen, Category category, String fixedTo) {
		mTitle = title;
		mScreen = screen;
		mCategory = category;
		mFixedTo = fixedTo;
	}

	/** Sends the mail through the mail API (in the background); returns null when it failed. */
	abstract String send(String to, String from, String subject, String content);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(mTitle);
		View v = inflater.inflate(R.layout.fragment_send_mail, container, false);
		mTo = (EditText) v.findViewById(R.id.mail_to);
		// With a fixed recipient the typed field is hidden and never read.
		if (mFixedTo != null) {
			mTo.setVisibility(View.GONE);
		}
		mFrom = (EditText) v.findViewById(R.id.mail_from);
		mContent = (EditText) v.findViewById(R.id.mail_content);
		v.findViewById(R.id.mail_send).setOnClickListener(this);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.sendPageView(mScreen);
	}

	@Override
	public void onClick(final View button) {
		final String to = mFixedTo != null ? mFixedTo : mTo.getText().toString();
		final String from = mFrom.getText().toString();
		// The recipient is checked first, so only one error shows at a time.
		if (!to.matches(EMAIL_PATTERN)) {
			mTo.setError(getString(R.string.error_email_format));
			return;
		}
		if (!from.matches(EMAIL_PATTERN)) {
			mFrom.setError(getString(R.string.error_email_format));
			return;
		}
		final String subject = getString(mTitle);
		final String content = mContent.getText().toString();
		// Disabled before the task starts so a second tap cannot send twice; only a failure
		// enables it again.
		button.setEnabled(false);
		Analytics.sendEvent(mCategory, Action.SEND, "Send", 0L);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				// send() runs off the main thread, so it may block on the network.
				return send(to, from, subject, content);
			}

			@Override
			protected void onPostExecute(String result) {
				Activity activity = getActivity();
				// A detached fragment has no activity, so the result is dropped.
				if (activity == null) {
					return;
				}
				if (result == null) {
					Toast.makeText(activity, R.string.mail_send_fail, Toast.LENGTH_SHORT).show();
					button.setEnabled(true);
				} else {
					Toast.makeText(activity, R.string.mail_send_ok, Toast.LENGTH_SHORT).show();
					// Finishes the whole host activity, not just this fragment.
					activity.finish();
				}
			}
		}.execute();
	}
}
