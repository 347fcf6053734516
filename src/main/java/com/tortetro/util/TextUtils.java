/*
 * An empty utility class with no members.
 */
package com.tortetro.util;

public class TextUtils {
}
