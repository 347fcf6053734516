/*
 * Holds one history entry and moves it in two forms. JSON is used for the stored history, through
 * toJSONObject and the JSONObject constructor. A Parcel is used for intents and arguments, through
 * writeToParcel and CREATOR. Both forms use the order pincode, passcode, name.
 */
package com.tortetro.zimly.ui.connection;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the PIN login history: the PIN, its passcode ("" for none) and the server's name.
 */
public class PinInfo implements Parcelable {

    public String pincode;
    public String passcode;
    public String name;

    public PinInfo(String pincode, String passcode, String name) {
        this.pincode = pincode;
        this.passcode = passcode;
        this.name = name;
    }

    public PinInfo(JSONObject jObject) throws JSONException {
        // pincode and passcode are required and throw when missing; name may be absent and then
        // becomes null.
        this(jObject.getString("pincode"), jObject.getString("passcode"), jObject.optString("name", null));
    }

    private PinInfo(Parcel in) {
        // Must read in the same order writeToParcel writes.
        this(in.readString(), in.readString(), in.readString());
    }

    public JSONObject toJSONObject() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("pincode", pincode);
            jObject.put("passcode", passcode);
            // A null name leaves the key out, which the JSONObject constructor reads back as null.
            jObject.put("name", name);
        } catch (JSONException e) {
        }
        // A failing put is ignored, so the returned object may lack later keys.
        return jObject;
    }

    public static final Parcelable.Creator<PinInfo> CREATOR = new Parcelable.Creator<PinInfo>() {
        @Override
        public PinInfo createFromParcel(Parcel in) {
            return new PinInfo(in);
        }

        @Override
        public PinInfo[] newArray(int size) {
            return new PinInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(pincode);
        out.writeString(passcode);
        out.writeString(name);
    }
}
