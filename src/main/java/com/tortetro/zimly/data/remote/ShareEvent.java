/*
 * Parcelable record of one share event; writeToParcel and createFromParcel must keep the same
 * field order, because Parcel reads values back by position.
 */
package com.tortetro.zimly.data.remote;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareEvent implements Parcelable {

	public ShareEvent(String eventId, String title, String owner, String serverId, String[] receivers, boolean isConnected) {
		this.eventId = eventId;
		this.title = title;
		this.owner = owner;
		this.serverId = serverId;
		this.receivers = receivers;
		this.isConnected = isConnected;
	}

	private String eventId;
	private String title;
	private String owner;
	private String serverId;
	private String[] receivers;

	public boolean isConnected;

	public String getEventId() {
		return eventId;
	}

	public String getTitle() {
		return title;
	}

	public String getOwner() {
		return owner;
	}

	public String getServerId() {
		return serverId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(eventId);
		dest.writeString(title);
		dest.writeString(owner);
		dest.writeString(serverId);
		// receivers is not written, so a copy rebuilt from a Parcel has null receivers;
		// isConnected travels as 1 or 0.
		dest.writeInt(isConnected ? 1 : 0);
	}

	public static final Creator<ShareEvent> CREATOR = new Creator<ShareEvent>() {

		@Override
		public ShareEvent[] newArray(int size) {
			return new ShareEvent[size];
		}

		@Override
		public ShareEvent createFromParcel(Parcel source) {
			String eventId = source.readString();
			String title = source.readString();
			String owner = source.readString();
			String serverId = source.readString();
			// Any value other than 1 reads back as false.
			boolean isConnected = source.readInt() == 1 ? true : false;
			ShareEvent event = new ShareEvent(eventId,title,owner,serverId,null,isConnected);

			return event;
		}
	};
}
