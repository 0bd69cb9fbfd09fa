/*
 * Loads account data on a loader background thread: it fetches the current user from the VK API
 * with a synchronous request, then counts the given documents by type. The request callback writes
 * the user into a MutableHolder because the anonymous listener cannot assign a local variable. The
 * holder stays null unless onComplete runs.
 */
package com.lorledex.vkdrive.data;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.lorledex.vkdrive.vkapi_extended.VKApeUser;
import com.lorledex.vkdrive.vkapi_extended.VKApeUsers;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKList;

public class AccountTaskLoader extends AsyncTaskLoader<AccountData> {

    private SparseArray<DocumentItem> documents;
    private boolean isOffline = false;

    public AccountTaskLoader(Context context, SparseArray<DocumentItem> documents, boolean isOffline) {
        super(context);
        this.documents = documents;
        this.isOffline = isOffline;
    }

    @Override
    public AccountData loadInBackground() {

        final MutableHolder<VKApeUser> mutableUser = new MutableHolder<VKApeUser>(null);

        // The request runs synchronously, so the holder is filled before the return below reads
        // it.
        VKApeUsers.getInstance().get(VKParameters.from("fields", "photo_200,domain"))
                .executeSyncWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        VKList<VKApeUser> list = (VKList<VKApeUser>) response.parsedModel;
                        mutableUser.setValue(list.get(0));
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                    }
                });

        return new AccountData(mutableUser.getValue(), countStat(documents));
    }

    /**
     * Builds nine slots, with 0 to 7 for document types and 8 for the total. Type t goes to slot
     * t-1, and type 0 goes to slot 7. For example, a type 3 item adds one to slot 2 and one to
     * slot 8. Items not marked as the user's own are skipped unless the loader is offline.
     */
    private SparseIntArray countStat(SparseArray<DocumentItem> documents) {
        SparseIntArray stat = new SparseIntArray();
        for (int i = 0; i < 9; i++)
            stat.append(i, 0); // fill with 0

        for (int i = documents.size() - 1; i >= 0; i--) {
            DocumentItem item = documents.valueAt(i);
            if (!item.isMy() && !isOffline)
                continue;
            int type = item.getDoc().type - 1;
            if (type == -1) type = 7;
            stat.put(8, stat.get(8) + 1); // all files (no matter the type)
            stat.put(type, stat.get(type) + 1);
        }

        return stat;
    }
}
