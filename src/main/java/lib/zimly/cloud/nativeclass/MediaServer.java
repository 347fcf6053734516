package lib.zimly.cloud.nativeclass;

import com.torbezo.mediaadapter.MediaAdapter;

public class MediaServer {
    private static boolean isRunning = false;

    /**
     * Only the first call initializes the adapter; later calls do nothing, even after mediaStop.
     */
    public static void mediaStart(){
        if(!isRunning){
            isRunning = true;
            MediaAdapter.nativeInitialize(1);
        }
    }

    public static void mediaStop(){
        // Does not clear isRunning, so mediaStart will not reinitialize after a stop.
        MediaAdapter.nativeFinalize();
    }
}
