/*
 * Lets a fragment take a back press; returning true means it was handled.
 */
package com.tortetro.zimly.ui;

public interface BackKeyCallback {
	boolean onBackPressed();
}
