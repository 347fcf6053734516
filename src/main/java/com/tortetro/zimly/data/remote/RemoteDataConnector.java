/*
 * Connects the app's DataConnector interface to the native ZCore layer for the one remote server
 * described by a ConnectionInfo. The lifecycle runs open, then startServer, then stopServer and
 * close. The open flag and the bound server id are static, so every instance sees the session
 * another instance opened or started. Native callbacks enter through onEvent, are wrapped in
 * Messages and replayed on a static Handler, which parses each JSON extra and forwards results to
 * the single DataListener. Song, video, file, bookmark and image queries call straight into ZCore,
 * keyed by the connection's server id.
 */
package com.tortetro.zimly.data.remote;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.torbezo.util.ByteUtils;
import com.tortetro.util.EncriptionUtils;
import com.tortetro.util.Logger;
import com.tortetro.zimly.App;
import com.tortetro.zimly.analytics.Analytics;
import com.tortetro.zimly.data.DataConnector;
import com.tortetro.zimly.data.File;
import com.tortetro.zimly.data.ImageCacherFactory;
import com.tortetro.zimly.data.Song;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.ui.connection.ConnectionInfo;

import java.util.ArrayList;

import lib.zimly.cloud.nativeclass.ZCore;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDataConnector implements DataConnector, ZCore.EventListener {

	/**
	 * Bundle key under which onEvent stores the native JSON payload and the handler reads it back.
	 */
	public static final String KEY_EXTRA = "extra";
	/**
	 * Prefix of the keys built by makeRemoteKey; getId, setBookmark and getBookmark strip it to
	 * recover the numeric file id.
	 */
	private static final String KEY_PREFIX = "remote:";
	/**
	 * Refreshed on every open call to the server id of the connector that called it.
	 */
	public static String sServerId;
	/**
	 * Static and replaced by each constructor, so events from all instances run through the newest
	 * handler; each message carries its target instance.
	 */
	public static Handler sEventHandler;
	private DataConnector.DataListener mListener;
	private ConnectionInfo connectionInfo;
	/**
	 * Shared by all instances: true from a successful nativeOpen until close.
	 */
	private static boolean isOpen;
	/**
	 * Server id the native side was started for, or null when stopped; startServer compares
	 * against it so the same server is not restarted.
	 */
	private static String boundServerId;
	/**
	 * The connection counts as online only while both this flag and isZCoreNetworkOn are true.
	 */
	private boolean isLocalNetworkOn = true;

	private boolean isZCoreNetworkOn = true;

	static {
		// Runs once when the class loads, so the native layer is initialized before any instance
		// exists.
		String logPath = Environment.getExternalStorageDirectory().getPath() + "/zimly.txt";

		ZCore.nativeInitialize("prd-rendez.example", App.sDeviceId, logPath, 0, 3);
	}

	public RemoteDataConnector(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
		ZCore.registerListener(this);

		// The no-argument Handler binds to the constructing thread's Looper, so the constructor
		// must run on a Looper thread and listener callbacks run there.
		sEventHandler = new Handler() {

			public void handleMessage(final Message msg) {
				final RemoteDataConnector rdc = (RemoteDataConnector) msg.obj;
				final String extra = msg.getData().getString(KEY_EXTRA);

				// Event ids without a case are dropped.
				switch (msg.what) {
					case 5:
						rdc.onListUpdated();
						break;

					case 7:
						rdc.onCleanStart(extra);
						break;

					case 8:
						rdc.onCleanFinished(extra);
						break;

					case 9:
						rdc.onLowStorage(extra);
						break;

					case 4:
						rdc.onDownloadEnded(extra);
						break;

					case 1:
						rdc.onNetworkChanged(extra);
						break;
				}
			}
		};
	}

	/**
	 * Opens the native session once; repeat calls return 0 without calling nativeOpen again.
	 */
	public synchronized int open()
	{
		sServerId = connectionInfo.server.id;
		int ret;

		if (isOpen) {
			ret = 0;
		} else {
			ret = ZCore.nativeOpen(App.sCachePath);
			// A negative result counts as failure and leaves isOpen false, so the next call
			// retries.
			if (ret >= 0) {
				isOpen = true;
			}
		}

		return ret;
	}

	public synchronized int startServer()
	{
		int ret = 0;

		if (!isOpen) {
			// The return value of open is ignored here.
			open();
		}

		// Example: bound to "A" with a connection for "B" stops A and starts B; a connection for
		// "A" returns 0 and leaves it running.
		if (!connectionInfo.server.id.equals(boundServerId)) {
			stopServer();

			// A disabled connection is left stopped and the method returns 0.
			if (connectionInfo.enable) {
				ZCore.nativeSetInt(3, connectionInfo.type == 3 ? 1 : 0);
				Logger.d("RemoteDataConnector", "connectionInfo.server.id:"+connectionInfo.server.id);
				ret = ZCore.nativeStart(connectionInfo.server.id, connectionInfo.zcToken);
				if (ret >= 0) {
					// Recorded only on success, so a failed start is retried on the next call.
					boundServerId = connectionInfo.server.id;
				}
			}
		}

		return ret;
	}

	public synchronized int stopServer()
	{
		int ret;

		// Nothing bound means nothing to stop; on a native failure boundServerId is kept.
		if (boundServerId == null) {
			ret = 0;
		} else {
			ret = ZCore.nativeStop();
			if (ret >= 0) {
				boundServerId = null;
			}
		}

		return ret;
	}

	public synchronized int close()
	{
		int ret = 0;

		stopServer();

		if (isOpen) {
			ret = ZCore.nativeClose();
			// Cleared even if nativeClose fails, so a later open calls nativeOpen again.
			isOpen = false;
		}

		return ret;
	}

	public synchronized int requestFileListUpdate() {
		int ret = 0;

		// Returns 0 without a request when no server is bound or the remote is unavailable.
		if (boundServerId != null && isRemoteAvailable()) {
			ret = ZCore.nativeRequestFileListUpdate();
		}

		return ret;
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public boolean isRemoteAvailable() {
		return connectionInfo.enable && connectionInfo.isOnline;
	}

	public void setLocalNetworkOn(boolean localNetworkOn) {
		this.isLocalNetworkOn = localNetworkOn;
		applyNetworkState();
	}

	public boolean isLocalNetworkOn() {
		return isLocalNetworkOn;
	}

	/**
	 * Recomputes isOnline from both network flags and notifies the listener only when the value
	 * actually flips, not on every call.
	 */
	private void applyNetworkState() {
		Logger.d("RemoteDataConnector", "applyNetworkState:"+isZCoreNetworkOn+ ", "+isLocalNetworkOn);
		Logger.d("RemoteDataConnector", "applyNetworkState:"+connectionInfo.isOnline);
		if (isZCoreNetworkOn && isLocalNetworkOn) {
			if (!connectionInfo.isOnline) {
				connectionInfo.isOnline = true;
				if (mListener != null) {
					mListener.onDataChanged();
				}
			}
		} else {
			if (connectionInfo.isOnline) {
				// Going offline also sends an analytics dimension marking the disconnect.
				SparseArray<String> dimens = new SparseArray<>();
				dimens.put(7, "Disconnect");
				Analytics.sendCustomDimension(dimens);
				
				connectionInfo.isOnline = false;
				if (mListener != null) {
					mListener.onDataChanged();
				}
			}
		}
	}

	private void onListUpdated()
	{
		if (mListener != null) {
			mListener.onDataChanged();
		}
	}

	private void onCleanStart(String extra)
	{
		try {
			// A malformed payload or missing key throws JSONException and the event is silently
			// dropped; the listener hears only of resultCode 0.
			JSONObject jExtra = new JSONObject(extra);
			final int resultCode = jExtra.getInt("resultCode");
			final int clearCacheType = jExtra.getInt("cacheType");
			
			if(mListener != null) {
				if(resultCode == 0) {
    				mListener.onCleanStarted(clearCacheType);
    			}
			}
			// extdata : {"resultCode":result code, "cacheType":clear type}
		} catch (JSONException e) {
			// nothing to do
		}
	}
	
	private void onCleanFinished(String extra)
	{
		try {
			JSONObject jExtra = new JSONObject(extra);
			final int resultCode = jExtra.getInt("resultCode");
			final int clearCacheType = jExtra.getInt("cacheType");
			// Parsed before the listener check, so a payload without this key is dropped even when
			// resultCode is 0.
			final long cleanSize = jExtra.getLong("cleanedCacheSize");
			
			if(mListener != null) {
				if(resultCode == 0) {
    				mListener.onCleanFinished(clearCacheType, cleanSize);
				}
			}
			// extdata : {"resultCode":result code, "cacheType":clear type, "cleanedCacheSize":clear cache bytes}
		} catch (JSONException e) {
			// nothing to do
		}
	}

	private void onLowStorage(String extra)
	{
		try {
			JSONObject jExtra = new JSONObject(extra);
			final int resultCode = jExtra.getInt("resultCode");
			// Same rule as the clean events: only resultCode 0 reaches the listener.
			final long freeSize = jExtra.getLong("freeSize");
			
			if (mListener != null) {
				if(resultCode == 0) {
					mListener.onLowStorage(freeSize);
				}
			}
			//{"resultCode":result code, "freeSize":free size bytes}
		} catch (JSONException e) {
			// nothing to do
		}
	}

	private void onDownloadEnded(String extra)
	{
		try {
			JSONObject jExtra = new JSONObject(extra);
			final int resultCode = jExtra.getInt("resultCode");
			final long fileId = jExtra.getLong("fileId");
			
			if (mListener != null) {
				// Unlike the other events, success here is resultCode 1, and the listener is told
				// only once the native partial-download ratio for this file is exactly 1.
				if (resultCode == 1) {
					float download_ratio = ZCore.nativeDownloadRatio(connectionInfo.server.id, fileId, RemoteMedia.DOWNLOAD_TYPE_PARTIAL);
					if (download_ratio == 1) {
						mListener.onMediaStateChanged(makeRemoteKey(fileId), RemoteMedia.DOWNLOAD_TYPE_PARTIAL);
					}
				}
			}
		} catch (JSONException e) {
			// nothing to do
		}
	}

	private void onNetworkChanged(String extra)
	{
		try {
			JSONObject jExtra = new JSONObject(extra);
			// 0 sets the native network flag on, -1 and -2 set it off, -3 reports onUnAuthorized
			// without touching the online flags, and other codes are ignored.
			int result = jExtra.getInt("resultCode");
			Logger.d("RemoteDataConnector", "onNetworkChanged:" + result );

			switch (result) {
				case 0:
					isZCoreNetworkOn = true;
					applyNetworkState();
					break;

				case -2:
				case -1:
					isZCoreNetworkOn = false;
					applyNetworkState();
					break;

				case -3:
					if (mListener != null) {
						mListener.onUnAuthorized();
					}
					break;

				default:
					break;
			}
		} catch (JSONException e) {
			// nothing to do
		}
	}

	@Override
	public ArrayList<Song> getSongs()
	{
		Logger.d("RemoteDataConnector", "getSongs:" + connectionInfo.server.id);
		ArrayList<Song> songs = new ArrayList<Song>();
		// The third argument depends on isRemoteAvailable(), so the native query differs when the
		// server is offline.
		ZCore.nativeGetSongs(songs, connectionInfo.server.id, isRemoteAvailable() ? 771 : 2);
		return songs;
	}

	@Override
	public ArrayList<Video> getVideos()
	{
		Logger.d("RemoteDataConnector", "getVideos:" + connectionInfo.server.id);
		ArrayList<Video> videos = new ArrayList<Video>();
		ZCore.nativeGetVideos(videos, connectionInfo.server.id, isRemoteAvailable() ? 771 : 514);
		return videos;
	}

	@Override
	public ArrayList<File> getFiles(String parentId)
	{
		ArrayList<File> files = new ArrayList<File>();
		String path;
		// The "Zimly" parent holds only the synthetic RRoot entry.
		if ("Zimly".equals(parentId)) {
			files.add(new RRoot());
		} else {
			if("PC".equals(parentId)){
				path = "/";
			}else{
				// Strips the "PC" prefix: "PC/Music" becomes "/Music", while bare "PC" maps to
				// "/".
				path = parentId.substring("PC".length());
			}
			// The native side looks folders up by the hex MD5 of the path bytes, not by the path
			// itself.
			byte[] hash = EncriptionUtils.md5(path.getBytes());
			ZCore.nativeGetFiles(files, connectionInfo.server.id, ByteUtils.toHexString(hash));
		}
		return files;
	}

	/**
	 * Example: 42 becomes "remote:42".
	 */
	public static String makeRemoteKey(long id) {
		return KEY_PREFIX + id;
	}

	/**
	 * Inverse of makeRemoteKey; returns -1 for a null or non-numeric key instead of throwing.
	 */
	public static long getId(String key) {
		long id = -1;
		try {
			String sId = key.replace("remote:", "");
			id = Long.parseLong(sId);
		} catch (NullPointerException e) {
		} catch (NumberFormatException e) {
		}
		return id;
	}

	@Override
	public void setListener(DataListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onEvent(int eventId, String extraData)
	{
		Logger.d("EventListener", "onEvent:"+eventId);
		Message msg = new Message();
		msg.obj = this;
		msg.what = eventId;
		Bundle data = new Bundle();
		data.putString(KEY_EXTRA, extraData);
		msg.setData(data);
		sEventHandler.sendMessage(msg);
	}

	@Override
	public Bitmap getAlbumImage(String album, String artist, int sampleSize)
	{
		Bitmap img = null;
		String bmpPath = ZCore.nativeGetAlbumartPath(album, artist);

		if (bmpPath != null && !bmpPath.isEmpty()) {
			try {
				img = ImageCacherFactory.decodeBitmap(bmpPath, sampleSize);
			} catch (NullPointerException e) {
				// nothing to do
			}
		}

		return img;
	}

	@Override
	public void setBookmark(String key, int seconds) {
		// Unlike getId, a key without a numeric id throws NumberFormatException here.
		long fileId = Long.parseLong(key.replace(KEY_PREFIX, ""));
		ZCore.nativeSetBookmark(connectionInfo.server.id, fileId, seconds);
	}

	@Override
	public int getBookmark(String key) {
		long fileId = Long.parseLong(key.replace(KEY_PREFIX, ""));
		return ZCore.nativeGetBookmark(connectionInfo.server.id, fileId);
	}

	public Bitmap getVideoThumbnail(long fileId, int sampleSize)
	{
		byte[] cached = ZCore.nativeGetVideoImage(connectionInfo.server.id, fileId);
		Bitmap img = null;

		try {
			img = ImageCacherFactory.decodeBitmap(cached, sampleSize);
		} catch (NullPointerException e) {
			// nothing to do
		}
		return img;
	}
}
