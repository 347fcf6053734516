/*
 * Wraps the me2day web API for sign-in, profile lookup, friend listing and posting, using JSON
 * responses fetched through HttpUtils. Sign-in starts with the static getAuthorizeURI, which
 * yields a login URL and a token; the token is then passed to the String constructor, which
 * exchanges it for a full auth token and builds an AccessToken. Each instance holds the appId and
 * the AccessToken, and each request sends the appId as a header. The user picture URI is static,
 * so it is shared by all instances, and whichever profile fetch ran last sets it.
 */
package com.tortetro.util.sns;

import android.util.Log;

import com.tortetro.util.Base64;
import com.tortetro.util.HttpUtils;
import com.ralromex.air.core.SmartPlatform;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Me2dayOAuth {

    /**
     * Fetches the login URL and request token in its constructor, so an instance is ready to use
     * as soon as it is built.
     */
    public static class RequestToken {
        private String mToken;
        private String mLoginUri;

        public RequestToken(String appId) throws IOException, HttpUtils.BadStatusException {

            // Only the first line of the response is read and parsed. If that JSON is malformed,
            // the error is printed and both fields stay null.
            InputStream is = HttpUtils.requestGet(String.format(URI_REQUEST_TOKEN, appId), 0);

            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            try {

                JSONObject jRoot = new JSONObject(readLine);
                mLoginUri = jRoot.getString("url");
                mToken = jRoot.getString("token");


            } catch (JSONException e) {
                e.printStackTrace();
            }

            isr.close();
            is.close();

        }

        public String getmLoginUri() {
            return mLoginUri;
        }

        public String getmToken() {
            return mToken;
        }
    }

    /**
     * Carries one of the negative ERROR_ codes so that callers can tell network, authorization and
     * server failures apart.
     */
    public static class OAuthException extends Exception {
        private static final long serialVersionUID = 1L;
        private int errorCode;
        public static final int ERROR_NETWORK		= -1;
        public static final int ERROR_UNAUTHORIZED 	= -2;
        public static final int ERROR_SERVER		= -3;

        public OAuthException(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private static final String URI_REQUEST_TOKEN 	= "https://me2day.net/api/get_auth_url.json?akey=%s";
    private static final String URI_SEND_FEED 		= "https://me2day.net/api/create_post/%s.json";
    private static final String URI_ACCESS_TOKEN 	= "https://me2day.net/api/get_full_auth_token.json?token=%s";
    private static final String URI_USER_SHOW		= "https://me2day.net/api/get_person/%s.json?akey=%s";
    private static final String URI_FRIENDS_IDS		= "https://me2day.net/api/get_friends/%s.json?scope=all&offset=%s&count=%s";
    private static final String AUTHORIZATION 		= "Authorization";
    private static final String ME2_APPLICATION_KEY = "me2_application_key";
    private static final int EXTRA_USER_DATA_SIZE = 1;

    /**
     * A static field shared by every instance and overwritten by both getUserPicture and
     * makeAccessToken. It becomes null when the profile fetch fails.
     */
    private static String URI_USER_PICTURE = "";

    private AccessToken accessToken;
    private String appId;



    /**
     * Rebuilds a session from a stored token, with the user id carrying the "md" prefix. It fails
     * fast if the token is null, before any request is made.
     */
    public Me2dayOAuth(String appId, AccessToken accessToken) throws OAuthException {
        if(accessToken == null) throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);
        this.appId = appId;
        this.accessToken = accessToken;

        // 사용자의 이미지 URI를 갱신
        getUserPicture(removePrefix(accessToken.getUserId()));
    }

    /**
     * Exchanges the request token for a full auth token. IOException and BadStatusException
     * propagate to the caller, but a JSON error only leaves auth_token and user_id null, and
     * makeAccessToken still runs with those nulls.
     */
    public Me2dayOAuth(String appId, String token) throws IOException, HttpUtils.BadStatusException {
        this.appId = appId;

        String auth_token = null;
        String user_id = null;

        LinkedHashMap<String, String> header = new LinkedHashMap<String, String>();
        header.put(ME2_APPLICATION_KEY, appId);

        try{

            InputStream	is = HttpUtils.requestGet(String.format(URI_ACCESS_TOKEN, token), header, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);
            auth_token = jRoot.getString("auth_token");
            user_id = jRoot.getString("user_id");
            isr.close();
            is.close();

        }catch(JSONException e){
            e.printStackTrace();

        }
        this.accessToken = makeAccessToken(auth_token, user_id);

    }

    /**
     * Refreshes only the static picture URI. Any failure is printed and stores null.
     */
    private void getUserPicture(String user_id){
        LinkedHashMap<String, String> header = new LinkedHashMap<String, String>();
        header.put(ME2_APPLICATION_KEY, appId);
        String uri = String.format(URI_USER_SHOW, user_id, appId);
        String face = null;
        try {
            InputStream is = HttpUtils.requestGet(uri, header, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);
            face = jRoot.getString("face");

            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        URI_USER_PICTURE = face;
    }

    /**
     * Reads the profile to choose a display name, preferring realname over nickname. The literal
     * string "null" counts as missing, so userName may end up null.
     */
    private AccessToken makeAccessToken(String token, String user_id) {

        LinkedHashMap<String, String> header = new LinkedHashMap<String, String>();
        header.put(ME2_APPLICATION_KEY, appId);
        String uri = String.format(URI_USER_SHOW, user_id, appId);
        String auth_name = null;
        String auth_nickname = null;
        String face = null;
        try {
            InputStream is = HttpUtils.requestGet(uri, header, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);
            auth_name = jRoot.getString("realname");
            auth_nickname = jRoot.getString("nickname");
            // getString throws when the key is absent, so a profile without email skips the face
            // lookup, and face stays null.
            jRoot.getString("email"); // 사용안함
            face = jRoot.getString("face");

            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        URI_USER_PICTURE = face;

        String userName = null;
        if (auth_name != null && !"null".equals(auth_name)) {
            userName = auth_name;
        } else if (auth_nickname != null && !"null".equals(auth_nickname)) {
            userName = auth_nickname;
        }
        // The stored user id gets the prefix, for example "abc" becomes "mdabc", while
        // extraUserData keeps the bare "abc".
        String[] extraUserData = new String[EXTRA_USER_DATA_SIZE];
        extraUserData[0] = user_id;
        return new AccessToken(token, addPrefix(user_id), userName, extraUserData, "", "MD");
    }

    /**
     * Returns null instead of throwing when the request or its parsing fails, so callers must
     * check the result.
     */
    public static RequestToken getAuthorizeURI(String appId) throws OAuthException {

        RequestToken requestToken = null;


        try {
            requestToken = new RequestToken(appId);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return requestToken;
    }

    public AccessToken getAccessToken(){
        return accessToken;
    }

    /**
     * Appends one page of friends to list and returns how many entries that page held, or 0 when
     * any request or parse step fails. The offset sent is page - 1.
     */
    private int getFriends(int page, int lpp, ArrayList<Friend> list) throws OAuthException {

        String name = "";
        int totalCount = 0;

        LinkedHashMap<String, String>	header = new LinkedHashMap<String, String>();
        header.put(ME2_APPLICATION_KEY, this.appId);

        String url = String.format(URI_FRIENDS_IDS, removePrefix(accessToken.getUserId()), page - 1, lpp);

        try {

            InputStream is 		= HttpUtils.requestGet(url, header, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            JSONArray jFirendList = jRoot.getJSONArray("friends");

            if (jFirendList.length() != 0) {
                totalCount = jFirendList.length();
            }

            for (int i = 0; i < totalCount; i++) {
                JSONObject jFriend = (JSONObject) jFirendList.get(i);
                String id = jFriend.getString("id");
                String friendName = jFriend.getString("realname");
                String friendNickName = jFriend.getString("nickname");
                String friendImg = jFriend.getString("face");
                // name is declared outside the loop, so a friend with neither name field keeps the
                // name of the friend before it.
                if (friendName != null && !"null".equals(friendName)) {
                    name = friendName;
                } else if (friendNickName != null && !"null".equals(friendNickName)) {
                    name = friendNickName;
                }

                list.add(new Friend(id, name, friendImg));
            }
            isr.close();
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (HttpUtils.BadStatusException e) {
            e.printStackTrace();
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return totalCount;

    }

    /**
     * The page size 90 drives the stop rule. For example, a first page of 90 gives get=90, which
     * is at least 1*90, so page 2 is fetched. If page 2 holds 40, get=130, which is below 2*90,
     * and the loop ends.
     */
    public ArrayList<Friend> getFriends() throws OAuthException {

        if(accessToken == null) throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);

        ArrayList<Friend> friends = new ArrayList<Friend>();

        int page = 1;
        int lpp = 90;

        int get = getFriends(page, lpp, friends);
        // Each page's count is added to get, and the loop stops once a page returns fewer than
        // lpp entries.
        while (get >= page * lpp) {
            get += getFriends(++page, lpp, friends);
        }

        return friends;
    }

    /**
     * Ignores userId and returns whatever profile fetch last stored in the shared static field.
     */
    public static final String getUserPictureURI(String userId){
        return URI_USER_PICTURE;
    }

    public static final String getUserInfoURI(String userId){
        return String.format(URI_USER_SHOW, removePrefix(userId));
    }

    /**
     * Leaves an id that already starts with "md" unchanged, so the prefix is never doubled.
     */
    public static final String addPrefix(String snsId){
        if(snsId != null && !snsId.startsWith("md")) snsId = "md" + snsId;

        return snsId;
    }

    /**
     * Strips the prefix once, for example "mdabc" becomes "abc". Ids without it pass through
     * unchanged.
     */
    public static final String removePrefix(String userId){
        if(userId != null && userId.startsWith("md")) userId = userId.substring(2);

        return userId;
    }

    public String publishFeed(String message, String tag) throws OAuthException {
        if(accessToken == null) throw new OAuthException(OAuthException.ERROR_UNAUTHORIZED);

        // Builds Basic credentials from "<bare id>:full_auth_token <token>", for example
        // "abc:full_auth_token t", Base64-encoded using the platform default charset.
        String originalAuthKey = removePrefix(accessToken.getUserId()) + ":full_auth_token " + accessToken.getOauthToken();
        String authorization = "Basic " + new String(Base64.encodeBase64(originalAuthKey.getBytes()));

        String uri = String.format(URI_SEND_FEED, removePrefix(accessToken.getUserId()));

        LinkedHashMap<String, String> header = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> post = new LinkedHashMap<String, String>();
        header.put(ME2_APPLICATION_KEY, appId);
        header.put(AUTHORIZATION, authorization);

        post.put("post[body]", message);
        post.put("post[tags]", tag);

        try {
            InputStream is 		= HttpUtils.requestPost(uri, header, post, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            // The response body is read and then discarded. Network and status errors are only
            // printed, so the caller cannot tell a failed post from a successful one.
            br.readLine();

            isr.close();
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (HttpUtils.BadStatusException e) {
            e.printStackTrace();
        }

        // Returns the unencoded credential string, not any server response.
        return originalAuthKey;
    }

    @SuppressWarnings("unused")
    private void	 onBadStatus(HttpUtils.BadStatusException e)
    {
        InputStream beis = e.getInputStream();
        try {
            DataInputStream	bedis = new DataInputStream(beis);
            // Logs only the first line of the error body, and only when the platform reports debug
            // mode.
            if(SmartPlatform.get().isDebug()) Log.d("siva6", "onBadStatus:"+bedis.readLine());
            bedis.close();
            beis.close();
        } catch (IOException _e) {
            _e.printStackTrace();
        }


    }
}
