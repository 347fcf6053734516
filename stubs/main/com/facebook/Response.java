// Stand-in for com.facebook.Response of the Facebook SDK 3 (not served by any registry here): an answer without error.
package com.facebook;

public class Response {
	public FacebookRequestError getError() {
		return null;
	}
}
