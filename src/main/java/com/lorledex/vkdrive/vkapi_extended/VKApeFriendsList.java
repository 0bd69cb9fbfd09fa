/*
 * Models one friends-list entry, filled either from a JSON object through parse or from a Parcel.
 * It is written back to a Parcel in the same field order, and getId exposes the numeric id to
 * satisfy Identifiable.
 */
package com.lorledex.vkdrive.vkapi_extended;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.sdk.api.model.Identifiable;
import com.vk.sdk.api.model.VKApiModel;

import org.json.JSONObject;

public class VKApeFriendsList extends VKApiModel implements Parcelable, Identifiable {
    public int id;
    public String name;

    public VKApeFriendsList(JSONObject from) {
        parse(from);
    }

    /**
     * Missing keys fall back to optInt's 0 and optString's empty string, so an absent id or name
     * never throws. The method returns this for chaining.
     */
    public VKApeFriendsList parse(JSONObject source) {
        this.id = source.optInt("id");
        this.name = source.optString(VKApeFriends.Constants.NAME);
        return this;
    }

    /**
     * Reads id and then name, the exact order writeToParcel writes them, so changing only one side
     * corrupts the restored object.
     */
    public VKApeFriendsList(final Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public VKApeFriendsList() {
    }

    public static Creator<VKApeFriendsList> CREATOR = new Creator<VKApeFriendsList>() {
        @Override
        public VKApeFriendsList createFromParcel(final Parcel source) {
            return new VKApeFriendsList(source);
        }

        @Override
        public VKApeFriendsList[] newArray(final int size) {
            return new VKApeFriendsList[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getId() {
        return id;
    }
}
