/*
 * Extends the SDK's friends request builder with a lazily created shared instance and parsers that
 * yield this package's model types. get attaches a VKApeUser parser only when a fields parameter
 * is present and otherwise builds the request without one. search always parses into VKApeUser.
 * getLists always parses into VKApeFriendsList and always asks for system lists as well.
 */
package com.lorledex.vkdrive.vkapi_extended;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKParser;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.methods.VKApiFriends;
import com.vk.sdk.api.model.VKList;

import org.json.JSONObject;

public class VKApeFriends extends VKApiFriends {
    public class Constants {
        public static final String HINTS = "hints";
        public static final String NAME = "name";
    }

    /**
     * This uses the same double-checked pattern as the other builders here, and volatile lets the
     * unlocked read in getInstance see a fully built object.
     */
    private static volatile VKApeFriends Instance = null;

    public static VKApeFriends getInstance() {
        VKApeFriends localInstance = Instance;
        if (localInstance == null) {
            synchronized (VKApeFriends.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new VKApeFriends();
                }
            }
        }
        return localInstance;
    }

    private VKApeFriends() {
    }

    /**
     * params must be non-null because it is queried directly. With a fields entry such as
     * fields=domain, response items become VKApeUser objects. Without one, no parser is given
     * here, so the SDK's default handling applies.
     */
    public VKRequest get(VKParameters params) {
        if (params.get("fields") != null) {
            return prepareRequest("get", params, new VKParser() {
                @Override
                public Object createModel(JSONObject object) {
                    return new VKList<VKApeUser>(object, VKApeUser.class);
                }
            });
        } else {
            return prepareRequest("get", params);
        }
    }

    public VKRequest searchParametrized(String key, int count, int offset) {
        return search(VKParameters.from(VKApeConstants.Q, key, "count", String.valueOf(count), "offset", String.valueOf(offset)));
    }

    public VKRequest searchParametrized(String key) {
        return search(VKParameters.from(VKApeConstants.Q, key));
    }

    public VKRequest search(VKParameters params) {
        return prepareRequest("search", params, new VKParser() {
            public Object createModel(JSONObject object) {
                return new VKList<VKApeUser>(object, VKApeUser.class);
            }
        });
    }

    public VKRequest getLists() {
        // return_system is fixed at "1", so system lists are requested along with the user's own.
        return prepareRequest("getLists", VKParameters.from(VKApeConstants.RETURN_SYSTEM, "1"), new VKParser() {
            public Object createModel(JSONObject object) {
                return new VKList<VKApeFriendsList>(object, VKApeFriendsList.class);
            }
        });
    }
}
