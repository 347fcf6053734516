/*
 * Loads bitmaps by id through three tiers: a 200-entry SPCacher in memory, files on external
 * storage named by the hex MD5 of the id in a folder for each type, and an HTTP download. One
 * background thread takes Jobs from downloadQueue (add appends, addFront jumps the queue), decodes
 * them, and posts each result through a Handler to the single OnUpdateListener. The Handler is
 * created in the constructor, so the first get() must come from a thread that has a Looper.
 * finish() stops the thread, empties both in-memory stores, drops the singleton, and deletes cache
 * files older than seven days on a separate thread.
 */
package com.ralromex.air.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.tortetro.util.ByteUtils;
import com.tortetro.util.EncriptionUtils;
import com.tortetro.util.HttpUtils;
import com.ralromex.air.core.SmartPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;

public class SPImageCacher {
	public interface OnUpdateListener {
		public void onUpdate(String id, int type, Bitmap bitmap);
	}
	
	public final static int TYPE_PROFILE = 0;
	public final static int TYPE_VIDEO = 1;
	public final static int TYPE_ICON = 2;
	
	/**
	 * 7일.
	 **/
	public final static int VALID_DURATION = 7 * 24 * 60 * 60 * 1000;
	
	/**
	 * id is the memory key and the source of the MD5 file name; type picks the subfolder and the
	 * processing; source is the URL to fetch.
	 */
	class Job {
		public String id;
		public int type;
		public String source;
		
		public Job(String id, int type, String source) {
			this.id = id;
			this.type = type;
			this.source = source;
		}
	}

	private LinkedList<Job> downloadQueue = new LinkedList<Job>();

	private static SPImageCacher instance;
	private String mCacheDir;
	private SPCacher mImageCacher;
	private OnUpdateListener mOnDownloadedListener;
	private Thread mLoopThread;
	
	private Handler mHandler;
	
	public static SPImageCacher get() {
		if (instance == null) {
			instance = new SPImageCacher();
		}

		return instance;
	}

	private SPImageCacher() {
		mImageCacher = new SPCacher(200);

		try {
			// A NullPointerException, for example with no application context yet, disables the
			// disk tier, leaving only memory and network.
			mCacheDir = getCacheDir();
		}
		catch (NullPointerException e) {
			mCacheDir = null;
		}
		
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (mOnDownloadedListener != null) {
					// The message object is laid out as {id, type, bitmap}, matching what loop and
					// notiftDataSetChanged build.
					Object[] obj = (Object[])msg.obj;
					
					mOnDownloadedListener.onUpdate((String)obj[0], (Integer)obj[1], (Bitmap)obj[2]);
				}
			}
			
		};

		mLoopThread = new Thread(new Runnable() {
			public void run() {
				loop();
			}
		});

		mLoopThread.start();
	}
	
	public void addFront(String id, int type, String url) {
		synchronized (downloadQueue) {
			downloadQueue.addFirst(new Job(id, type, url));
			// A single consumer waits on this queue, so notify is enough to wake it.
			downloadQueue.notify();
		}
	}
	
	public void add(String id, int type, String url) {
		synchronized (downloadQueue) {
			downloadQueue.addLast(new Job(id, type, url));
			downloadQueue.notify();
		}
	}

	/**
	 * Checks memory first, then the file cache. Profile images are cropped to a centred square;
	 * for example, 300x200 gives x = 50 and width 200, a 200x200 crop starting at column 50. The
	 * processed bitmap is put into memory so later calls skip the file read.
	 */
	public Bitmap decodeChacheFile(String id, int type) {
		Bitmap bitmap = mImageCacher.get(id);
		
		if (bitmap == null && mCacheDir != null) {
			byte[] byteUrl = EncriptionUtils.md5(id.getBytes());
			String fileUrl = ByteUtils.toHexString(byteUrl);
			String filePath = mCacheDir + "/" + type + "/" + fileUrl;
			
			File cacheFile = new File(filePath);
			
			if (cacheFile.exists()) {
				bitmap = BitmapFactory.decodeFile(filePath);
				
				if (bitmap != null) {
					if (type == TYPE_PROFILE) {
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						int x = 0;
						int y = 0;
						
						if (width > height) {
							x = (width - height) / 2;
							width = height;
							bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
						}
						else if (width < height) {
							y = (height - width) / 2;
							height = width;
							bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
						}
					}
					
					mImageCacher.put(id, bitmap);
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Goes to the network only after both caches miss. If the stream does not decode, getWidth or
	 * getHeight on the null bitmap throws, the exception is printed, bitmap stays null, and
	 * nothing is cached.
	 */
	public Bitmap decode(String id, int type, String url) {
		Bitmap bitmap = decodeChacheFile(id, type);

		if (bitmap == null) {
			try {
				BitmapFactory.Options option = new BitmapFactory.Options();
				InputStream is = null;
				
				if (type == TYPE_PROFILE) {
					is = HttpUtils.requestGet(url, 0);

					bitmap = BitmapFactory.decodeStream(is, null, option);
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					int x = 0;
					int y = 0;
					
					if (width > height) {
						x = (width - height) / 2;
						width = height;
						bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
					}
					else if (width < height) {
						y = (height - width) / 2;
						height = width;
						bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
					}
				}
				else if (type == TYPE_ICON) {
					is = HttpUtils.requestGet(url, 0);

					bitmap = BitmapFactory.decodeStream(is, null, option);
					
					int dstSize = 72; // 48 * 1,5
					int bitmapHeight = bitmap.getHeight();
					int bitmapWidth = bitmap.getWidth();

					// Scales so the shorter side becomes 72 px, and only ever shrinks. Example:
					// 144x96 gives scale 0.75, so the result is 108x72; a 48x48 icon gives scale
					// 1.5 and is left as it is.
					float scale = (float) dstSize / Math.min(bitmapHeight, bitmapWidth);
					if (scale <= 1) {
						bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmapWidth * scale),
								(int) (bitmapHeight * scale), true);
					}
				}
				else {
					is = HttpUtils.requestGet(url, 0);

					bitmap = BitmapFactory.decodeStream(is, null, option);
				}
				
				is.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			if (bitmap != null) {
				mImageCacher.put(id, bitmap);
				
				if (mCacheDir != null) {
					try {
						File cacheDir = new File(mCacheDir + "/" + type);
						if (!cacheDir.exists())
							cacheDir.mkdirs();
						
						byte[] byteUrl = EncriptionUtils.md5(id.getBytes());
						String fileUrl = ByteUtils.toHexString(byteUrl);
						
						// The file holds the already cropped or scaled bitmap, so decodeChacheFile
						// reads it back ready to use; a square profile is not cropped again.
						FileOutputStream fos = new FileOutputStream(cacheDir.getPath() + "/" + fileUrl);
						if (type == TYPE_ICON)
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						else {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						}
						
						fos.close();
					}
					catch (Exception ex) {
					}
				}
			}
		}

		return bitmap;
	}

	public String getCacheDir() throws NullPointerException {
		String cacheDir = null;

		try {
			// Layout is external storage, then /Android/data/<package>/cache/tvingair, then
			// /<type>/<md5 hex>.
			cacheDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
					+ SmartPlatform.get().getApplicationContext().getPackageName() + "/cache" + "/tvingair";

		} catch (NullPointerException ex) {
			throw ex;
		}
		return cacheDir;
	}

	public void setOnUpdateListener(OnUpdateListener listener) {
		mOnDownloadedListener = listener;
	}

	public void removeOnDownloadedListener() {
		mOnDownloadedListener = null;
	}
	
	private void loop() {
		// When the queue is empty the thread waits. An interrupt during the wait ends the loop,
		// and any other wake-up goes back round to check the queue again.
		while(!mLoopThread.isInterrupted()) {
			Job job = null;
			
			synchronized (downloadQueue) {
				if (downloadQueue.size() < 1) {
					try {
						downloadQueue.wait();
					} catch (InterruptedException e) {
						break;
					}
				}
				else {
					job = downloadQueue.getFirst();
					downloadQueue.removeFirst();
				}
			}
			
			if (job != null) {
				//이미지를 디코드합니다.
				Bitmap bitmap = decode(job.id, job.type, job.source);

				//리스너에게 갱신을 알립니다.
				mHandler.removeMessages(0);
				
				Message msg = new Message();

				msg.what = 0;
				msg.obj = new Object[] {job.id, job.type, bitmap};
				
				// Removing pending message 0 just before this delayed send means only the last
				// result in a quick burst reaches the listener. The earlier bitmaps are still
				// cached.
				mHandler.sendMessageDelayed(msg, 250);
			}
		}
	}
	
	public void finish() {
		// If the thread is waiting, the interrupt ends it through InterruptedException; otherwise
		// the loop's interrupt check stops it at the next pass.
		mLoopThread.interrupt();
		
		mImageCacher.clear();
		downloadQueue.clear();
		
		// The next get() builds a fresh instance with its own thread.
		instance = null;
		
		new Thread() {
			public void run() {
				cleanCacheFile();
			}
		}.start();
	}
	
	public void notiftDataSetChanged() {
		mHandler.removeMessages(0);
		
		Message msg = new Message();
		
		msg.what = 0;
		// Sends a placeholder update through the same delayed path, so the listener refreshes
		// without a specific image.
		msg.obj = new Object[] {"", 0, null};
		
		mHandler.sendMessageDelayed(msg, 250);
	}
	
	
	/**
	 * 캐쉬 서브디렉토리들을 순회하며 오래된 파일을 정리합니다.
	 */
	public void cleanCacheFile(){
		if(mCacheDir==null) {
			return;
		}
		
		File cacheDir = new File(mCacheDir);
		
		if(cacheDir.exists()&&cacheDir.isDirectory()){
			cleanFromFolders(cacheDir);
		}
	}
	
	private void cleanFromFolders(File diretory){
		long currentTime = System.currentTimeMillis();
		File fs[] = diretory.listFiles();
		
		for(int i=0;i<fs.length;i++){
			File file = fs[i];
			// 디렉토리인 경우 재귀호출로 파일을 찾도록한다
			if(file.isDirectory()){
				cleanFromFolders(file);
			}else {
				// 마지막 수정 시각을 기준으로 판단한다
				long lastTime = file.lastModified();
				// Age is measured from the last-modified time; for example, a file last written 8
				// days ago is deleted. Folders themselves are left in place.
				if ( currentTime - lastTime >= VALID_DURATION ) {
					try {
						file.delete();
					}
					catch (Exception ee) {
					}
				}
			}
		}
	}
}
