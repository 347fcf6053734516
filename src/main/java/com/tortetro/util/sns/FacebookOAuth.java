/*
 * Wraps Facebook's OAuth dialogs and Graph API endpoints. Static helpers build the URLs for the
 * authorize, feed, send and friend dialogs. Instances hold an AccessToken and use it to list
 * friends, post to the feed and upload photos. An instance comes either from a stored AccessToken
 * or from the redirect URI of the authorize dialog; in the second case the token is exchanged for
 * the user's id, name and email. Each network method makes one request through HttpUtils and
 * parses the first response line as JSON. Failures become OAuthException codes, with IO errors
 * mapped to ERROR_NETWORK and bad HTTP status to ERROR_UNAUTHORIZED.
 */
package com.tortetro.util.sns;

import android.net.Uri;

import com.tortetro.util.HttpUtils;
import com.tortetro.util.HttpUtils.BadStatusException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookOAuth {

// ------------------------------------------------------------------------------------------------
// CONSTANTS
// ------------------------------------------------------------------------------------------------


	public static class OAuthException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Negative values mark failures; the methods below keep 1 in the same local variable to
		 * mean no failure so far.
		 */
		public static final int ERROR_NETWORK = -1;
		public static final int ERROR_UNAUTHORIZED = -2;
		public static final int ERROR_SERVER = -3;

		private int errorCode = 0;

		public OAuthException(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}
	}

	/**
	 * Slot count for AccessToken's extra user data; slot 0 holds the email.
	 */
	private static final int EXTRA_USER_DATA_SIZE = 1;

	private static final String URI_AUTHORIZE = "https://www.facebook.com/dialog/oauth";
	private static final String URI_ME = "https://graph.facebook.com/me";
	private static final String URI_FRIENDS = "https://graph.facebook.com/me/friends";
	private static final String URI_FEED = "https://graph.facebook.com/me/feed";
	private static final String URI_FEED_DIALOG = "http://m.facebook.com/dialog/feed";
	private static final String URI_SEND = "http://www.facebook.com/dialog/send";
	private static final String URI_FRIEND_ADD = "http://www.facebook.com/dialog/friends";
	private static final String URI_PHOTO = "https://graph.facebook.com/me/photos";
	private static final String URI_USER_PICTURE = "http://graph.facebook.com/%s/picture?type=normal";

// ------------------------------------------------------------------------------------------------
// MEMBERS
// ------------------------------------------------------------------------------------------------

	protected AccessToken accessToken = null;
	
// ------------------------------------------------------------------------------------------------
// CONSTRUCTOR
// ------------------------------------------------------------------------------------------------

	public FacebookOAuth(AccessToken accessToken) throws OAuthException {
		// A missing token gets the same unauthorized code as a token the server rejects.
		if(accessToken == null) throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);

		this.accessToken = accessToken;
	}
	
	/**
	 * Takes the redirect URI from the authorize dialog, where the token arrives in the fragment; a
	 * null URI, a failed parse or a missing token fails as unauthorized without any request.
	 */
	public FacebookOAuth(String receivedURI) throws OAuthException {
		if(receivedURI == null) throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);

		// Replacing the first '#' with '?' turns the fragment into a query string, so
		// "cb#access_token=T" becomes "cb?access_token=T" and getQueryParameter can read T.
		Uri uri = Uri.parse(receivedURI.replaceFirst("#", "?"));
		if(uri == null) throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);

		String stringToken = uri.getQueryParameter("access_token");
		if(stringToken == null) throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);

		// The code starts as a network failure and is set to 1 just before the fetch; it stays 1
		// only if the fetch returns without throwing, and any other value is thrown below.
		int errorCode = OAuthException.ERROR_NETWORK;
		try{
			errorCode = 1;
			accessToken = getAccessTokenFromStringToken(stringToken);

		} catch(IOException e) {
			e.printStackTrace();
			errorCode = OAuthException.ERROR_NETWORK;

		} catch(BadStatusException e) {
			// A bad HTTP status from the profile request is reported as an unauthorized token.
			onBadStatus(e);
			errorCode = OAuthException.ERROR_UNAUTHORIZED;

		} catch(JSONException e) {
			e.printStackTrace();
			errorCode = OAuthException.ERROR_SERVER;
			
		}
		
		if (errorCode != 1) {
			throw new OAuthException(errorCode);
		}
	}

	/**
	 * Builds an AccessToken by asking the Graph "me" endpoint for id, name and email with the
	 * given token. Only the first response line is parsed, and a missing id or name throws
	 * JSONException. IO and status errors go to the caller unchanged.
	 */
	public static AccessToken getAccessTokenFromStringToken(String oAuthToken) throws IOException, BadStatusException, JSONException {
				
		String uri = URI_ME + "?fields=id,name,email&access_token=" + Uri.encode(oAuthToken);
		
		InputStream is = HttpUtils.requestGet(uri, 0);
		DataInputStream dis = new DataInputStream(is);
        String message = dis.readLine();
                
        String id = null;
        String name = null;
        String[] extraUserData = new String[EXTRA_USER_DATA_SIZE];
       	JSONObject jRoot = new JSONObject(message);
       	id = jRoot.getString("id");
				name = jRoot.getString("name");
				// A missing email is stored as an empty string, so slot 0 is never null.
				if(jRoot.has("email")){
					extraUserData[0] = jRoot.getString("email");
				}else{
					extraUserData[0] = "";
				}
       	
		// No token secret is passed; type "FB" tags the provider.
		AccessToken accessToken = new AccessToken(oAuthToken, id, name, extraUserData, null, "FB");
		return accessToken;

		
	}
	
// ------------------------------------------------------------------------------------------------
// STATIC METHODS
// ------------------------------------------------------------------------------------------------

	public static String getAuthorizeURI(String appID, String callbackURI){
		// response_type=token makes the token come back in the redirect URI's fragment, which the
		// String constructor reads. appID is appended without encoding, so it must already be
		// URL-safe.
		return URI_AUTHORIZE
				+ "?client_id="+appID
				+ "&redirect_uri="+Uri.encode(callbackURI)
				+ "&display=touch"
				+ "&scope=publish_stream,offline_access,user_about_me,read_friendlists,email"
				+ "&response_type=token"
			;
	}
	
	/**
	 * Every argument except appID is URL-encoded before it is appended.
	 */
	public static String getFeedDialogURI(String appID, String callbackURI, String link, String picture, String name, String caption, String description, String actions){
		return URI_FEED_DIALOG
				+ "?app_id="+appID
				+ "&redirect_uri="+Uri.encode(callbackURI)
				+ "&display=touch"
				+ "&link="+Uri.encode(link)
				+ "&picture="+Uri.encode(picture)
				+ "&name="+Uri.encode(name)
				+ "&caption="+Uri.encode(caption)
				+ "&description="+Uri.encode(description)
				+ "&actions="+Uri.encode(actions)
			;
	}
	
	/**
	 * Unlike the feed dialog, appID and to are appended without encoding, so they must already be
	 * URL-safe.
	 */
	public static String getSendDialogURI(String appID, String callbackURI, String link, String picture, String name, String description, String to){
		return URI_SEND
				+ "?app_id="+appID
				+ "&to="+to
				+ "&display=popup"
				+ "&link="+Uri.encode(link)
				+ "&name="+Uri.encode(name)
				+ "&description="+Uri.encode(description)
				+ "&picture="+Uri.encode(picture)
				+ "&redirect_uri="+Uri.encode(callbackURI)
			;
	}
	
	/**
	 * appID and id are appended without encoding; only the callback is encoded.
	 */
	public static String getFriendsDialogURI(String appID, String callbackURI, String id){
		return URI_FRIEND_ADD
				+ "?app_id="+appID
				+ "&display=popup"
				+ "&id="+id
				+ "&redirect_uri="+Uri.encode(callbackURI)
			;
	}

	/**
	 * Places the id as the path segment before "/picture"; for example, id 42 gives
	 * ".../42/picture?type=normal".
	 */
	public static final String getUserPictureURI(String id){
		return String.format(URI_USER_PICTURE, id);
	}
	
// ------------------------------------------------------------------------------------------------
// GETTERS & SETTERS
// ------------------------------------------------------------------------------------------------

	public AccessToken getAccessToken(){
		return accessToken;
	}

	// ------------------------------ GRAPH ------------------------------
	
	public ArrayList<Friend> getFriends() throws OAuthException {
		// Returns one Friend per entry of the response's data array, each with a picture URL built
		// from its id. An exception is thrown only when no response line was read. A JSON error
		// after the line was read is only printed, and the list built so far, possibly empty, is
		// returned.
		ArrayList<Friend> friends = new ArrayList<Friend>();
		int errorCode = 1;
		
		if(accessToken == null) errorCode = OAuthException.ERROR_UNAUTHORIZED;
	
		String uri = URI_FRIENDS + "?access_token=" + Uri.encode(accessToken.getOauthToken());
		String message = null;
        try {
			InputStream is = HttpUtils.requestGet(uri, 0);
			// The response is decoded as UTF-8 so friend names outside ASCII are read correctly.
			BufferedReader dis = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			
	        message = dis.readLine();
	        
	        JSONArray jList = new JSONObject(message).getJSONArray("data");
			for(int i=0;i<jList.length();i++){
				JSONObject jItem = jList.getJSONObject(i);
				Friend friend = new Friend(jItem.getString("id"), jItem.getString("name"), getUserPictureURI(jItem.getString("id")));
				friends.add(friend);
			}

	        dis.close();
			is.close();
			
        } catch (IOException e) {
			e.printStackTrace();
			errorCode = OAuthException.ERROR_NETWORK;
			
        } catch (BadStatusException e) {
			onBadStatus(e);
			errorCode = OAuthException.ERROR_UNAUTHORIZED;
			
        } catch (Exception e) {
			e.printStackTrace();
			
        }
		
        // message is still null when the request or read threw before readLine returned, or when
        // the stream was empty.
        if (message == null) throw new OAuthException(errorCode);
        
        return friends;
	}
	
	/**
	 * Posts a text message to the user's feed and returns the new post's id. That id is the only
	 * success signal: if the response has no "id", the method throws with code 1, and if the JSON
	 * cannot be parsed it throws ERROR_SERVER.
	 */
	public String publishFeed(String message) throws OAuthException {
		int errorCode = 1;
		
		if(accessToken == null) errorCode = OAuthException.ERROR_UNAUTHORIZED;
	
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessToken.getOauthToken());
        params.put("message", message);
        
        String feedID = null;
        
        try {
			InputStream is = HttpUtils.requestPost(URI_FEED, params, 0);
			DataInputStream dis = new DataInputStream(is);
			
	        String message2 = dis.readLine();
	        
	        // JSON errors are caught here so the streams below are still closed before the outer
	        // handlers run.
	        try {
		        JSONObject jRoot = new JSONObject(message2);

		        if(jRoot.has("id") == true) {
		        	feedID = jRoot.getString("id");
		        }
			} catch (JSONException e) {
				e.printStackTrace();
				errorCode = OAuthException.ERROR_SERVER;
			}

	        dis.close();
			is.close();
			
        } catch (IOException e) {
			e.printStackTrace();
			errorCode = OAuthException.ERROR_NETWORK;
			
        } catch (BadStatusException e) {
			onBadStatus(e);
			errorCode = OAuthException.ERROR_UNAUTHORIZED;
			
        }
		
        if (feedID == null) throw new OAuthException(errorCode);
        
        return feedID;
	}

	/**
	 * Like the one-argument publishFeed, but each attachment field is added only when it is
	 * non-null, so omitted fields are left out of the POST entirely.
	 */
	public String publishFeed(String message, String link, String picture, String name, String caption, String description, String actions) throws OAuthException {
		int errorCode = 1;
		
		if(accessToken == null) errorCode = OAuthException.ERROR_UNAUTHORIZED;
	
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", accessToken.getOauthToken());
        params.put("message", message);
        if(link != null) params.put("link", link);
        if(picture != null) params.put("picture", picture);
        if(name != null) params.put("name", name);
        if(caption != null) params.put("caption", caption);
        if(description != null) params.put("description", description);
        if(actions != null) params.put("actions", actions);
        
        String feedID = null;
        
        try {
			InputStream is = HttpUtils.requestPost(URI_FEED, params, 0);
			DataInputStream dis = new DataInputStream(is);
			
	        String message2 = dis.readLine();
	        
	        try {
		        JSONObject jRoot = new JSONObject(message2);

		        if(jRoot.has("id") == true) {
		        	feedID = jRoot.getString("id");
		        }
			} catch (JSONException e) {
				e.printStackTrace();
				errorCode = OAuthException.ERROR_SERVER;
			}

	        dis.close();
			is.close();
			
        } catch (IOException e) {
			e.printStackTrace();
			errorCode = OAuthException.ERROR_NETWORK;
			
        } catch (BadStatusException e) {
			onBadStatus(e);
			errorCode = OAuthException.ERROR_UNAUTHORIZED;
			
        }
		
        if (feedID == null) throw new OAuthException(errorCode);
        
        return feedID;
	}

	/**
	 * Uploads JPEG bytes with a caption as a hand-built multipart body and returns the photo id.
	 * The body holds three parts in order: access_token, message, then source with the image,
	 * followed by the closing boundary.
	 */
	public String publishPhoto(String message, byte[] data) throws OAuthException {
		int errorCode = 1;
		
		if(accessToken == null) errorCode = OAuthException.ERROR_UNAUTHORIZED;
	
		//------------- Make parameters for publishing phto ----------------
		String boundary = "----------post----------";
		// The header names the boundary without dashes; each part delimiter puts "--" before it,
		// and the closing delimiter also adds "--" after it.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data;boundary=" + boundary);
		
		StringBuilder pre = new StringBuilder();
		pre.append("--" + boundary + "\r\n");
		pre.append("Content-Disposition: form-data; name=\"access_token\"\r\n");
		pre.append("\r\n");
		pre.append(accessToken.getOauthToken());
		pre.append("\r\n--" + boundary + "\r\n");
		pre.append("Content-Disposition: form-data; name=\"message\"\r\n");
		pre.append("Content-Type: text/plain; charset=UTF-8\r\n");
		pre.append("\r\n");
		pre.append(message);
		pre.append("\r\n--" + boundary + "\r\n");
		pre.append("Content-Disposition: form-data; name=\"source\"; filename=\"snapshot.jpg\"\r\n");
		pre.append("Content-Type: image/jpeg\r\n");
		pre.append("\r\n");
		
		String post = "\r\n--" + boundary + "--\r\n";
		
		byte[] bytePre = pre.toString().getBytes();
		byte[] bytePost = post.getBytes();
		
		// The buffer is sized to exactly header plus image plus trailer, so array() returns the
		// whole body with no unused tail. For example, 200 header bytes, 5000 image bytes and 30
		// trailer bytes give 5230.
		ByteBuffer buffer = ByteBuffer.allocate(data.length + bytePre.length + bytePost.length);
		buffer.put(bytePre);
		buffer.put(data);
		buffer.put(bytePost);
		
		byte[] array = buffer.array();
		
		ByteArrayEntity entity = new ByteArrayEntity(array);
        
        String photoID = null;
        
        try {
			// The overload taking headers and an entity is used so the multipart Content-Type is
			// sent with the raw body.
			InputStream is = HttpUtils.requestPost(URI_PHOTO, headers, entity, 0);
			DataInputStream dis = new DataInputStream(is);
			
	        String message2 = dis.readLine();
	        
	        try {
		        JSONObject jRoot = new JSONObject(message2);

		        if(jRoot.has("id") == true) {
		        	photoID = jRoot.getString("id");
		        }
			} catch (JSONException e) {
				e.printStackTrace();
				errorCode = OAuthException.ERROR_SERVER;
			}

	        dis.close();
			is.close();
			
        } catch (IOException e) {
			e.printStackTrace();
			errorCode = OAuthException.ERROR_NETWORK;
			
        } catch (BadStatusException e) {
			onBadStatus(e);
			errorCode = OAuthException.ERROR_UNAUTHORIZED;
			
        }
		
        // A missing id after a successful parse throws with code 1, as in publishFeed.
        if (photoID == null) throw new OAuthException(errorCode);
        
        return photoID;
	}

	/**
	 * Closes the error response stream carried by the exception without reading it; a failure
	 * while closing is only printed.
	 */
	private void onBadStatus(BadStatusException e) {
    	InputStream beis = e.getInputStream();
        try {
			DataInputStream bedis = new DataInputStream(beis);
	        
	        bedis.close();
	        beis.close();
        } catch (IOException e1) {
			e1.printStackTrace();
		}		
	}

}
