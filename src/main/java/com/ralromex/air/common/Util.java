package com.ralromex.air.common;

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
}
