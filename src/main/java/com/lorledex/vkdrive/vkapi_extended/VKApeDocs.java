/*
 * Builds requests for the docs method group, passing each to the SDK's prepareRequest under a
 * method name. The Parametrized helpers turn typed arguments into a VKParameters key/value list
 * and hand it to the matching general method, which callers can also call directly with their own
 * parameters. get, search and getById attach a parser that turns the JSON response into a VKList
 * of VKApeDocument. edit, add and delete pass no parser and rely on the SDK's default response
 * handling. A single shared instance is created lazily through getInstance.
 */
package com.lorledex.vkdrive.vkapi_extended;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKParser;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.methods.VKApiBase;
import com.vk.sdk.api.model.VKList;

import org.json.JSONObject;

public class VKApeDocs extends VKApiBase {
    /**
     * Volatile so that a thread reading a non-null reference outside the lock also sees the fully
     * constructed object.
     */
    private static volatile VKApeDocs Instance;

    @Override
    protected String getMethodsGroup() {
        return "docs";
    }

    /**
     * Double-checked locking: the unlocked read skips synchronization once the instance exists,
     * and the second read inside the lock keeps two threads that both saw null from creating two
     * instances.
     */
    public static VKApeDocs getInstance() {
        VKApeDocs localInstance = Instance;
        if (localInstance == null) {
            synchronized (VKApeDocs.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new VKApeDocs();
                }
            }
        }
        return localInstance;
    }

    private VKApeDocs() {
    }

    /**
     * The numeric type is converted to a string before it goes into the parameter list, while
     * owner_id is passed through as given.
     */
    public VKRequest getParametrized(int type, String owner_id) {
        return get(VKParameters.from(VKApeConstants.TYPE, String.valueOf(type), "owner_id", owner_id));
    }

    public VKRequest getParametrized(int count, int offset, int type, String owner_id) {
        return get(VKParameters.from(VKApeConstants.TYPE, String.valueOf(type), "owner_id", owner_id, "count", String.valueOf(count), "offset", String.valueOf(offset)));
    }

    /**
     * The parser runs on the response object and builds a typed VKList, so callers can cast the
     * parsed model instead of reading raw JSON.
     */
    public VKRequest get(VKParameters params) {
        return prepareRequest("get", params, new VKParser() {
            public Object createModel(JSONObject object) {
                return (new VKList<VKApeDocument>(object, VKApeDocument.class));
            }
        });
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
                return (new VKList<VKApeDocument>(object, VKApeDocument.class));
            }
        });
    }

    public VKRequest editParametrized(String owner_id, int doc_id, String title) {
        return edit(VKParameters.from("owner_id", owner_id, VKApeConstants.DOC_ID, String.valueOf(doc_id), VKApeConstants.TITLE, title));
    }

    public VKRequest editParametrized(String owner_id, int doc_id, String title, String tags) {
        return edit(VKParameters.from("owner_id", owner_id, VKApeConstants.DOC_ID, String.valueOf(doc_id), VKApeConstants.TITLE, title, VKApeConstants.TAGS, tags));
    }

    public VKRequest edit(VKParameters params) {
        return prepareRequest("edit", params);
    }

    public VKRequest deleteParametrized(String owner_id, int doc_id) {
        return delete(VKParameters.from("owner_id", owner_id, VKApeConstants.DOC_ID, String.valueOf(doc_id)));
    }

    public VKRequest add(VKParameters params) {
        return prepareRequest("add", params);
    }

    /**
     * Unlike edit and delete, add takes owner_id as an int and converts it to a string here.
     */
    public VKRequest addParametrized(int owner_id, int doc_id) {
        return add(VKParameters.from("owner_id", String.valueOf(owner_id), VKApeConstants.DOC_ID, String.valueOf(doc_id)));
    }

    public VKRequest addParametrized(int owner_id, int doc_id, String access_key) {
        return add(VKParameters.from("owner_id", String.valueOf(owner_id), VKApeConstants.DOC_ID, String.valueOf(doc_id), VKApeConstants.ACCESS_KEY, access_key));
    }

    public VKRequest delete(VKParameters params) {
        return prepareRequest("delete", params);
    }

    /**
     * docs is sent as a single preformatted string, with no splitting or checking here.
     */
    public VKRequest getByIdParametrized(String docs) {
        return getById(VKParameters.from(VKApeConstants.DOCS, docs));
    }

    public VKRequest getById(VKParameters params) {
        return prepareRequest("getById", params, new VKParser() {
            public Object createModel(JSONObject object) {
                return (new VKList<VKApeDocument>(object, VKApeDocument.class));
            }
        });
    }
}
