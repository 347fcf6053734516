package com.tortetro.zimly.network;

import java.util.HashMap;

/**
 * ZIMLY 광고 서버와의 통신
 */
public final class AdApiConnector {

	/**
	 * AdAPI - 광고 노출 여부 조회
	 * 
	 * @return 서버 응답 JSON ({"naver_ko":"on"|…,"naver_en":"on"|…}), 실패 시 {@code null}
	 */
	public static String getAdInfo() {
		final String url = ApiConnector.API_URI + "/noco/zimly/ad/info";
		
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Accept", "application/json; charset=UTF-8");
		
		// The server's JSON comes back unparsed, exactly as ApiConnector.request returns it.
		return ApiConnector.request("GET", url, header, null);
	}
}
