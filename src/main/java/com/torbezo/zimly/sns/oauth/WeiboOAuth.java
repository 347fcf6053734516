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

/**
 * Wraps the Weibo OAuth 2.0 implicit flow: it builds the authorize URI, pulls the token and uid
 * out of the redirect, then posts statuses with that token.
 */
public class WeiboOAuth {
	protected String uriCallback;
	protected String oauthAppID;
	protected String oauthAPIKey;
	protected String oauthAppSecret;
	protected AccessToken accessToken;

	//2.0 Transfer protocol URI 
	/*
	 *　Standard OAuth 2.0 
	 */
	public static final String URI_AUTHORIZE = "https://api.weibo.com/oauth2/authorize"; //Authorization
	public static final String URI_ACCESS_TOKEN = "https://api.weibo.com/oauth2/access_token"; //Access Token

	private static final String URI_ME = "https://api.weibo.com/2/users/show.json"; //Own Information
	private static final String URI_FRIENDS = "https://graph.facebook.com/me/friends"; //Friend
	private static final String URI_PHOTO = "https://graph.facebook.com/me/photos"; //Photo
	private static final String URI_FEED = "https://api.weibo.com/2/statuses/update.json"; //Post Message

	
	/**
	 * Instantiates a new Weibo o auth.
	 *
	 * @param uri_callback the uri_callback
	 * @param oauthAppID the app id
	 * @param oauthAPIKey the api key
	 * @param oauthAppSecret the app secret
	 */
	public WeiboOAuth(String uri_callback, String oauthAppID, String oauthAPIKey, String oauthAppSecret) {
		this.uriCallback = uri_callback;
		this.oauthAppID = oauthAppID;
		this.oauthAPIKey = oauthAPIKey;
		this.oauthAppSecret = oauthAppSecret;
	}

	/**
	 * Instantiates a new Weibo o auth.
	 *
	 * @param uri_callback the uri_callback
	 * @param accessToken the access token
	 */
	public WeiboOAuth(String uri_callback, AccessToken accessToken) {
		this.uriCallback = uri_callback;
		this.accessToken = accessToken;
	}

	
    /**
     * Gets the authorize uri.
     *
     * @return the authorize uri
     */
    public String getAuthorizeURI(){    	
    	// response_type=token asks for the token back in the redirect URI itself. Values are
    	// joined without URL encoding, so the callback must already be in its final form.
    	return URI_AUTHORIZE + "?client_id=" + oauthAppID + "&response_type=token&redirect_uri=" + uriCallback;
    }


    /**
     * Makes the Access Token.
     *
     * @param uri the URI
     * @return the AccessToken
     */
    public AccessToken makeAccessToken(String uri){
    	// The token is the text between the first "en=" and "&remind". For example,
    	// "...access_token=abc&remind_in=7" gives "abc". If "&remind" is absent, indexOf returns
    	// -1 and substring throws.
    	String oauthToken = uri.substring(uri.indexOf("en=") + 3, uri.indexOf("&remind"));
    	// Everything after the first "id=" up to the end is taken as the uid, so uid must be the
    	// last parameter. For example, "...&uid=123" gives "123".
    	String oauthTokenSecret = uri.substring(uri.indexOf("id=") + 3, uri.length());
    	String screenName = "";
    	
    	ZimlyLog.d("zimly", "code:***");
    	ZimlyLog.d("zimly", "id:" + oauthTokenSecret);

    	String getUrl = URI_ME + "?source=" + oauthAppID + "&access_token=" + oauthToken + "&uid=" + oauthTokenSecret;
    	
    	// If the profile lookup fails, the screen name stays empty, but the token is still built
    	// and stored.
    	try {
			screenName = getUserInfo(getUrl);
		} catch (IOException e) {
			screenName = "";
			e.printStackTrace();
		}

		// The uid goes into the token-secret slot of AccessToken, and the same value is used as
		// the uid in the profile request.
		accessToken = new AccessToken(oauthToken, null, oauthTokenSecret, screenName, "");
    	return accessToken;
    }
	
	/**
	 * Only the first line of the response is parsed as JSON. Any failure, including a missing
	 * "screen_name", yields "" rather than an exception.
	 */
	public String getUserInfo(String getUrl) throws IOException{
		InputStream is = null;
		DataInputStream dis = null;

		LinkedHashMap<String, String> header = new LinkedHashMap<String, String>();
		header.put("Content-Type", "application/x-www-form-urlencoded");

		JSONObject json = null;
		String readLine = null;
		String screenName = "";

		try {
			is = HttpUtils.requestGet(getUrl, 0);
			dis = new DataInputStream(is);

			readLine = dis.readLine();

			json = new JSONObject(readLine);
			screenName = json.getString("screen_name");
			
		} catch (Exception e) {
			e.printStackTrace();
			if (dis != null) dis.close();
			if (is != null) is.close();
		}
		return screenName;
	}

	
	
	/**
	 * Update the information.
	 *
	 * @param status  input status
	 * @return the boolean
	 * @throws IOException  Signals that an I/O exception has occurred.
	 */
    public boolean update(String status) throws IOException{

    	// LinkedHashMap keeps insertion order, so the form fields go out as source, access_token,
    	// status.
    	LinkedHashMap<String, String> urlParams = new LinkedHashMap<String, String>();
    	List<NameValuePair> postParams = new ArrayList<NameValuePair>();

		// Request parameters: source (app key), access_token, status
    	urlParams.put("source", oauthAppID);
		// accessToken must be set before calling this; unlike feed there is no null guard, so a
		// null token throws here.
		urlParams.put("access_token", accessToken.getOauthToken()); 
		
    	urlParams.put("status", status);

    	ZimlyLog.d("zimly", "source:YOUR_WEIBO_APP_KEY");
		ZimlyLog.d("zimly", "access_token:***");
		ZimlyLog.d("zimly", "status:test");
    	
    	for(String key : urlParams.keySet()) {
    		postParams.add(new BasicNameValuePair(key, urlParams.get(key)));
    	}
    	
    		InputStream is = null;
			DataInputStream dis = null;
			boolean isUpdate = false;

			LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
			headers.put("Content-Type", "application/x-www-form-urlencoded");

			JSONObject json = null;
			String readLine = null;

			// The post counts as successful only if the first response line parses as JSON and has
			// a "text" key; any exception makes it false.
			try {
				is = HttpUtils.requestPost(URI_FEED, headers, new UrlEncodedFormEntity(postParams, "UTF-8"), 0);

				dis = new DataInputStream(is);
				readLine = dis.readLine();

				json = new JSONObject(readLine);

				ZimlyLog.d("zimly", "readLine:" + readLine);
				ZimlyLog.d("zimly", "readLine:" + json.getString("text"));

				isUpdate = true;

			} catch (Exception e) {
				e.printStackTrace();
				if (dis != null) dis.close();
				if (is != null) is.close();
				isUpdate = false;
			}
		
		return isUpdate;
    }
    
    /**
     * Feeds(Post) the message.
     *
     * @param status the message
     * @param link the link
     * @param picture the picture
     * @param name the name
     * @param caption the caption
     * @param description the description
     * @param action the actions
     * @return the boolean
     * @throws IOException  Signals that an I/O exception has occurred.
     * @throws BadStatusException the bad status exception
     */
    public boolean feed(String status, String link, String picture, String name, String caption, String description, String action) throws IOException, BadStatusException{
		boolean result = false;
		// Without a token nothing is sent and false is returned.
		if(accessToken == null){
			return result;
		}
		
		//Multi-part/form-data specification  
	    //Building multipart format
		String boundary = "----------post----------";

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data;boundary=" + boundary);

	    StringBuffer sb = new StringBuffer();

	    sb.append("--").append(boundary).append("\r\n");
	    sb.append("Content-Disposition: form-data; name=\"access_token\"\r\n");
   		// Each part is the delimiter line, its headers, a blank line, the value, then CRLF; the
   		// blank line separates headers from content.
   		sb.append("\r\n").append(accessToken.getOauthToken()).append("\r\n");
	    
   		
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"status\"\r\n"); //todo encoding?
		sb.append("\r\n").append(status).append("\r\n");
		

		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"link\"\r\n"); //todo encoding?
		sb.append("\r\n").append(link).append("\r\n");

		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"picture\"\r\n"); //todo encoding?
		sb.append("\r\n").append(picture).append("\r\n");
		
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"name\"\r\n"); //todo encoding?
		sb.append("\r\n").append(name).append("\r\n");
		
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"caption\"\r\n"); //todo encoding?
		sb.append("\r\n").append(caption).append("\r\n");
		
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"description\"\r\n"); //todo encoding?				
		sb.append("\r\n").append(description).append("\r\n");
		
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"actions\"\r\n"); //todo encoding?				
		sb.append("\r\n").append(action).append("\r\n");

		// The delimiter with a trailing "--" marks the end of the multipart body; parts after it
		// would be ignored.
		sb.append("--").append(boundary).append("--\r\n");
		
		
		// getBytes() uses the platform default charset, so non-ASCII text depends on the device
		// setting.
		ByteArrayEntity postData = new ByteArrayEntity(sb.toString().getBytes()); //TODO Encoding correctly

		InputStream is = HttpUtils.requestPost(URI_FEED, headers, postData, 0);
		DataInputStream dis = new DataInputStream(is);
		String jData = dis.readLine();
		JSONObject o;
		// Success means the first response line is JSON containing "id"; a parse error leaves the
		// result false.
		try {
			o = new JSONObject(jData);
			result = o.has("id");						
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dis.close();
		is.close();
		return result;
	}

   
    
    /**
     * Same multipart layout as the longer feed, but with only the access_token and status parts.
     */
    public boolean feed(String status) throws IOException, BadStatusException{
		boolean result = false;
		if(accessToken == null){
			return result;
		}
		
		//Multi-part/form-data specification  
	    //Building multipart format
		String boundary = "----------post----------";

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data;boundary=" + boundary);

	    StringBuffer sb = new StringBuffer();

	    sb.append("--").append(boundary).append("\r\n");
	    sb.append("Content-Disposition: form-data; name=\"access_token\"\r\n");
   		sb.append("\r\n").append(accessToken.getOauthToken()).append("\r\n");
	    
   		
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"status\"\r\n"); //todo encoding?
		sb.append("\r\n").append(status).append("\r\n");
		
		sb.append("--").append(boundary).append("--\r\n");
		
		ByteArrayEntity postData = new ByteArrayEntity(sb.toString().getBytes()); //TODO Encoding correctly

		InputStream is = HttpUtils.requestPost(URI_FEED, headers, postData, 0);
		DataInputStream dis = new DataInputStream(is);
		String jData = dis.readLine();
		JSONObject o;
		try {
			o = new JSONObject(jData);
			result = o.has("id");						
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dis.close();
		is.close();
		return result;
	}

    /**
	 * Upload a Photo
	 *
	 * @param message the message
	 * @param data the data
	 * @return whether if it uploaded
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws BadStatusException the bad status exception
	 */
	public boolean feed(String message, byte[] data) throws IOException, BadStatusException {
		// Without a token the photo is not sent and false is returned.
		boolean result = false;
		if(accessToken == null){
			return result;
		}
		
//		https://graph.facebook.com/me/photos  POST
//		Parameters	
//		access_token 		optional 	string 		The OAuth access token.
//		message 			optional 	string 		A message attached to the Photo to be posted.
//		source 				required 	image/jpeg 	The photo source content (multipart/form-data).
		
		//Multi-part/form-data specification  
	    //Building multipart format
		String boundary = "----------post----------";

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data;boundary=" + boundary);

	    StringBuffer sb = new StringBuffer();
	    sb.append("--").append(boundary).append("\r\n");
	    sb.append("Content-Disposition: form-data; name=\"access_token\"\r\n");
   		sb.append("\r\n").append(accessToken.getOauthToken()).append("\r\n");
	    
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"message\"\r\n");
		sb.append("Content-Type: text/plain; charset=UTF-8\r\n");
		// This part declares UTF-8, but the bytes below come from the default charset.
		sb.append("\r\n").append(message).append("\r\n");
		
	    sb.append("--").append(boundary).append("\r\n");
	    
	    sb.append("Content-Disposition: form-data; name=\"source\"; filename=\"snapshot.jpg\"\r\n");
		// The header block ends with a blank line here, so the raw image bytes follow directly
		// with nothing in between.
		sb.append("Content-Type: image/jpeg\r\n\r\n");

		// The multipart text is split around the image so binary data is never pushed through a
		// String.
		byte[] prePostData = sb.toString().getBytes(); //TODO Encoding correctly
		
		sb = new StringBuffer(); //reuse
		// The leading CRLF ends the image data before the closing delimiter; without it the
		// boundary would run into the last image byte.
		sb.append("\r\n--").append(boundary).append("--\r\n");
		byte[] postPostData = sb.toString().getBytes(); 
		
		// The buffer is sized to exactly the three pieces, so array() returns the whole body with
		// no slack. For example, 300 + 5000 + 30 bytes gives 5330.
		ByteBuffer postDataBuffer = ByteBuffer.allocate(data.length
				+ prePostData.length + postPostData.length);
		
		postDataBuffer.put(prePostData);
		postDataBuffer.put(data);
		postDataBuffer.put(postPostData);
		byte[] postData = postDataBuffer.array();

		ByteArrayEntity b = new ByteArrayEntity(postData); 
		
		InputStream is = HttpUtils.requestPost(URI_PHOTO, headers, b, 0);
		DataInputStream dis = new DataInputStream(is);
		String jData = dis.readLine();
		JSONObject o;
		try {
			o = new JSONObject(jData);
			result = o.has("id");						
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dis.close();
		is.close();
		return result;
	}

    /**
     * On bad status.
     *
     * @param e the BadStatusException
     */
    private void onBadStatus(BadStatusException e) {
	    // This only closes the stream carried by the exception; its content is never read.
	    InputStream is = e.getInputStream();
	    DataInputStream dis;
    	try {
			dis = new DataInputStream(is);
			dis.close();
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
