/*
 * Sends VK documents to one or more users in a single message request and, on success, writes one
 * share-history entry per recipient. One shared instance comes from getInstance. Failures are
 * recorded as string resource ids in the error set taken from DocumentsStorage, and flood-control
 * errors get a message of their own. getDocsIds turns the documents into the attachment string
 * both send paths use.
 */
package com.lorledex.vkdrive.logic;

import android.content.Context;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.ShareItem;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.util.Helper;
import com.lorledex.vkdrive.vkapi_extended.VKApeDocument;
import com.lorledex.vkdrive.vkapi_extended.VKApeMessages;
import com.lorledex.vkdrive.vkapi_extended.VKApeUser;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashSet;

public class ShareSender {
    /**
     * volatile so a thread reading it outside the lock sees a fully built instance; the storage
     * given on the first call is kept and later arguments are ignored.
     */
    private static volatile ShareSender Instance = null;
    /**
     * Set returned by storage.getErrors(); as a HashSet it holds each error resource id once,
     * however many sends fail.
     */
    private HashSet<Integer> _errors;

    public static ShareSender getInstance(DocumentsStorage storage) {
        ShareSender localInstance = Instance;
        if (localInstance == null) {
            synchronized (ShareSender.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ShareSender(storage);
                }
            }
        }
        return localInstance;
    }

    public ShareSender(DocumentsStorage storage) {
        this._errors=storage.getErrors();
    }

    /**
     * Joins docs as doc<owner>_<id>_<access_key> separated by commas; for example, owner 5 with
     * ids 10 and 11 and key k gives doc5_10_k,doc5_11_k. The list must not be empty, because the
     * trailing-comma delete would then target index -1 and throw.
     */
    private String getDocsIds(ArrayList<VKApeDocument> docs) {
        StringBuilder stringBuilder=new StringBuilder();

        for (VKApeDocument doc : docs) {
            stringBuilder.append("doc").append(doc.owner_id).append('_').append(doc.id).append('_').append(doc.access_key).append(',');
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }

    public void sendDocs(final Context context, final ArrayList<VKApeUser> users, final ArrayList<VKApeDocument> docs){
        // One user is addressed by numeric id. Any other count goes as a comma-joined id string in
        // one request, so users 1, 2 and 3 become "1,2,3"; an empty list also takes that path and
        // throws on the comma delete.
        if(users.size()==1){//send one message

            final int id=users.get(0).id;
            final String name=String.format("%s %s",users.get(0).first_name,users.get(0).last_name);

            VKApeMessages.getInstance().sendParametrized(id,getDocsIds(docs)).executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    // History is written only after the request succeeds, keyed by the user id and
                    // the "first last" name.
                    LocalFilesManager.getInstance(context).addShareHistory(ShareItem.TYPE_USER,String.valueOf(id),name,docs, Helper.getNowDateUnix());
                }
                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    // 9 - flood control
                    if (error.apiError == null || error.apiError.errorCode != 9) {
                        _errors.add(R.string.error_send_message);
                    } else {
                        _errors.add(R.string.error_send_message_flood);
                    }
                }
            });
        } else {//send many

            //подготовить ids
            StringBuilder ids = new StringBuilder();
            for (VKApeUser user : users) {
                ids.append(user.id).append(',');
            }
            ids.deleteCharAt(ids.length()-1);//удалить лишнюю запятаю


            VKApeMessages.getInstance().sendParametrized(ids.toString(),getDocsIds(docs)).executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    // One timestamp is shared by all recipients, so their history entries mark a
                    // single send.
                    long time= Helper.getNowDateUnix();

                    for (VKApeUser user : users) {
                        LocalFilesManager.getInstance(context).addShareHistory(ShareItem.TYPE_USER, String.valueOf(user.id), String.format("%s %s", user.first_name, user.last_name), docs, time);
                    }
                }
                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    // 9 - flood control
                    if (error.apiError == null || error.apiError.errorCode != 9) {
                        _errors.add(R.string.error_send_message);
                    } else {
                        _errors.add(R.string.error_send_message_flood);
                    }
                }
            });
        }
    }

}
