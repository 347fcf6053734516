/*
 * Shows a dialog for posting a short message about one video to a social feed through YozmOAuth.
 * onCreate starts a background thread that loads the video by ID from SPDataManager, then posts
 * MSG_INITIALIZE so the handler can fill the message box on the UI thread and hide the progress
 * overlay. Pressing share shows the overlay again and starts a second thread. That thread builds
 * the message and link, publishes with the stored access token, records the outcome in isSuccess
 * and posts MSG_COMPLETE. mVideo and isSuccess are written on worker threads and read only after
 * the matching handler message arrives.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tortetro.util.sns.AccessToken;
import com.tortetro.util.sns.YozmOAuth;
import com.ralromex.air.R;
import com.ralromex.air.core.SPSettings;
import com.ralromex.air.core.SmartPlatform;
import com.ralromex.air.data.SPVideoInfo;
import com.ralromex.air.internal.SPDataManager;
import com.ralromex.air.internal.SPLoginManager;

public class SPShareYZDialog extends SPAbsDialog implements View.OnClickListener {
    /**
     * Handler message codes. MSG_INITIALIZE follows a successful video load, and MSG_COMPLETE
     * follows a publish attempt that returned or threw OAuthException.
     */
    public static final int MSG_INITIALIZE = 0;
    public static final int MSG_COMPLETE = 1;

    /**
     * The counter shows MAX_LENGTH minus the typed length, so 10 typed characters display 99. This
     * code does not cap the EditText itself, so text longer than 109 characters gives a negative
     * count.
     */
    private static final int MAX_LENGTH = 109;

    private String videoID;

    private SPVideoInfo mVideo;

    /**
     * Set to true only by the share thread after publishFeed returns, and never reset here.
     */
    private boolean isSuccess;

    private EditText etMessage;

    private TextView tvCount;

    private View vgProgress;

    private Thread mLoadThread;

    private Handler mHandler;

    public SPShareYZDialog(Context context, String videoID) {
        super(context, false);
        this.videoID = videoID;
    }

    @Override
    protected void initializeWindowFeature() {
        // The no-title feature has to be requested before the superclass sets up the window, so
        // this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.initializeWindowFeature();

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The adjust bits are cleared before resize is set so that only one adjust mode remains,
        // and the window shrinks above the keyboard instead of panning.
        lp.softInputMode &= ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        lp.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        lp.windowAnimations = R.style.sp_window_open;
        // A zero dimAmount leaves the content behind the dialog undimmed, and the transparent
        // background below lets the layout draw its own frame.
        lp.dimAmount = 0F;
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sp_dialog_share_yozm);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.softInputMode &= ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        lp.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        etMessage = (EditText) findViewById(R.id.etMessage);
        tvCount = (TextView) findViewById(R.id.tvCount);
        vgProgress = findViewById(R.id.vgProgress);

        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnShare).setOnClickListener(this);

        // Swallow touches while the progress overlay is shown
        vgProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the counter always reflects the current length.
                tvCount.setText(String.valueOf(MAX_LENGTH - s.length()));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Seeds the counter before any text exists. Setting the title later also fires the watcher
        // and updates it.
        tvCount.setText(String.valueOf(MAX_LENGTH));

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                case MSG_INITIALIZE:
                    // A positive frequency goes into the formatted string together with the name,
                    // so a frequency of 3 gives the name plus 3. A frequency of 0 or less uses the
                    // bare name.
                    int frequency = mVideo.getFrequency();
                    String title;
                    if (frequency > 0) {
                        title = mContext.getString(R.string.sp_common_watch_video_frequency, mVideo.getName(), frequency);
                    } else {
                        title = mVideo.getName();
                    }
                    etMessage.setText(title);
                    // Places the cursor at the start of the prefilled text.
                    etMessage.setSelection(0);

                    vgProgress.setVisibility(View.GONE);

                    break;
                case MSG_COMPLETE:
                    if (isSuccess) {
                        cancel();
                    } else {
                        // Publishing failed: keep the dialog open and hide the overlay so the
                        // user can retry.
                        vgProgress.setVisibility(View.GONE);
                    }

                    break;
                }
            }
        };

        // The video lookup runs off the UI thread. Only the handler touches views afterwards.
        mLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mVideo = SPDataManager.get().getVideoInfo(videoID);

                if (mVideo == null) {
                    cancel();

                    return;
                }

                mHandler.sendEmptyMessage(MSG_INITIALIZE);
            }
        });

        mLoadThread.start();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Interrupts the load thread when the dialog stops.
        if (mLoadThread != null) {
            mLoadThread.interrupt();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnCancel) {
            cancel();
        } else if (id == R.id.btnShare) {
            // The overlay consumes touches, which blocks a second share while publishing runs.
            vgProgress.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    SmartPlatform sp = SmartPlatform.get();
                    SPSettings settings = sp.getSettings();
                    StringBuilder sbMessage = new StringBuilder();
                    String message = etMessage.getText().toString().trim();
                    String hashTag = mContext.getString(R.string.sp_dialog_share_hash_tag);
                    String appId = settings.getAppID();
                    String link = null;

                    // IDs starting with "C" are split on '/' and must have exactly three parts.
                    // The parts go into the link in the order 0, 2, 1, so "Ca/b/c" yields the path
                    // Ca/c/b. Any other part count leaves the link null.
                    if(videoID.startsWith("C")){
                    	String[] videoIds = videoID.split("/");
                        if(videoIds.length == 3){
                        	link = String.format("http://share.example/%s/%s/%s.rt?appkey=%s", videoIds[0],videoIds[2],videoIds[1],appId);
                        }
                    } else {
	                    // For other IDs, the link suffix depends on whether the loaded video has a
	                    // code: a null code selects one form and a non-null code the other.
	                    if (mVideo.getCode() == null ) {
	                        link = String.format("http://share.example/%s.vod?appkey=%s", videoID, appId);
	                    } else {
	                        link = String.format("http://share.example/%s.tv?appkey=%s", videoID, appId);
	                    }
                    }

                    // The published text has the form <message:link>, and the hash tag is passed
                    // separately to publishFeed.
                    sbMessage.append("<" + message);
                    sbMessage.append(':');
                    sbMessage.append(link + ">");

                    AccessToken accessToken = SPLoginManager.get(mContext).getAccessToken();

                    try {
                        // The app ID and secret are looked up under the "YZ" key and combined with
                        // the user's token from SPLoginManager.
                        YozmOAuth oauth = new YozmOAuth(settings.getSNSAppId("YZ"), settings.getSNSSecret("YZ"), accessToken);
                        oauth.publishFeed(sbMessage.toString(), hashTag);
                        isSuccess = true;
                    } catch (YozmOAuth.OAuthException e) {
                        e.printStackTrace();
                    }

                    // Sent on both the success path and the OAuthException path, so the handler
                    // either closes the dialog or removes the overlay.
                    mHandler.sendEmptyMessage(MSG_COMPLETE);
                }
            }).start();
        }
    }
}
