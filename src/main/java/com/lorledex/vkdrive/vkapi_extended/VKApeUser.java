/*
 * Extends the SDK's full user model with a domain field, which parse fills after the base fields
 * and which goes into a Parcel right after everything the superclass writes.
 */
package com.lorledex.vkdrive.vkapi_extended;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.sdk.api.model.VKApiUserFull;

import org.json.JSONObject;

public class VKApeUser extends VKApiUserFull implements Parcelable {
    public String domain;

    public VKApeUser(JSONObject from) {
        parse(from);
    }

    /**
     * super(source) must read the base fields before domain is read, matching writeToParcel, which
     * writes the superclass data first and domain last.
     */
    public VKApeUser(Parcel source) {
        super(source);
        this.domain = source.readString();
    }

    public VKApeUser() {
        super();
    }

    /**
     * domain changes only when the key is present, and optString falls back to the current domain,
     * so an absent key never clears a value set earlier.
     */
    public VKApeUser parse(JSONObject source) {
        super.parse(source);
        if (source.has("domain")) {
            this.domain = source.optString("domain", domain);
        }
        return this;
    }

    public static Creator<VKApeUser> CREATOR = new Creator<VKApeUser>() {
        @Override
        public VKApeUser createFromParcel(final Parcel source) {
            return new VKApeUser(source);
        }

        @Override
        public VKApeUser[] newArray(final int size) {
            return new VKApeUser[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.domain);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
