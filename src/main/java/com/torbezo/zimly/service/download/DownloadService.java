package com.torbezo.zimly.service.download;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.tortetro.util.LocalBinder;
import com.tortetro.zimly.data.DataService;
import com.tortetro.zimly.data.Media;
import com.tortetro.zimly.data.remote.RemoteDataConnector;
import com.tortetro.zimly.data.remote.RemoteMedia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import lib.zimly.cloud.nativeclass.ZCore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's download queue of remote media keys ("remote:<id>", extra "keys" of a start):
 * downloads one at a time through ZCore in the order queued, marks each finished one as a user
 * download (0x12) and sends QUEUE_CHANGE (local) whenever the queue changes.
 */
public class DownloadService extends Service implements ZCore.EventListener {

	public static final String QUEUE_CHANGE = DownloadService.class.getName() + ".QUEUE_CHANGE";

	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	private static DownloadService instance;

	private final IBinder mBinder = new LocalBinder<DownloadService>(this);
	/** The head is the key downloading now (mCurrentKey) once it has been requested. */
	private final LinkedHashSet<String> mQueue = new LinkedHashSet<String>();
	private String mCurrentKey;
	private DataService mDataService;

	private final ServiceConnection mDataServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDataService = ((DataService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mDataService = null;
		}
	};

	/** The running instance, or null. */
	public static DownloadService get() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, DataService.class), mDataServiceConn, Context.BIND_AUTO_CREATE);
		ZCore.registerListener(this);
		instance = this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start without "keys" changes nothing.
		ArrayList<String> keys = (ArrayList<String>) intent.getSerializableExtra("keys");
		if (keys != null) {
			synchronized (this) {
				// A LinkedHashSet skips keys already queued and keeps their first place.
				mQueue.addAll(keys);
				downloadNext();
			}
			// Broadcast outside the lock.
			notifyQueueChange();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so get() returns null during teardown.
		instance = null;
		ZCore.unregisterListener(this);
		unbindService(mDataServiceConn);
		super.onDestroy();
	}

	public synchronized boolean contains(String key) {
		return mQueue.contains(key);
	}

	public synchronized Collection<String> getQueueList() {
		return new ArrayList<String>(mQueue);
	}

	public String getCurrentMediaKey() {
		return mCurrentKey;
	}

	/** 0..1 for the media downloading now, 0 when none is. */
	public float getCurrentRatio() {
		// Read once, so the null check and the call use the same key.
		String key = mCurrentKey;
		if (key == null) {
			return 0;
		}
		return ZCore.nativeDownloadRatio(RemoteDataConnector.sServerId, RemoteDataConnector.getId(key),
				RemoteMedia.DOWNLOAD_TYPE_PARTIAL);
	}

	/** Drops the key from the queue; if it is downloading now, that download is cancelled. */
	public void remove(String key) {
		synchronized (this) {
			// The key must not be null; a key that is not queued only sends a broadcast.
			mQueue.remove(key);
			if (key.equals(mCurrentKey)) {
				// The next queued key starts at once.
				cancelCurrent();
				downloadNext();
			}
		}
		notifyQueueChange();
	}

	public void removeAll() {
		synchronized (this) {
			mQueue.clear();
			if (mCurrentKey != null) {
				// The queue is empty, so nothing else starts.
				cancelCurrent();
			}
		}
		notifyQueueChange();
	}

	/**
	 * EVENT_DOWNLOAD_END {"resultCode":1 on success,"fileId":id} of the current download: the
	 * media is marked as downloaded and the next one starts; a failed one leaves the queue too.
	 */
	@Override
	public void onEvent(int result, String extra) {
		// Every other event is ignored.
		if (result != EVENT_DOWNLOAD_END) {
			return;
		}
		try {
			JSONObject jExtra = new JSONObject(extra);
			String key = RemoteDataConnector.makeRemoteKey(jExtra.getLong("fileId"));
			synchronized (this) {
				// An end for any other key, such as one cancelled before its event came, is
				// ignored.
				if (!key.equals(mCurrentKey)) {
					return;
				}
				// With DataService not bound the success is not recorded, but the key still leaves
				// the queue.
				if (jExtra.getInt("resultCode") == 1 && mDataService != null) {
					Media media = mDataService.getMedia(key);
					if (media instanceof RemoteMedia) {
						((RemoteMedia) media).setState(RemoteMedia.CACHE_TYPE_USER | RemoteMedia.DOWNLOAD_TYPE_FULL);
					}
				}
				mQueue.remove(key);
				mCurrentKey = null;
				downloadNext();
			}
			notifyQueueChange();
		} catch (JSONException e) {
			// nothing to do
		}
	}

	/** Requests the head of the queue when nothing is downloading. Call holding the lock. */
	private void downloadNext() {
		if (mCurrentKey == null && !mQueue.isEmpty()) {
			// The head is the earliest key still queued.
			mCurrentKey = mQueue.iterator().next();
			ZCore.nativeRequestDownload(RemoteDataConnector.sServerId, RemoteDataConnector.getId(mCurrentKey));
		}
	}

	/** Call holding the lock. */
	private void cancelCurrent() {
		// mCurrentKey must not be null here.
		ZCore.nativeDeleteDownload(RemoteDataConnector.sServerId, RemoteDataConnector.getId(mCurrentKey));
		mCurrentKey = null;
	}

	private void notifyQueueChange() {
		// A local broadcast is seen only inside this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QUEUE_CHANGE));
	}
}
