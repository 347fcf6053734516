// Stand-in for com.facebook.Request of the Facebook SDK 3 (not served by any registry here).
// A plain stand-in: every Graph request answers without error and sends nothing.
package com.facebook;

import android.os.Bundle;

public class Request {
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
	}

	public void executeAsync() {
	}

	public Response executeAndWait() {
		return new Response();
	}
}
