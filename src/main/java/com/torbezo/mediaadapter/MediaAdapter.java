/*
 * Java face of a native media library. The static initializer loads the library, and static native
 * methods initialize and finalize it, set values by integer key, open a container by path, start
 * and stop it, and report errors, info and stream data. MAConnector drives these calls in this
 * order: nativeInitialize, nativeOpen, polling of nativeGetLastError, nativeStart,
 * nativeGetString(RTSP_URL), and finally nativeStop and nativeClose. The int constants are the
 * codes, keys and modes these calls exchange.
 */
package com.torbezo.mediaadapter;

public class MediaAdapter {

	public static final int S_MA_OK = 0;
	public static final int S_MA_OPEN = 2;
	public static final int S_MA_END_OF_STREAM = 131074;
	/**
	 * Every E_ code has bit 31 set, so as a Java int it is negative, while the S_ codes are zero
	 * or positive.
	 */
	public static final int E_MA_FAIL = 0x80000000;
	public static final int E_MA_UNKNOWN = 0x80000008;
	public static final int E_MA_OPEN = 0x8000000C;
	public static final int E_MA_UNKNOWN_CONTAINER_TYPE = 0x80000006;
	public static final int E_MA_WRONG_STATE = 0x80010000;
	public static final int E_MA_BUFFER_UNDERFLOW = 0x80020000;

	public static final int E_MA_MP4_FILE_OPEN_FAIL = 0x80050000;
	public static final int E_MA_MP4_HEADER_NOT_FOUND = 0x80050002;
	public static final int E_MA_MP4_SEEK_OUT_OF_RANGE = 0x80050003;
	public static final int E_MA_MP4_FILE_READ_FAIL = 0x80050004;
	public static final int E_MA_MP4_OUT_OF_DATA= 0x80050005;

	public static final int E_MA_FAILOVER = 0x80010004;

	public static final int E_MA_M3U8_GET_STREAM_LIST_FAILURE = 0x80030000;
	public static final int E_MA_M3U8_GET_PLAY_LIST_FAILURE = 0x80030001;
	public static final int E_MA_M3U8_FAILED_TO_FIND_AV_PROP = 0x80030003;
	public static final int E_MA_FAILED_TO_RUN_RTSP = 0x80030006;
	public static final int E_MA_FAILED_TO_RUN_HTTP = 0x80030005;

	static {
        // Runs once, when the class is first initialized and before any native method can be
        // called. If the library can't be found, this throws UnsatisfiedLinkError and later uses
        // of the class fail.
        System.loadLibrary("mediaadapter");
	}

	/**
	 * The low byte picks the container and bit 0x100 marks DRM. For example, DRM_TS &
	 * CONTAINER_MASK is 0x01, which is TS, and DRM_TS & DRM_MASK is non-zero.
	 */
	public static final int CONTAINER_MASK = 0xff;
	public static final int MP4 = 0x00;
	public static final int TS = 0x01;

	public static final int DRM_MASK = 0x100;
	public static final int DRM_MP4 = 0x100;
	public static final int DRM_TS = 0x101;

	public static final int LIVE_TS_FRONT_START = 0;
	public static final int LIVE_TS_BACK_START = 1;


	/**
	 * Keys for nativeSetInt, nativeSetString and nativeGetString. MAConnector reads RTSP_URL after
	 * a successful start.
	 */
	public static final int CONTRACT_NUMBER= 0;
	public static final int MAC_ADDRESS= 1;
	public static final int TERMINAL_TYPE= 2;
	public static final int RESOLUTION= 3;
	public static final int NETWORK_TYPE= 4;
	public static final int HTTP_SERVER_PORT= 5;
	public static final int RTSP_SERVER_PORT= 6;
	public static final int LOG_LEVEL= 7;
	public static final int BUFFER_UNDERFLOW_TIMEOUT= 8;

	public static final int ADAPTIVE_STREAMING = 9;
	public static final int FIXED_STREAMING_BANDWIDTH = 10;
	public static final int MAX_STREAMING_BANDWIDTH = 11;
	public static final int MIN_STREAMING_BANDWIDTH = 12;
	public static final int HTTP_URL= 13;
	public static final int RTSP_URL= 14;
	public static final int PLAY_MODE= 15;

	public static final int THREE_G = 0;
	public static final int LTE = 1;
	public static final int WIFI = 2;

	public static final int START = 0;
	public static final int RESTART = 1;

	/**
	 * MAConnector passes 1, the value of INIT_FLAG_LOG, to nativeInitialize.
	 */
	public static final int INIT_FLAG_NONE = 0;
	public static final int INIT_FLAG_LOG = 1;

	public static final int VERBOSE  = 2;
	public static final int DEBUG  = 3;
	public static final int INFO  = 4;
	public static final int WARNING  = 5;
	public static final int ERROR  = 6;

	public static native int nativeInitialize(int flags);
	public static native int nativeFinalize();
	public static native int nativeGetLastError();
	public static native int nativeSetInt(int key, int value);
	public static native int nativeSetNetworkConfiguration(int conf);
	public static native int nativeSetStreamingURL(String[] urlArray);
	public static native int nativeGetInfo(MAInfo info);
	public static native int nativeSetString(int key, String str);
	public static native String nativeGetString(int key);
	public static native int nativeGetTS(int pos, TS ts);
	public static native int nativeGetPMT(PMT pmt);
	public static native int nativeStart();
	public static native int nativeStop();
	public static native int nativeOpen(int nContainerType, String pathname, int option, long header_size);
	/**
	 * Convenience overload that passes a header_size of 0. MAConnector opens TS streams through
	 * it.
	 */
	public static int nativeOpen(int nContainerType, String pathname, int option) {
 		return nativeOpen(nContainerType, pathname, option, 0);
	}

	public static native int nativeClose();
}
