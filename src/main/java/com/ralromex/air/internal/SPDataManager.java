/*
 * Wraps the app's remote calls for users, apps, clips, video metadata, playback addresses, channel
 * schedules, billing and ads behind one lazily created instance. Each public method builds a
 * header map through getDefaultHeaders or getBlankHeaders. Building it also refreshes the shared
 * X_CJSP value from the platform's app ID and the hashed login ID. The method then sends a JSON
 * body, a form map or a plain GET through HttpUtils, reads the first response line and turns it
 * into data objects. User IDs usually travel as hex MD5 and passwords as hex SHA-256. Failures are
 * caught inside each method, which then returns its starting value.
 */
package com.ralromex.air.internal;

import com.tortetro.util.ByteUtils;
import com.tortetro.util.EncriptionUtils;
import com.tortetro.util.HttpUtils;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPADInfo;
import com.ralromex.air.data.SPAppInfo;
import com.ralromex.air.data.SPProgram;
import com.ralromex.air.data.SPProgramInfo;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.data.SPVideo;
import com.ralromex.air.data.SPVideoInfo;
import com.ralromex.air.internal.data.SPVoucher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no per-request state apart from the singleton and the last X-CJSP string. The login user,
 * token, content key and app ID are read from SmartPlatform at call time, so every result follows
 * whoever is logged in when the method runs.
 */
public class SPDataManager {

    /**
     * These are negative results that addUser returns when the server names a duplicate field.
     * ERROR_SERVER is returned when the reply has any other shape or the request fails. Callers
     * compare against these values, so they must stay distinct and below the success value 1.
     */
    public static final int ERROR_DUPLICATE_NICKNAME = -1;
    public static final int ERROR_DUPLICATE_EMAIL = -2;
    public static final int ERROR_SERVER = -3;
    public static final int ERROR_DUPLICATE_PARAMS = -4;
    public static final int ERROR_DUPLICATE_USERID = -5;

    /**
     * Created on the first call to get() and reused for every later call.
     */
    private static SPDataManager instance = null;

    /**
     * Base for the relative paths below. The absolute URI constants repeat this prefix instead of
     * concatenating it, so a host change has to touch both groups.
     */
    private static final String HOST = "http://api.media.example/TvingAir/api";

    /**
     * 전송에 필수적인 해더 정보
     */
    private String X_CJSP = null;

    /**
     * Formatted with the platform content key. Both log and getUserToken read a token field from
     * its reply and store it in SmartPlatform.
     */
    private static final String URI_SERVER_LOG = HOST + "/login/%s?out=json";

    /**
     * 사용자 관련 URL
     */
    private static final String URI_USER_NEW = "/user/new";             // 신규 사용자 등록
    private static final String URI_USER_INFO_NICKNAME = "/user/info/nickName";     // 책갈피 별명 변경
    private static final String URI_USER_INFO_EMAIL = "/user/info/email";       // 책갈피 이메일 변경
    private static final String URI_USER_INFO_PASSWD = "/user/info/passwd";       // 책갈피 비밀번호 변경
    private static final String URI_USER_INFO_USERID = "/user/info/userId";       // SNS 아이디 변경
    /**
     * deleteForUser sends the new state value to this path with a PUT rather than a DELETE.
     */
    private static final String URI_USER_DELETE = "/user/info/state";       // 회원 탈퇴
    private static final String URI_USER_INFO = "/user/info";                 // 사용자 회원 정보
    private static final String URI_USER_INFO_BYEMAIL = "/user/info/byEmail";    // 사용자 회원 정보(email)

    private static final String URI_USER_VIEW = "/user/view";           // 사용자 리스트 + 정보 조회
    private static final String URI_USER_VIEW_FAMOUS = "/user/view/famous";     // 유명인 리스트 + 정보 조회
    private static final String URI_USER_VIEW_BY_CLIP = "/user/view/byClip";      // 클립 시청자 리스트 + 정보 조회

    /**
     * Target of changeUserCretState, which always sends the logged-in user's hashed ID, never an
     * ID passed in by the caller.
     */
    private static final String URI_USER_INFO_CERTSTATE = "/user/info/certState";    // 인증 상태 변경


    /**
     * 앱 관련 URL
     */
    private static final String URI_APP_NEW = "/app/new";               // 신규 어플 등록
    /**
     * Relative app paths are appended to HOST and receive a JSON body whose keys run param0,
     * param1 and so on, in the order each method fills them.
     */
    private static final String URI_APP_COUNT = "/app/view/count";      // 사용자 소유 어플 개수
    private static final String URI_APP_VIEW = "/app/view";             // 사용자 소유 어플 리스트
    private static final String URI_APP_VIEW_USER = "/app/view/user";       // 어플 소유자 리스트 조회

    /**
     * 클립 관련 URL
     */
    private static final String URI_CLIP_NEW = "/clip/new";             // 신규 클립 등록
    /**
     * Relative clip paths use the same param0... JSON body convention. URI_CLIP_INFO is used with
     * HTTP DELETE by deleteForVideoList.
     */
    private static final String URI_CLIP_USER_COUNT = "/clip/view/userCount"; // 클립 시청자 수
    private static final String URI_CLIP_VIEW = "/clip/view";           // 사용자가 소유한 클립 리스트
    private static final String URI_CLIP_INFO = "/clip/info";           // 클립 정보 삭제
    private static final String URI_CLIP_VIEW_RECENT = "/clip/view/recent";   // 사용자별 최근 시청 클립 조회


    /**
     * 프로그램명 검색
     */
    private static final String URI_PROGRAM_SEARCH = "http://api.media.example/TvingAir/api/search/program/pg_nm_s/%s/P/1/?out=jsonp";

    /**
     * 추천 VOD 리스트 조회
     */
    private static final String URI_RECOMMENDED_VIDEO_LIST = "http://api.media.example/TvingAir/api/recommVODList";
    /**
     * These GET endpoints take page and count, or an app ID, as extra path segments appended by
     * the calling method rather than as format placeholders.
     */
    private static final String URI_RECOMMENDED_APP_LIST = "http://api.media.example/TvingAir/api/recommAPPList/APHONE";
    private static final String URI_APP_INFO = "http://api.media.example/TvingAir/api/appInfo/APHONE";
    /**
     * The single %s is the program ID passed to getProgramInfo.
     */
    private static final String URI_PROGRAM_INFO = "http://api.media.example/TvingAir/api/facebook/programInfo/%s?out=jsonp";

    /**
     * getVideoInfo chooses between this and the live form by the first character of the clip ID:
     * IDs starting with C use the live URL and all others use this one.
     */
    private static final String URI_VIDEO_INFO = "http://api.media.example/TvingAir/api/recommVODInfo/%s/?out=json";
    private static final String URI_VIDEO_INFO_LIVE = "http://api.media.example/TvingAir/api/liveInfo/%s?out=json";
    /**
     * Placeholders in order: the clip ID (or, for the live form, the middle part of the live ID),
     * the page, the count, and the app ID taken from settings.
     */
    private static final String URI_RELATED_VIDEO = "http://api.media.example/TvingAir/api/relateVOD/%s/%d/%d?out=json&appkey=%s";
    private static final String URI_RELATED_VIDEO_LIVE = "http://api.media.example/TvingAir/api/relateVOD/program/%s/%d/%d?out=json&appkey=%s";
    /**
     * Placeholders are the clip ID then the content key. getVodUrl returns the first response line
     * as-is.
     */
    private static final String URI_PLAY_SOURCE = "http://api.media.example/TvingAir/api/play/%s/%s/RTSP";
    /**
     * Posted a form map holding a channel code and a yyyyMMdd day computed in GMT+9.
     */
    private static final String URI_CHANNEL_SCHEDULE = "http://api.media.example/TvingAir/api/schedule/channel?out=json";

    /**
     * Placeholders: channel code, program code, then the content key.
     */
    private static final String URI_PLAY_SOURCE_LIVE = "http://api.media.example/TvingAir/api/live/%s/%s/%s/RTSP";
    /**
     * The search, episode and clip list URLs receive their arguments as slash-separated path
     * segments followed by a trailing out=json query.
     */
    private static final String URI_VIDEO_SEARCH_LIST = "http://api.media.example/TvingAir/api/search/vodlist";

    private static final String URI_VIDEO_EPISODE_LIST = "http://api.media.example/TvingAir/api/episodeList";
    private static final String URI_VIDEO_CLIP_LIST = "http://api.media.example/TvingAir/api/shortClipList";

    /**
     * The %s is the email address, placed straight into the path without encoding.
     */
    private static final String URI_ACCOUNT_CHANGEMAIL = "http://api.media.example/app/account/sendPasswordChangeMail/%s?out=json";

    /**
     * The item URL takes an item ID. The end and payment list URLs take the content key. The name
     * check URL takes the value passed to getAdultCheck.
     */
    private static final String URI_BILLING_ITEM="http://api.media.example/TvingAir/api/billing/item/%s/?out=json";
    private static final String URI_BILLING_PAYMENT="http://api.media.example/TvingAir/api/billing/payment/?out=json";
    private static final String URI_BILLING_END="http://api.media.example/TvingAir/api/billing/payment/end/%s/?out=json";
    private static final String URI_BILLING_PAYMENTLIST="http://api.media.example/TvingAir/api/billing/paymentlist/%s/?out=json";
    private static final String URI_BILLING_NAMECHECK="http://api.media.example/TvingAir/api/billing/namecheck/%s/?out=json";

    /**
     * Fills the m_agent slot of the ad URL.
     */
    private static final String AD_TYPE = "android";
    /**
     * Placeholders: the device UID, the agent type, then the literal "1" supplied by getADInfo.
     * The reply is read as XML lines, not JSON.
     */
    private static final String URI_AD_INFO = "http://ads.media.example/cgi-bin/conad.fcgi/tving_air/preroll_vod$%s?xml=1&m_agent=%s&ac=%s";

    /**
     * Private, so instances come only from get().
     */
    private SPDataManager() {
    }

    /**
     * Returns the single shared instance, creating it on the first call. Later calls return the
     * same object, and X_CJSP is shared through it.
     */
    public static SPDataManager get() {
        if (instance == null) {
            instance = new SPDataManager();
        }

        return instance;
    }

    /**
     * Adds Accept: application/json to the blank headers. Used by nearly every JSON call here, and
     * because it goes through getBlankHeaders it also rewrites X_CJSP.
     */
    private LinkedHashMap<String, String> getDefaultHeaders() {
        LinkedHashMap<String, String> headers = getBlankHeaders();
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * Builds a fresh map whose only entry is X-CJSP, formatted as appId=<app ID> followed by
     * ;userId=<hex MD5 of the login ID> when someone is logged in. The string is also stored in
     * X_CJSP, so that field always holds the header from the latest request. A new map per call
     * lets callers add token headers without affecting other requests.
     */
    private LinkedHashMap<String, String> getBlankHeaders() {
        LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        StringBuilder sb = new StringBuilder();
        SmartPlatform smartPlatform = SmartPlatform.get();
        sb.append("appId=").append(smartPlatform.getSettings().getAppID());
        SPUser userDetail = smartPlatform.getLoginInfo();
        if (userDetail != null) {
            // Uses the same hashing as the request bodies (MD5 over the platform-default bytes of
            // the ID, then hex), so the header ID and the body IDs agree for the same user.
            byte[] rawUserID = EncriptionUtils.md5(userDetail.getId().getBytes());
            String userHexID = ByteUtils.toHexString(rawUserID);
            sb.append(";userId=").append(userHexID);
        }
        X_CJSP = sb.toString();
        headers.put("X-CJSP", X_CJSP);

        return headers;
    }

    /**
     * Obtains a session token from the login endpoint and stores it in SmartPlatform. If a token
     * is already set it is sent back as X-CJSP-TOKEN. On failure the stack trace is printed and
     * the stored token stays as it was. getPaymentUrl and sendBillingEnd call this first when no
     * token exists.
     */
    public void log() {
        LinkedHashMap<String, String> headers = getDefaultHeaders();
        SmartPlatform smartPlatform = SmartPlatform.get();
        if (smartPlatform.getToken() != null) {
            headers.put("X-CJSP-TOKEN", smartPlatform.getToken());
        }

        try {
            // The content key fills the path. This call passes 5000 as the last HttpUtils
            // argument, where most other calls pass 0.
            InputStream is = HttpUtils.requestGet(String.format(URI_SERVER_LOG, smartPlatform.getContentKey()), headers, 5000);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            // Only the first line of the body is read, so the server's JSON must arrive on one
            // line. Every JSON method here relies on the same assumption.
            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);
            String token = jRoot.getString("token");
            // Overwrites any stored token. The billing calls later read it back through getToken
            // for their X-CJSP-TOKEN header.
            smartPlatform.setToken(token);

            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 특정 사용자 정보 조회
     *
     * @param id 모바일 계정이 연동된 ID
     */
    public SPUser getUserInfo(String id) {
        // Returns null when the request fails, when the reply cannot be parsed, or when the result
        // array is empty.
        SPUser user = null;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        // The ID is hashed before the try block, so a null id raises an exception that reaches the
        // caller instead of being caught below.
        byte[] rawUserID = EncriptionUtils.md5(id.getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", userHexID);

            String params = jParam.toString();
            // The JSON body is sent as a UTF-8 string entity. Every POST, PUT and DELETE in this
            // class uses the same shape with param0, param1... keys.
            StringEntity entity = new StringEntity(params, "UTF-8");

            // checkPassword posts the same body to the same endpoint but reads the passwd field
            // instead of building a user.
            InputStream is = HttpUtils.requestPost(HOST + URI_USER_INFO, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            // 사용자 정보 접근 시 결과값 처리
            JSONArray jResult = jRoot.getJSONArray("result");

            // Only the first record of the result array is used. Any further records are ignored.
            if (jResult.length() > 0) {
                JSONObject jUser = jResult.getJSONObject(0);
                // The status folds two server fields together: a state of 0 stays 0, and otherwise
                // certState is added to it. For example, state 1 with certState 1 gives 2, and
                // state 1 with certState 0 gives 1.
                int status = jUser.getInt("state");
                if (status != 0) {
                    status = status + jUser.getInt("certState");
                }
                // The constructor slots after appCount are an empty clip ID, a date of 0, the
                // derived status, then snsType.
                user = new SPUser(jUser.getString("snsId"), jUser.getString("email"), jUser.getString("userName"),
                        jUser.getString("nickName"), jUser.getInt("viewCount"), jUser.getInt("appCount"), "", 0, status, jUser.getInt("snsType"));
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * 사용자 정보 리스트 조회
     *
     * @param userIds 사용자 식별자 리스트 모바일 계정이 연동된 ID 목록
     * @param page    페이지 번호 (1부터 시작)
     * @param count   요청 개수
     * @param sort    정렬 방법
     *                1 : 가입순(default)
     *                2 : 감상평 작성수
     *                3 : 클립 개수
     *                11 : 가입 순 역정렬
     *                12 : 감상평 작성 수 역정렬
     *                13 : 클립 개수 역정렬
     * @param columns 정렬 기준
     *                (1 : 메일주소
     *                2 : 이름
     *                3 : 닉네임)
     * @return
     */

    public ArrayList<SPUser> getUserInfo(List<String> userIds, int page, int count, int sort, int columns) {
        // Returns an empty list on failure. A failure partway through the loop leaves the users
        // parsed before it.
        ArrayList<SPUser> userList = new ArrayList<SPUser>();
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        // Each hashed ID is appended after a comma, and substring(1) later drops the first one.
        // For example, two IDs give ",h1,h2", so param0 becomes "h1,h2". An empty list sends an
        // empty string instead.
        StringBuilder param0 = new StringBuilder();
        for (String userId : userIds) {
            byte[] rawUserID = EncriptionUtils.md5(userId.getBytes());
            String userHexID = ByteUtils.toHexString(rawUserID);
            param0.append(",");
            param0.append(userHexID);
        }

        try {
            JSONObject jParam = new JSONObject();

            if (param0.length() > 0) {
                jParam.put("param0", param0.substring(1));
            } else {
                jParam.put("param0", "");
            }
            // param1 to param4 carry the page, count, sort and column codes listed in the Javadoc.
            // They are sent without range checks.
            jParam.put("param1", page);
            jParam.put("param2", count);
            jParam.put("param3", sort);
            jParam.put("param4", columns);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPost(HOST + URI_USER_VIEW, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);


            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            // 사용자 정보 접근 시 결과값 처리
            JSONArray jResult = jRoot.getJSONArray("result");

            for (int i = 0, length = jResult.length(); i < length; i++) {
                JSONObject jUser = jResult.getJSONObject(i);
                // Records with state 0 are skipped here, unlike the single-user lookup. Kept users
                // always get 1 + certState, which matches the single lookup when state is 1.
                if (jUser.getInt("state") != 0) {
                    int status = 1 + jUser.getInt("certState");
                    SPUser user = new SPUser(jUser.getString("snsId"), jUser.getString("email"), jUser.getString("userName"),
                            jUser.getString("nickName"), jUser.getInt("viewCount"), jUser.getInt("appCount"), "", 0, status, jUser.getInt("snsType"));

                    userList.add(user);
                }
            }


            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userList;
    }

    /**
     * 모바일 어플 신규 등록
     *
     * @param id    자사의 ID(연동 후 모바일에서는 자사 ID가 계정이 됨)
     * @param appID 신규 등록하고자 하는 모바일 어플의 ID
     * @return
     */

    public String addAppNew(String id, String appID) {
        // Returns the first response line as raw, unparsed text, or null when the call fails.
        String result = null;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        byte[] rawUserID = EncriptionUtils.md5(id.getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", userHexID);
            jParam.put("param1", appID);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPost(HOST + URI_APP_NEW, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            result = br.readLine();

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 사용자 신규 등록
     *
     * @param userId   자사의 userId(연동 후 모바일에서는 자사 userId가 계정이 됨)
     * @param name     사용자 이름
     * @param nickName 사용자 닉네임
     * @param email    사용자 가입 메일 주소
     * @param password 비밀번호
     * @param snsType  sns 유형
     * @return
     */

    public int addUser(String userId, String name, String nickName, String email, String password, int snsType) {
        // Starts at ERROR_SERVER. Callers get this value on failure or when the result array holds
        // anything other than exactly one entry.
        int result = ERROR_SERVER;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        // The password is sent as hex SHA-256 of its default-charset bytes. checkPassword and
        // getUserInfoByEmail compare stored values against this same form.
        byte[] sha2 = EncriptionUtils.sha256(password.getBytes());
        String hexPassword = ByteUtils.toHexString(sha2);

        try {
            JSONObject jParam = new JSONObject();
            // Unlike most calls, the user ID is sent as given rather than hashed. Lookups by
            // hashed ID must therefore rely on the server deriving the same hash.
            jParam.put("param0", userId);
            jParam.put("param1", email);
            jParam.put("param2", nickName);
            jParam.put("param3", name);
            jParam.put("param4", hexPassword);
            jParam.put("param5", snsType);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPost(HOST + URI_USER_NEW, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            JSONArray jResult = jRoot.getJSONArray("result");
            int length = jResult.length();

            // A single-entry result names the duplicate field (nickName, email or userId), and any
            // other single entry counts as success and yields 1. For example, ["email"] gives
            // ERROR_DUPLICATE_EMAIL, which is -2.
            if (length == 1) {
                String resultString = jResult.getString(0);
                if ("nickName".equals(resultString)) {
                    result = ERROR_DUPLICATE_NICKNAME;
                } else if ("email".equals(resultString)) {
                    result = ERROR_DUPLICATE_EMAIL;
                } else if ("userId".equals(resultString)) {
                    result = ERROR_DUPLICATE_USERID;
                } else {
                    result = 1;
                }
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 특정 사용자가 소유한 모바일 어플 개수 조회
     *
     * @param userID 모바일 어플 개수를 조회하고자 하는 사용자의 모바일 계정이 연동된 ID
     * @return
     */

    public int getAppCount(String userID) {
        // Returns 0 both when the user owns no apps and when the call fails, so callers cannot
        // tell these two cases apart.
        int count = 0;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        byte[] rawUserID = EncriptionUtils.md5(userID.getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", userHexID);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPost(HOST + URI_APP_COUNT, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            JSONArray jResult = jRoot.getJSONArray("result");

            int length = jResult.length();
            if (jResult.length() > 0) {
                // The count is taken from the first element of the result array. An empty array
                // leaves 0.
                count = jResult.getInt(0);
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * 특정 사용자가 소유한 모바일 어플 리스트 조회
     *
     * @param userID 모바일 어플 리스트를 조회하고자 하는 사용자의 모바일 계정이 연동된 ID
     * @param page   페이지 번호 (1부터 시작)
     * @param count  요청 개수
     * @param sort   정렬 방법
     *               1 : 최신 순 (기본값)
     *               2 : 시청횟수 순
     *               11 : 최신 순 역정렬
     *               12 : 시청횟수 순 역정렬
     * @return
     */

    public ArrayList<String> getAppList(String userID, int page, int count, int sort) {
        // Collects only the appId of each record, in the order the server sends them. Returns an
        // empty list on failure.
        ArrayList<String> appList = new ArrayList<String>();
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        byte[] rawUserID = EncriptionUtils.md5(userID.getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", userHexID);
            jParam.put("param1", page);
            jParam.put("param2", count);
            jParam.put("param3", sort);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPost(HOST + URI_APP_VIEW, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            JSONArray jResult = jRoot.getJSONArray("result");

            for (int i = 0, length = jResult.length(); i < length; i++) {
                JSONObject jUser = jResult.getJSONObject(i);
                appList.add(jUser.getString("appId"));
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appList;
    }

    /**
     * 유명인 순위 리스트 조회
     *
     * @param count        요청 개수
     * @return
     */

    public ArrayList<SPUser> getTopUsers(int count) {
        // Always requests page 1 with an empty param0. Applies the same state filter and the same
        // 1 + certState status as the other user lists.
        ArrayList<SPUser> userList = new ArrayList<SPUser>();
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", "");
            jParam.put("param1", 1);            //페이지 번호
            jParam.put("param2", count);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPost(HOST + URI_USER_VIEW_FAMOUS, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);


            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            // 사용자 정보 접근 시 결과값 처리
            JSONArray jResult = jRoot.getJSONArray("result");

            for (int i = 0, length = jResult.length(); i < length; i++) {
                JSONObject jUser = jResult.getJSONObject(i);
                if (jUser.getInt("state") != 0) {
                    int status = 1 + jUser.getInt("certState");
                    SPUser user = new SPUser(jUser.getString("snsId"), jUser.getString("email"), jUser.getString("userName"),
                            jUser.getString("nickName"), jUser.getInt("viewCount"), jUser.getInt("appCount"), "", 0, status, jUser.getInt("snsType"));
                    userList.add(user);
                }
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userList;
    }

    /**
     * 특정 클립 시청자 정보 리스트 조회
     *
     * @param clipID       클립 식별자
     * @param excludeUsers 제외할 사용자 리스트 (초기화 가능)
     * @param page         페이지 번호 (1부터 시작)
     * @param count        요청 개수
     * @param sort         정렬 방법
     *                     1 : 기본값
     *                     2 : 최신 시청순
     *                     3 : 시청 횟수순
     *                     11 : 기본값 역정렬
     *                     12 : 최신 시청순 역정렬
     *                     13 : 시청 횟수순 역정렬
     * @return
     */

    public ArrayList<SPUser> getUserListForVideo(String clipID, ArrayList<String> excludeUsers, int page, int count, int sort) {
        // Users in excludeUsers are hashed and sent as a comma-separated list. Returns an empty
        // list on failure or when the reply has no result.
        ArrayList<SPUser> userList = new ArrayList<SPUser>();
        LinkedHashMap<String, String> headers = getDefaultHeaders();


        StringBuilder param1 = new StringBuilder();
        if (excludeUsers != null) {
            for (String userId : excludeUsers) {
                byte[] rawUserID = EncriptionUtils.md5(userId.getBytes());
                String userHexID = ByteUtils.toHexString(rawUserID);
                param1.append(",");
                param1.append(userHexID);
            }
        }

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", clipID);
            // With no excluded users, or a null list, the literal "*" is sent for param1 instead
            // of an empty string.
            if (param1.length() > 0) {
                jParam.put("param1", param1.substring(1));
            } else {
                jParam.put("param1", "*");
            }
            jParam.put("param2", page);
            jParam.put("param3", count);
            jParam.put("param4", sort);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPost(HOST + URI_USER_VIEW_BY_CLIP, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            // 사용자 정보 접근 시 결과값 처리
            if ((jRoot != null && jRoot.has("result"))) {
                JSONArray jResult = jRoot.getJSONArray("result");
                for (int i = 0, length = jResult.length(); i < length; i++) {
                    JSONObject jUser = jResult.getJSONObject(i);
                    if (jUser.getInt("state") != 0) {
                        int status = 1 + jUser.getInt("certState");
                        SPUser user = new SPUser(jUser.getString("snsId"), jUser.getString("email"), jUser.getString("userName"),
                                jUser.getString("nickName"), jUser.getInt("viewCount"), jUser.getInt("appCount"), "", 0, status, jUser.getInt("snsType"));
                        userList.add(user);
                    }
                }
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userList;
    }

    /**
     * 클립 신규 등록
     *
     * @param userID 사용자 ID (연동 후 모바일에서는 자사 id가 계정이 됨)
     * @param clipID 클립 식별자
     * @return
     */

    public int addClipNew(String userID, String clipID) {
        // Returns the server's numeric code field, or ERROR_SERVER when the request or the parse
        // fails.
        int result = ERROR_SERVER;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        byte[] rawUserID = EncriptionUtils.md5(userID.getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", userHexID);
            jParam.put("param1", clipID);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPost(HOST + URI_CLIP_NEW, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);
            result = jRoot.getInt("code");

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 특정 클립 시청자 수 조회
     *
     * @param clipID 시청자 수를 알고자 하는 클립 식별자
     * @return
     */

    public int getUserCountForVideo(String clipID) {
        // The clip ID is sent unhashed. The count is the first element of the result array, and
        // the method returns 0 for an empty array or any failure.
        int count = 0;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", clipID);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPost(HOST + URI_CLIP_USER_COUNT, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            JSONArray jResult = jRoot.getJSONArray("result");

            int length = jResult.length();
            if (jResult.length() > 0) {
                count = jResult.getInt(0);
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * 추천 모바일 어플 리스트 조회
     *
     * @param page  페이지 번호 (1부터 시작)
     * @param count 요청 개수
     * @return
     */

    public ArrayList<SPAppInfo> getRecommendedApp(int page, int count) {
        // page and count become path segments after the app list URL. For example, page 1 with
        // count 10 ends the URL in /1/10.
        ArrayList<SPAppInfo> result = new ArrayList<SPAppInfo>();
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        try {
            InputStream is = HttpUtils.requestGet(URI_RECOMMENDED_APP_LIST + "/" + page + "/" + count, headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();

            JSONObject jRoot = new JSONObject(readLine);
            JSONArray jList = jRoot.getJSONArray("list");

            for (int i = 0, length = jList.length(); i < length; i++) {
                JSONObject jItem = jList.getJSONObject(i);
                // registerCode is used as the app ID. downlink and statisticsPath are passed
                // unchanged into SPAppInfo.
                String id = jItem.getString("registerCode");
                String name = jItem.getString("name");
                String developer = jItem.getString("production");
                String description = jItem.getString("description");
                String icon = jItem.getString("image");
                String link = jItem.getString("downlink");
                String statisticsPath = jItem.getString("statisticsPath");

                SPAppInfo app = new SPAppInfo(id, name, developer, description, icon, link, statisticsPath);
                result.add(app);
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 추천 VOD 리스트 조회
     *
     * @param page  페이지 번호 (1부터 시작)
     * @param count 요청 개수
     * @return
     */

    public ArrayList<SPVideoInfo> getRecommendedVideo(int page, int count) {
        ArrayList<SPVideoInfo> result = new ArrayList<SPVideoInfo>();
        LinkedHashMap<String, String> headers = getDefaultHeaders();


        try {
            // Built like getRecommendedApp: page then count are appended as path segments.
            InputStream is = HttpUtils.requestGet(URI_RECOMMENDED_VIDEO_LIST + "/" + page + "/" + count, headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();

            JSONObject jRoot = new JSONObject(readLine);
            JSONArray jList = jRoot.getJSONArray("list");

            String code = null;
            for (int i = 0, length = jList.length(); i < length; i++) {
                JSONObject jItem = jList.getJSONObject(i);
                // The link field serves as the video ID for recommended items, not a drmCode as in
                // the other lists.
                String id = jItem.getString("link");   //추천 vod 사용
                String name = jItem.getString("title");
                String imgThumb = jItem.getString("thumbnail");
                String imgPreview = jItem.getString("img480_153");
                int viewerCount = jItem.getInt("watcherCount");
                int duration = jItem.getInt("runtime");
                int price = jItem.getInt("price");
                String genre = null;
                String actor = null;
                String episode = null;
                if (jItem.has("code"))
                    code = jItem.getString("code");
                int releaseDate = 0;

                // Positions five to seven carry genre, actor and episode, all null here. Frequency
                // and release date are 0, and the trailing type string is empty.
                SPVideoInfo video = new SPVideoInfo(id, name, imgThumb, imgPreview, genre, actor, episode, code, viewerCount, duration, price, 0, releaseDate, "");
                result.add(video);
            }

            br.close();
            isr.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (HttpUtils.BadStatusException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Lists a program's episodes, passing offset, limit and order as path segments. Each item's ID
     * is the drmCode of its first device entry, and both image slots receive thumbUrl. Returns
     * whatever was parsed before any failure.
     */
    public ArrayList<SPVideoInfo> getEpisodeList(String programId, int offset, int limit, String order) {

        ArrayList<SPVideoInfo> result = new ArrayList<SPVideoInfo>();
        LinkedHashMap<String, String> headers = getDefaultHeaders();
        // Null is passed as the header map. getDefaultHeaders is still called just before, so
        // X_CJSP is refreshed anyway.
        headers = null;

        try {

            InputStream is = HttpUtils.requestGet(URI_VIDEO_EPISODE_LIST + "/" + programId + "/" + offset + "/" + limit + "/" + order + "/?out=json", headers, 0);

            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();

            JSONObject jRoot = new JSONObject(readLine);
            JSONArray jList = jRoot.getJSONArray("episode");

            String code = null;
            for (int i = 0, length = jList.length(); i < length; i++) {
                JSONObject jItem = jList.getJSONObject(i);
                String name = jItem.getString("title");
                String imgThumb = jItem.getString("thumbUrl");
                String imgPreview = jItem.getString("thumbUrl");
                String synop = jItem.getString("synop");
                int frequency = jItem.getInt("frequency");
                int viewerCount = jItem.getInt("watchCount");
                int duration = jItem.getInt("runtime");
                int price = jItem.getInt("price");
                // broadDt is read as an int and passed as the release date.
                int releaseDate = jItem.getInt("broadDt");
                // An item without a device array, or with an empty one, throws here. That ends the
                // loop, and the items collected so far are returned.
                JSONArray drmCode = jItem.getJSONArray("device");
                JSONObject jObject = drmCode.getJSONObject(0);
                String id = jObject.getString("drmCode");
                String genre = null;
                String actor = null;
                if (jItem.has("code"))
                    code = jItem.getString("code");
                SPVideoInfo video = new SPVideoInfo(id, name, imgThumb, imgPreview, synop, genre, actor, code, viewerCount, duration, price, frequency, releaseDate, "");
                result.add(video);

            }

            br.close();
            isr.close();
            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }


    /**
     * Same shape as getEpisodeList, but reads the shortClip array from the short clip list
     * endpoint.
     */
    public ArrayList<SPVideoInfo> getClipList(String programId, int offset, int limit, String order) {

        ArrayList<SPVideoInfo> result = new ArrayList<SPVideoInfo>();
        LinkedHashMap<String, String> headers = getDefaultHeaders();
        headers = null;
        try {

            // Path order matches the episode list: program ID, offset, limit, order, then
            // out=json.
            InputStream is = HttpUtils.requestGet(URI_VIDEO_CLIP_LIST + "/" + programId + "/" + offset + "/" + limit + "/" + order + "/?out=json", headers, 0);

            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();

            JSONObject jRoot = new JSONObject(readLine);
            JSONArray jList = jRoot.getJSONArray("shortClip");

            String code = null;
            for (int i = 0, length = jList.length(); i < length; i++) {
                JSONObject jItem = jList.getJSONObject(i);
                String name = jItem.getString("title");
                String imgThumb = jItem.getString("thumbUrl");
                String imgPreview = jItem.getString("thumbUrl");
                String synop = jItem.getString("synop");
                int viewerCount = jItem.getInt("watchCount");
                int duration = jItem.getInt("runtime");
                int price = jItem.getInt("price");
                int frequency = jItem.getInt("frequency");
                int releaseDate = jItem.getInt("broadDt");
                JSONArray drmCode = jItem.getJSONArray("device");
                JSONObject jObject = drmCode.getJSONObject(0);
                String id = jObject.getString("drmCode");
                String genre = null;
                String actor = null;
                if (jItem.has("code"))
                    code = jItem.getString("code");
                SPVideoInfo video = new SPVideoInfo(id, name, imgThumb, imgPreview, synop, genre, actor, code, viewerCount, duration, price, frequency, releaseDate, "");
                result.add(video);
            }

            br.close();
            isr.close();
            is.close();

        } catch (Exception e) {
            e.printStackTrace();

        }
        return result;

    }


    /**
     * VOD 통합 검색
     *
     * @param pg_nm 검색어
     * @param order 정렬기준 (NEW - 최신순 / VOD - 무료제공작품 우선 / POPULAR - 인기순)
     * @param pnumber 페이지 번호
     * @param cnumber 전송받을 결과 개수
     * @return
     */

    public ArrayList<SPVideoInfo> getVODListSearch(String pg_nm, int pnumber, int cnumber, String order) {

        // Returns null, not an empty list, when the search term is null. Otherwise it returns an
        // empty or partly filled list on failure.
        ArrayList<SPVideoInfo> result = new ArrayList<SPVideoInfo>();

        String code;
        if (pg_nm == null)
            return (result = null);

        // The single-argument URLEncoder.encode uses the platform default charset and turns spaces
        // into +.
        code = URLEncoder.encode(pg_nm);

        LinkedHashMap<String, String> headers = getDefaultHeaders();
        headers = null;
        try {
            // Path order: the encoded term, the fixed ALL segment, order, page number, then result
            // count.
            InputStream is = HttpUtils.requestGet(URI_VIDEO_SEARCH_LIST + "/" + code + "/ALL/" + order + "/" + pnumber + "/" + cnumber + "/?out=json", headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);
            JSONArray jList = jRoot.getJSONArray("search");

            String code1 = null;
            for (int i = 0, length = jList.length(); i < length; i++) {
                JSONObject jItem = jList.getJSONObject(i);
                String name = jItem.getString("title");
                String imgThumb = jItem.getString("thumbUrl");
                String imgPreview = jItem.getString("thumbUrl");
                String synop = jItem.getString("synop");
                int viewerCount = jItem.getInt("watchCount");
                int duration = jItem.getInt("runtime");
                int price = jItem.getInt("price");
                int frequency = jItem.getInt("frequency");
                int releaseDate = jItem.getInt("broadDt");
                String genre = null;
                String actor = null;
                // vodType is read only by this method and passed as the last constructor argument.
                // The other builders pass an empty string there.
                String vodtype = jItem.getString("vodType");
                JSONArray drmCode = jItem.getJSONArray("device");
                JSONObject jObject = drmCode.getJSONObject(0);
                String id = jObject.getString("drmCode");
                if (jItem.has("code"))
                    code1 = jItem.getString("code");
                SPVideoInfo video = new SPVideoInfo(id, name, imgThumb, imgPreview, synop, genre, actor, code1, viewerCount, duration, price, frequency, releaseDate, vodtype);
                result.add(video);
            }

            br.close();
            isr.close();
            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Checks a password against the stored record. The user is fetched by hashed ID, and its
     * passwd field is compared with the hex SHA-256 of pwd. Returns 1 on a match, 0 on a mismatch,
     * and -1 when no user comes back or the call fails. Exceptions here are dropped without
     * printing.
     */
    public int checkPassword(String userID, String pwd) {
        LinkedHashMap<String, String> headers = getDefaultHeaders();
        int result;
        byte[] rawUserID = EncriptionUtils.md5(userID.getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        byte[] sha2 = EncriptionUtils.sha256(pwd.getBytes());
        String hexPassword = ByteUtils.toHexString(sha2);

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", userHexID);
            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");
            // Uses the same endpoint and body as getUserInfo(String), but only the passwd field of
            // the first record matters.
            InputStream is = HttpUtils.requestPost(HOST + URI_USER_INFO, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            // 사용자 정보 접근 시 결과값 처리
            JSONArray jResult = jRoot.getJSONArray("result");

            int length = jResult.length();

            if (length > 0) {
                JSONObject jUser = jResult.getJSONObject(0);
                String password = jUser.getString("passwd");
                // This is an exact string comparison, so the stored hash must use the same hex
                // letter case that ByteUtils.toHexString produces.
                result = (hexPassword.equals(password)) ? 1 : 0;
                return result;
            }
            br.close();
            isr.close();
            is.close();
        } catch (IOException e) {
        } catch (HttpUtils.BadStatusException e) {
        } catch (JSONException e) {
        }
        
        return -1;
    }

    /**
     * Performs the same check as checkPassword but looks the user up by the plain email address.
     * Returns 1 on a match, 0 on a mismatch, and -1 for no record or any failure.
     */
    public int getUserInfoByEmail(String eMail, String pwd){
        LinkedHashMap<String, String> headers = getDefaultHeaders();
        int result;


        byte[] sha2 = EncriptionUtils.sha256(pwd.getBytes());
        String hexPassword = ByteUtils.toHexString(sha2);


        try {
            JSONObject jParam = new JSONObject();
            // The email is sent as given, not hashed, unlike the ID-based lookups.
            jParam.put("param0", eMail);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPost(HOST + URI_USER_INFO_BYEMAIL, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);
            // 사용자 정보 접근 시 결과값 처리
            JSONArray jResult = jRoot.getJSONArray("result");

            int length = jResult.length();

            if (length > 0) {
                JSONObject jUser = jResult.getJSONObject(0);
                String password = jUser.getString("passwd");
                result = (hexPassword.equals(password)) ? 1 : 0;
                return result;
            }


            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;


    }

    /**
     * 책갈피 별칭 변경
     *
     * @param userId      별칭을 변경할 사용자 ID
     * @param nickName    변경할 별칭
     * @return
     */

    public int changedUsernickName(String userId, String nickName) {
        // Maps code "100" to 1 and code "500" to -1. Any other code, or a failure, leaves 0.
        int result = 0;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        byte[] rawUserID = EncriptionUtils.md5(userId.getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", userHexID);
            jParam.put("param1", nickName);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            // Profile changes use PUT through HttpUtils.requestPut with the same JSON body
            // convention as the POST calls.
            InputStream is = HttpUtils.requestPut(HOST + URI_USER_INFO_NICKNAME, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);


            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            String code = jRoot.getString("code");

            if(code.equals("100")){
                result = 1;
            }
            else if(code.equals("500")){
                result = -1;
            }
            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 책갈피 비밀번호(passwd) 변경
     *
     * @param userId    비밀번호를 변경할 사용자 ID
     * @param passwd    변경할 비밀번호
     * @return
     */

    public int changedUserPasswd(String userId, String passwd) {
        // Sends the new password as hex SHA-256, the form checkPassword later compares against.
        // Maps code 100 to 1 and code 500 to -1; anything else, or a failure, gives 0.
        int result = 0;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        byte[] rawUserID = EncriptionUtils.md5(userId.getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        byte[] sha2 = EncriptionUtils.sha256(passwd.getBytes());
        String hexPassword = ByteUtils.toHexString(sha2);

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", userHexID);
            jParam.put("param1", hexPassword);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPut(HOST + URI_USER_INFO_PASSWD, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);


            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            String code = jRoot.getString("code");
            // Prints the whole parsed reply to standard output.
            System.out.println(jRoot);

            if(code.equals("100")){
                result = 1;
            }
            else if(code.equals("500")){
                result = -1;
            }

            br.close();
            isr.close();
            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 책갈피 이메일 변경
     *
     * @param userId      사용자 ID
     * @param email       변경할 이메일
     * @return
     */

    public int changeUserEmail(String userId, String email) {
        // Code 100 gives 1 and code 500 gives -2, the same value as ERROR_DUPLICATE_EMAIL. Any
        // other code, or a failure, gives 0.
        int result = 0;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        byte[] rawUserID = EncriptionUtils.md5(userId.getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", userHexID);
            jParam.put("param1", email);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPut(HOST + URI_USER_INFO_EMAIL, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);


            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            String code = jRoot.getString("code");

            if(code.equals("100")){
                result = 1;
            }
            else if(code.equals("500")){
                result = -2;
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * SNS 아이디 변경
     *
     * @param email       사용자 이메일
     * @param userId      변경할 사용자 아이디
     * @param snsType     sns 유형
     * @return
     */

    public int changeUserId(String email, String userId, int snsType, int state) {
        int result = 0;
        LinkedHashMap<String, String> headers = getDefaultHeaders();
        byte[] rawUserID = EncriptionUtils.md5(userId.getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        try {
            JSONObject jParam = new JSONObject();
            // The email and the new ID are both sent as given, and param3 is always sent as 1.
            jParam.put("param0", email);
            jParam.put("param1", userId);
            jParam.put("param2", snsType);
            jParam.put("param3", 1);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPut(HOST + URI_USER_INFO_USERID, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);


            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            String code = jRoot.getString("code");

            // Code 100 gives 1 and code 500 gives -2. Any other code, or a failure, gives 0.
            if(code.equals("100")){
                result = 1;
            }
            else if(code.equals("500")){
                result = -2;
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 책갈피 회원 상태 변경
     *
     * @param userId      변경할 사용자 아이디
     * @param state       변경할 상태 값
     * @return
     */

    public int deleteForUser(String userId, int state) {
        int result = 1;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        byte[] rawUserID = EncriptionUtils.md5(userId.getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", userHexID);
            // state is passed through unchanged as param1. The server interprets it.
            jParam.put("param1", state);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPut(HOST + URI_USER_DELETE, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);


            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            String code = jRoot.getString("code");

            if(code.equals("100")){
                result = 1;
            }
            else if(code.equals("500")){
                // Code 500 yields -3, which is the same value as ERROR_SERVER.
                result = -3;
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 사용자별 최근 시청 클립 조회
     *
     * @param userIds 조회할 사용자 ID 목록
     * @return
     */

    public ArrayList<SPUser> getUserClipViewRecent(ArrayList<String> userIds) {
        // Returns each listed user's most recent clip as an SPUser that carries the clip ID and
        // update time instead of profile data.
        ArrayList<SPUser> userList = new ArrayList<SPUser>();
        // The early return for an empty list guarantees param0 has a leading comma for
        // substring(1) to drop.
        if (userIds.size() < 1) {
            return userList;
        }

        LinkedHashMap<String, String> headers = getDefaultHeaders();

        StringBuilder param0 = new StringBuilder();
        for (String userId : userIds) {
            byte[] rawUserID = EncriptionUtils.md5(userId.getBytes());
            String userHexID = ByteUtils.toHexString(rawUserID);
            param0.append(",");
            param0.append(userHexID);
        }

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", param0.substring(1));
            // param1 is always sent as 1.
            jParam.put("param1", 1);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPost(HOST + URI_CLIP_VIEW_RECENT, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            JSONArray jResult = jRoot.getJSONArray("result");

            for (int i = 0, length = jResult.length(); i < length; i++) {
                JSONObject jUser = jResult.getJSONObject(i);
                String userID = jUser.getString("snsId");
                String stringDate = jUser.getString("updDate");
                String videoID = jUser.getString("clipId");
                long date = SPVideo.stringToTimeMillis(stringDate);
                // Negative times from SPVideo.stringToTimeMillis are clamped to 0, so every SPUser
                // built here gets a non-negative date.
                if (date < 0) {
                    date = 0;
                }

                // Fixed values fill the rest: empty email, name and nickname, view count 0, app
                // count 1, status 1 and snsType -1.
                SPUser user = new SPUser(userID, "", "", "", 0, 1, videoID, date, 1, -1);
                userList.add(user);
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return userList;
    }

    //특정 사용자가 소유한 클립 리스트 조회
    public ArrayList<SPVideo> getVideoListForUser(String userId, int page, int count, int sort) {
        // Each record becomes an SPVideo built from its clip ID, view count and registration time.
        // Negative times are clamped to 0. Returns what was parsed before any failure.
        ArrayList<SPVideo> list = new ArrayList<SPVideo>();
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        byte[] rawUserID = EncriptionUtils.md5(userId.getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", userHexID);
            // page, count and sort are sent unchecked as param1 to param3.
            jParam.put("param1", page);
            jParam.put("param2", count);
            jParam.put("param3", sort);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPost(HOST + URI_CLIP_VIEW, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            JSONArray jResult = jRoot.getJSONArray("result");

            for (int i = 0, length = jResult.length(); i < length; i++) {
                JSONObject jUser = jResult.getJSONObject(i);
                String stringDate = jUser.getString("regDate");
                long date = SPVideo.stringToTimeMillis(stringDate);
                if (date < 0) {
                    date = 0;
                }

                SPVideo video = new SPVideo(
                        jUser.getString("clipId"),
                        jUser.getInt("viewCount"),
                        date
                );

                list.add(video);
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * 클립 삭제
     *
     * @param userId      클립 삭제할 사용자 아이디
     * @param clipId      삭제할 클립의 key값
     *
     * @return
     */

    public int deleteForVideoList(String userId, String clipId) {
        int result = 1;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        byte[] rawUserID = EncriptionUtils.md5(userId.getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", userHexID);
            jParam.put("param1", clipId);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            // A DELETE request carrying a JSON body of the hashed user ID and the clip ID.
            InputStream is = HttpUtils.requestDelete(HOST + URI_CLIP_INFO, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);


            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            String code = jRoot.getString("code");

            if(code.equals("100")){
                result = 1;

            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 로그인 사용자의 인증 상태(certState) 변경
     *
     * @param certi
     * @return
     */

    public int changeUserCretState(int certi) {
        // Targets the logged-in user. getLoginInfo must return a user, because its ID is read
        // before the try block and any exception there reaches the caller. Code 100 gives 0, code
        // 500 gives -5, and anything else gives 0.
        int result = 0;
        LinkedHashMap<String, String> headers = getDefaultHeaders();
        SmartPlatform smartPlatform = SmartPlatform.get();

        SPUser userDetail = smartPlatform.getLoginInfo();
        byte[] rawUserID = EncriptionUtils.md5(userDetail.getId().getBytes());
        String userHexID = ByteUtils.toHexString(rawUserID);

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", userHexID);
            jParam.put("param1", certi);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPut(HOST + URI_USER_INFO_CERTSTATE, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);
            String code = jRoot.getString("code");

            if(code.equals("100")){
                result = 0;

            }
            else if(code.equals("500")){
                result = -5;
            }

            br.close();
            isr.close();
            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 특정 클립 정보 조회
     *
     * @param clipId VOD ID
     * @return
     */
    public SPVideoInfo getVideoInfo(String clipId) {
        // Returns null for a null or empty ID without sending any request.
        SPVideoInfo video = null;
        if (clipId == null || clipId.length() == 0) {
            return video;
        }

        LinkedHashMap<String, String> headers = getDefaultHeaders();

        // A leading C marks a live ID. getLiveInfo and getVodInfo read different field sets from
        // the reply's info object.
        if(clipId.charAt(0) == 'C') {
            video = getLiveInfo(clipId, video, headers);
        }
        else {
            video = getVodInfo(clipId, video, headers);
        }

        return video;
    }

    /**
     * 라이브 ID 에 대한 상세 정보 조회
     * @param clipId
     * @param video
     * @param headers
     * @return
     */
    private SPVideoInfo getLiveInfo(String clipId, SPVideoInfo video, LinkedHashMap<String, String> headers) {
        // The video argument is only the value returned on failure; getVideoInfo passes null. The
        // headers come from getVideoInfo and are not rebuilt here.
        String url;
        url = String.format(URI_VIDEO_INFO_LIVE, clipId);
        try {
            InputStream is = HttpUtils.requestGet(url, headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();

            JSONObject jRoot = new JSONObject(readLine);
            JSONObject jItem = jRoot.getJSONObject("info");
            String id = clipId;
            String name = jItem.getString("programName");
            String imgThumb = jItem.getString("thumbnail");
            String imgPreview = "";
            String synop = jItem.getString("synop");
            String genre = jItem.getString("cateName");
            String actor = jItem.getString("actor");
            // A JSON null actor reads back as the text "null" through getString and is replaced
            // with an empty string.
            if("null".equals(actor)){
                actor = "";
            }
            // Duration in seconds, computed from the program's end and start stamps. For example,
            // stamps that differ by 30 minutes give 1,800,000 ms, which becomes 1800.
            int duration = (int)((timeToLong(jItem.getLong("endDt")) - timeToLong(jItem.getLong("startDt")))/1000);
            int price = 0;
            int releaseDate = jItem.getInt("broadDt");
            int frequency = 0;

            // Checking the text form first avoids getInt failing on a JSON null. Such values
            // default to 0.
            if(!"null".equals(jItem.getString("frequency"))){
                frequency = jItem.getInt("frequency");
            }

            // "code" 는 없을 수 있으므로 has 로 확인 후 get 수행
            String code = null;
            // Unlike the VOD path, a missing code field is allowed here and leaves code null.
            if(jItem.has("code")) {
                code = jItem.getString("code");
            }

            int viewerCount = 0;
            // watchCount uses the same text check, so a null viewer count becomes 0.
            if(!"null".equals(jItem.getString("watchCount"))){
                viewerCount = jItem.getInt("watchCount");
            }

            video = new SPVideoInfo(id, name, imgThumb, imgPreview, synop, genre, actor, code, viewerCount, duration, price, frequency, releaseDate, "");

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return video;
    }

    /**
     * Converts a number whose decimal digits read yyyyMMddHHmmss into epoch milliseconds in the
     * device's default time zone. It uses the Date constructor that takes year minus 1900 and a
     * zero-based month. Integer division peels off the fields: d / 10^10 keeps the first four
     * digits, (d / 10^8) % 100 the next two, and so on down to d % 100 for seconds. An input of 0
     * returns 0.
     */
    private long timeToLong(long d) {
        long result = 0;
        Date date;

        if (d != 0) {

            int year = (int) (d / 10000000000l) - 1900;
            int month = (int) ((d / 100000000) % 100) - 1;
            int day = (int) ((d / 1000000) % 100);
            int hour = (int) ((d / 10000) % 100);
            int min = (int) ((d / 100) % 100);
            int sec = (int) (d % 100);

            date = new Date(year, month, day, hour, min, sec);
            result = date.getTime();
        }
        return result;
    }

    /**
     * VOD ID 에 대한 상세 정보 조회
     * @param clipId
     * @param video
     * @param headers
     * @return
     */
    private SPVideoInfo getVodInfo(String clipId, SPVideoInfo video, LinkedHashMap<String, String> headers) {
        // Same contract as getLiveInfo, but for replay IDs. runtime, price and frequency go
        // through the "null" text check before getInt.
        String url;
        url = String.format(URI_VIDEO_INFO, clipId);
        try {
            InputStream is = HttpUtils.requestGet(url, headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();

            JSONObject jRoot = new JSONObject(readLine);
            JSONObject jItem = jRoot.getJSONObject("info");
            String id = clipId;
            String name = jItem.getString("title");
            String imgThumb = jItem.getString("thumbnail");
            String imgPreview = "";
            String synop = jItem.getString("synop");
            String genre = jItem.getString("genre");
            String actor = jItem.getString("actor");
            int duration = 0;
            if (!"null".equals(jItem.getString("runtime"))) {
                duration = jItem.getInt("runtime");
            }
            int price = 0;
            if (!"null".equals(jItem.getString("price"))) {
                price = jItem.getInt("price");
            }
            int releaseDate = jItem.getInt("broadDt");
            int frequency = 0;
            if (!"null".equals(jItem.getString("frequency"))) {
                frequency = jItem.getInt("frequency");
            }

            // "code" 값이 "null" 이면 null 로 둔다
            String code = null;
            // code is compared as text, so a JSON null leaves code as null. A missing field throws
            // instead, and the starting value is returned.
            if (!"null".equals(jItem.getString("code"))) {
                code = jItem.getString("code");
            }

            // watchCount is read with getInt directly, without the null text check used for the
            // other numbers.
            int viewerCount = jItem.getInt("watchCount");

            video = new SPVideoInfo(id, name, imgThumb, imgPreview, synop, genre, actor, code, viewerCount, duration, price, frequency, releaseDate, "");

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return video;
    }

    public ArrayList<SPVideoInfo> getRelatedVideo(String clipId, int page, int count) {
        // Returns an empty list for a null or empty clip ID without sending any request.
        ArrayList<SPVideoInfo> list = new ArrayList<SPVideoInfo>();
        if (clipId == null || clipId.length() == 0) {
            return list;
        }

        LinkedHashMap<String, String> headers = getDefaultHeaders();
        SmartPlatform smartPlatform = SmartPlatform.get();
        // The app ID from settings fills the appkey query parameter in both URL forms.
        String appID = smartPlatform.getSettings().getAppID();

        String url = null;

        try {
            // 라이브 클립 체크
            if(clipId.charAt(0) == 'C') {
                // '/' 로 구분된 세 부분 중 두 번째 값을 사용
                String[] urlInfo = clipId.split("/");
                // A live ID must split into exactly three slash-separated parts, and the middle
                // one is used. For example, "Cx/p1/z" uses "p1".
                if(urlInfo.length == 3) {
                    url = String.format(URI_RELATED_VIDEO_LIVE, urlInfo[1], page, count, appID);
                }
            }
            else {
                // 다시보기 코드 사용
                url = String.format(URI_RELATED_VIDEO, clipId, page, count, appID);
            }

            InputStream is = HttpUtils.requestGet(url, headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();

            JSONObject jRoot = new JSONObject(readLine);
            JSONArray jList = jRoot.getJSONArray("list");

            String code = null;
            for (int i = 0, length = jList.length(); i < length; i++) {
                JSONObject jItem = jList.getJSONObject(i);
                // drmCode is the related item's ID, and thumbnail fills both image slots.
                String id = jItem.getString("drmCode");
                String name = jItem.getString("title");
                String imgThumb = jItem.getString("thumbnail");
                String imgPreview = jItem.getString("thumbnail");
                String synop = jItem.getString("synop");
                int duration = jItem.getInt("runtime");
                int price = jItem.getInt("price");
                int frequency;
                // org.json's JSONObject.NULL reports itself equal to null, so a JSON null
                // frequency becomes 0 instead of making getInt throw.
                if (jItem.get("frequency").equals(null))
                    frequency = 0;
                else frequency = jItem.getInt("frequency");
                int viewerCount = jItem.getInt("watchCount");
                int releaseDate = jItem.getInt("broadDt");
                String genre = null;
                String actor = null;

                // "code" 는 없을 수 있으므로 has 로 확인 후 get 수행
                if(jItem.has("code")) {
                    code = jItem.getString("code");
                }
                SPVideoInfo video = new SPVideoInfo(id, name, imgThumb, imgPreview, synop, genre, actor, code, viewerCount, duration, price, frequency, releaseDate, "");
                list.add(video);
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * 특정 클립 재생 주소 조회
     *
     * @param clipID 재생할 클립 식별자
     * @return
     */
    public String getVodUrl(String clipID) {
        // Returns the first response line verbatim without parsing it. Returns null for a null or
        // empty clip ID, or on failure. The content key goes into the path, so it must already be
        // set in SmartPlatform.
        String result = null;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        try {
            if (clipID != null && clipID.length() >= 1) {
                SmartPlatform smartPlatform = SmartPlatform.get();
                String userKey = smartPlatform.getContentKey();

                InputStream is = HttpUtils.requestGet(String.format(URI_PLAY_SOURCE, clipID, userKey), headers, 0);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);

                result = br.readLine();

                br.close();
                isr.close();
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only channelCode is checked. programCode is formatted in as given, and String.format writes
     * a null as the text null. Returns the first response line, or null.
     */
    public String getLiveUrl(String channelCode, String programCode) {
        String result = null;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        try {
            if (channelCode != null && channelCode.length() >= 1) {
                SmartPlatform smartPlatform = SmartPlatform.get();
                String userKey = smartPlatform.getContentKey();

                InputStream is = HttpUtils.requestGet(String.format(URI_PLAY_SOURCE_LIVE, channelCode, programCode, userKey), headers, 0);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);

                result = br.readLine();

                br.close();
                isr.close();
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a channel's program start times for today, padded so the list brackets the whole day.
     * If today's first program starts after the current time, the previous day's last program is
     * prepended. The next day's first program is always appended as an end marker. Returns null
     * for an empty channel code, and on failure returns the programs collected so far.
     */
    public ArrayList<SPChannelManager.Program> getChannelSchedule(String channelCode) {
        ArrayList<SPChannelManager.Program> list = null;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        try {
            if (channelCode != null && channelCode.length() >= 1) {
                list = new ArrayList<SPChannelManager.Program>();
                // GMT+9 is used both to build the requested day and to compare the current time
                // with the first start.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+9:00"));
                LinkedHashMap<String, String> post = new LinkedHashMap<String, String>();
                post.put("code", channelCode);
                // The day key has the form yyyyMMdd. One is added to the month because
                // Calendar.MONTH counts from 0.
                String date = String.format("%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                post.put("time", date);

                // Posts a form map through the map overload of requestPost, not a JSON entity.
                InputStream is = HttpUtils.requestPost(URI_CHANNEL_SCHEDULE, headers, post, 0);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);

                String readLine = br.readLine();

                JSONObject jRoot = new JSONObject(readLine);
                JSONObject jObject = jRoot.getJSONObject("schedule");
                JSONArray jList = jObject.getJSONArray("record");

                long start;
                String programCode;
                int length = jList.length();
                boolean shouldReadMore = false;
                for (int i = 0; i < length; i++) {
                    JSONObject jItem = jList.getJSONObject(i);

                    start = SPChannelManager.stringToTimeMillis(jItem.getString("broad_st_dt"));
                    programCode = jItem.getString("pgm_cd");

                    SPChannelManager.Program program = new SPChannelManager.Program(start, programCode);
                    list.add(program);
                    // Only the first record decides whether the previous day is needed. If now is
                    // earlier than its start, the program on air now began on the previous day.
                    if (i == 0) {
                        if (calendar.getTimeInMillis() < start) {
                            shouldReadMore = true;
                        }
                    }
                }

                br.close();
                isr.close();
                is.close();

                if (shouldReadMore) {
                    // Calendar is lenient by default, so day 0 rolls back to the last day of the
                    // previous month.
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
                    date = String.format("%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                    post.put("time", date);

                    is = HttpUtils.requestPost(URI_CHANNEL_SCHEDULE, headers, post, 0);
                    isr = new InputStreamReader(is);
                    br = new BufferedReader(isr);

                    readLine = br.readLine();

                    jRoot = new JSONObject(readLine);
                    jObject = jRoot.getJSONObject("schedule");
                    jList = jObject.getJSONArray("record");

                    length = jList.length();
                    if (length > 0) {
                        // Only the previous day's last program is kept. It is inserted at index 0
                        // so the list stays ordered by start time.
                        JSONObject jItem = jList.getJSONObject(length - 1);

                        start = SPChannelManager.stringToTimeMillis(jItem.getString("broad_st_dt"));
                        programCode = jItem.getString("pgm_cd");

                        SPChannelManager.Program program = new SPChannelManager.Program(start, programCode);
                        list.add(0, program);
                    }

                    br.close();
                    isr.close();
                    is.close();
                }

                // The calendar may already be one day back, so it moves forward two days in that
                // case and one day otherwise. Either way it lands on the next day.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + (shouldReadMore ? 2 : 1));
                date = String.format("%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                post.put("time", date);

                is = HttpUtils.requestPost(URI_CHANNEL_SCHEDULE, headers, post, 0);
                isr = new InputStreamReader(is);
                br = new BufferedReader(isr);

                readLine = br.readLine();

                jRoot = new JSONObject(readLine);
                jObject = jRoot.getJSONObject("schedule");
                jList = jObject.getJSONArray("record");

                if (jList.length() > 0) {
                    // Only the next day's first program is appended, which gives an end time for
                    // today's last entry.
                    JSONObject jItem = jList.getJSONObject(0);

                    start = SPChannelManager.stringToTimeMillis(jItem.getString("broad_st_dt"));
                    programCode = jItem.getString("pgm_cd");

                    SPChannelManager.Program program = new SPChannelManager.Program(start, programCode);
                    list.add(program);
                }

                br.close();
                isr.close();
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Here list is a single object, not an array as in getRecommendedApp. The appID argument is
     * used as the ID instead of registerCode. Returns null on failure.
     */
    public SPAppInfo getAppInfo(String appID) {
        SPAppInfo app = null;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        try {
            InputStream is = HttpUtils.requestGet(URI_APP_INFO + "/" + appID, headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            JSONObject jItem = jRoot.getJSONObject("list");

            String id = appID;
            String name = jItem.getString("name");
            String developer = jItem.getString("production");
            String description = jItem.getString("description");
            String icon = jItem.getString("image");
            String link = jItem.getString("downlink");
            String statisticsPath = jItem.getString("statisticsPath");

            app = new SPAppInfo(id, name, developer, description, icon, link, statisticsPath);

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return app;
    }

    /**
     * Actors become a String array, left null when the array is empty. broadDt is kept as text
     * here, unlike the int release dates elsewhere. Returns null on failure.
     */
    public SPProgramInfo getProgramInfo(String programID) {
        SPProgramInfo program = null;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        try {
            InputStream is = HttpUtils.requestGet(String.format(URI_PROGRAM_INFO, programID), headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            JSONObject jItem = jRoot.getJSONObject("program");

            String programImage = jItem.getString("programImage");
            String channelName = jItem.getString("channelName");
            String programName = jItem.getString("programName");
            String broadDt = jItem.getString("broadDt");
            String []actors = null;

            JSONArray ja = jItem.getJSONArray("actor");
            if(ja != null && ja.length() > 0){
                actors = new String[ja.length()];
                for (int y = 0; y < ja.length(); y++) {
                    actors[y] = (String)ja.getString(y);
                }
            }
            program = new SPProgramInfo(programID, programImage, channelName, programName, broadDt, actors );

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return program;
    }

    /**
     * Returns only the first search hit. Returns null for a null name, when there are no hits, or
     * on failure.
     */
    public SPProgram getProgramSearch(String programName) {
        SPProgram program = null;
        String pgmName = null;

        if (programName == null)
            return program;

        // Encoded with the platform default charset, as in getVODListSearch.
        pgmName = URLEncoder.encode(programName);
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        try {
            InputStream is = HttpUtils.requestGet(String.format(URI_PROGRAM_SEARCH, pgmName), headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            JSONArray jArray = jRoot.getJSONArray("search");
            if (jArray.length() > 0) {
                JSONObject jItem = null;
                // The first element is converted to text and then parsed again as an object before
                // its fields are read.
                jItem = new JSONObject(jArray.getString(0));
                String ch_cd = jItem.getString("ch_cd");
                String clip_cnt = jItem.getString("clip_cnt");
                String pg_nm = jItem.getString("pg_nm");
                String ep_cnt = jItem.getString("ep_cnt");
                String pg_cd = jItem.getString("pg_cd");
                String ch_nm = jItem.getString("ch_nm");

                // All six fields, counts included, are passed to SPProgram as strings.
                program = new SPProgram(ch_cd, clip_cnt, pg_nm, ep_cnt, pg_cd, ch_nm);
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return program;
    }

    /**
     * Lists the owners of an app, leaving out the hashed IDs in excludeUsers. A null or empty
     * exclusion list sends an empty param1, unlike the "*" used by getUserListForVideo. Applies
     * the same state filter and status rule as the other user lists.
     */
    public ArrayList<SPUser> getUserListForApp(String appID, ArrayList<String> excludeUsers) {
        ArrayList<SPUser> list = new ArrayList<SPUser>();
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        StringBuilder values = new StringBuilder();
        String param1 = "";
        if (excludeUsers != null) {
            for (String userId : excludeUsers) {
                byte[] rawUserID = EncriptionUtils.md5(userId.getBytes());
                String userHexID = ByteUtils.toHexString(rawUserID);
                values.append(",");
                values.append(userHexID);
            }
            if (values.length() > 0) param1 = values.substring(1).toString();
        }

        try {
            JSONObject jParam = new JSONObject();
            jParam.put("param0", appID);
            jParam.put("param1", param1);

            String params = jParam.toString();
            StringEntity entity = new StringEntity(params, "UTF-8");

            InputStream is = HttpUtils.requestPost(HOST + URI_APP_VIEW_USER, headers, entity, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            JSONArray jResult = jRoot.getJSONArray("result");

            for (int i = 0, length = jResult.length(); i < length; i++) {
                JSONObject jUser = jResult.getJSONObject(i);
                if (jUser.getInt("state") != 0) {
                    int status = 1 + jUser.getInt("certState");
                    SPUser user = new SPUser(jUser.getString("snsId"), jUser.getString("email"), jUser.getString("userName"),
                            jUser.getString("nickName"), jUser.getInt("viewCount"), jUser.getInt("appCount"), "", 0, status , jUser.getInt("snsType"));
                    list.add(user);
                }
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Fetches a token from the login endpoint and stores it, like log(), but never sends an
     * existing token.
     */
    public void getUserToken(SPUser userInfo) {
        LinkedHashMap<String, String> headers = getDefaultHeaders();
        SmartPlatform smartPlatform = SmartPlatform.get();

        try {
            InputStream is = HttpUtils.requestGet(String.format(URI_SERVER_LOG, smartPlatform.getContentKey()), headers, 5000);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);
            String token = jRoot.getString("token");
            smartPlatform.setToken(token);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a default SPVoucher, never null, when the call fails. On success the voucher ID is
     * fixed at 1, the price is the discounted price text, and the last field is the text
     * "validate". Each entry of tvingItemInfoes adds its channelName.
     */
    public SPVoucher getBillingItem(String id){
        SPVoucher range = new SPVoucher();
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        try {
            InputStream is = HttpUtils.requestGet(String.format(URI_BILLING_ITEM, id), headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);
            jRoot = jRoot.getJSONObject("billing");
            id = jRoot.getString("itemId");
            String title = jRoot.getString("itemNm");
            String descript = jRoot.getString("description");
            String money = jRoot.getString("itemDiscountPrice");
            JSONArray jList = jRoot.getJSONArray("tvingItemInfoes");

            range = new SPVoucher(1, title, descript, money, "validate");

            for(int i = 0; i < jList.length(); i++){
                range.addChannel(((JSONObject)jList.get(i)).getString("channelName"));
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return range;
    }

    /**
     * Reads the payment history for the current content key. Prices and expiry values stay as
     * text. Returns an empty or partly filled list on failure.
     */
    public ArrayList<SPVoucher> getBillingList(){
        ArrayList<SPVoucher> list = new ArrayList<SPVoucher>();
        LinkedHashMap<String, String> headers = getDefaultHeaders();
        SmartPlatform smartPlatform = SmartPlatform.get();

        try {
            InputStream is = HttpUtils.requestGet(String.format(URI_BILLING_PAYMENTLIST, smartPlatform.getContentKey()), headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);
            JSONArray jList = jRoot.getJSONObject("billing").getJSONArray("LIST");
            int size = jList.length();

            for(int i = 0; i < size; i++){
                JSONObject item = jList.getJSONObject(i);
                int prodId = item.getInt("PRODID");
                String title = item.getString("PRODNAME");
                String amt = item.getString("ITEMPRICE");
                String exp = item.getString("CEXPDATE");

                // Entries whose expiry text is the cancellation marker are left out of the list.
                if(!"취소".equals(exp)){
                    list.add(new SPVoucher(prodId, title, "", amt, exp));
                }
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Makes sure a token exists by calling log() when none is set, then sends it as X-CJSP-TOKEN.
     * Returns the redirecturl field. When the request or the parse fails it returns an empty
     * string, and exceptions are not printed.
     */
    public String getPaymentUrl(){
        String url = "";
        LinkedHashMap<String, String> headers = getDefaultHeaders();
        SmartPlatform smartPlatform = SmartPlatform.get();
        if(smartPlatform.getToken() == null){
            this.log();
            smartPlatform.getToken();
        }

        // Added after the possible log() call, so the header carries the token that call just
        // stored.
        headers.put("X-CJSP-TOKEN", smartPlatform.getToken());

        try {
            InputStream is = HttpUtils.requestGet(URI_BILLING_PAYMENT, headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            if(jRoot.getString("redirecturl") == null){
                url = jRoot.getJSONObject("billing").getString("RESCODE");
            }else{
                url = jRoot.getString("redirecturl");
            }

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
        }

        return url;
    }


    /**
     * Reports a payment result as a form post of resmsg (empty), rescode and idx, using the same
     * token setup as getPaymentUrl. The response body is never read, and failures are silent.
     */
    public void sendBillingEnd(String code, String idx){
        LinkedHashMap<String, String> headers = getDefaultHeaders();
        SmartPlatform smartPlatform = SmartPlatform.get();
        if(smartPlatform.getToken() == null){
            this.log();
            smartPlatform.getToken();
        }

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("resmsg", "");
        params.put("rescode", code);
        params.put("idx", idx);
        headers.put("X-CJSP-TOKEN", smartPlatform.getToken());

        try {
            InputStream is = HttpUtils.requestPost(String.format(URI_BILLING_END, smartPlatform.getContentKey()), headers, params, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     *
     * @param value 확인할 값
     * @return 0x1: 확인 성공, 0x3: 확인 성공 및 성인
     */
    public int getAdultCheck(String value){
        // Uses blank headers, so no Accept header is sent. RESCODE 0000 sets bit 0x1, and ADULT
        // true then ORs in 0x3, giving 3. Any other code, or a failure, returns 0.
        int AdultMask = 0;
        LinkedHashMap<String, String> headers = getBlankHeaders();
        String callUrl = String.format(URI_BILLING_NAMECHECK, value);
        try {
            InputStream is = HttpUtils.requestGet(callUrl, headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);
            jRoot = jRoot.getJSONObject("billing");
            String Rescode = jRoot.getString("RESCODE");
            if("0000".equals(Rescode)){
                AdultMask |= 0x1;
                if(jRoot.getBoolean("ADULT")){
                    AdultMask |= 0x3;
                }
            }
            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return AdultMask;
    }

    /**
     * Requests a password change mail for the address. Returns the server's result_code, or -1 on
     * failure.
     */
    public int confirmEmail(String email) {
        int result = -1;
        LinkedHashMap<String, String> headers = getDefaultHeaders();

        try {
            InputStream is = HttpUtils.requestGet(String.format(URI_ACCOUNT_CHANGEMAIL, email), headers, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String readLine = br.readLine();
            JSONObject jRoot = new JSONObject(readLine);

            result = jRoot.getInt("result_code");

            br.close();
            isr.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Fetches preroll ad entries, each made of a media value, a duration and an impression URL.
     * The reply is scanned line by line, and each line is parsed separately as XML. Only
     * IOException and BadStatusException from the request are caught; per-line parse errors are
     * dropped silently.
     */
    public ArrayList<SPADInfo> getADInfo() {
        ArrayList<SPADInfo> list = new ArrayList<SPADInfo>();

        try {
            // Sent with a null header map. The device UID fills the first slot of the ad URL.
            InputStream is = HttpUtils.requestGet(String.format(URI_AD_INFO, SmartPlatform.get().getDeviceUid(), AD_TYPE, "1"), null, 0);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            String buffer = "";
            String vaule = "";
            String duration = "";
            String imp = "";
            // The reply is handled one line at a time. The variables persist across lines, so
            // parts found on different lines combine into one SPADInfo.
            while((buffer = br.readLine()) != null) {
                // A line containing url imp is not parsed as XML. The text between its first and
                // last double quote becomes the impression URL, with &amp; turned back into &.
                if(buffer.indexOf("url imp") != -1) {
                    imp = buffer.substring(buffer.indexOf("\"")+1, buffer.lastIndexOf("\"")).replace("&amp;", "&");
                    continue;
                }

                try {
                    // Each line gets its own parser, so a line that is not well-formed XML loses
                    // only its own data.
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();

                    parser.setInput(new StringReader(buffer));
                    int parserEvent = parser.getEventType();

                    while(parserEvent != XmlPullParser.END_DOCUMENT) {
                        switch(parserEvent) {
                            case XmlPullParser.START_TAG :
                                if("source".equals(parser.getName())){
                                    vaule = parser.getAttributeValue("", "value");
                                    parserEvent = parser.next();
                                }else if("policy".equals(parser.getName())) {
                                    duration = parser.getAttributeValue("", "duration");
                                    // Keeps the third colon-separated field; for example,
                                    // "00:00:15" gives "15". A value with fewer than three fields
                                    // throws, and the rest of that line is skipped.
                                    duration = duration.split(":")[2];
                                    parserEvent = parser.next();
                                }else if("imp".equals(parser.getName())){
                                    parserEvent = parser.next();
                                    imp = parser.getText();
                                }
                                break;
                        }

                        // An entry is added once value, duration and impression are all non-empty.
                        // All three are then reset for the next ad.
                        if(!"".equals(vaule) && !"".equals(duration) && !"".equals(imp)) {
                            list.add(new SPADInfo(vaule, duration, imp));

                            vaule = "";
                            duration = "";
                            imp = "";
                        }

                        parserEvent = parser.next();
                    }
                }catch(Exception e) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (HttpUtils.BadStatusException e) {
            e.printStackTrace();
        }


        return list;
    }

    /**
     * Reports an ad view with a GET to the given address, with | encoded as %7C. The response is
     * not read, and failures are only printed.
     */
    public void sendADWatching(String address) {
        try{
            HttpUtils.requestGet(address.replace("|", "%7C"), null, 0);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
