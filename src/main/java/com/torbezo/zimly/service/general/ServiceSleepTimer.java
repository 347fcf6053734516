/*
 * Stops a service after a delay. A Handler message is scheduled, and when it arrives stopSelf is
 * called on the service, held only weakly, if it still exists.
 */
package com.torbezo.zimly.service.general;

import android.app.Service;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ServiceSleepTimer {
    private static final int MSG_CODE = 819;
    private Long mDelay;
    private Handler mHandler;
    /**
     * Weak, so a pending message does not keep a destroyed service from being collected.
     */
    private WeakReference<Service> mServicePointer;

    public ServiceSleepTimer(Service service) {
        // The default delay is 1000 ms.
        this(service, (long) 1000);
    }

    public ServiceSleepTimer(Service service, Long msecdelay) {
        mDelay = msecdelay;
        mHandler = BuildHandler();
        mServicePointer = new WeakReference<>(service);
    }

    /**
     * This method starts service's dead timer.
     */
    public void startTimer() {
        // Cancels first so at most one stop message is pending; resetTimer does the same.
        cancelTimer();
        mHandler.sendEmptyMessageDelayed(MSG_CODE, mDelay);
    }

    /**
     * This method cancels service's dead timer.
     */
    public void cancelTimer() {
        if (mHandler.hasMessages(MSG_CODE))
            mHandler.removeMessages(MSG_CODE);
    }

    /**
     * This method resets service's dead timer.
     */
    public void resetTimer() {
        cancelTimer();
        mHandler.sendEmptyMessageDelayed(MSG_CODE, mDelay);
    }

    private Handler BuildHandler() {
        // The no-argument Handler binds to the looper of the thread that constructs this timer.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Service service = mServicePointer.get();

                if (service != null && msg.what == MSG_CODE) {
                    service.stopSelf();
                }
                super.handleMessage(msg);
            }
        };
    }
}
