/*
 * Process-wide setup that runs once when the app starts. It stores a hashed device id and a cache
 * directory path in static fields for other code to read. It then starts analytics, crash
 * reporting, debug-only logging and push registration in that order, and sends the application
 * page view last. Static helpers read the Wi-Fi IPv4 address as an int and turn it into bytes and
 * a network prefix length.
 */
package com.tortetro.zimly;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.torbezo.lib.util.DebugSetting;
import com.tortetro.util.Logger;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.analytics.Screen;
import com.tortetro.zimly.gcm.GcmConnector;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class App extends Application {
	public static String sDeviceId;
	public static String sCachePath;

	@Override
	public void onCreate() {
		super.onCreate();

		// Device id
		sDeviceId = getDeviceId_2();
		sCachePath = getCachePath();

		// Analytics must be initialized before the sendPageView call at the end of onCreate,
		// because its static methods use the instance created here.
		initializeAnalytics();
		initializeCrashReporter();
		initializeLogger();
		initializeGcm();

		Logger.d("App", "onCreate");
		Logger.d("App", "sCachePath:" + sCachePath);

		// Reads the stored total from the "dataUsage" preferences file, or 0 if nothing was saved
		// yet.
		long useTotal = this.getSharedPreferences("dataUsage", Context.MODE_PRIVATE).getLong("dataUsage", 0);
		Logger.d("App", "dataUsage:"+useTotal);

		Analytics.sendPageView(Screen.APPLICATION);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Logger.d("App", "onTerminate");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Hashes ANDROID_ID with SHA-256 and returns it as 64 lowercase hex characters, or null if
	 * SHA-256 or UTF-8 is unavailable.
	 */
	private String getDeviceId_2() {
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		assert deviceId != null;

		try {
			MessageDigest digester = MessageDigest.getInstance("SHA-256");
			digester.reset();
			digester.update(deviceId.getBytes("UTF-8"));
			byte[] byteResult = digester.digest();

			StringBuilder sb = new StringBuilder();
			for(byte b : byteResult) {
				// Formatting a negative byte with %02x adds 256, so every byte gives exactly two
				// digits, for example -1 gives "ff".
				sb.append(String.format("%02x", b));
			}
			deviceId = sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			deviceId = null;
		}

		return deviceId;
	}

	private String getCachePath() {

		// External Storage
		String cachePath;
		File cacheDir = getExternalCacheDir();
		// When the external cache directory is unavailable, the conventional
		// Android/data/<package>/cache path under external storage is built by hand.
		if (cacheDir == null) {
			cachePath = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/cache";
		} else {
			cachePath = cacheDir.toString();
		}

		return cachePath;
	}

	private void initializeAnalytics() {
		Analytics.initialize(this);
	}

	private void initializeCrashReporter() {
		Crashlytics.start(this);
	}

	private void initializeLogger() {
		ApplicationInfo ai = this.getApplicationInfo();
		assert ai != null;
		// Logging is enabled only in debuggable builds.
		DebugSetting.isDebuggable = (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		Logger.setEnabled(DebugSetting.isDebuggable);
	}

	private void initializeGcm() {
		GcmConnector gcm = new GcmConnector(this);
		gcm.register();
	}

//	wifi 가 켜져 있을경우, local ip addr 를 return 합니다.
	public static final int getLocalIp(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getIpAddress();
	}

//	해당 ip 의 네트워크 인터페이스에서 broadcast 주소가 있는 첫번째 주소의 NetworkPrefixLength 를 리턴합니다.
	public static int getNetworkPrefixLength(int ipLocalIp) {
		// Example: 0x0500A8C0 becomes {192, 168, 0, 5}, which is the byte order
		// InetAddress.getByAddress expects.
		byte[] ipAddress = parseIp(ipLocalIp);
		try {
			InetAddress byAddr = InetAddress.getByAddress(ipAddress);
			NetworkInterface byInetAddress = NetworkInterface.getByInetAddress(byAddr);
			List<InterfaceAddress> interfaceAddresses = byInetAddress.getInterfaceAddresses();
			for(InterfaceAddress addr : interfaceAddresses) {
				// Only IPv4 entries carry a broadcast address, so this picks the interface's IPv4
				// prefix, for example 24 for a /24 network.
				if(addr.getBroadcast() != null) { return addr.getNetworkPrefixLength(); }
			}
		} catch (UnknownHostException | SocketException | NullPointerException e) {  }
		return 0;
	}

	// 앞서 정수로 변환한 ip 를 바이트 배열로 변환합니다.
	public static byte[] parseIp(int ip){
		byte[] b = new byte[4];
		for(int i = 0; i < 4; i++) {
			// Byte i takes bits i*8 to i*8+7, so the lowest byte of the int becomes b[0].
			b[i] = (byte) (ip >> (i*8) & 0xff);
		}
		return b;
	}
}
