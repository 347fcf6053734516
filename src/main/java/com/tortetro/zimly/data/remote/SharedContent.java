/*
 * Immutable Parcelable description of one shared media file, tagged video or audio by fileType.
 * writeToParcel and createFromParcel must list the ten fields in the same order, since Parcel
 * reads values back by position, and adding a field means changing both together.
 */
package com.tortetro.zimly.data.remote;

import android.os.Parcel;
import android.os.Parcelable;

public class SharedContent implements Parcelable {
	/**
	 * Values expected in fileType; the constructor accepts any char without checking.
	 */
	public final static char TYPE_VIDEO = 'V';
	public final static char TYPE_AUDIO = 'A';

	public SharedContent(long id, String serverId, String fileHash, String filename, char fileType, String title, int duration, String artist, String album, String fingerprint) {
		this.id = id;
		this.serverId = serverId;
		this.fileHash = fileHash;
		this.filename = filename;
		this.fileType = fileType;
		this.title = title;
		this.duration = duration;
		this.artist = artist;
		this.album = album;
		this.fingerprint = fingerprint;
	}

	private long id;
	private String serverId;
	private String fileHash;
	private String filename;
	private char fileType;
	private String title;
	private int duration;
	private String artist;
	private String album;
	private String fingerprint;

	public long getId() {
		return id;
	}

	public String getServerId() {
		return serverId;
	}

	public String getFileHash() {
		return fileHash;
	}

	public String getFilename() {
		return filename;
	}

	public char getFileType() {
		return fileType;
	}

	public String getTitle() {
		return title;
	}

	public int getDuration() {
		return duration;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public String getPlayUri() {
		return "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(serverId);
		dest.writeString(fileHash);
		dest.writeString(filename);
		// Parcel has no char writer, so the char is widened to an int here and cast back when
		// read.
		dest.writeInt(fileType);
		dest.writeString(title);
		dest.writeInt(duration);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(fingerprint);
	}

	public static final Creator<SharedContent> CREATOR = new Creator<SharedContent>() {

		@Override
		public SharedContent[] newArray(int size) {
			return new SharedContent[size];
		}

		@Override
		public SharedContent createFromParcel(Parcel source) {
			long id = source.readLong();
			String serverId = source.readString();
			String fileHash = source.readString();
			String filename = source.readString();
			// Reverses the widening above; for example 'V' travels as 86 and returns as 'V'.
			char fileType = (char) source.readInt();
			String title = source.readString();
			int duration = source.readInt();
			String artist = source.readString();
			String album = source.readString();
			String fingerprint = source.readString();
			SharedContent contnet = new SharedContent(id, serverId, fileHash, filename, fileType, title, duration, artist, album, fingerprint);

			return contnet;
		}
	};
}
