/*
 * Wraps a VK document with app-side state: an optional local file path and flags for new, deleted
 * and ownership. It is Parcelable, but only the document and the path travel through a parcel.
 */
package com.lorledex.vkdrive.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorledex.vkdrive.vkapi_extended.VKApeDocument;

public class DocumentItem implements Parcelable {

    private VKApeDocument _doc;
    private String _path = null;
    private boolean _isNew = false;
    private boolean _isDeleted = false;
    /**
     * Defaults to true, so items count as the user's own unless setMy(false) is called.
     */
    private boolean _isMy = true;

    public DocumentItem(VKApeDocument doc) {
        _doc = doc;
    }

    /**
     * Fields must be read in the same order that writeToParcel writes them. The new, deleted and
     * ownership flags come back at their defaults, so isMy is true after unparceling.
     */
    public DocumentItem(Parcel in) {
        _doc = in.readParcelable(VKApeDocument.class.getClassLoader());
        _path = in.readString();
    }

    public VKApeDocument getDoc() {
        return _doc;
    }

    public void setDoc(VKApeDocument value) {
        _doc = value;
    }

    public boolean isLocal() {
        // Any non-null path, even an empty one, marks the item as local.
        return _path != null;
    }

    public void setLocalPath(String path) {
        _path = path;
    }

    public String getPath() {
        return _path;
    }

    public boolean isNew() {
        return _isNew;
    }

    public void setNew(boolean b) {
        _isNew = b;
    }

    public boolean isDeleted() {
        return _isDeleted;
    }

    public void setDeleted(boolean b) {
        _isDeleted = b;
    }

    public boolean isMy() {
        return _isMy;
    }

    public void setMy(boolean b) {
        _isMy = b;
    }

    public static Parcelable.Creator<DocumentItem> CREATOR = new Parcelable.Creator<DocumentItem>() {

        @Override
        public DocumentItem createFromParcel(Parcel source) {
            return new DocumentItem(source);
        }

        @Override
        public DocumentItem[] newArray(int size) {
            return new DocumentItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(_doc, flags);
        dest.writeString(_path);
    }
}
