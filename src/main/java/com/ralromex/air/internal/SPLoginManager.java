/*
 * Keeps the app's single login session: it restores a saved user and access token at startup,
 * handles direct and parent logins and logouts, and keeps an SNS friend list in step with the
 * server and a local tb_friends table. Saved state lives in three places: the profile in
 * SharedPreferences, the serialized AccessToken in an AES-encrypted file, and friend rows in
 * tb_friends. Each login starts loopThread, which registers the app and fetches the user token,
 * then calls refreshFriendList. That refresh saves the profile, updates counters, asks the login
 * type's SNS client for friends, and has joinData diff them against friendsMap and the table.
 * Listeners hear of each change through a Handler message.
 */
package com.ralromex.air.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tortetro.util.EncriptionUtils;
import com.tortetro.util.ExtendedRunnable;
import com.tortetro.util.sns.AccessToken;
import com.tortetro.util.sns.FacebookOAuth;
import com.tortetro.util.sns.Friend;
import com.tortetro.util.sns.Me2dayOAuth;
import com.tortetro.util.sns.NateOAuth;
import com.tortetro.util.sns.TwitterOAuth;
import com.tortetro.util.sns.YozmOAuth;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class SPLoginManager {
	/**
	 * OnUpdated runs from the Handler built in the constructor, after joinData finishes a diff and
	 * after onLogout has cleared the friend data.
	 */
	public static interface OnFriendsUpdateListener {
		public void OnUpdated();
	}

	/**
	 * Appended to getFilesDir(), so the encrypted token file sits in app-private storage; write,
	 * read and delete all build the same path.
	 */
	private static final String SERIALOBJECT_DAT = "/serialobject.dat";
	/**
	 * A refresh thread stays alive at least this many milliseconds from its start, so
	 * refreshFriendList drops any call made within a minute of the last refresh.
	 */
	private static final int LOOPING_TIME = 60000;
	/**
	 * Name of the SharedPreferences file holding the saved profile; onLogout clears every key in
	 * it.
	 */
	private static final String KEY = "tving_air_prefs";
	private static SPLoginManager instance = null;

	/**
	 * Set by onParentLogin and cleared by onParentLogout; onParentLogout compares this id with the
	 * current user to decide whether the session is the parent's.
	 */
	private String parentUserId;
	private String parentAccessToken;

	private Context context;
	private AccessToken accessToken;

	/**
	 * Null means logged out; the refresh thread checks this both before and after saving the
	 * profile.
	 */
	private SPUser currentUser;
	/**
	 * Friend profiles keyed by user id, mirrored in tb_friends; writers lock on this instance so
	 * friendKeySet sees a consistent map.
	 */
	private HashMap<String, SPUser> friendsMap;
	/**
	 * The raw friend list from the last SNS query, replaced as a whole on each successful refresh;
	 * getSnsFriends hands out copies.
	 */
	private ArrayList<Friend> friendsIDs;

	private Thread loopThread;
	private SPDBManager dbManager;
	private OnFriendsUpdateListener onFriendsUpdateListener;
	/**
	 * new Handler() binds to the Looper of the thread running the constructor, so OnUpdated runs
	 * on that thread and the first get must come from a thread that has a Looper.
	 */
	private Handler handler;
	private SPDataManager mDataManager;
	private Thread mFriendListThread;
	
	private int videoPlayerCount = 0;	// 화면 멀티 뷰어 갯수
	private int ADPlayMode = 0;		// 광고가 포함될 경우 플레이 모드
	private boolean liveVideoPlay = true;	// 라이브 영상 재생 여부
	private boolean paidVideoPlay = true;	// 유료 영상 재생 여부
	
	/**
	 * Restores a session only when both the saved user id and a readable token file exist;
	 * otherwise it wipes tb_friends so no stale friends outlive a lost login.
	 */
	private SPLoginManager(final Context ctx) {
		this.context = ctx.getApplicationContext();

		friendsMap = new HashMap<String, SPUser>();
		friendsIDs = new ArrayList<Friend>();

		mDataManager = SPDataManager.get();
		dbManager = new SPDBManager(context);

		// Missing keys fall back to null or 0, so a cleared prefs file leaves userId null and
		// sends the constructor to the logged-out branch.
		SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		String userId = prefs.getString(SPUser.KEY_ID, null);
		String email = prefs.getString(SPUser.KEY_EMAIL, null);
		String name = prefs.getString(SPUser.KEY_NAME, null);
		String nickname = prefs.getString(SPUser.KEY_NICKNAME, null);
		int videoCount = prefs.getInt(SPUser.KEY_VIDEO_COUNT, 0);
		int appCount = prefs.getInt(SPUser.KEY_APP_COUNT, 0);
		String lastView = prefs.getString(SPUser.KEY_LAST_VIEW, null);
		long lastViewDate = prefs.getLong(SPUser.KEY_LAST_VIEW_DATE, 0);
		int status = prefs.getInt(SPUser.KEY_STATUS, 0);
		int type = prefs.getInt(SPUser.KEY_TYPE, 0);
		accessToken = readAccessToken();

		if(accessToken != null && userId != null){
			currentUser =  new SPUser(userId, email, name, nickname, videoCount, 
					appCount, lastView, lastViewDate, status, type);

			dbManager.open();
			// The order of these names fixes the indexes read below: userid is 0 and type is 9, so
			// adding or moving a column means renumbering the getString and getInt calls.
			String[] columns = {
					"userid",
					"email",
					"name",
					"nickName",
					"videoCount",
					"appCount",
					"last_view",
					"last_view_date",
					"status",
					"type",
			};
			Cursor c = dbManager.query("tb_friends", columns, null, null);
			if (c == null) return;

			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				userId = c.getString(0);
				email = c.getString(1);
				name = c.getString(2);
				nickname = c.getString(3);
				videoCount = c.getInt(4);
				appCount = c.getInt(5);
				lastView = c.getString(6);
				lastViewDate = c.getLong(7);
				status = c.getInt(8);
				type = c.getInt(9);
				SPUser user =  new SPUser(userId, email, name, nickname, videoCount, 
						appCount, lastView, lastViewDate, status, type);
				friendsMap.put(userId,user);
			}				

			c.close();
			dbManager.close();

			// Friends are already loaded from the table here, so the UI has a list before the
			// background refresh replaces it.
			onLogin(accessToken, currentUser);
		} else {
			// Reached when the token file is missing or undecodable even though a user id is
			// saved; the friend table is emptied to match.
			dbManager.open();
			dbManager.deleteAll("tb_friends");
			dbManager.close();
		}
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {				
				if (onFriendsUpdateListener != null) {
					onFriendsUpdateListener.OnUpdated();
				}
			}
		};
	}		

	/**
	 * Synchronized: a thread that asks while the instance is still being built (a restored login's
	 * refresh thread does, through the request headers) waits for it instead of building a second one.
	 */
	public static synchronized SPLoginManager get(final Context ctx) {
		if (instance == null) {       
			instance = new SPLoginManager(ctx);
		}

		return instance;
	}

	/**
	 * Swaps in the new session and interrupts the threads of the old one. mFriendListThread is
	 * nulled so refreshFriendList starts a new refresh even if the old thread is still sleeping
	 * out its minute.
	 */
	public void onLogin(AccessToken token, SPUser user){
		this.accessToken = token;
		currentUser = user;
		
		if(loopThread != null){
			loopThread.interrupt();
		}
		if (mFriendListThread != null) {
			mFriendListThread.interrupt();
			mFriendListThread = null;
		}
		// Runs off the caller's thread because addAppNew, getUserToken and the refresh make
		// data-manager calls; it reads currentUser when it runs, not when it was created.
		loopThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String userId = currentUser.getId();
				SPSettings settings = SmartPlatform.get().getSettings();				
				mDataManager.addAppNew(userId,settings.getAppID());

				mDataManager.getUserToken(currentUser);

				refreshFriendList();
			}
		});

		loopThread.start();
	}

	/**
	 * Logs in as the parent app's user on a background thread. If someone is already logged in and
	 * clear is false, the call keeps the current session; parentUserId and parentAccessToken are
	 * still overwritten.
	 */
	public void onParentLogin(final String userId, final String token, boolean clear) {
		this.parentUserId = userId;
		this.parentAccessToken = token;

		new Thread(new ExtendedRunnable(clear) {
			@Override
			public void run() {

				boolean clearLoginBefore = (Boolean) params[0];
				boolean logoutBefore = false;

				// An existing session is logged out only after the parent's user info has been
				// fetched, so a failed lookup leaves the current user logged in.
				if(currentUser != null){
					if(!clearLoginBefore){
						return;
					}else{
						logoutBefore = true;
					}		
				}		

				SPUser userNew = mDataManager.getUserInfo(parentUserId);
				if (userNew != null) {
					if (logoutBefore) {
						onLogout();
					}
					final String[] extraUserData = { userNew.getEmail() };
					// The user's type indexes SPSettings.LoginType directly, so it must lie within
					// that array's bounds.
					final AccessToken access = new AccessToken(parentAccessToken,
							parentUserId, userNew.getName(), extraUserData, "",
							SPSettings.LoginType[userNew.getType()]);

					onLogin(access, userNew);
				}
			}
		}).start();				
	}

	/**
	 * Same flow as the three-argument overload, but sso is stored as a second element of the
	 * token's extra data, after the email.
	 */
	public void onParentLogin(final String userId, final String token, boolean clear, final String sso) {
		this.parentUserId = userId;
		this.parentAccessToken = token;

		new Thread(new ExtendedRunnable(clear, sso) {
			@Override
			public void run() {

				boolean clearLoginBefore = (Boolean) params[0];
				boolean logoutBefore = false;

				if(currentUser != null){
					if(!clearLoginBefore){
						return;
					}else{
						logoutBefore = true;
					}		
				}		

				SPUser userNew = mDataManager.getUserInfo(parentUserId);
				if (userNew != null) {
					if (logoutBefore) {
						onLogout();
					}
					final String[] extraUserData = { userNew.getEmail(), (String) params[1] };
					final AccessToken access = new AccessToken(parentAccessToken,
							parentUserId, userNew.getName(), extraUserData, "",
							SPSettings.LoginType[userNew.getType()]);

					onLogin(access, userNew);
				}
			}
		}).start();				
	}
	
	/**
	 * Logs out only when the current user is the parent's user, so a separately logged-in user
	 * survives; the parent credentials are cleared either way.
	 */
	public void onParentLogout(){
		if(currentUser != null 
				&& currentUser.getId().equals(parentUserId)){
			onLogout();
		}
		
		parentUserId = null;
		parentAccessToken = null;
	}
	
	public String getParentUserId() {
		return parentUserId;
	}

	public String getParentAccessToken() {
		return parentAccessToken;
	}

	/**
	 * Dropping the instance makes the next get build a fresh manager, which restores the login
	 * from prefs and the token file, because neither is cleared here.
	 */
	public void finish(){
		if(loopThread != null){
			loopThread.interrupt();
		}

		friendsIDs.clear();
		friendsMap.clear();
		instance = null;
	}

	public SPUser getCurrentUser() { return currentUser; }

	/**
	 * Fills the caller's list instead of returning the map, taking the same lock as joinData and
	 * onLogout use for writes; the order follows HashMap iteration and is not sorted.
	 */
	public synchronized void  friendKeySet(ArrayList<SPUser> list){
		list.clear();

		Set<String> keySet = friendsMap.keySet();

		for(String key : keySet){
			SPUser user = friendsMap.get(key);
			if(user != null){
				list.add(user);
			}
		}
	}

	/**
	 * A copy, so callers may iterate it while a refresh replaces the contents of friendsIDs.
	 */
	public ArrayList<Friend> getSnsFriends() { return new ArrayList<Friend>(friendsIDs); }

	public boolean isUserFriend(String userId){
		return friendsMap.containsKey(userId);
	}

	/**
	 * Wipes every layer of the session: WebView cookies, in-memory user and friends, saved
	 * profile, token file and friend table, then notifies listeners; a running refresh thread is
	 * not interrupted.
	 */
	@SuppressWarnings("deprecation")
	public void onLogout() {		
		if(loopThread != null){
			loopThread.interrupt();
		}		

		// The deprecated cookie API expects its sync manager to exist before CookieManager is
		// used, so createInstance comes first.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		currentUser = null;

		synchronized (this) {
			friendsMap.clear();
		}
		friendsIDs.clear();

		SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
		// The file is deleted on its own thread, so this method can return before the token file
		// is gone.
		deleteAccessToken();
		
		dbManager.open();
		dbManager.deleteAll("tb_friends");
		dbManager.close();
		handler.sendEmptyMessage(0);
	}

	public void setOnFriendsUpdateListener(OnFriendsUpdateListener Listener) {
		onFriendsUpdateListener = Listener;
	}

	public void removeOnFriendsUpdateListener() {
		onFriendsUpdateListener = null;
	}
	
	public synchronized void refreshFriendList(){
		// Only one refresh thread runs at a time; a call made while one is alive, including its
		// trailing sleep, is dropped rather than queued. Synchronized: a login's own thread and the
		// screen's login listener call this at once, and two refreshes close each other's database.
		if (mFriendListThread != null && mFriendListThread.isAlive()) {
			return;
		}
		// Each refresh runs once and then exits; the sleep at its end only keeps isAlive true for
		// the rest of LOOPING_TIME so the guard above throttles calls.
		mFriendListThread = new Thread(new Runnable() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				// A snapshot, so the whole profile written below comes from one user even if a
				// logout sets currentUser to null partway through.
				final SPUser loginUser = currentUser;
				if (loginUser == null) {
					return;
				}

				// shared에 저장
				SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(SPUser.KEY_ID, loginUser.getId());
				edit.putString(SPUser.KEY_EMAIL, loginUser.getEmail());
				edit.putString(SPUser.KEY_NAME, loginUser.getName());
				edit.putString(SPUser.KEY_NICKNAME, loginUser.getNickname());
				edit.putInt(SPUser.KEY_VIDEO_COUNT, loginUser.getVideoCount());
				edit.putInt(SPUser.KEY_APP_COUNT, loginUser.getAppCount());
				edit.putString(SPUser.KEY_LAST_VIEW, loginUser.getLastView());
				edit.putLong(SPUser.KEY_LAST_VIEW_DATE, loginUser.getLastViewDate());
				edit.putInt(SPUser.KEY_STATUS, loginUser.getStatus());
				edit.putInt(SPUser.KEY_TYPE, loginUser.getType());
				// The token file is written before the prefs commit; a failed write is ignored and
				// leaves the saved profile without a token, which the constructor treats as logged
				// out.
				try {
					writeAccessToken(accessToken);
				} catch (IOException ignored) {
				}
				edit.commit();

				try {
					// A logout that happened while the profile was being saved ends the refresh here.
					if(currentUser == null){
						return ;
					}

					// Friends are fetched only when updateUser found the user on the server; an
					// empty result skips the SNS query and the diff.
					boolean ret = updateUser();

					if (ret) {
						ArrayList<Friend> friendsIDs;

						// Type 0 selects FacebookOAuth, 2 NateOAuth, 3 Me2dayOAuth and 4
						// YozmOAuth; every other type, 1 included, falls through to TwitterOAuth.
						if(currentUser.getType() == 0){

							FacebookOAuth facebook = new FacebookOAuth(accessToken);
							friendsIDs = facebook.getFriends();
						}				
						else if(currentUser.getType() == 2){    	
							SPSettings settings = SmartPlatform.get().getSettings();

							NateOAuth nate = new NateOAuth(settings.getSNSAppId("NT"),
									settings.getSNSSecret("NT"), accessToken);
							friendsIDs = nate.getFriends();
						}
						else if(currentUser.getType() == 3){			
							SPSettings settings = SmartPlatform.get().getSettings();
							Me2dayOAuth me2day = new Me2dayOAuth(settings.getSNSAppId("MD"), accessToken);

							friendsIDs = me2day.getFriends();
						}
						else if(currentUser.getType() == 4){    	
							SPSettings settings = SmartPlatform.get().getSettings();
							YozmOAuth yozm = new YozmOAuth(settings.getSNSAppId("YZ"),settings.getSNSSecret("YZ"), accessToken);

							friendsIDs = yozm.getFriends();
						}
						else{

							SPSettings settings = SmartPlatform.get().getSettings();
							String twitterKey = settings.getTwitterAppId();
							String twitterSecretKey = settings.getTwitterSecret();

							TwitterOAuth twitter = new TwitterOAuth(twitterKey, twitterSecretKey, accessToken);
							friendsIDs = twitter.getFriends(); 
						}
						// The field is reached through SPLoginManager.this because the local
						// variable of the same name shadows it.
						SPLoginManager.this.friendsIDs.clear();
						SPLoginManager.this.friendsIDs.addAll(friendsIDs);

						joinData(SPLoginManager.this.friendsIDs);
						
						mDataManager.log();
					}
				} catch (Exception e) {
					// 실패 시 로그 아웃
					SPLoginManager.get(context).onLogout();
				}
				
				// For example, a refresh that took 5000 ms sleeps 55000 more. One that took longer
				// than 60000 ms skips the sleep, and an interrupt just ends the sleep early.
				long waitTime = LOOPING_TIME - (System.currentTimeMillis() - startTime);				
				if (waitTime > 0) {
					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException ie) {
					}
				}		
			}
		});
		mFriendListThread.start();
	}
	
	/**
	 * Refreshes profile fields (nickname, email, type, status) from the server's single-user
	 * lookup; updateUser refreshes the counters instead.
	 */
	public boolean updateUserInfo() {
		boolean ret = false;
		if (currentUser == null) {
			return ret;
		} 

		ArrayList<String> userIDs = new ArrayList<String>();
		userIDs.add(currentUser.getId());

		// A null result from getUserInfo leaves ret false.
		SPUser user = mDataManager.getUserInfo(currentUser.getId());
		if (user == null) {
			return ret;
		}

		// The current SPUser is updated in place, so anyone holding the reference from
		// getCurrentUser sees the new values.
		currentUser.setNickname(user.getNickname());
		currentUser.setEmail(user.getEmail());
		currentUser.setType(user.getType());
		currentUser.setStatus(user.getStatus());

		ret = true;
		return ret;
	}
	
	/**
	 * Copies app count, last view and video count from the first user the list lookup returns; it
	 * returns false when the lookup finds nobody, which makes the refresh skip the friend update.
	 */
	public boolean updateUser() {
		boolean ret = false;
		if (currentUser == null) {
			return ret;
		} 

		ArrayList<String> userIDs = new ArrayList<String>();
		userIDs.add(currentUser.getId());

		ArrayList<SPUser> usersTmp = mDataManager.getUserInfo(userIDs,1,1,0,0);
		if (usersTmp.size()>0) {
			SPUser user = usersTmp.get(0);

			currentUser.setAppCount(user.getAppCount());
			currentUser.setLastView(user.getLastView());
			currentUser.setLastViewDate(user.getLastViewDate());
			currentUser.setVideoCount(user.getVideoCount());
			ret = true;
		}

		return ret;
	}		

	/**
	 * Works out the new friend set in memory, then applies it as one three-way diff against
	 * friendsMap and tb_friends inside a single transaction, and finally signals listeners.
	 */
	private void joinData(ArrayList<Friend> friendsIDs) {
		ArrayList<SPUser> userOfFriends = getUserOfFriends(friendsIDs);
		// CursorJoiner needs both cursors sorted ascending on the join key. Sorting here makes the
		// new cursor come out ordered, because the batches below add rows in list order.
		Collections.sort(userOfFriends, new Comparator<SPUser>() {
			@Override
			public int compare(SPUser lhs, SPUser rhs) {
				String leftId = lhs.getId();
				String rightId = rhs.getId();
				return leftId.compareTo(rightId);
			}
		});

		// Thread.interrupted() clears the flag as it checks, so only the first check after an
		// interrupt sees it; onLogout interrupts loopThread only, onLogin also mFriendListThread.
		if (Thread.interrupted()) {
			return;
		}
		HashMap<String, SPUser> mapNew = new HashMap<String, SPUser>();

		MatrixCursor _IDsNew_cursor = new MatrixCursor(new String[] { "userid" });
		int length = userOfFriends.size();
		int steps = 0;

		// Ids are sent 29 at a time. For 70 friends there are two full batches covering indexes
		// 0–28 and 29–57, then the remainder block takes 58–69.
		for (steps = 0; steps < (length / 29); steps++) {
			ArrayList<String> userIds = new ArrayList<String>();

			for (int j = steps * 29; j < (steps + 1) * 29; j++) {
				SPUser user = userOfFriends.get(j);
				String userID = user.getId();
				userIds.add(userID);
				MatrixCursor.RowBuilder newRow = _IDsNew_cursor.newRow();
				newRow.add(userID);
				mapNew.put(userID, user);
			}

			// Recent-view data is merged into the profiles in mapNew by id; ids the lookup did not
			// return keep their last view values from getUserOfFriends.
			ArrayList<SPUser> userTmp = mDataManager.getUserClipViewRecent(userIds);
			for (SPUser userT : userTmp) {
				String userID = userT.getId();
				SPUser user = mapNew.get(userID);
				if (user != null) {
					user.setLastViewDate(userT.getLastViewDate());
					user.setLastView(userT.getLastView());
				}
			}	
		}

		if ((length % 29) > 0) {
			ArrayList<String> userIds = new ArrayList<String>();
			for (int j = steps * 29; j <  length; j++) {
				SPUser user = userOfFriends.get(j);
				String userID = user.getId();
				userIds.add(userID);
				MatrixCursor.RowBuilder newRow = _IDsNew_cursor.newRow();
				newRow.add(userID);
				mapNew.put(userID, user);
			}

			ArrayList<SPUser> userTmp = mDataManager.getUserClipViewRecent(userIds);
			for (SPUser userT : userTmp) {
				String userID = userT.getId();
				SPUser user = mapNew.get(userID);
				if (user != null) {
					user.setLastViewDate(userT.getLastViewDate());
					user.setLastView(userT.getLastView());
				}
			}	
		}	

		if (Thread.interrupted()) {
			return;
		}

		MatrixCursor _IDsOld_cursor = new MatrixCursor(new String[] { "userid" });

		// The old side is built from friendsMap keys and sorted with natural String order, the
		// same order as the comparator above, so the joiner can walk both lists in step.
		ArrayList<String> userIds = new ArrayList<String>(friendsMap.keySet());
		Collections.sort(userIds);

		for(String userId : userIds) {
			MatrixCursor.RowBuilder newRow = _IDsOld_cursor.newRow();
			newRow.add(userId);
		}

		// On each step the joiner reports an id as present in both lists, only in the new one
		// (LEFT), or only in the old one (RIGHT).
		CursorJoiner joiner = new CursorJoiner(_IDsNew_cursor, new String[] { "userid" }, 
				_IDsOld_cursor, new String[] { "userid" });

		dbManager.open();
		// All updates, deletes and inserts run in one transaction; if the loop throws,
		// setTransactionSuccessful is skipped but endTransaction still runs.
		dbManager.beginTransaction();
		try{

			for (CursorJoiner.Result joinerResult : joiner) {
				switch (joinerResult) {
				// Both cursors sit on the same id here, so reading it from the old cursor is
				// equivalent. The existing SPUser is changed in place so lists already handed out
				// by friendKeySet show the new data.
				case BOTH:
				{
					// 바꿔야 한다.
					String userID = _IDsOld_cursor.getString(0);						
					SPUser user = friendsMap.get(userID);							
					SPUser userT = mapNew.get(userID);
					if (user == null || userT == null) {
						break;
					}

					user.setId(userID);
					user.setLastView(userT.getLastView());
					user.setLastViewDate(userT.getLastViewDate());
					user.setName(userT.getName());
					user.setNickname(userT.getNickname());
					user.setVideoCount(userT.getVideoCount());
					user.setType(userT.getType());

					ContentValues values = new ContentValues();
					values.put("userid", userID);
					values.put("name", userT.getName());
					values.put("nickName", userT.getNickname());
					values.put("videoCount", userT.getVideoCount());
					values.put("last_view", userT.getLastView());
					values.put("last_view_date", userT.getLastViewDate());
					values.put("type", userT.getType());

					// The id is quoted with sqlEscapeString because the where clause is built by
					// string concatenation.
					dbManager.update("tb_friends", 
							values,
							"userid = " + DatabaseUtils.sqlEscapeString(userID));
				}
				break;

				// A friend that is no longer in the SNS list is dropped from both the map and the
				// table.
				case RIGHT:
				{
					// 지워야 한다.
					String userID = _IDsOld_cursor.getString(0);
					synchronized(this){
						friendsMap.remove(userID);
					}
					String where = "userid = " + DatabaseUtils.sqlEscapeString(userID);	
					dbManager.delete("tb_friends", 
							where);
				}
				break;

				// A new friend is stored only if its profile came back from the server; LEFT rows
				// without an entry in mapNew are skipped.
				case LEFT:
				{
					// 더해야 한다.
					String userID = _IDsNew_cursor.getString(0);					
					SPUser user =  mapNew.get(userID);
					if (user != null) {
						synchronized (this) {
							friendsMap.put(userID, user);
						}

						ContentValues values = new ContentValues();
						values.put("userid", userID);
						values.put("name", user.getName());
						values.put("nickName", user.getNickname());
						values.put("videoCount", user.getVideoCount());
						values.put("last_view", user.getLastView());
						values.put("last_view_date", user.getLastViewDate());
						values.put("type", user.getType());

						dbManager.insert("tb_friends", values);
					}
				}
				break;
				}
			}

			dbManager.setTransactionSuccessful();
		}finally{
			dbManager.endTransaction();
		}
		dbManager.close();
		// The empty message reaches handleMessage on the Handler's thread, which calls OnUpdated
		// if a listener is set.
		handler.sendEmptyMessage(0);
	}

	/**
	 * Turns SNS friend ids into server profiles in batches of 29, concatenating each batch's
	 * result in order. The result holds whatever the data manager returns, so it can be shorter
	 * than the input.
	 */
	private ArrayList<SPUser> getUserOfFriends(ArrayList<Friend> friendsIDs) {
		ArrayList<SPUser> userOfFriends = new ArrayList<SPUser>();
		// Indexing a private copy keeps the batch bounds valid even if the caller's list changes
		// during the network calls.
		ArrayList<Friend> userOfFriendsTmp = new ArrayList<Friend>(friendsIDs);

		int length = userOfFriendsTmp.size();
		int steps = 0;
		for (steps = 0; steps < (length / 29); steps++) {
			ArrayList<String> userIds = new ArrayList<String>();
			for (int j = steps * 29; j < (steps + 1) * 29; j++) {
				Friend spFriend = userOfFriendsTmp.get(j);
				userIds.add(spFriend.getId());
			}
			ArrayList<SPUser> users = mDataManager.getUserInfo(userIds, 1, 29, 0, 0);
			userOfFriends.addAll(users);
		}
		if ((length % 29) > 0) {
			ArrayList<String> userIds = new ArrayList<String>();
			for (int j = steps * 29; j <  length; j++) {
				Friend spFriend = userOfFriendsTmp.get(j);
				userIds.add(spFriend.getId());
			}
			ArrayList<SPUser> user = mDataManager.getUserInfo(userIds, 1, 29, 0, 0);
			userOfFriends.addAll(user);
		}
		return userOfFriends;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
	
	/**
	 * Stores the token with Java serialization, encrypted with AES. FileOutputStream truncates
	 * first, so if encryption throws the file is left empty, and readAccessToken later treats that
	 * as no saved token.
	 */
	private void writeAccessToken(AccessToken accessToken) throws IOException {
		File f = new File(context.getFilesDir().toString()+SERIALOBJECT_DAT);
		FileOutputStream fos = new FileOutputStream(f);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(accessToken);
		
		byte[] original = bos.toByteArray();
		try {
			byte[] encripted = EncriptionUtils.encryptAES("tving_air_prefs0".getBytes(), original);
			fos.write(encripted);
		} catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException ignored) {
		}		
	}
	
	/**
	 * Any failure, such as a missing file, undecryptable bytes or a wrong class, yields null,
	 * which the constructor treats as no saved login.
	 */
	private AccessToken readAccessToken() {
		AccessToken accessToken = null;
		File f = new File(context.getFilesDir().toString()+SERIALOBJECT_DAT);
		try {
			FileInputStream fis = new FileInputStream(f);
			
			// The buffer is sized from available() and filled by a single read.
			byte[] encripted = new byte[fis.available()];
			fis.read(encripted);
			
			byte[] original = EncriptionUtils.decryptAES("tving_air_prefs0".getBytes(), encripted);
			
			ByteArrayInputStream bis = new ByteArrayInputStream(original);
			ObjectInputStream ois = new ObjectInputStream(bis);
			accessToken = (AccessToken) ois.readObject();
			ois.close();
		} catch (Exception ignored) {
		}
		
		return accessToken;
	}
	
	private void deleteAccessToken() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File f = new File(context.getFilesDir().toString()+SERIALOBJECT_DAT);
				f.delete();				
			}
		}).start();
	}
	
	/**
	 * These player settings live only in the singleton, so they return to their defaults (0, 0,
	 * true, true) when finish drops the instance and get builds a new one.
	 */
	public void setVideoPlayerCount(int cnt) {
		this.videoPlayerCount = cnt;
	}
	
	public void setLiveVideoPlay(boolean flag) {
		this.liveVideoPlay = flag;
	}
	
	public void setPaidVideoPlay(boolean flag) {
		this.paidVideoPlay = flag;
	}
	
	public void setADPlayMode(int mode) {
		this.ADPlayMode = mode;
	}
	
	public int getVideoPlayerCount() {
		return this.videoPlayerCount;
	}
	
	public int getADPlayMode() {
		return this.ADPlayMode;
	}
	
	public boolean getLiveVideoPlay() {
		return this.liveVideoPlay;
	}
	
	public boolean getPaidVideoPlay() {
		return this.paidVideoPlay;
	}
}
