/*
 * Builds a delimited record of device, app and user details and sends it to a remote analytics
 * endpoint as a GET query string, once per session start, page view or session end. One shared
 * instance holds the key, the optional user fields, the session id and the session start time, and
 * the static entry points either set these fields or forward to the private reporters. Page views
 * and end reports are dropped while no session id is set, so a start must come first. Each report
 * hashes a device id through a chain of fallbacks, formats local and UTC timestamps, joins fifteen
 * fields with "#$", URL-encodes the result and hands it to a background thread.
 */
package obdadex.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.UUID;

public class ObdadexAgent {
	/**
	 * The encoded record is appended directly after the query parameter, so it must already be
	 * URL-encoded.
	 */
	private static final String FINGRAPHANALYTICAGENT_SERVER_URL = "https://analytics.example/sdk/v09/android?q=";
	private String key;
	private String userId = "";
	private String gender = "";
	/**
	 * A value of -1 means unset, and the age slot is then sent empty; any value of 0 or more is
	 * sent as is.
	 */
	private int age = -1;
	/**
	 * This is in milliseconds: a start within this long of the last accepted start is rejected. It
	 * is also sent as the last field of every record.
	 */
	private long continueSession = 10000;
	/**
	 * Null means no active session. Only startSession sets it and only endSession clears it.
	 */
	private String sessionID = null;
	/**
	 * Zero means no start is recorded, so the next start is never throttled. endSession resets it
	 * to zero.
	 */
	private long sessionStartedDate = 0;

	/**
	 * Created when the class loads. Every static method below reads or writes this one object.
	 */
	private static ObdadexAgent instance = new ObdadexAgent();
	public static ObdadexAgent getInstance(){
		return instance;
	}

	private ObdadexAgent() {
		
	}

	/**
	 * The key is stored before starting because every later record, including page views and the
	 * end report, embeds it.
	 */
	public static void onStartSession(Context ctx, String key) {
        ObdadexAgent agent = ObdadexAgent.getInstance();
        agent.key = key;
        agent.startSession(ctx);
    }

    public static void onEndSession(Context ctx) {
        ObdadexAgent agent = ObdadexAgent.getInstance();
        agent.endSession(ctx);
    }
    
    public static void onPageView(Context ctx) {
    	ObdadexAgent agent = ObdadexAgent.getInstance();
        agent.pageView(ctx);
	}
    
    /**
     * These setters only change the stored value, which goes out with the next record that is
     * sent.
     */
    public static void setUserID(String uid){
    	ObdadexAgent agent = ObdadexAgent.getInstance();
    	agent.userId = uid;
    }
    public static void setAge(int a){
    	ObdadexAgent agent = ObdadexAgent.getInstance();
    	agent.age = a;
    }
    
    public static void setGender(String g){
    	ObdadexAgent agent = ObdadexAgent.getInstance();
    	agent.gender = g;
    }

	public static void setContinueSession(long c) {
		ObdadexAgent agent = ObdadexAgent.getInstance();
		agent.continueSession = c;
	}
	
	/**
	 * A worked example with continueSession at 10000: the first call stores the time. A call 4000
	 * ms later fails 4000 < 10000, logs and keeps the old session id. A call at 12000 ms passes,
	 * restarts the clock and makes a new id. A rejected call leaves the start time alone, so the
	 * window is measured from the last accepted start.
	 */
	private void startSession(Context ctx) {
		if(sessionStartedDate==0){
			Date curDate = new Date();
			sessionStartedDate = curDate.getTime();
		}
		else{
			Date curDate = new Date();
			long howRecent = curDate.getTime() - sessionStartedDate;
			if(howRecent < continueSession){
				Log.i("obdadex", "invalid session..");
				return;
			}
			sessionStartedDate = curDate.getTime();
		}

		// sessionID
		sessionID = uuid();
		
		// udid
		String udid = md5(getMacAddress(ctx));
		// md5 returns "" for a null or empty input, so an empty hash means the MAC address was
		// missing and the next source is tried.
		if (udid.equals("")) {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = "";
			// Any exception from the telephony lookup is logged and leaves deviceId empty, so the
			// chain moves on.
			try {
				String strTmp = tm.getDeviceId();
				if (strTmp != null) {
					deviceId = strTmp;
				}
			} catch (Exception e) {
				Log.i("obdadex", e.toString());
			}
			
			udid = md5(deviceId);
		}
		
		if (udid.equals("")) {
			String serialNumber = "";
			
			try {
				// The serial number is read through reflection on the system properties class. Any
				// failure leaves it empty and falls through to the next source.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				serialNumber = (String) (get.invoke(c, "ro.serialno"));
			} catch (Exception e) {
				Log.i("obdadex", e.toString());
			}

			udid = md5(serialNumber);
		}
		
		if (udid.equals("")) {
			// This is the last fallback. If it is also null or empty, the record carries an empty
			// device id slot.
			String strANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			udid = md5(strANDROID_ID);
		}

		// devicetime
		Date curDate = new Date();
		// Fourteen digits in yyyyMMddHHmmss form. getYear counts from 1900 and getMonth is
		// zero-based, so month index 0 prints as 01.
		String localTime = String.format("%04d%02d%02d%02d%02d%02d",
				1900 + curDate.getYear(),
                curDate.getMonth() + 1,
                curDate.getDate(),
                curDate.getHours(),
                curDate.getMinutes(),
                curDate.getSeconds());
		
		// server time
		curDate = new Date(curDate.getTime() + curDate.getTimezoneOffset()*60*1000);
		// getTimezoneOffset gives minutes, positive west of UTC, so the shifted date shows UTC
		// wall-clock time. A device at UTC+9 returns -540, which moves the time back 32,400,000
		// ms.
		String standardTime = String.format("%04d%02d%02d%02d%02d%02d",
				1900 + curDate.getYear(),
                curDate.getMonth() + 1,
                curDate.getDate(),
                curDate.getHours(),
                curDate.getMinutes(),
                curDate.getSeconds());
		
		// language 
		String language = ctx.getResources().getConfiguration().locale.getLanguage();
		
		// country
		String country = ctx.getResources().getConfiguration().locale.getCountry();
		// appcode, appversion
		String applicationVerionCode = "";
		try {
			// versionName can be null even when the lookup succeeds, so the check that follows
			// turns it into an empty string.
			applicationVerionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.i("obdadex", e.toString());
		}
		if (applicationVerionCode == null) {
			applicationVerionCode = "";
		}

		// OS version
		String versionRelease = Build.VERSION.RELEASE;
		
		// Display
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		String strDisplay = "";
		// The shorter side always comes first, so portrait and landscape both give the same
		// string, such as 720X1280.
		if(d.getWidth() < d.getHeight())
			strDisplay = d.getWidth()+"X"+d.getHeight();
		else
			strDisplay = d.getHeight()+"X"+d.getWidth();
		
		// Fields are positional and joined by "#$", beginning with the upper-cased session id. The
		// order must match what the receiver parses.
		String strURL = sessionID.toUpperCase();;
		strURL += "#$" + standardTime;
		strURL += "#$" + localTime;
		// The event code is 1START here, 2PAGEVIEW for page views and 3END for the end report.
		strURL += "#$1START"; //fired
		strURL += "#$" + udid.toLowerCase();
		strURL += "#$" + versionRelease;
		strURL += "#$" + strDisplay;
		strURL += "#$" + key;
		strURL += "#$" + applicationVerionCode;
		strURL += "#$" + language;
		strURL += "#$" + country;
		strURL += "#$" + userId;
		// The age slot is always written, even when empty, so the fields after it keep their
		// positions.
		if(age > -1)
			strURL += "#$" + age;
		else
			strURL += "#$";
		strURL += "#$" + gender;
		strURL += "#$" + continueSession;


		try {
			// The whole record is encoded at once, so each "#$" separator becomes %23%24 in the
			// query.
			strURL = URLEncoder.encode(strURL,"UTF-8");
			HttpThread HT = new HttpThread(FINGRAPHANALYTICAGENT_SERVER_URL + strURL);
			// The request runs off the calling thread, as Android forbids network access on the
			// main thread. Nothing waits for it or reads its result.
			HT.start();
		} catch (Exception e) {
			Log.i("obdadex", e.toString());	
		}	
	}
	
	private void endSession(Context ctx) {
		// Without an active session this only logs and returns, so nothing is sent.
		if(sessionID==null){
			Log.i("obdadex", "No started session..");
			return;
		}
		
		else{
			// Resetting the start time lets the next start go through at once, whatever
			// continueSession is set to.
			sessionStartedDate = 0;
			// udid
			String udid = md5(getMacAddress(ctx));
			if (udid.equals("")) {
				TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = "";
				try {
					String strTmp = tm.getDeviceId();
					if (strTmp != null) {
						deviceId = strTmp;
					}
				} catch (Exception e) {
					Log.i("obdadex", e.toString());
				}
				
				udid = md5(deviceId);
			}
			
			if (udid.equals("")) {
				String serialNumber = "";
				
				try {
					Class<?> c = Class.forName("android.os.SystemProperties");
					Method get = c.getMethod("get", String.class);
					serialNumber = (String) (get.invoke(c, "ro.serialno"));
				} catch (Exception e) {
					Log.i("obdadex", e.toString());
				}

				udid = md5(serialNumber);
			}
			
			if (udid.equals("")) {
				String strANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				udid = md5(strANDROID_ID);
			}

			// devicetime
			Date curDate = new Date();
			String localTime = String.format("%04d%02d%02d%02d%02d%02d",
					1900 + curDate.getYear(),
	                curDate.getMonth() + 1,
	                curDate.getDate(),
	                curDate.getHours(),
	                curDate.getMinutes(),
	                curDate.getSeconds());
			
			// server time
			curDate = new Date(curDate.getTime() + curDate.getTimezoneOffset()*60*1000);
			String standardTime = String.format("%04d%02d%02d%02d%02d%02d",
					1900 + curDate.getYear(),
	                curDate.getMonth() + 1,
	                curDate.getDate(),
	                curDate.getHours(),
	                curDate.getMinutes(),
	                curDate.getSeconds());
			
			// language 
			String language = ctx.getResources().getConfiguration().locale.getLanguage();
			
			// country
			String country = ctx.getResources().getConfiguration().locale.getCountry();
			// appcode, appversion
			String applicationVerionCode = "";
			try {
				applicationVerionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			} catch (Exception e) {
				Log.i("obdadex", e.toString());
			}
			if (applicationVerionCode == null) {
				applicationVerionCode = "";
			}

			// OS version
			String versionRelease = Build.VERSION.RELEASE;
			
			// Display
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			String strDisplay = "";
			if(d.getWidth() < d.getHeight())
				strDisplay = d.getWidth()+"X"+d.getHeight();
			else
				strDisplay = d.getHeight()+"X"+d.getWidth();

			String strURL = sessionID.toUpperCase();;
			strURL += "#$" + standardTime;
			strURL += "#$" + localTime;
			// This is the end event code, and the rest of the layout matches the start record.
			strURL += "#$3END"; //fired
			strURL += "#$" + udid.toLowerCase();
			strURL += "#$" + versionRelease;
			strURL += "#$" + strDisplay;
			strURL += "#$" + key; //token
			strURL += "#$" + applicationVerionCode;
			strURL += "#$" + language;
			strURL += "#$" + country;
			strURL += "#$" + userId;
			if(age > -1)
				strURL += "#$" + age;
			else
				strURL += "#$";
			strURL += "#$" + gender;
			strURL += "#$" + continueSession;
			try {
				strURL = URLEncoder.encode(strURL,"UTF-8");
				HttpThread HT = new HttpThread(FINGRAPHANALYTICAGENT_SERVER_URL + strURL);
				HT.start();
			} catch (Exception e) {
				Log.i("obdadex", e.toString());	
			}
			// The id is cleared after the request is dispatched, so page views are dropped until a
			// new session starts.
			sessionID = null;
		}
	}

	/**
	 * This sends a record only. It changes neither the session id nor the start time, so page
	 * views never affect start throttling.
	 */
	private void pageView(Context ctx) {
		if(sessionID==null){
			Log.i("obdadex", "No started session..");
			return;
		}
		
		// udid
		String udid = md5(getMacAddress(ctx));
		if (udid.equals("")) {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = "";
			try {
				String strTmp = tm.getDeviceId();
				if (strTmp != null) {
					deviceId = strTmp;
				}
			} catch (Exception e) {
				Log.i("obdadex", e.toString());
			}
			
			udid = md5(deviceId);
		}
		
		if (udid.equals("")) {
			String serialNumber = "";
			
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				serialNumber = (String) (get.invoke(c, "ro.serialno"));
			} catch (Exception e) {
				Log.i("obdadex", e.toString());
			}

			udid = md5(serialNumber);
		}
		
		if (udid.equals("")) {
			String strANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			udid = md5(strANDROID_ID);
		}

		// devicetime
		Date curDate = new Date();
		String localTime = String.format("%04d%02d%02d%02d%02d%02d",
				1900 + curDate.getYear(),
                curDate.getMonth() + 1,
                curDate.getDate(),
                curDate.getHours(),
                curDate.getMinutes(),
                curDate.getSeconds());
		
		// server time
		curDate = new Date(curDate.getTime() + curDate.getTimezoneOffset()*60*1000);
		String standardTime = String.format("%04d%02d%02d%02d%02d%02d",
				1900 + curDate.getYear(),
                curDate.getMonth() + 1,
                curDate.getDate(),
                curDate.getHours(),
                curDate.getMinutes(),
                curDate.getSeconds());
		
		// language 
		String language = ctx.getResources().getConfiguration().locale.getLanguage();
		
		// country
		String country = ctx.getResources().getConfiguration().locale.getCountry();
		// appcode, appversion
		String applicationVerionCode = "";
		try {
			applicationVerionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.i("obdadex", e.toString());
		}
		if (applicationVerionCode == null) {
			applicationVerionCode = "";
		}

		// OS version
		String versionRelease = Build.VERSION.RELEASE;
		
		// Display
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		String strDisplay = "";
		if(d.getWidth() < d.getHeight())
			strDisplay = d.getWidth()+"X"+d.getHeight();
		else
			strDisplay = d.getHeight()+"X"+d.getWidth();
		
		String strURL = sessionID.toUpperCase();;
		strURL += "#$" + standardTime;
		strURL += "#$" + localTime;
		// This is the page view event code, and every other field is built as in the start record.
		strURL += "#$2PAGEVIEW"; //fired
		strURL += "#$" + udid.toLowerCase();
		strURL += "#$" + versionRelease;
		strURL += "#$" + strDisplay;
		strURL += "#$" + key;
		strURL += "#$" + applicationVerionCode;
		strURL += "#$" + language;
		strURL += "#$" + country;
		strURL += "#$" + userId;
		if(age > -1)
			strURL += "#$" + age;
		else
			strURL += "#$";
		strURL += "#$" + gender;
		strURL += "#$" + continueSession;
		
		try {
			strURL = URLEncoder.encode(strURL,"UTF-8");
			HttpThread HT = new HttpThread(FINGRAPHANALYTICAGENT_SERVER_URL + strURL);
			HT.start();
		} catch (Exception e) {
			Log.i("obdadex", e.toString());	
		}
	}

	/**
	 * A random version-4 UUID with hyphens. Records carry it upper-cased.
	 */
	private String uuid() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Returns "" if the Wi-Fi lookup throws, and may return null if no address is reported. md5
	 * treats both as empty.
	 */
	private String getMacAddress(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		
		String macaddress = "";
		try {
			WifiInfo info = wm.getConnectionInfo();
			macaddress = info.getMacAddress();
		} catch (Exception e) {
			Log.i("obdadex", e.toString());
		}
		
		return macaddress;
	}

	/**
	 * Null or empty input returns "", which callers read as a signal to try the next id source.
	 */
	private String md5(String inpara) {
		if ((inpara == null) || (inpara.equalsIgnoreCase(""))) {
			return "";
		}

		byte[] rethash;
		// Each char keeps only its low 8 bits, so the byte array has exactly one byte per
		// character.
		byte[] bpara = new byte[inpara.length()];
		for (int i = 0; i < inpara.length(); i++) {
			bpara[i] = (byte) (inpara.charAt(i) & 0xFF);
		}

		try {
			MessageDigest md5er = MessageDigest.getInstance("MD5");
			rethash = md5er.digest(bpara);
		} catch (GeneralSecurityException gse) {
			// MD5 support is required on Java platforms, so this checked exception is rethrown
			// unchecked.
			throw new RuntimeException(gse);
		}

		// The result is 32 uppercase hex digits. A one-digit byte such as 0x0A is zero-padded to
		// "0A", and callers lowercase the whole string.
		StringBuffer r = new StringBuffer(32);
		for (int i = 0; i < rethash.length; i++) {
			String x = Integer.toHexString(rethash[i] & 0xFF);
			x = x.toUpperCase();
			if (x.length() < 2) {
				r.append("0");
			}
			r.append(x);
		}
		
		return r.toString();
	}

	/**
	 * This is a non-static inner thread that fetches one URL per instance when started.
	 */
	class HttpThread extends Thread {
		String mAddr;
		/**
		 * This stays "" unless the response status is 200.
		 */
		String mResult;

		HttpThread(String addr) {
			mAddr = addr;
			mResult = "";
		}

		public void run(){
	        try{
				StringBuilder html = new StringBuilder();
				URL url = new URL(mAddr);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				if(conn != null){
					// Sets a 10-second limit on establishing the connection.
					conn.setConnectTimeout(10000);
					conn.setUseCaches(false);
					// getResponseCode sends the GET request, and the body is read only for a 200
					// response.
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
						InputStream in = conn.getInputStream();
						InputStreamReader reader = new InputStreamReader(in, "utf-8");
						BufferedReader bufferdReader = new BufferedReader(reader);
						while(true){
							String line = bufferdReader.readLine();
							if(line == null)
								break;
							// Lines are joined back together with '\n' after readLine strips their
							// endings.
							html.append(line+'\n');
						}
						bufferdReader.close();
						mResult = html.toString();
					}
					// Disconnects for every status, whether or not the body was read.
					conn.disconnect();
				}
	        }catch(Exception ex){
	        	Log.i("obdadex", ex.toString());
	        }
		}
	}
}
