// Stand-in for com.facebook.FacebookRequestError of the Facebook SDK 3 (not served by any registry here).
package com.facebook;

public final class FacebookRequestError {
}
