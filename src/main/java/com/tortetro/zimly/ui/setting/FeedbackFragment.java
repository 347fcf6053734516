package com.tortetro.zimly.ui.setting;

import com.torbezo.zimly.R;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.network.ApiConnector;

/**
 * Feedback form of the More page: mails the user's message, with the user's address to answer
 * to, through the mail API; closes once it is sent.
 */
public class FeedbackFragment extends SendMailFragment {
	/** Where feedback goes. */
	private static final String FEEDBACK_ADDRESS = "feedback@app.example";

	public FeedbackFragment() {
		// Unlike InviteFragment, which passes null, the recipient is fixed here.
		super(R.string.more_feedback, Screen.FEEDBACK, Category.FEEDBACK, FEEDBACK_ADDRESS);
	}

	@Override
	String send(String to, String from, String subject, String content) {
		return ApiConnector.sendEmail(to, from, subject, content);
	}
}
