package com.ralromex.air.internal.dialog;

import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Process-wide list of open dialogs, oldest first, used to cancel them in bulk. get() has no
 * synchronization, so it is meant to be called from one thread.
 */
public class SPDialogManager {
	
	private static SPDialogManager instance;
	
	/** 실행되고 있는 다이얼로그 (최근거 맨 뒤) */
	private LinkedList<Dialog> mDialogQueue;
	
	/** 다이얼로그 큐 사이즈 */
	private static final int QUEUE_SIZE = 20;
	
	private SPDialogManager() {
		mDialogQueue = new LinkedList<Dialog>();
	}
	
	public static SPDialogManager get() {
		if (instance == null) {
			instance = new SPDialogManager();
		}
		return instance;
	}
	
	public void onCreateDialog(Dialog dialog) {
		mDialogQueue.addLast(dialog);
		// Cancelling the oldest is expected to call onCancel and remove it from the list; the list
		// can hold 21 entries until that happens.
		if (mDialogQueue.size() > QUEUE_SIZE) { // 큐 사이즈가 넘으면 맨 앞거를 삭제 
			mDialogQueue.getFirst().cancel();
		}
	}
	
	public void onCancel(Dialog dialog) {
		mDialogQueue.remove(dialog);
	}
	
	public void cancelAll(Context context) {
		//cancel() 호출 되면 mDialogQueue를 수정하므로, 별도의 리스트를 만들어서 테스트
		ArrayList<Dialog> list = new ArrayList<Dialog>(mDialogQueue);
        for (Dialog dialog : list) {
            // Cancels only the dialogs whose owner activity equals the given context.
            if (context.equals(dialog.getOwnerActivity())) {
                dialog.cancel();
            }
        }
	}
	
	public void cancelAll() {
        // This loop ends only if each cancel() removes the dialog through onCancel; otherwise
        // getLast() returns the same dialog forever.
        while(mDialogQueue.size() > 0) {
            mDialogQueue.getLast().cancel();
        }
    }
}
