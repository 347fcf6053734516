/*
 * Wraps the app's HTTP calls to its social, lyrics, storage and TTS endpoints, plus one
 * third-party lyric API and one lyrics search service. Most methods build a HashMap of form
 * fields, post it through HttpUtils.requestPost, read one line of the reply and parse it as JSON.
 * Most requests carry the account id from App.getAccount(), while logIn works out an id itself and
 * returns it, or null when the server does not accept it. getComments stores fetched comments
 * through DBManager, and getCommentsForSongs appends them to a list the caller passes in. Some
 * methods catch errors and return a fallback value; the others declare IOException,
 * BadStatusException and JSONException.
 */
package com.torbezo.zimly.sns;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torbezo.util.HttpUtils.BadStatusException;
import com.torbezo.util.HttpUtils;
import com.torbezo.zimly.App;
import com.torbezo.zimly.ListManager;
import com.torbezo.zimly.ZimlyLog;
import com.torbezo.zimly.audio.lyric.ChinaLyricData;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the Context, and each call builds its own parameter map, so an instance keeps no
 * request state between calls.
 */
public class DataManager {
	/**
	 * Used for system services, default preferences, the content resolver and the App instance
	 * that supplies the account id.
	 */
	private Context mContext = null;

	public static final String URI_SERVER_LOGIN = "https://app.example/sns/userconnect.php";
	public static final String URI_CHANGE_INFORMATION = "https://app.example/sns/userupdate.php";
	public static final String URI_SUBMIT_COMMENTS = "https://app.example/sns/commentwrite.php";
	public static final String URI_YOUTUBE_URL = "https://app.example/sns/earthhour.php";
	public static final String URI_GET_COMMENTS_FOR_SONG = "https://app.example/sns/commentread.php";
	public static final String URI_DELETE_COMMENTS = "https://app.example/sns/commentdelete.php";
	public static final String URI_GET_COMMENTS = "https://app.example/sns/commentview.php";

	private static final String URI_GET_LYRIC = "https://lyrics.app.example/getSongInfo.php";
	private static final String URI_SUBMIT_HISTORY = "https://lyrics.app.example/insertHistory.php";
	public static final String URI_SEND_ALBUM_ART_URI = "https://storage.app.example/upload.php";
	public static final String URI_GET_ALBUM_ART_URI = "https://storage.app.example/findfile.php";

	public static final String URI_UPDATE_LYTRIC = "https://lyrics.app.example/updateLyrics.php";
	private static final String URI_TTS_INFO = "https://tts.app.example/TTS.php";
	public static final String URI_GET_CHINA_LYRICS_API = "http://geci.me/api/lyric/%s";

	// result
	public static final int RESULT_OK = 1;
	/**
	 * These codes are compared with the server's numeric "return" field; deleteComment turns a
	 * server RESULT_FAIL into RESULT_NO_DATA, which keeps it apart from a request that failed on
	 * the device.
	 */
	public static final int RESULT_NO_DATA = 0;
	public static final int RESULT_FAIL = -1;

	// field
	public static final String FIELD_ACCOUNT_ID = "id";
	/**
	 * logIn sends the Twitter and Facebook fields only when the matching preference holds a
	 * non-empty value.
	 */
	public static final String FIELD_TWITTER_ID = "id_tw";
	public static final String FIELD_FACEBOOK_ID = "id_fb";
	public static final String FIELD_WEIBO_ID = "id_wb";
	public static final String FIELD_SONG_FINGERPRINT = "song";

	/**
	 * Passed through as the "requestType" form field of the two comment queries; the server
	 * decides what each value means.
	 */
	public static final int REQUEST_TYPE_REFRESH = 0;
	public static final int REQUEST_TYPE_MORE = 1;

	public DataManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Picks an id in this order: the first Google account name, then the SIM serial number, then
	 * Settings.Secure.ANDROID_ID. It posts that id with a 15 second timeout and returns it only
	 * when the reply's "return" equals RESULT_OK; any other code, an I/O error or unparsable JSON
	 * gives null.
	 */
	public String logIn() {
		String account = getAccount();
		if (account == null) {
			TelephonyManager telephonyManager = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			// getSimSerialNumber can return null, for example when no SIM is present, and that
			// leads to the ANDROID_ID fallback below.
			account = telephonyManager.getSimSerialNumber();

			if (account == null) {
				account = Settings.Secure.getString(mContext.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
		}

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		HashMap<String, String> parameters = new HashMap<String, String>();

		parameters.put(FIELD_ACCOUNT_ID, account);
		// Sends the device's zone ID string, so the server can relate submitted times to the
		// user's zone.
		parameters.put("timezone", TimeZone.getDefault().getID());

		// An empty string is the default, so an unlinked service leaves its field out of the
		// request entirely.
		String id_tw = sharedPrefs.getString("twitterScreenName", "");
		if (!"".equals(id_tw)) {
			parameters.put(FIELD_TWITTER_ID, id_tw);
		}

		String id_fb = sharedPrefs.getString("facebookUserId", "");
		if (!"".equals(id_fb)) {
			parameters.put(FIELD_FACEBOOK_ID, id_fb);
		}

		String returnData = "";
		int result = -1;

		try {
			InputStream is = HttpUtils.requestPost(URI_SERVER_LOGIN,
					parameters, 15 * 1000);
			DataInputStream dis = new DataInputStream(is);
			// Only the first line is read, so the whole reply must be a single-line JSON object
			// with a numeric "return" member.
			returnData = dis.readLine();

			JSONObject jRoot = new JSONObject(returnData);
			// For example, a reply of {"return":1} keeps the account, while {"return":0} leads to
			// null.
			result = (int) jRoot.getLong("return");

			is.close();
			dis.close();

			if (result != RESULT_OK) {
				account = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			account = null;
		}

		return account;
	}

	/**
	 * Returns the name of the first account of type "com.google", or null when the device has no
	 * such account.
	 */
	private String getAccount() {
		AccountManager manager = AccountManager.get(mContext);
		Account[] accounts = null;
		accounts = manager.getAccountsByType("com.google");
		String possibleEmail = null;

		if (accounts.length > 0 && accounts[0] != null)
			possibleEmail = accounts[0].name;

		return possibleEmail;
	}

	/**
	 * The server's reply is never read and failures are only printed, so callers get no result.
	 * For example, changeInformation(FIELD_TWITTER_ID, "abc") posts id=<account> and id_tw=abc.
	 */
	public void changeInformation(String field, String value) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		App app = (App) mContext.getApplicationContext();

		parameters.put("id", app.getAccount());
		parameters.put(field, value);

		try {
			HttpUtils.requestPost(URI_CHANGE_INFORMATION, parameters, 0);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadStatusException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the share URL from the reply, or "" when there is no account id, when the request or
	 * parsing fails, or when "url" is missing. Only a return of RESULT_FAIL clears the URL, so a
	 * return of 0 still passes on whatever "url" the server sent.
	 */
	public String submitComment(String title, String artist, String album,
			String nickName, String comment, String feeling) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		String myFacebookId = ((App) mContext.getApplicationContext())
				.getAccount();
		// Without an account id nothing is posted.
		if (myFacebookId == null)
			return "";

		parameters.put("id", myFacebookId);
		parameters.put("title", title);
		parameters.put("artist", artist);
		parameters.put("album", album);
		parameters.put("user_name", nickName);
		// Sends the language code of the default locale, such as "en".
		String lang = Locale.getDefault().getLanguage();
		parameters.put("lang", lang);
		parameters.put("comment", comment);
		parameters.put("timezone", TimeZone.getDefault().getID());
		parameters.put("flag", feeling);

		String shareURL = "";
		int result = RESULT_FAIL;
		try {
			InputStream is = HttpUtils.requestPost(URI_SUBMIT_COMMENTS,
					parameters, 30 * 1000);
			DataInputStream dis = new DataInputStream(is);
			String returnData = dis.readLine();

			JSONObject jRoot = new JSONObject(returnData);
			result = (int) jRoot.getLong("return");
			shareURL = jRoot.getString("url");
			is.close();
			dis.close();

			if (result == RESULT_FAIL) {
				shareURL = "";
			}

		} catch (Exception e) {
			shareURL = "";
		}

		return shareURL;
	}

	/**
	 * The lyrics arrive URL-encoded and are decoded both for the debug log and before posting. The
	 * fingerprint id is sent as "song_key". The reply line is only logged, and any failure is
	 * printed and otherwise ignored.
	 */
	public void submitLyrics(ListManager.Song song, String lyrics, String id) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		try {
			ZimlyLog.d("zimly", "fingerPrint:" + id);
			ZimlyLog.d("zimly", "song.name:" + song.name);
			ZimlyLog.d("zimly", "song.album:" + song.album);
			ZimlyLog.d("zimly", "song.artist:" + song.artist);
			ZimlyLog.d("zimly", "lyrics:" + URLDecoder.decode(lyrics));

			parameters.put("song_key", id);
			parameters.put("song_title", song.name);
			parameters.put("song_album", song.album);
			parameters.put("song_artist", song.artist);
			parameters.put("song_lyrics", URLDecoder.decode(lyrics));

			InputStream is = HttpUtils.requestPost(URI_UPDATE_LYTRIC,
					parameters, 30 * 1000);
			DataInputStream dis = new DataInputStream(is);
			String returnData = dis.readLine();
			ZimlyLog.d("zimly", "returnValue:" + returnData);

			is.close();
			dis.close();
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first reply line as raw text with no JSON parsing. Any exception leaves "", and
	 * an empty reply gives null because readLine returns null at end of stream.
	 */
	public String submitTTS(String title, String filename, String language) {
		HashMap<String, String> parameters = new HashMap<String, String>();

		parameters.put("title", title);
		parameters.put("filename", filename);
		parameters.put("locale", language);

		String result = "";
		try {
			InputStream is = HttpUtils.requestPost(URI_TTS_INFO, parameters,
					30 * 1000);
			DataInputStream dis = new DataInputStream(is);
			result = dis.readLine();
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * There are three outcomes: the server's code when it is not RESULT_FAIL, RESULT_NO_DATA when
	 * the server answered RESULT_FAIL, and RESULT_FAIL when there is no account or the request or
	 * parsing failed.
	 */
	public int deleteComment(int commentId) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		String myFacebookId = ((App) mContext.getApplicationContext())
				.getAccount();
		if (myFacebookId == null)
			return RESULT_FAIL;

		parameters.put("id", myFacebookId);
		parameters.put("seq", String.valueOf(commentId));

		int result = RESULT_FAIL;
		try {
			InputStream is = HttpUtils.requestPost(URI_DELETE_COMMENTS,
					parameters, 30 * 1000);
			DataInputStream dis = new DataInputStream(is);
			String returnData = dis.readLine();

			JSONObject jRoot = new JSONObject(returnData);
			result = (int) jRoot.getLong("return");
			is.close();
			dis.close();

			if (result == RESULT_FAIL) {
				result = RESULT_NO_DATA;
			}

		} catch (Exception e) {
			result = RESULT_FAIL;
		}

		return result;
	}

	/**
	 * Requests one page of comments, with pageCount sent as "endIdx" and songCount sent as
	 * "commentType", and stores each comment locally tagged with songCount. The method returns the
	 * server's "return" code. If the failure happens after that code has been parsed, for example
	 * when "comments" is missing, the parsed code is still returned instead of RESULT_FAIL.
	 */
	public int getComments(int requestStartPos, int pageCount,
			String language, int requestType, int songCount, String extraData) {
		HashMap<String, String> parameters = new HashMap<String, String>();

		parameters.put("startIdx", String.valueOf(requestStartPos));
		parameters.put("endIdx", String.valueOf(pageCount));
		parameters.put("lang", language);
		parameters.put("requestType", String.valueOf(requestType));
		parameters.put("commentType", String.valueOf(songCount));
		if (extraData != null)
			parameters.put("extra", extraData);

		int result = RESULT_FAIL;

		DBManager dbManager = new DBManager(mContext);
		try {
			InputStream is = HttpUtils.requestPost(URI_GET_COMMENTS,
					parameters, 30 * 1000);
			DataInputStream dis = new DataInputStream(is);
			String returnData = dis.readLine();
			JSONObject jRoot = new JSONObject(returnData);
			result = (int) jRoot.getLong("return");
			JSONArray jComments = jRoot.getJSONArray("comments");

			// The database is opened only after the reply has been parsed, so a failed request
			// never opens it.
			dbManager.open();

			for (int i = 0; i < jComments.length(); i++) {
				JSONObject jComment = jComments.getJSONObject(i);
				int id = jComment.getInt("seq");
				String userAccount = jComment.getString("account");
				String userName = jComment.getString("display_name");
				String title = jComment.getString("title");
				String artist = jComment.getString("artist");
				String album = jComment.getString("album");
				String comment = jComment.getString("comment");
				// reg_date is read as an int and passed to Comment as is.
				int date = jComment.getInt("reg_date");

				// insert only if the comment is not already stored
				if (dbManager.updateType(id, songCount) < 1) {
					dbManager.insert(new Comment(id, date, songCount,
							userAccount, title, artist, album, userName,
							comment));
				}
			}

			dbManager.close();
			is.close();
			dis.close();

		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * Appends the fetched comments to tempList without clearing it, so earlier entries stay and
	 * are sorted together with the new ones. currentId is sent as "seq". The return value follows
	 * the same rules as getComments.
	 */
	public int getCommentsForSongs(ArrayList<Comment> tempList, String title,
			String album, String artist, String language, int requestType,
			int currentId, int songCount, String extraData) {
		HashMap<String, String> parameters = new HashMap<String, String>();

		parameters.put("title", title);
		parameters.put("album", album);
		parameters.put("artist", artist);
		parameters.put("lang", language);
		parameters.put("requestType", String.valueOf(requestType));
		parameters.put("seq", String.valueOf(currentId));
		parameters.put("commentType", String.valueOf(songCount));

		if (extraData != null)
			parameters.put("extra", extraData);

		int result = RESULT_FAIL;

		try {
			InputStream is = HttpUtils.requestPost(URI_GET_COMMENTS_FOR_SONG,
					parameters, 30 * 1000);
			DataInputStream dis = new DataInputStream(is);
			String returnData = dis.readLine();

			JSONObject jRoot = new JSONObject(returnData);
			result = (int) jRoot.getLong("return");
			JSONArray jComments = jRoot.getJSONArray("comments");

			for (int i = 0; i < jComments.length(); i++) {
				JSONObject jComment = jComments.getJSONObject(i);
				int id = jComment.getInt("seq");
				String userAccount = jComment.getString("account");
				String userName = jComment.getString("display_name");
				String songTitle = jComment.getString("title");
				String songArtist = jComment.getString("artist");
				String songAlbum = jComment.getString("album");
				String comment = jComment.getString("comment");
				int date = jComment.getInt("reg_date");

				Comment c = new Comment(id, date, songCount, userAccount,
						songTitle, songArtist, songAlbum, userName, comment);

				tempList.add(c);
			}

			// newest (highest id) first
			Collections.sort(tempList, new Comparator<Comment>() {
				@Override
				public int compare(Comment e1, Comment e2) {
					if (e1.getId() > e2.getId())
						return -1;
					return 1;
				}
			});

			is.close();
			dis.close();

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * A missing account id is reported as BadStatusException(200, null), so callers handle it on
	 * the same path as an HTTP status failure. The reply must be a single-line JSON array.
	 */
	public JSONArray submitHistory(String history) throws IOException,
			BadStatusException, JSONException {
		String account = ((App) mContext.getApplicationContext()).getAccount();
		if (account == null)
			throw new BadStatusException(200, null);

		HashMap<String, String> parameters = new HashMap<String, String>();

		parameters.put("id", account);
		parameters.put("data", history);

		InputStream is = HttpUtils.requestPost(URI_SUBMIT_HISTORY, parameters,
				30 * 1000);
		DataInputStream dis = new DataInputStream(is);
		String returnData = dis.readLine();

		ZimlyLog.d("devlog", "returnValue:" + returnData);

		JSONArray jRoot = new JSONArray(returnData);

		is.close();
		dis.close();

		return jRoot;
	}

	/**
	 * Unlike the comment calls, this reply uses a "result" field. The method returns "songLyric"
	 * only when "result" is 1 and null otherwise. A timeout of 0 is passed to HttpUtils.
	 */
	public String getLyric(String songKey) throws IOException,
			BadStatusException, JSONException {

		String lyric = null;
		String account = ((App) mContext.getApplicationContext()).getAccount();

		if (account == null)
			throw new BadStatusException(200, null);

		HashMap<String, String> parameters = new HashMap<String, String>();

		parameters.put("id", account);
		parameters.put("songKey", songKey);

		InputStream is = HttpUtils.requestPost(URI_GET_LYRIC, parameters, 0);
		DataInputStream dis = new DataInputStream(is);
		String returnData = dis.readLine();

		ZimlyLog.d("devlog", "returnValue:" + returnData);

		JSONObject jRoot = new JSONObject(returnData);
		int result = jRoot.getInt("result");
		ZimlyLog.d("devlog", "getLyric:_account:" + account + "::songKey:"
				+ songKey);
		ZimlyLog.d("devlog", "getLyric:result:" + result);

		if (result == 1) {
			lyric = jRoot.getString("songLyric");
		}

		ZimlyLog.d("devlog", "getLyric:lyric:" + lyric);

		is.close();
		dis.close();

		return lyric;

	}

	/**
	 * The title is URL-encoded and inserted into the path of the format string, then fetched with
	 * GET. Each element of the "result" array becomes one ChinaLyricData(artist, song, lrc), and
	 * an empty array gives an empty list.
	 */
	public ArrayList<ChinaLyricData> getChinaLyricList(String title)
			throws IOException, BadStatusException, JSONException {

		ArrayList<ChinaLyricData> dataList = new ArrayList<ChinaLyricData>();

		InputStream is = HttpUtils
				.requestGet(
						String.format(URI_GET_CHINA_LYRICS_API,
								URLEncoder.encode(title)),
						0);

		DataInputStream dis = new DataInputStream(is);
		String returnData = dis.readLine();
		JSONObject jRoot = new JSONObject(returnData);
		JSONArray jResult = jRoot.getJSONArray("result");
		int length = jResult.length();

		for (int i = 0; i < length; i++) {
			JSONObject jData = jResult.getJSONObject(i);

			ChinaLyricData data = new ChinaLyricData(jData.getString("artist"),
					jData.getString("song"), jData.getString("lrc"));

			dataList.add(data);
		}

		return dataList;
	}

	/**
	 * Downloads url into a ".lrc" file next to the song's audio file. It returns false only when
	 * song is null and true otherwise, even when the download throws or the server does not answer
	 * 200.
	 */
	public boolean getChinaLyric(String url, ListManager.Song song) {
		boolean result = false;
		if (song != null) {
			try {
				// replace the 3-letter extension with "lrc"
				String path = song.pathname;
				// For example, "/music/a.mp3" becomes "/music/a." and then "/music/a.lrc".
				path = path.substring(0, path.length() - 3);
				path += "lrc";
				File file = new File(path);
				URL lyricUrl = new URL(url);

				ZimlyLog.d("zimly", "file.exists():" + file.exists());

				// Deleting first lets the new download replace an old lyric file; the check below
				// then passes unless the delete failed.
				if (file.exists())
					file.delete();

				if (file.exists() == false) {
					HttpURLConnection conn = (HttpURLConnection) lyricUrl
							.openConnection();
					// The connection times out after 10 seconds. Only an HTTP 200 response writes
					// a file, so any other code leaves no .lrc file because the old one was
					// already deleted.
					conn.setConnectTimeout(10000);
					conn.setUseCaches(false);

					if (conn.getResponseCode() == 200) {

						File file2 = new File(path);

						FileOutputStream fileOutput = new FileOutputStream(
								file2);

						InputStream inputStream = conn.getInputStream();

						int downloadedSize = 0;
						byte[] buffer = new byte[1024];
						int bufferLength = 0;

						// Copies the stream in 1 KB chunks until read returns -1 at end of stream.
						while ((bufferLength = inputStream.read(buffer)) > 0) {
							fileOutput.write(buffer, 0, bufferLength);
							downloadedSize += bufferLength;
						}

						fileOutput.close();
					}

					conn.disconnect();
				}
			} catch (Exception e) {
			}
			result = true;
		}
		return result;

	}

	/**
	 * Returns the "url" of the reply when "result" is 1, otherwise null; a missing account id
	 * throws as in submitHistory.
	 */
	public String getEarthHourUrl(long type, String songKey)
			throws IOException, BadStatusException, JSONException {
		String result = null;
		String account = ((App) mContext.getApplicationContext()).getAccount();

		if (account == null)
			throw new BadStatusException(200, null);

		HashMap<String, String> parameters = new HashMap<String, String>();

		parameters.put("id", account);
		// The type is reduced modulo 6 and sent as text. For example, 13 becomes "1", and a
		// negative value keeps its sign in Java, so -1 becomes "-1".
		parameters.put("type", (type % 6) + "");
		parameters.put("value", songKey);

		InputStream is = HttpUtils.requestPost(URI_YOUTUBE_URL, parameters, 0);
		DataInputStream dis = new DataInputStream(is);
		String returnData = dis.readLine();
		JSONObject jRoot = new JSONObject(returnData);
		if (jRoot.getInt("result") == 1) {
			result = jRoot.getString("url");
		}

		is.close();
		dis.close();
		return result;
	}

	/**
	 * Returns the first reply line without parsing it. This can be null when the reply is empty.
	 */
	public String getAlbumArtUri(String fingerPrint) throws IOException,
			BadStatusException, JSONException {

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("song", fingerPrint);

		InputStream is = HttpUtils.requestPost(URI_GET_ALBUM_ART_URI,
				parameters, 0);
		DataInputStream dis = new DataInputStream(is);
		String returnData = dis.readLine();
		is.close();
		dis.close();

		ZimlyLog.d("devlog", "getAlbumArtUri:" + returnData);

		return returnData;
	}

	/**
	 * Builds a multipart/form-data body by hand: a part header naming the field "song" with the
	 * fingerprint as filename, then the raw JPEG bytes, then the closing boundary. The reply's
	 * "url" is returned when "return" is 1, otherwise null.
	 */
	public String sendAlbumArt(String fingerFrint, byte[] albumData)
			throws IOException, BadStatusException, JSONException {

		String BOUNDARY = "----------post----------";
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

		// Each part opens with "--" plus the boundary, and the body closes with "--" plus the
		// boundary plus "--". Both must match the boundary declared in the Content-Type header
		// above.
		String PART_HEADER = "--" + BOUNDARY + "\r\n";
		String FILE_HEADER = "Content-Disposition: form-data; name=\"song\"; filename=\""
				+ fingerFrint + "\"" + "\r\n";

		String POST_INFO = "\r\n--" + BOUNDARY + "--\r\n";

		String header = PART_HEADER + FILE_HEADER // 해더정보
				+ "Content-Type: image/jpeg\r\n\r\n";

		// getBytes uses the platform default charset, so the fingerprint's characters are encoded
		// with it in the filename header.
		byte[] bytePre = header.getBytes();
		byte[] bytePost = POST_INFO.getBytes();

		// The capacity is exactly the sum of the three parts, so array() yields the complete body
		// with no unused trailing bytes.
		ByteBuffer buffer = ByteBuffer.allocate(albumData.length
				+ bytePre.length + bytePost.length);

		buffer.put(bytePre);
		buffer.put(albumData);
		buffer.put(bytePost);

		byte[] array = buffer.array();

		ByteArrayEntity bae = new ByteArrayEntity(array);

		InputStream is = HttpUtils.requestPost(URI_SEND_ALBUM_ART_URI, headers,
				bae, 0);

		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String returnData = br.readLine();
		JSONObject jResult = new JSONObject(returnData);
		String url = null;

		if (jResult.getInt("return") == 1) {
			url = jResult.getString("url");
		}

		return url;
	}

	/**
	 * Posts a form field "param" holding a small JSON object with the search text and returns the
	 * strings of the "lyrics" array when "status" is "FOUND", otherwise an empty list. The reply
	 * must contain an integer "size", because reading it throws JSONException when it is absent.
	 */
	public ArrayList<String> searchLyricsServer(String searchData)
			throws ClientProtocolException, IOException, JSONException {

		ArrayList<String> returnList = new ArrayList<String>();

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(
				"http://203.0.113.10:8800/ZimlyCurationWeb/lyrics.jsp");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

		// The JSON is built by concatenation after URL-encoding the text, so "a b" becomes "a+b"
		// inside it, and UrlEncodedFormEntity then form-encodes the whole value again.
		nameValuePairs.add(new BasicNameValuePair("param",
				"{\"text\":\"" + URLEncoder.encode(searchData) + "\"}"));
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = client.execute(post);

		BufferedReader rd = new BufferedReader(new InputStreamReader(response
				.getEntity().getContent()));

		// keep the last line of the response
		String line = "";
		String resultString = "";
		// Every line is read but only the last one is kept, so the JSON must be on the final line
		// of the response.
		while ((line = rd.readLine()) != null) {
			resultString = line;
		}

		JSONObject jResult = new JSONObject(resultString);

		String status = jResult.getString("status");
		jResult.getInt("size");

		if ("FOUND".equals(status)) {

			JSONArray jReturn = jResult.getJSONArray("lyrics");

			for (int i = 0; i < jReturn.length(); i++) {
				String data = jReturn.getString(i);

				returnList.add(data);
			}
		}

		return returnList;
	}
}
