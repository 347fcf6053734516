/*
 * Represents an entry on the remote server as a folder, audio file or video, keyed by its id or,
 * for folders, by its path.
 */
package com.tortetro.zimly.data.remote;

import com.tortetro.zimly.data.File;

public class RFile implements File {
    
    public static final String PREFIX = "PC";
    
    private String key;
    private String name;
    private String parentPath;
    private int type;
    
    public RFile(long id, String name, String parentPath, char type) {
        this.key = RemoteDataConnector.makeRemoteKey(id);
        this.name = name;
        this.parentPath = parentPath;
        // 'D', 'A' and 'V' map to types 1, 2 and 3, and any other character leaves type at 0.
        switch (type) {
        case 'D':
            this.type = 1; // folder
            break;
        case 'A':
            this.type = 2; // audio
            break;
        case 'V':
            this.type = 3; // video
            break;
        }
    }

    public RFile(long id, String name, String parentPath, int type) {
        this.key = RemoteDataConnector.makeRemoteKey(id);
        this.name = name;
        this.parentPath = parentPath;
        this.type = type;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getKey() {
        // folders are keyed by their path
        if (type == 1) {
            // For example, a folder named x under /music has the key "PC/music/x".
            return PREFIX + getPath();
        }
        return key;
    }
    
    public String getPath() {
        // A parent of "/" gives "/x" rather than "//x".
        if ("/".equals(parentPath)) {
            return "/" + name;
        }
        return parentPath + "/" + name;
    }

    @Override
    public int getType() {
        return type;
    }

}
