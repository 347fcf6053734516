// Stand-in for com.facebook.HttpMethod of the Facebook SDK 3 (not served by any registry here).
package com.facebook;

public enum HttpMethod {
	POST
}
