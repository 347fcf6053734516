/*
 * Describes a server by id, name and version and carries it between screens as a Parcel. Equality
 * and hashing use the id alone. Two records with the same id but different names therefore count
 * as one, for example in a HashSet.
 */
package com.tortetro.zimly.ui.connection;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A streaming server (the user's PC media server) as listed by the relay; two servers are the same
 * when their ids match.
 */
public class Server implements Parcelable {

    public String id;
    public String name;
    public String version;

    public Server(String id, String name, String version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    private Server(Parcel in) {
        // Reads in the order writeToParcel writes.
        this(in.readString(), in.readString(), in.readString());
    }

    public static final Parcelable.Creator<Server> CREATOR = new Parcelable.Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in);
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(version);
    }

    @Override
    public boolean equals(Object o) {
        // id must be non-null; a null id makes equals and hashCode throw NullPointerException.
        return o instanceof Server && id.equals(((Server) o).id);
    }

    @Override
    public int hashCode() {
        // Hashing on id alone keeps hashCode consistent with equals.
        return id.hashCode();
    }
}
