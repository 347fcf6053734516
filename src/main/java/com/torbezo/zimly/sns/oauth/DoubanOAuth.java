/*
 * Runs Douban's OAuth2 authorization-code flow and posts content with the resulting token.
 * getAuthorizeURI builds the page the user opens, and the code delivered to uriCallback goes to
 * makeAccessToken. That method POSTs the code and stores an AccessToken holding only the token and
 * douban_user_id. updateDiary and the feed overloads all read that stored token and treat the
 * first response line as JSON. An instance built from an existing AccessToken skips the exchange,
 * but its API key, app id and secret stay null.
 */
package com.torbezo.zimly.sns.oauth;

import com.torbezo.util.HttpUtils.BadStatusException;
import com.torbezo.util.HttpUtils;
import com.torbezo.zimly.ZimlyLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DoubanOAuth {
	
	public static final String URI_AUTHORIZE = "https://www.douban.com/service/auth2/auth";
    public static final String URI_ACCESS_TOKEN = "https://www.douban.com/service/auth2/token";
	private static final String URI_FRIENDS = "https://graph.facebook.com/me/friends";
	private static final String URI_ME = "https://graph.facebook.com/me";
	private static final String URI_PHOTO = "https://graph.facebook.com/me/photos";
	/**
	 * Target of updateDiary and of the text-only and link feed overloads.
	 */
	private static final String URI_FEED = "https://api.douban.com/v2/notes";
    protected String oauthAPIKey;
    protected String oauthAppSecret;
    protected String oauthAppID;
    protected String uriCallback;
	protected AccessToken accessToken;
    
    public DoubanOAuth(String uriCallback, String oauthAppID, String oauthAPIKey, String oauthAppSecret) {
    	this.uriCallback = uriCallback;
    	this.oauthAppID = oauthAppID;
    	this.oauthAPIKey = oauthAPIKey;
    	this.oauthAppSecret = oauthAppSecret;
    }
    
    /**
     * Leaves oauthAPIKey, oauthAppID and oauthAppSecret null, so only methods that use the stored
     * token have what they need.
     */
    public DoubanOAuth(String uriCallback, AccessToken accessToken) {
    	this.uriCallback = uriCallback;
    	this.accessToken = accessToken;
    }
    /**
     * Values are concatenated without URL encoding, so uriCallback must already be URL-safe. With
     * key K and callback cb the result is URI_AUTHORIZE +
     * "?client_id=K&redirect_uri=cb&response_type=code&scope=shuo_basic_r,shuo_basic_w".
     */
    public String getAuthorizeURI() {
    	return URI_AUTHORIZE
    			+ "?client_id=" + oauthAPIKey
    			+ "&redirect_uri=" + uriCallback
    			+ "&response_type=code"
                    + "&scope=shuo_basic_r,shuo_basic_w";
    }
    
    /**
     * Sends the five form fields and reads one JSON line from the reply. The stored AccessToken
     * gets a null secret and empty screen name and friend list. If anything is caught, the field
     * keeps its earlier value, so the return value is the previous token, or null if there was
     * none.
     */
    public AccessToken makeAccessToken(String code) {
        InputStream inputStream = null;
        try {
            LinkedHashMap<String, String> newParams = new LinkedHashMap<String, String>();
            newParams.put("client_id", oauthAPIKey);
            newParams.put("client_secret", oauthAppSecret);
            newParams.put("redirect_uri", uriCallback);
            newParams.put("grant_type", "authorization_code");
            newParams.put("code", code);
            inputStream = HttpUtils.requestPost(URI_ACCESS_TOKEN, newParams, 0);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            String jtable = dataInputStream.readLine();
            // the response carries the access token, so only its arrival is logged
            ZimlyLog.d("zimly", "readLine received");
            JSONObject jroot = new JSONObject(jtable);
            String oauthToken = jroot.getString("access_token");
            // getString throws JSONException when either key is absent. That is caught below, so
            // no new token is stored.
            String douban_user_id = jroot.getString("douban_user_id");

            accessToken = new AccessToken(oauthToken,null,douban_user_id,"","");
            dataInputStream.close();
            inputStream.close();
        } catch (IOException e) {
                e.printStackTrace();
        } catch (BadStatusException e) {
                onBadStatus(e);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accessToken;
    }
    /**
     * Requires a stored access token, because accessToken is dereferenced without the null check
     * the feed methods make. The title text is sent as both the title and the content field.
     */
    public boolean updateDiary(String title ) throws IOException,BadStatusException
    {

InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        boolean result = false;
        LinkedHashMap<String,String> params = new LinkedHashMap<String, String>();
        params.put("source", "DOUBAN_SOURCE_PLACEHOLDER");
        params.put("access_token", accessToken.getOauthToken());

        String send_content = title;
        params.put("title", send_content);
        params.put("content", send_content);




        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // LinkedHashMap keeps insertion order, so the form fields go out as source, access_token,
        // title, content.
        java.util.Iterator iter = params.keySet().iterator();
        while(iter.hasNext())
        {
            String key = (String)iter.next();
            // Logs each pair but prints "***" in place of the access token value.
            ZimlyLog.d("zimly", key+":::"+("access_token".equals(key) ? "***" : (String)params.get(key)));

            parameters.add(new BasicNameValuePair(key, (String)params.get(key)));

        }
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
        String jtable;

        try {
            // The body is the UTF-8 url-encoded form built above, and null is passed for headers.
            inputStream = HttpUtils.requestPost(URI_FEED, null, new UrlEncodedFormEntity(parameters, "UTF-8") , 0);
            dataInputStream = new DataInputStream(inputStream);
            jtable = dataInputStream.readLine();
                // The JSON is parsed only to check that the reply is valid. Any exception,
                // including a bad status or a parse failure, is caught and leaves result false.
                JSONObject jroot = new JSONObject(jtable);

            result =true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Streams are closed on every path.
            if (null != dataInputStream)
                dataInputStream.close();
            if(null != inputStream)
                inputStream.close();
            }


        return result;

    }


    /**
     * Returns false without any request when no token is stored. Otherwise it builds a two-part
     * multipart body by hand: "--B\r\n" + disposition + "\r\n\r\n" + value for each part, with
     * parts separated by "\r\n--B\r\n" and closed by "\r\n--B--\r\n".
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
		// getBytes uses the platform default charset, so non-ASCII message text is encoded in that
		// charset.
		ByteArrayEntity entity = new ByteArrayEntity(content.getBytes());
		
		InputStream inputStream = HttpUtils.requestPost(URI_FEED, headers, entity, 0);
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		String jtable = dataInputStream.readLine();
		try {
			JSONObject jroot = new JSONObject(jtable);
			// Success means the reply's JSON object has an "id" key. A JSON parse failure yields
			// false, while IOException and BadStatusException propagate to the caller.
			result = jroot.has("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dataInputStream.close();
		inputStream.close();
		
		return result;
    }
	
	/**
	 * Sends seven text parts after the token, in the parameter order. A null argument is
	 * concatenated as the text "null" rather than omitted.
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
	 * Uploads the bytes as a JPEG file part named source, after the token and a message part
	 * marked UTF-8. The text prefix, the image and the closing boundary are joined into one
	 * buffer.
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
		// The closing part is 4 + 24 + 4 = 32 bytes: "\r\n--", the 24-character boundary and
		// "--\r\n".
		byte[] bytePost = ("\r\n--" + boundary + "--\r\n").getBytes();
		
		// The capacity is exactly the sum of the three pieces, so array() returns the full body
		// with no unused tail. For example, a 300-byte prefix, a 5000-byte image and the 32-byte
		// tail give 5332 bytes.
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
	 * Closes the error stream without reading it, so the error body is discarded and nothing is
	 * logged.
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
