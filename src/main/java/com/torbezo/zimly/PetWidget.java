/*
 * App widget that animates one image view by swapping in eight pet drawables. onUpdate stores the
 * context, manager, widget id and package name in fields, then starts the handler, which reads
 * those fields on every frame.
 */
package com.torbezo.zimly;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

public class PetWidget extends AppWidgetProvider {
	
	Context mContext;
	AppWidgetManager mAppManager;
	int appWidgetIds;
	String packageName;
	int [] defualtImage = {R.drawable.pet_01, R.drawable.pet_02, R.drawable.pet_03, 
			R.drawable.pet_04,	R.drawable.pet_05,	R.drawable.pet_06,
			R.drawable.pet_07,	R.drawable.pet_08};
	int widgetSumCount = 0;
	
	private static final int WAKEUP_WIDGET=0;
	private static final int SLEEP_WIDGET=1;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		
		mContext = context;
		mAppManager = appWidgetManager;
		
		// Only the first id of the update is kept, and each frame updates that widget alone.
		this.appWidgetIds = appWidgetIds[0];
		
		packageName = mContext.getPackageName();
		mHandler.sendEmptyMessage(WAKEUP_WIDGET);
	}

	 private Handler mHandler = new Handler(){
		  
		  @Override
		  public void handleMessage(Message msg) {
		    super.handleMessage(msg);
		    
		    switch (msg.what) {
        case WAKEUP_WIDGET:
          RemoteViews mRemote = new RemoteViews(packageName, R.layout.widget_pet);
          // widgetSumCount indexes defualtImage and wraps from 8 back to 0. At 100 ms per frame,
          // the eight frames repeat every 800 ms.
          mRemote.setImageViewResource(R.id.animation, defualtImage[widgetSumCount]);
          mAppManager.updateAppWidget(appWidgetIds, mRemote);
          widgetSumCount++;
          
          if(widgetSumCount==8)
            widgetSumCount=0;
          
          // Reschedules itself every 100 ms, looping the frames forever once onUpdate has started it;
          // nothing sends SLEEP_WIDGET.
          mHandler.sendEmptyMessageDelayed(WAKEUP_WIDGET, 100);
          break;

        default:
          break;
        }
		  }
		};
	
}
