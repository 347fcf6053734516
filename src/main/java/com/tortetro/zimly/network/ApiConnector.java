package com.tortetro.zimly.network;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ZIMLY 서버와의 통신
 */
public final class ApiConnector {

	/**
	 * ZIMLY API HOST
	 */
	public static final String API_HOST = "api.example";
	
	/**
	 * ZIMLY API URI
	 */
	public final static String API_URI = "https://" + API_HOST;
	
	/**
	 * MailAPI - PC 링크메일 발송
	 * 
	 * @param emailTo 수신메일주소
	 * @return 서버 응답, 실패 시 {@code null}
	 */
	public static String sendLinkEmail(String emailTo) {
		
		// burst URL
		final String url = API_URI + "/noco/zimly/user/mail/sendPCLink";
		String result = null;
		
		// HttpApi Header 세팅
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json; charset=UTF-8");
		header.put("Accept", "application/json; charset=UTF-8");
		
		//  Json 메일정보 설정
		byte[] body = null;
		try {
			JSONObject jRoot = new JSONObject();
			jRoot.put("to", emailTo);
			// Sends only the language code, e.g. "ko" for a Korean locale, without the country.
			jRoot.put("locale", Locale.getDefault().getLanguage());
			
			// getBytes() uses the platform default charset while the header declares UTF-8; the
			// two agree only when the default is UTF-8.
			body = jRoot.toString().getBytes();
			
		} catch (JSONException e) {
			// error - parsing
			return result;
		}
		
		// ZIMLY 서버 API 호출
		result = request("POST", url, header, body);
		
		// Returns the raw server response; unlike sendEmail, resCode is not checked here.
		return result;
	}
	
	
	/**
	 * MailAPI - 메일 발송
	 *
	 * @param to 받는 사람
	 * @param from 보내는 사용자 아이디
	 * @param subject 제목
	 * @param content 내용
	 * @return 성공 시 서버 메시지, 실패 시 {@code null}
	 */
	public static String sendEmail(String to, String from, String subject, String content) {
		
		// burst URL
		final String url = API_URI + "/noco/zimly/user/mail/send";
		String result = null;
		
		// HttpApi Header 세팅
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json; charset=UTF-8");
		header.put("Accept", "application/json; charset=UTF-8");
		
		//  Json 메일정보 설정
		byte[] body = null;
		try {
			JSONObject jRoot = new JSONObject();
			jRoot.put("to", to);
			jRoot.put("userId", from);
			jRoot.put("subject", subject);
			jRoot.put("content", content);
			
			// If JSON building fails, body stays null and the request is sent as a POST with no
			// body.
			body = jRoot.toString().getBytes();

		} catch (JSONException e) {
		}
		
		// ZIMLY 서버 API 호출
		result = request("POST", url, header, body);
		
		// 통신 실패
		if (result == null)
			return null;
		
		try {
			// result Json 파싱
			JSONObject jResult = new JSONObject(result);
			String resCode = jResult.getString("resCode");
			
			// resCode arrives as a string; a non-numeric value throws NumberFormatException and
			// the method returns null.
			if (Integer.parseInt(resCode) == 200)
				return jResult.getString("message");
			
		} catch (NumberFormatException e) {
		} catch (JSONException e) {
		}
		
		return null;
	}
	
	/**
	 * MailAPI - 초대 링크메일 발송
	 * 
	 * @param to 받는 사람
	 * @param from 보내는 사람
	 * @param subject 제목
	 * @param content 내용
	 * @return 성공 시 서버 메시지, 실패 시 {@code null}
	 */
	public static String sendInvite(String to, String from, String subject, String content) {
		
		// burst URL
		final String url = API_URI + "/noco/zimly/user/mail/sendInviteLink";
		String result = null;
		
		// HttpApi Header 세팅
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json; charset=UTF-8");
		header.put("Accept", "application/json; charset=UTF-8");
		
		//  Json 메일정보 설정
		byte[] body = null;
		try {
			JSONObject jRoot = new JSONObject();
			jRoot.put("to", to);
			jRoot.put("from", from);
			jRoot.put("subject", subject);
			// The invite endpoint takes the content under "message" and the sender under "from",
			// unlike sendEmail's "content" and "userId".
			jRoot.put("message", content);
			jRoot.put("locale", Locale.getDefault().getLanguage());
			
			body = jRoot.toString().getBytes();

		} catch (JSONException e) {
		}
		
		// ZIMLY 서버 API 호출
		result = request("POST", url, header, body);
		
		// 통신 실패
		if (result == null)
			return null;
		
		try {
			// result Json 파싱
			JSONObject jResult = new JSONObject(result);
			String resCode = jResult.getString("resCode");
			
			if (Integer.parseInt(resCode) == 200)
				return jResult.getString("message");
			
		} catch (NumberFormatException e) {
		} catch (JSONException e) {
		}
		
		return null;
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
	public static String request(String httpMethod, final String urlString, final Map<String, String> header, final byte[] body){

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

			// Output is enabled only when there is a body, so a null body sends the request with
			// no payload.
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
			// readLine drops line breaks, so a multi-line response is joined into one line.
			while ((buffer = br.readLine()) != null)
				sb.append(buffer);

			result = sb.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			// Closing both the reader chain and the raw stream is harmless; close on an already
			// closed stream does nothing.
			closeQuietly(os);
			closeQuietly(is);
			closeQuietly(isr);
			closeQuietly(br);
			
			// Disconnect runs last, after the streams are closed.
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
		// Close errors are ignored so cleanup never throws out of a finally block.
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
		}
	}
	
}
