/*
 * Pairs the signed-in user's profile with per-type document counts, as built by AccountTaskLoader.
 */
package com.lorledex.vkdrive.data;

import android.util.SparseIntArray;

import com.lorledex.vkdrive.vkapi_extended.VKApeUser;

public class AccountData {

    public VKApeUser user;
    public SparseIntArray docsCount;

    public AccountData(VKApeUser user, SparseIntArray docsCount) {
        this.user = user;
        this.docsCount = docsCount;
    }
}
