package com.tortetro.zimly.ui.setting;

import com.torbezo.zimly.R;
import com.tortetro.zimly.analytics.Category;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.network.ApiConnector;

/**
 * Invite form of the More page: mails an invitation with the user's message to a friend through
 * the mail API; closes once it is sent.
 */
public class InviteFragment extends SendMailFragment {
	public InviteFragment() {
		// No fixed recipient, unlike FeedbackFragment; send gets the friend's address as to.
		super(R.string.more_invite, Screen.INVITE, Category.INVITE, null);
	}

	@Override
	String send(String to, String from, String subject, String content) {
		return ApiConnector.sendInvite(to, from, subject, content);
	}
}
