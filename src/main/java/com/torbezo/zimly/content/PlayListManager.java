package com.torbezo.zimly.content;

public class PlayListManager {
    /**
     * Common view of a playable item. getType returns one of the TYPE constants and decides how
     * getMediaUri is read.
     */
    public static interface MediaSpec {
        public static final String 
        TYPE_LOCAL_AUDIO = "TYPE_LOCAL_AUDIO",
        TYPE_UTMOVIE = "TYPE_UTMOVIE";

        public String getType();

        /**
         * depending of content type, an uri may designate one of
         *  - audio file in sdcard
         *  - web address of an external content such as video
         */
        public String getMediaUri();
    }
}
