package com.tortetro.zimly.network;

import com.tortetro.util.Logger;
import com.tortetro.zimly.ui.connection.Server;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ZIMLY 서버와의 통신 (Rendez Api)
 */
public final class RendezConnector {
	
	/**
	 * Rendez HOST 
	 */
	public static final String RENDEZ_HOST = "relay.example";
	
	/**
	 * Rendez URI 
	 */
	public static final String RENDEZ_URI = "https://" + RENDEZ_HOST;
	
	
	/**
	 * RendezAPI - 디바이스 인증
	 * 
	 * @param deviceId		디바이스 고유번호
	 * @param serviceType	인증 서비스 종류
	 * @param accessToken	액세스 토큰
	 * @return 
	 * 	ZCToken
	 */
	public static String authenticate(String deviceId, String serviceType, String accessToken) {
		
		// burst URL
		final String url = RENDEZ_URI + "/access_token_auth/" + serviceType;
		String result = null;
		
		
		// HttpApi Header 세팅
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json; charset=UTF-8");
		header.put("Accept", "application/json; charset=UTF-8");
		
		//  Json 인증정보 설정
		byte[] body = null;
		try {
			// Json 생성
			JSONObject jRoot = new JSONObject();
			jRoot.put("type", "Client");
			jRoot.put("id", deviceId);
			jRoot.put("accessToken", accessToken);
			
			// Default-charset bytes; if JSON building fails, body stays null and the request goes
			// out with no body.
			body =jRoot.toString().getBytes();
			
		} catch (JSONException e) {
		}
		
		// ZIMLY 서버 API 호출
		result = requset("POST", url, header, body);
		
		return result;
	}
	 
	
	/**
	 * RendezAPI - 디바이스 인증
	 * @param deviceId		디바이스 고유번호
	 * @param pincode       PIN번호
	 * @param passCode      패스코드 (없으면 {@code null})
	 * @return      ZCToken
	 */
	public static String authenticateWithPin(String deviceId, String pincode, String passCode) {
		
		// burst URL
		final String url = RENDEZ_URI + "/pin/auth";
		String result = null;
		// HttpApi Header 세팅
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json; charset=UTF-8");
		header.put("Accept", "application/json; charset=UTF-8");
		
		//  Json 인증정보 설정
		byte[] body = null;
		try {
			// Json 생성
			JSONObject jRoot = new JSONObject();
			jRoot.put("deviceType", "Client");
			jRoot.put("deviceId", deviceId);
			jRoot.put("pin", pincode);
			// passcode is left out of the JSON entirely when null, rather than sent as null.
			if(passCode != null) {
				jRoot.put("passcode", passCode);
			}
			
			body = jRoot.toString().getBytes();
			
		} catch (JSONException e) {
		}
		
		// ZIMLY 서버 API 호출
		result = requset("POST", url, header, body);
		
	    return result;
	}
	
	
	/**
	 * RendezAPI - 스트리밍 서버리스트 정보 가져오기
	 * 
	 * @param zcToken ZCToken
	 * @param servers 조회된 서버를 담을 리스트
	 * @return 조회된 서버 수, 실패 시 -1
	 */
	public static int getStreamingServers(String zcToken, List<Server> servers) {
		
		// burst URL
		final String url = RENDEZ_URI + "/user/streaming_server_list";
		// -1 signals a failure; 0 means the call succeeded but the list was empty.
		int result = -1;
		
		Logger.d("serverString", "getStreamingServers");
		
		// HttpApi Header 세팅
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json; charset=UTF-8");
		header.put("Accept", "application/json; charset=UTF-8");
		// The token travels only in this header; a GET sends no body.
		header.put("ZC-AuthToken", zcToken);
		
		// ZIMLY 서버 API 호출
		String serverString = requset("GET", url, header, null);
		
		// 통신 실패
		if (serverString == null)
			return result;
		
		// json 파싱
		try {
			Logger.d("serverString", serverString);
			
			JSONObject jRestult = new JSONObject(serverString);
			JSONArray jList = jRestult.getJSONArray("streamingServerList");
			
			// Count is taken before parsing the items, so a bad item resets the result to -1.
			result = jList.length();
			
			for (int i = 0; i < result; i++) {
				
				JSONObject jItem = jList.getJSONObject(i);
				// Missing or empty "ver" falls back to "0.00.000".
				String version = "0.00.000";
				
				if (jItem.has("ver")) {
					version = jItem.getString("ver");
					
					if (version.length() == 0)
						version = "0.00.000";
				}
				
				Server server = new Server(
						jItem.getString("id"),
						jItem.getString("name"),
						version);
				
				// Servers are appended to the caller's list, which is not cleared first; a
				// mid-list JSON error leaves earlier entries added even though -1 is returned.
				servers.add(server);
			}
				
		
		} catch (JSONException e) {
			result = -1;
		}
		
		return result;
	}
	
	
	/**
	 * ZIMLY HTTP 통신
	 * 
	 * @param httpMethod HTTP Method
	 * @param urlString 링크 URL주소 
	 * @param header 통신에 필요한 HTTP Header
	 * @param body Json 데이터 
	 * @return 응답 내용, 실패 시 {@code null}
	 */
	public static String requset(String httpMethod, final String urlString, final Map<String, String> header, final byte[] body) {
		
		// http 접속
		HttpURLConnection urlConnection = null;
		OutputStream os = null;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		String result = null;

		try {
			final URL aURL = new URL(urlString);

			urlConnection = (HttpURLConnection)aURL.openConnection();
			urlConnection.setRequestMethod(httpMethod);
			urlConnection.setDoInput(true);

			if (body != null)
				urlConnection.setDoOutput(true);

			if (header != null) {
				for (String key : header.keySet())
					urlConnection.setRequestProperty(key, header.get(key));
			}

			if (body != null) {
				os = urlConnection.getOutputStream();
				os.write(body);
				os.flush();
			}

			is = urlConnection.getInputStream();
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String buffer = null;
			// Line breaks are dropped while reading, so the response is joined into one line.
			while ((buffer = br.readLine()) != null)
				sb.append(buffer);

			result = sb.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			closeQuietly(os);
			closeQuietly(is);
			closeQuietly(isr);
			closeQuietly(br);
			
			// The connection is released after its streams are closed.
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return result;
	}

	
	/**
	 * I/O을 닫기 위함.
	 *
	 * @param closeable the Object, via closing.
	 */
	public static void closeQuietly(Closeable closeable) {
		// IOException on close is swallowed so cleanup cannot throw.
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
		}
	}

}
