/*
 * Keeps an in-memory copy of the default shared preferences, loaded once at construction, and
 * serves typed reads from that copy. Writes go through set(), which queues a task on one static
 * single-thread executor. That task commits to storage and updates the copy only if the commit
 * reports success. Reads and cache updates share the instance lock, so a read never sees a
 * half-applied write.
 */
package com.torbezo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrefsManager {
	private SharedPreferences prefs;
	/**
	 * Cache of every stored key and value; it is changed only after a successful commit.
	 */
	private HashMap<String,Object> all;	
	/**
	 * Static, so queued writes from every PrefsManager instance run one at a time, in the order
	 * they were submitted.
	 */
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();
	
	public PrefsManager(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		all = new HashMap<String, Object>();
		all.putAll(prefs.getAll());
	}
	
	/**
	 * Returns the cache map itself, so later successful writes show up in it and changes a caller
	 * makes to it reach the getters.
	 */
	public synchronized HashMap<String, Object> getAll() {
		return all;
	}

	public synchronized boolean getBoolean(String key, boolean defValue) {
		boolean result = defValue;
		Object obj = all.get(key);
		if (obj != null) {
			result = (Boolean) obj;
		}
		return result;
	}
	
	public synchronized float getFloat(String key, float defValue) {
		float result = defValue;
		Object obj = all.get(key);
		if (obj != null) {
			// A key stored with set(key, 1) holds an Integer, so reading it here throws
			// ClassCastException; no numeric conversion is done.
			result = (Float) obj;
		}
		return result;
	}
	
	public synchronized int getInt(String key, int defValue) {
		int result = defValue;
		Object obj = all.get(key);
		if (obj != null) {
			result = (Integer) obj;
		}
		return result;
	}
	
	public synchronized long getLong(String key, long defValue) {
		long result = defValue;
		Object obj = all.get(key);
		if (obj != null) {
			result = (Long) obj;
		}
		return result;
	}
	
	public synchronized String getString(String key, String defValue) {
		String result = defValue;
		Object obj = all.get(key);
		if (obj != null) {
			result = (String) obj;
		}		
		return result;		
	}
	
	public void set(String key, boolean value) {
		// Each write runs in order on a background thread, so set() returns before the value is stored and a
		// get right after may still see the old value.
		writer.execute(new ExtendedRunnable(key, value) {
			public void run() {
				// params holds the key and then the value, boxed by the varargs constructor; the
				// casts unbox them in that order.
				String _key = (String) params[0];
				boolean _value = (Boolean) params[1];
				
				setBoolean(_key, _value);
			}
		});
	}
	
	public void set(String key, float value) {
		writer.execute(new ExtendedRunnable(key, value) {
			public void run() {
				String _key = (String) params[0];
				float _value = (Float) params[1];
				
				setFloat(_key, _value);
			}
		});
	}
	
	public void set(String key, int value) {
		writer.execute(new ExtendedRunnable(key, value) {
			public void run() {
				String _key = (String) params[0];
				int _value = (Integer) params[1];
				
				setInteger(_key, _value);
			}
		});
	}
	
	public void set(String key, long value) {
		writer.execute(new ExtendedRunnable(key, value) {
			public void run() {
				String _key = (String) params[0];
				long _value = (Long) params[1];
				
				setLong(_key, _value);
			}
		});
	}
	
	public void set(String key, String value) {
		writer.execute(new ExtendedRunnable(key, value) {
			public void run() {
				String _key = (String) params[0];
				String _value = (String) params[1];
				
				setString(_key, _value);
			}
		});
	}
	
	private synchronized void setBoolean(String key, boolean value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		// commit() writes synchronously on the writer thread and returns false on failure, in
		// which case the cache keeps its old value.
		boolean result = edit.commit();
		if (result == true) {
			all.put(key, value);
		}
	}
	
	private synchronized void setFloat(String key, float value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putFloat(key, value);
		boolean result = edit.commit();
		if (result == true) {
			all.put(key, value);
		}		
	}
	
	private synchronized void setInteger(String key, int value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		boolean result = edit.commit();
		if (result == true) {
			all.put(key, value);
		}		
	}
	
	private synchronized void setLong(String key, long value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(key, value);
		boolean result = edit.commit();
		if (result == true) {
			all.put(key, value);
		}		
	}
	
	private synchronized void setString(String key, String value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		boolean result = edit.commit();
		if (result == true) {
			all.put(key, value);
		}		
	}
	
	public boolean contains(String key) {
		// Asks storage directly instead of the cache, and without the lock, so it can report a key
		// whose queued write has committed but not yet reached the cache.
		return prefs.contains(key);
	}
}
