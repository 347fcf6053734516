/*
 * Signs a user in to Facebook and posts to the Graph API. makeAccessToken makes three GETs in
 * order, all with the token: it exchanges the code for a token from an &-separated reply, fetches
 * the id and name from /me, and fetches the friend ids. It combines them into the stored
 * AccessToken. The three feed overloads then post text, a link card or a JPEG using that token,
 * and they return false when none is stored.
 */
package com.torbezo.zimly.sns.oauth;

import android.net.Uri;

import com.torbezo.util.HttpUtils.BadStatusException;
import com.torbezo.util.HttpUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookOAuth {

	public static final String URI_AUTHORIZE = "https://www.facebook.com/dialog/oauth";
	public static final String URI_ACCESS_TOKEN = "https://graph.facebook.com/oauth/access_token";
	private static final String URI_FRIENDS = "https://graph.facebook.com/me/friends";
	private static final String URI_ME = "https://graph.facebook.com/me";
	private static final String URI_PHOTO = "https://graph.facebook.com/me/photos";
	private static final String URI_FEED = "https://graph.facebook.com/me/feed";
    protected String oauthAPIKey;
    protected String oauthAppSecret;
    protected String oauthAppID;
    protected String uriCallback;
	protected AccessToken accessToken;
    
    public FacebookOAuth(String uriCallback, String oauthAppID, String oauthAPIKey, String oauthAppSecret) {
    	this.uriCallback = uriCallback;
    	this.oauthAppID = oauthAppID;
    	this.oauthAPIKey = oauthAPIKey;
    	this.oauthAppSecret = oauthAppSecret;
    }
    
    public FacebookOAuth(String uriCallback, AccessToken accessToken) {
    	this.uriCallback = uriCallback;
    	this.accessToken = accessToken;
    }
    /**
     * Unlike DoubanOAuth, client_id here is the app id, not the API key. The callback is encoded
     * with Uri.encode and the scope is passed unencoded.
     */
    public String getAuthorizeURI() {
    	return URI_AUTHORIZE
    			+ "?client_id=" + oauthAppID
    			+ "&redirect_uri=" + Uri.encode(uriCallback)
    			+ "&display=touch"
    			+ "&scope=publish_stream,offline_access,user_about_me,read_friendlists";
    }
    
    /**
     * The code and callback are encoded, while the app id and secret go into the query as given.
     */
    public AccessToken makeAccessToken(String code) {
        InputStream inputStream = null;
        DataInputStream dataInputStream;
        String response;
        String uri;
        StringTokenizer stringTokenizer;
        try {
            code = Uri.encode(code);
            uri = URI_ACCESS_TOKEN + "?client_id=" + oauthAppID + "&redirect_uri=" + Uri.encode(uriCallback) + "&client_secret=" + oauthAppSecret + "&code=" + code;

            inputStream = HttpUtils.requestGet(uri, null, 0);
            dataInputStream = new DataInputStream(inputStream);
            response = dataInputStream.readLine();
            stringTokenizer = new StringTokenizer(response, "&");
            // Starts empty, so a reply without access_token still leads on to the /me request with
            // an empty token.
            String oauthToken = "";
            while (stringTokenizer.hasMoreTokens()) {
            	String token = stringTokenizer.nextToken();
            	// Takes the text after the first '='. For example, "access_token=abc&expires=5183"
            	// yields "abc" and the expires pair is ignored.
            	if (token.startsWith("access_token=")) {
            		oauthToken = token.substring(token.indexOf('=') + 1);
            	}
            }
            dataInputStream.close();
			inputStream.close();
            
            // get user name and id
            uri = URI_ME + "?fields=id,name&access_token=" + Uri.encode(oauthToken);
            inputStream = HttpUtils.requestGet(uri, 0);
            dataInputStream = new DataInputStream(inputStream);
            response = dataInputStream.readLine();
            String userId, user_name;
            try {
				JSONObject jroot = new JSONObject(response);
				userId = jroot.getString("id");
				user_name = jroot.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				dataInputStream.close();
				inputStream.close();
				return null;
			}
			dataInputStream.close();
			inputStream.close();
            
            // get friends
			uri = URI_FRIENDS + "?access_token=" + Uri.encode(oauthToken);
			inputStream = HttpUtils.requestGet(uri, 0);
			dataInputStream = new DataInputStream(inputStream);
			response = dataInputStream.readLine();
			try {
				JSONObject jroot = new JSONObject(response);
				JSONArray jlist = jroot.getJSONArray("data");
				StringBuilder sb = new StringBuilder();
				// Each id is prefixed with a comma, and substring(1) strips the first one: ids 11
				// and 22 give ",11,22" and then "11,22". With no friends the list is "". Only the
				// data array of this single response is read.
				for (int i = 0; i < jlist.length(); i++) {
					JSONObject jfriend = jlist.getJSONObject(i);
					sb.append("," + jfriend.getString("id"));
				}
				accessToken = new AccessToken(oauthToken, null, userId, user_name, sb.length() > 0 ? sb.substring(1) : "");
			} catch (JSONException e) {
				// A missing data array or friend id returns null, leaving accessToken as it was.
				e.printStackTrace();
				
				dataInputStream.close();
				inputStream.close();
				return null;
			}
			dataInputStream.close();
			inputStream.close();
        } catch (IOException e) {
				// On an IOException or a bad status the method falls through and returns whatever
				// accessToken held before the call.
				e.printStackTrace();
        } catch (BadStatusException e) {
				onBadStatus(e);
        }
        return accessToken;
    }
	
	/**
	 * Returns false without any request when no token is stored. Otherwise it posts the token and
	 * the message as two multipart parts to the user's feed.
	 */
	public boolean feed(String message) throws IOException, BadStatusException {
		boolean result = false;
		if (accessToken == null) {
			return result;
		}
		String boundary = "----------post----------";
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data;boundary=" + boundary);
		
		StringBuilder sb = new StringBuilder();
		sb.append("--" + boundary + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"access_token\"\r\n\r\n" + accessToken.getOauthToken());
		sb.append("\r\n--" + boundary + "\r\n");
		sb.append("Content-Disposition: form-data; name=\"message\"\r\n\r\n" + message);
		sb.append("\r\n--" + boundary + "--\r\n");
		
		String content = sb.toString();
		ByteArrayEntity entity = new ByteArrayEntity(content.getBytes());
		
		InputStream inputStream = HttpUtils.requestPost(URI_FEED, headers, entity, 0);
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		String jtable = dataInputStream.readLine();
		try {
			JSONObject jroot = new JSONObject(jtable);
			// Success means the reply JSON has an "id" key. A parse failure gives false, while
			// IOException and BadStatusException reach the caller.
			result = jroot.has("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dataInputStream.close();
		inputStream.close();
		
		return result;
    }
	
	/**
	 * Posts seven text parts after the token, in parameter order. A null argument is concatenated
	 * as the text "null".
	 */
	public boolean feed(String message, String link, String picture, String name, String caption, String description, String actions) throws IOException, BadStatusException {
		boolean result = false;
		if (accessToken == null) {
			return result;
		}
		String boundary = "----------post----------";
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data;boundary=" + boundary);
		
		StringBuilder sb = new StringBuilder()
				.append("--" + boundary + "\r\n")
				.append("Content-Disposition: form-data; name=\"access_token\"\r\n\r\n" + accessToken.getOauthToken())
				.append("\r\n--" + boundary + "\r\n")
				.append("Content-Disposition: form-data; name=\"message\"\r\n\r\n" + message)
				.append("\r\n--" + boundary + "\r\n")
				.append("Content-Disposition: form-data; name=\"link\"\r\n\r\n" + link)
				.append("\r\n--" + boundary + "\r\n")
				.append("Content-Disposition: form-data; name=\"picture\"\r\n\r\n" + picture)
				.append("\r\n--" + boundary + "\r\n")
				.append("Content-Disposition: form-data; name=\"name\"\r\n\r\n" + name)
				.append("\r\n--" + boundary + "\r\n")
				.append("Content-Disposition: form-data; name=\"caption\"\r\n\r\n" + caption)
				.append("\r\n--" + boundary + "\r\n")
				.append("Content-Disposition: form-data; name=\"description\"\r\n\r\n" + description)
				.append("\r\n--" + boundary + "\r\n")
				.append("Content-Disposition: form-data; name=\"actions\"\r\n\r\n" + actions)
				.append("\r\n--" + boundary + "--\r\n");
		
		String content = sb.toString();
		ByteArrayEntity entity = new ByteArrayEntity(content.getBytes());
		
		InputStream inputStream = HttpUtils.requestPost(URI_FEED, headers, entity, 0);
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		String jtable = dataInputStream.readLine();
		try {
			JSONObject jroot = new JSONObject(jtable);
			result = jroot.has("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dataInputStream.close();
		inputStream.close();
		
		return result;
	}
	
	/**
	 * Posts the image to the photos endpoint, with the token and a UTF-8 message part ahead of the
	 * file part. The closing part is the same 32 bytes as in the other photo upload.
	 */
	public boolean feed(String message, byte[] bytes) throws IOException, BadStatusException {
		boolean result = false;
		if (accessToken == null) {
			return result;
		}
		String boundary = "----------post----------";
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data;boundary=" + boundary);
		
		StringBuilder sb = new StringBuilder()
				.append("--" + boundary + "\r\n")
				.append("Content-Disposition: form-data; name=\"access_token\"\r\n\r\n" + accessToken.getOauthToken())
				.append("\r\n--" + boundary + "\r\n")
				.append("Content-Disposition: form-data; name=\"message\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + message)
				.append("\r\n--" + boundary + "\r\n")
				.append("Content-Disposition: form-data; name=\"source\"; filename=\"snapshot.jpg\"\r\n")
				.append("Content-Type: image/jpeg\r\n\r\n");
		byte[] bytePre = sb.toString().getBytes();
		byte[] bytePost = ("\r\n--" + boundary + "--\r\n").getBytes();
		
		// The buffer is sized to exactly prefix plus image plus tail, so its backing array is the
		// whole request body.
		ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length + bytePre.length + bytePost.length);
		byteBuffer.put(bytePre);
		byteBuffer.put(bytes);
		byteBuffer.put(bytePost);
		
		ByteArrayEntity entity = new ByteArrayEntity(byteBuffer.array());
		
		InputStream inputStream = HttpUtils.requestPost(URI_PHOTO, headers, entity, 0);
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		String jtable = dataInputStream.readLine();
		
		try {
			JSONObject jroot = new JSONObject(jtable);
			result = jroot.has("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		dataInputStream.close();
		inputStream.close();
		return result;
	}

	/**
	 * Closes the error stream unread, so the error body is dropped without being logged.
	 */
	private void onBadStatus(BadStatusException e) {
		InputStream inputStream = e.getInputStream();
		DataInputStream dis;
		try {
			dis = new DataInputStream(inputStream);
			dis.close();
			inputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
