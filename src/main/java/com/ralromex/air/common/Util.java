package com.ralromex.air.common;

import android.net.Uri;

import java.text.NumberFormat;

public class Util {  
  /**
   * Groups digits by thousands per the default locale, e.g. 1234567 -> "1,234,567" in an English
   * locale.
   */
  public static String numberFormat(int number) {
    // number 포맷 유틸
    // 천 단위 마다 구분 기호 (기본 locale 기준)
    NumberFormat nfs = NumberFormat.getInstance();
    String strValue = nfs.format(number);  

    return strValue;
  }

  /**
   * Rebuilds an address with its path percent-encoded, keeping '/' between segments, and its
   * query; any port or fragment is dropped, e.g. "http://h/a b/c.png?s=1" -> "http://h/a%20b/c.png?s=1".
   */
  public static String encodeUrl(String url) {
    Uri uri = Uri.parse(url);
    String encodedUrl = uri.getScheme() + "://" + uri.getHost() + Uri.encode(uri.getPath(), "/");
    if (uri.getEncodedQuery() != null) {
      encodedUrl += "?" + uri.getEncodedQuery();
    }
    return encodedUrl;
  }
}
