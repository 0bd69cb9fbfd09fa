package com.lorledex.vkdrive.vkapi_extended;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.sdk.api.model.VKApiDocument;

import org.json.JSONObject;

/**
 * VKApiDocument plus the document type (1 text, 2 archive, 3 gif, 4 image, 5 audio, 6 video,
 * 7 e-book, 8 other).
 */
public class VKApeDocument extends VKApiDocument implements Parcelable {
    public int type;

    public VKApeDocument(JSONObject from) {
        parse(from);
    }

    /**
     * super reads its own fields first, so type must be read last to match the order in
     * writeToParcel.
     */
    public VKApeDocument(Parcel source) {
        super(source);
        this.type = source.readInt();
    }

    public VKApeDocument() {
        super();
    }

    public VKApeDocument parse(JSONObject source) {
        super.parse(source);
        this.type = source.optInt(VKApeConstants.TYPE);
        // The SDK stores date in milliseconds; the app keeps unix seconds, as VK sends it.
        this.date = source.optLong("date");
        return this;
    }

    /**
     * "<ownerId>_<docId>", the form VK uses to name a document.
     */
    public String getDocIdentifier() {
        return owner_id + "_" + id;
    }

    public static Creator<VKApeDocument> CREATOR = new Creator<VKApeDocument>() {
        @Override
        public VKApeDocument createFromParcel(final Parcel source) {
            return new VKApeDocument(source);
        }

        @Override
        public VKApeDocument[] newArray(final int size) {
            return new VKApeDocument[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
