package com.torbezo.lib.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The user's account on this device, as the app's servers know him.
 */
public final class AccountHelper {
	private AccountHelper() {
	}

	/** The name (an e-mail address) of the device's first Google account, or null when it has none. */
	public static String getAccount(Context context) {
		// "com.google" is the Google account type. With several accounts, only the first one
		// AccountManager lists is used.
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		return accounts.length > 0 ? accounts[0].name : null;
	}
}
