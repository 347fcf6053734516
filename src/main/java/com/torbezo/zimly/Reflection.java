/*
 * Looks up, when the class is loaded, platform APIs that older Android releases may lack:
 * WallpaperManager's instance and fast wallpaper drawable, AudioManager's media-button receiver
 * registration, the audio-focus listener interface and ListView smooth scrolling. Each result is
 * kept in a static Class or Method field that stays null when its lookup fails. The instance
 * methods test those fields, do nothing when a field is null, and otherwise call through
 * reflection. The two version checks read the same fields.
 */
package com.torbezo.zimly;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.Log;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflection {
    protected static final String TAG = "Reflection";

    /**
     * Non-null once the class lookup succeeds; isEclairOrHigher tests only this field.
     */
    private static Class classWallpaperManager;
    private static Method mWallpaperGetInstance;
    private static Method mPeekFastDrawable;

    private ComponentName mMediaButtonIntentReceiver;
    private AudioManager mAudioManager;

    private static Method mRegisterMediaButtonEventReceiver;
    private static Method mUnregisterMediaButtonEventReceiver;
    private static Method mIsWiredHeadsetOn;

    private static Class mOnAudioFocusChangeListener;
    private static Method mOnAudioFocusChange;

    private static Method mSmoothScrollToPosition;

    static {
        initializeCompatibilityEclair();
        initializeCompatibilityFroyo();
    }

    public Reflection(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mMediaButtonIntentReceiver = new ComponentName(context, MediaButtonIntentReceiver.class);
    }

    /**
     * Enough for the wallpaper, scrolling and version-check calls, which use only static fields.
     */
    public Reflection(){}

    @SuppressWarnings("unchecked")
    private static void initializeCompatibilityEclair() {
        try {
            // If getInstance or peekFastDrawable is missing, the NoSuchMethodException is logged,
            // but the class reference assigned just above stays set.
            if (classWallpaperManager == null) {
                classWallpaperManager = Class.forName("android.app.WallpaperManager");
                mWallpaperGetInstance = classWallpaperManager.getDeclaredMethod("getInstance", Context.class);	 // <- mWallpaperManager instanziieren
                mPeekFastDrawable = classWallpaperManager.getMethod("peekFastDrawable");
            }
        }
        catch (NoSuchMethodException nsme) {
            Log.d(TAG, "initialize Eclair failed: " + nsme);
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private static void initializeCompatibilityFroyo() {
        // All lookups share one try block. A missing register method therefore leaves every later
        // field in this method null, including the smooth-scroll method.
        try {
            if (mRegisterMediaButtonEventReceiver == null) {
                mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod("registerMediaButtonEventReceiver", ComponentName.class);
            }
            if (mUnregisterMediaButtonEventReceiver == null) {
                mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver", ComponentName.class);
            }
            if (mOnAudioFocusChangeListener == null) {
                mOnAudioFocusChangeListener = Class.forName("android.media.AudioManager$OnAudioFocusChangeListener");
                mOnAudioFocusChange = mOnAudioFocusChangeListener.getDeclaredMethod("onAudioFocusChange", int.class);
                Log.d(TAG, "mOnAudioFocusChangeListener: " + mOnAudioFocusChangeListener);
                Log.d(TAG, "mOnAudioFocusChange: " + mOnAudioFocusChange);
            }
            if (mSmoothScrollToPosition == null){
                mSmoothScrollToPosition = ListView.class.getMethod("smoothScrollToPosition", int.class);
            }
        }
        catch (NoSuchMethodException nsme) {
            Log.d(TAG, "initialize Froyo failed: " + nsme);
        }
        catch (ClassNotFoundException e) {
            Log.d(TAG, "ClassNotFoundException: " + e);
            e.printStackTrace();
        }
    }

    public boolean isEclairOrHigher() {
        return classWallpaperManager != null ? true : false;
    }

    public boolean isFroyoOrHigher() {
        return mRegisterMediaButtonEventReceiver != null ? true : false;
    }

    /**
     * Returns null when the getInstance lookup failed or access is denied. getInstance is static,
     * so invoke ignores the class object passed as the receiver.
     */
    public Drawable getPeekFastDrawable(Context ctx) {
        Drawable mDrawable = null;
        Object mWallpaperManager;
        try {
            if (mWallpaperGetInstance != null) {
                mWallpaperManager = mWallpaperGetInstance.invoke(classWallpaperManager, ctx);
                mDrawable = (Drawable) mPeekFastDrawable.invoke(mWallpaperManager, (Object[]) null);
            }
        }
        catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            else if (cause instanceof Error) {
                throw (Error) cause;
            }
            else {
                throw new RuntimeException(ite);
            }
        }
        catch (IllegalAccessException ie) {
            Log.d(TAG, "unexpected " + ie);
        }
        return mDrawable;
    }

    /**
     * When the method was found, tells the AudioManager to send media-button events to
     * MediaButtonIntentReceiver. Failures surface the same way as in getPeekFastDrawable.
     */
    public void registerMediaButtonEventReceiver() {
        try {
            if (mRegisterMediaButtonEventReceiver != null) {
                // mAudioManager and mMediaButtonIntentReceiver are only set by the Context
                // constructor.
                mRegisterMediaButtonEventReceiver.invoke(mAudioManager, mMediaButtonIntentReceiver);
            }
        }
        catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            else if (cause instanceof Error) {
                throw (Error) cause;
            }
            else {
                throw new RuntimeException(ite);
            }
        }
        catch (IllegalAccessException ie) {
            Log.d(TAG, "unexpected " + ie);
        }
    }

    /**
     * Uses the same null guard, exception handling and constructor-set fields as
     * registerMediaButtonEventReceiver.
     */
    public void unregisterMediaButtonEventReceiver() {

        try {
            if (mUnregisterMediaButtonEventReceiver != null) {
                mUnregisterMediaButtonEventReceiver.invoke(mAudioManager, mMediaButtonIntentReceiver);
            }
        }
        catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            else if (cause instanceof Error) {
                throw (Error) cause;
            }
            else {
                throw new RuntimeException(ite);
            }
        }
        catch (IllegalAccessException ie) {
            Log.d(TAG, "unexpected " + ie);
        }
    }

    /**
     * Unlike the other wrappers, every failure here is only printed, including an exception thrown
     * by the scroll itself, so callers never see it. When no method was found, the list simply
     * does not scroll.
     */
    public void smoothScrollToPosition(ListView lv, int pos) {
        try {
            if(mSmoothScrollToPosition != null) mSmoothScrollToPosition.invoke(lv, pos);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
