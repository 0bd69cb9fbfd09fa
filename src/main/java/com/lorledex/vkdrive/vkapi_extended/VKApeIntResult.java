/*
 * Wraps a single integer response, such as the number returned when a chat is created, so it can
 * come out of the SDK's parser and travel in a Parcel.
 */
package com.lorledex.vkdrive.vkapi_extended;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.sdk.api.model.VKApiModel;

import org.json.JSONException;
import org.json.JSONObject;

public class VKApeIntResult extends VKApiModel implements Parcelable {
    public int result;

    public VKApeIntResult(JSONObject from) {
        parse(from);
    }

    public VKApeIntResult parse(JSONObject source) {
        // Only a top-level response key is read, so {"response": 12} gives result 12. If the key
        // is absent or its value can't be read as an int, result keeps its previous value, which
        // is 0 for a fresh object.
        if (source.has("response")) {
            try {
                this.result = source.getInt("response");
            } catch (JSONException ignored) {

            }
        }
        return this;
    }

    public VKApeIntResult(final Parcel in) {
        this.result = in.readInt();
    }

    public VKApeIntResult() {
    }

    public static Creator<VKApeIntResult> CREATOR = new Creator<VKApeIntResult>() {
        @Override
        public VKApeIntResult createFromParcel(final Parcel source) {
            return new VKApeIntResult(source);
        }

        @Override
        public VKApeIntResult[] newArray(final int size) {
            return new VKApeIntResult[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.result);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
