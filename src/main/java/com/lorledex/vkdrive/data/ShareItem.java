/*
 * Records one share event: where documents were sent (either a VK user or an external package),
 * when, and a short description of each shared document. The destination and its title are kept as
 * given. For user shares, the destination is also parsed into a numeric user id.
 */
package com.lorledex.vkdrive.data;

import java.util.ArrayList;

public class ShareItem {

    public static final int TYPE_USER = 0;
    public static final int TYPE_EXTERNAL = 1;

    private int _id;
    private int _type;
    /**
     * Stays 0 for external shares and for user destinations that are not a valid integer.
     */
    private int _userId = 0;
    private String _userOrPackage;
    private String _userOrPackageTitle;
    private long _date;

    private ArrayList<DocShortInfo> _docs;

    public ShareItem(int id, int type, String userOrPackage, String userOrPackageTitle, long date) {
        _id = id;
        _type = type;
        _userOrPackage = userOrPackage;
        _userOrPackageTitle = userOrPackageTitle;
        _date = date;
        _docs = new ArrayList<>();
        if (_type == TYPE_USER)
            try {
                _userId = Integer.valueOf(_userOrPackage);
            } catch (NumberFormatException ignored) {
            }
    }

    public void addDoc(String ownerId, int docId, String title, String ext, long size, long date) {
        _docs.add(new DocShortInfo(ownerId, docId, title, ext, size, date));
    }

    public int getType() {
        return _type;
    }

    public int getUserId() {
        return _userId;
    }

    public String getDestination() {
        return _userOrPackage;
    }

    public String getDestinationTitle() {
        return _userOrPackageTitle;
    }

    public long getDate() {
        return _date;
    }

    /**
     * Builds a new list on each call, in the order the docs were added, so changes to it do not
     * affect this item.
     */
    public ArrayList<Integer> getDocsIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (DocShortInfo info : _docs)
            ids.add(info.docId);
        return ids;
    }

    public ArrayList<DocShortInfo> getDocsInfos() {
        return _docs;
    }

    public int getId() {
        return _id;
    }

    /**
     * This is an inner non-static class, so each instance holds a reference to its ShareItem. Its
     * fields are the ones ShareTaskLoader copies into a VKApeDocument.
     */
    public class DocShortInfo {
        public String ownerId;
        public int docId;
        public String title;
        public String ext;
        public long size;
        public long date;

        public DocShortInfo(String ownerId, int docId, String title, String ext, long size, long date) {
            this.ownerId = ownerId;
            this.docId = docId;
            this.title = title;
            this.ext = ext;
            this.size = size;
            this.date = date;
        }
    }
}
