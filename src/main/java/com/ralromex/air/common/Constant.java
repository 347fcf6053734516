/*
 * Builds the web page addresses the app opens, each given an appkey query parameter from the
 * platform settings' app ID. The detail pages fill their format templates first, and every public
 * getter then passes its result through addAppKey.
 */
package com.ralromex.air.common;

import com.ralromex.air.core.SmartPlatform;

public class Constant {     
  public static final String AIR_DOMAIN = "sp.portal.example"; 
  public static final String AIR_URL = "http://" + AIR_DOMAIN;
  public static final String DEFAULT_CALLBACK = AIR_URL;

  /**
   * Values are inserted through %s without any escaping; the live page takes channel, program and
   * start values, and the clip page takes an id.
   */
  private static final String LIVE_DETAIL_PAGE = "http://sp.portal.example/html/sp/smart_detail.html?channel_code=%s&program_code=%s&start_dt=%s&type=rt";
  private static final String VOD_DETAIL_PAGE = "http://sp.portal.example/html/sp/smart_detail.html?id=%s&type=clip";

  private static final String ABOUT_PAGE = AIR_URL + "/html/sp/about.html";
  private static final String PRIVACY_PAGE = AIR_URL + "/html/sp/privacy.html";
  private static final String RULES_PAGE = AIR_URL + "/html/sp/rules.html";

  private static final String RECOMM_APP_PAGE = AIR_URL + "/html/sp/recommAPPList.html";
  private static final String RECOMM_VOD_PAGE = AIR_URL + "/html/sp/recommVODList.html";

  public static String getDetailPage(String channel_code, String program_code, String start_dt) {
    return addAppKey(String.format(LIVE_DETAIL_PAGE, channel_code, program_code, start_dt));
  }

  public static String getDetailPage(String id) {
    return addAppKey(String.format(VOD_DETAIL_PAGE, id));
  }

  public static String getAboutPage() {
    return addAppKey(ABOUT_PAGE);
  }

  public static String getPrivacyPage() {
    return addAppKey(PRIVACY_PAGE);
  }
  
  public static String getRulesPage() {
    return addAppKey(RULES_PAGE);
  }
  
  public static String getRecommAppPage() {
    return addAppKey(RECOMM_APP_PAGE);
  }
  
  public static String getRecommVodPage() {
    return addAppKey(RECOMM_VOD_PAGE);
  }

  /**
   * Joins with '&' when the address already has a '?' after its first character, and with '?'
   * otherwise; for example, ABOUT_PAGE gets "?appkey=" plus the app ID, while a formatted detail
   * page, which already has a query, gets "&appkey=".
   */
  private static String addAppKey(String url) {
    if ( url.indexOf("?") > 0 ) {
      url += "&";
    } else {
      url += "?";
    }
    // The app ID is read from the platform settings on each call, not cached here.
    url += "appkey=" + SmartPlatform.get().getSettings().getAppID();
    return url;
  }
}
