/*
 * Extends the SDK's users request builder with a lazily created shared instance whose get parses
 * every response into a VKList of VKApeUser, so callers get the extra domain field.
 */
package com.lorledex.vkdrive.vkapi_extended;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKParser;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.methods.VKApiUsers;
import com.vk.sdk.api.model.VKList;

import org.json.JSONObject;

public class VKApeUsers extends VKApiUsers {
    private static volatile VKApeUsers Instance = null;

    public static VKApeUsers getInstance() {
        VKApeUsers localInstance = Instance;
        if (localInstance == null) {
            synchronized (VKApeUsers.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new VKApeUsers();
                }
            }
        }
        return localInstance;
    }

    private VKApeUsers() {
    }

    /**
     * Unlike the friends builder, this parser is attached whatever parameters are passed,
     * including when no fields are requested.
     */
    public VKRequest get(VKParameters params) {
        return prepareRequest("get", params, new VKParser() {
            public Object createModel(JSONObject object) {
                return new VKList<VKApeUser>(object, VKApeUser.class);
            }
        });
    }
}
