/*
 * Shuts the application down. The screen shows a closing message and asks the player service to
 * stop. A background thread then stops audio, finishes every tracked activity and ends the
 * process. The back key is swallowed so that the user stays on this screen until exit.
 */
package com.torbezo.zimly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import java.util.Iterator;

import com.torbezo.zimly.app.PlayerService;
import com.torbezo.zimly.service.AudioService;

public class Finalizing extends Activity implements Runnable {


    @Override
    public void onCreate(Bundle instanceState) {
        // The window background and banding setup run before super.onCreate, ahead of any content
        // being set.
        this.initWindow();

        super.onCreate(instanceState);
        setContentView(R.layout.loading_and_finalizing);
        TextView message = (TextView) this.findViewById(R.id.tv_message);
        message.setText(R.string.finalizing_msg);

        // 쓰레드
        Thread background = new Thread(this);
        background.start();

        // 플레이어 서비스 중단 요청하기
        Intent intent = new Intent(this, PlayerService.class);
        stopService(intent);
    }

    private void initWindow() {
        Window window = this.getWindow();
        UtilsAndConstants.initBackground(this, window);
        UtilsAndConstants.reduceBanding(window);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        ZimlyLog.d("tag", keyCode + "");
        boolean pressed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning true for back consumes the key, so the closing screen cannot be
                // dismissed. Every other key goes to the default handling.
                pressed = true;
                break;
            default:
                pressed = super.onKeyDown(keyCode, event);
                break;
        }
        return pressed;
    }


    public void run() {
        try {
            Thread.sleep(1000);

            // 서비스 종료
            AudioService audioService = AudioService.getInstance();
            if (audioService.isPlaying())
                audioService.stop();

            // 모든 액티비티에게 finish 요청 후 애플리케이션 종료
            App app = (App) this.getApplication();
            // The activity list is walked while holding the App instance's monitor, so code that
            // locks the same object cannot change the list mid-walk.
            synchronized (app) {
                Iterator<Activity> iter = ZimlyActivity.activities.iterator();
                while (iter.hasNext()) {
                    Activity e = iter.next();
                    e.finish();
                }
            }
            // If any step above throws, the stack trace is printed and exit is never reached, so
            // the process stays alive.
            System.exit(0);

        } catch (Exception e){
            e.printStackTrace();
        }



    }



}
