// Stand-in (host side) for libzimly's cache, the part of ShadowZCore that moves the PC server's files to the device:
// each file is copied from the PC's folder into <cache>/<server id>/<file hash>/ (the app's cache path given to
// nativeOpen) on a thread of its own, over the PC's link (PcServer.allow limits the bytes it passes), reporting the
// library's events: 10 and 11 (transfer start and end with the file's hash), 3 and 4 (a user download's start and
// end), 9 when the device's free space falls below the low-storage mark, 7 and 8 around a clean-up with the bytes
// freed. A user download is marked by a file ".user" beside the media, which the system-cache clean-up keeps.
package com.tortetro.zimly.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.zimly.cloud.nativeclass.ZCore.EventListener;

final class PcCache {
	/** Download type of a transfer: the system cache (streaming, prefetch) or a user download. */
	static final int SYSTEM = 0, USER = 1;
	/** Clean-up type that keeps the user's downloads. */
	private static final int CLEAN_SYSTEM = 0;

	/** Free space (bytes) below which the library reports low storage (sLowStorage, a device's setting). */
	static final long LOW_STORAGE = 100L * 1024 * 1024;
	static long sLowStorage = LOW_STORAGE;

	private static final ExecutorService sThreads = Executors.newCachedThreadPool((runnable) -> {
		Thread thread = new Thread(runnable, "libzimly-transfer");
		thread.setDaemon(true);
		return thread;
	});

	/** A file on its way from the PC. */
	private static final class Transfer {
		volatile boolean cancelled;
		volatile boolean done;
		int type;
	}

	private final File mRoot;
	private final PcServer mPc;
	private final Map<Long, Transfer> mTransfers = new HashMap<>();

	PcCache(String cachePath, PcServer pc) {
		mRoot = new File(cachePath, pc.id);
		mPc = pc;
	}

	/** The folder of the file's cache (what the app measures for data usage). */
	private File folder(PcServer.Entry entry) {
		return new File(mRoot, PcServer.hex(PcServer.md5(entry.path)));
	}

	/** The file's copy in the cache (it may be partial). */
	File file(PcServer.Entry entry) {
		return new File(folder(entry), entry.name);
	}

	/** 0..1: how much of the file is in the cache. */
	float ratio(PcServer.Entry entry) {
		long size = entry.file.toFile().length();
		return size == 0 ? 0 : Math.min(1f, file(entry).length() / (float) size);
	}

	/** The library's state of the file: 0x02 whole on the device, 0x01 part of it, with 0x10 for a user download. */
	int state(PcServer.Entry entry) {
		float ratio = ratio(entry);
		int state = ratio >= 1 ? 0x02 : ratio > 0 ? 0x01 : 0;
		return state != 0 && new File(folder(entry), ".user").exists() ? state | 0x10 : state;
	}

	/** How many files are on their way (some perhaps waiting on the link). */
	synchronized int busy() {
		int busy = 0;
		for (Transfer transfer : mTransfers.values()) {
			busy += transfer.done ? 0 : 1;
		}
		return busy;
	}

	/** Starts bringing the file over, unless it is already on its way or here; a user download marks it as the user's. */
	synchronized void request(PcServer.Entry entry, int type) {
		Transfer running = mTransfers.get(entry.id);
		if (type == USER) {
			mark(entry);
		}
		if (running != null && !running.done) {
			running.type = Math.max(running.type, type);
			return;
		}
		Transfer transfer = new Transfer();
		transfer.type = type;
		mTransfers.put(entry.id, transfer);
		sThreads.execute(() -> copy(entry, transfer));
	}

	/** Stops the file's transfer and deletes its copy. */
	synchronized void delete(PcServer.Entry entry) {
		Transfer transfer = mTransfers.remove(entry.id);
		if (transfer != null) {
			transfer.cancelled = true;
		}
		deleteTree(folder(entry));
	}

	/** Deletes the system cache (type 0) or everything (2), reporting the bytes freed. */
	void clean(int cacheType) {
		ShadowZCore.event(EventListener.EVENT_CLEAR_CACHE_START, "{\"resultCode\":0,\"cacheType\":" + cacheType + "}");
		synchronized (this) {
			for (Transfer transfer : mTransfers.values()) {
				transfer.cancelled |= cacheType != CLEAN_SYSTEM || transfer.type == SYSTEM;
			}
			mTransfers.values().removeIf((transfer) -> transfer.cancelled);
		}
		long freed = 0;
		File[] folders = mRoot.listFiles();
		for (File folder : folders == null ? new File[0] : folders) {
			if (cacheType != CLEAN_SYSTEM || !new File(folder, ".user").exists()) {
				freed += deleteTree(folder);
			}
		}
		ShadowZCore.event(EventListener.EVENT_CLEAR_CACHE_END,
				"{\"resultCode\":0,\"cacheType\":" + cacheType + ",\"cleanedCacheSize\":" + freed + "}");
	}

	private void mark(PcServer.Entry entry) {
		try {
			Files.createDirectories(folder(entry).toPath());
			new File(folder(entry), ".user").createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Copies the file through the PC's link, resuming after what is already here. */
	private void copy(PcServer.Entry entry, Transfer transfer) {
		String file = "\"fileHash\":\"" + PcServer.hex(PcServer.md5(entry.path)) + "\",\"fileId\":" + entry.id;
		int taskType = transfer.type == USER ? 0 : 1;
		try { // the listeners hear of the start before the first byte comes
			ShadowZCore.event(EventListener.EVENT_TASK_START, "{" + file + ",\"taskType\":" + taskType + "}").get();
		} catch (InterruptedException | java.util.concurrent.ExecutionException e) {
			throw new IllegalStateException(e);
		}
		if (transfer.type == USER) {
			ShadowZCore.event(EventListener.EVENT_DOWNLOAD_START, "{\"resultCode\":0,\"fileId\":" + entry.id + "}");
		}
		boolean complete = false;
		File target = file(entry);
		try {
			Files.createDirectories(target.getParentFile().toPath());
			long have = target.length();
			try (InputStream in = Files.newInputStream(entry.file); OutputStream out = new java.io.FileOutputStream(target, true)) {
				in.skip(have);
				byte[] buffer = new byte[1024];
				for (int n; (n = mPc.pass(buffer.length, () -> transfer.cancelled)) > 0
						&& (n = in.readNBytes(buffer, 0, n)) > 0;) {
					out.write(buffer, 0, n);
				}
			}
			complete = !transfer.cancelled && target.length() >= entry.file.toFile().length();
		} catch (IOException e) {
			complete = false;
		}
		if (transfer.cancelled) {
			transfer.done = true;
			return;
		}
		ShadowZCore.event(EventListener.EVENT_TASK_END, "{" + file + ",\"taskType\":" + taskType + "}");
		if (transfer.type == USER) {
			ShadowZCore.event(EventListener.EVENT_DOWNLOAD_END, "{\"resultCode\":" + (complete ? 1 : 0) + ",\"fileId\":" + entry.id + "}");
		}
		long free = mRoot.getUsableSpace();
		if (free < sLowStorage) {
			ShadowZCore.event(EventListener.EVENT_CACHE_SPACE_WARN, "{\"resultCode\":0,\"freeSize\":" + free + "}");
		}
		transfer.done = true;
	}

	/** Deletes the folder and what it holds; gives the bytes of the files deleted. */
	private static long deleteTree(File file) {
		long size = 0;
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			size += deleteTree(child);
		}
		size += file.isFile() ? file.length() : 0;
		file.delete();
		return size;
	}
}
