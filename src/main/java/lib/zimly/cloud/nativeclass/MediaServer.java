package lib.zimly.cloud.nativeclass;

import com.torbezo.mediaadapter.MediaAdapter;

public class MediaServer {
    private static boolean isRunning = false;

    /**
     * Only the first call initializes the adapter; later calls do nothing until mediaStop.
     */
    public static void mediaStart(){
        if(!isRunning){
            isRunning = true;
            MediaAdapter.nativeInitialize(1);
        }
    }

    public static void mediaStop(){
        // Clears isRunning, so mediaStart will reinitialize after a stop.
        MediaAdapter.nativeFinalize();
        isRunning = false;
    }
}
