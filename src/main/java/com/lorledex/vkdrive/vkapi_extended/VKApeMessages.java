/*
 * Extends the SDK's messages request builder with a lazily created shared instance and helpers
 * that send an attachment to one user, several users or a chat. Every send helper builds a
 * parameter list and routes it through send, which passes no parser. createChat instead parses the
 * response into a VKApeIntResult, so the returned number is read from its result field.
 */
package com.lorledex.vkdrive.vkapi_extended;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKParser;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.methods.VKApiMessages;

import org.json.JSONObject;

public class VKApeMessages extends VKApiMessages {
    public class Constants {
        public static final String ATTACHMENT = "attachment";
    }
    private static volatile VKApeMessages Instance = null;

    public static VKApeMessages getInstance() {
        VKApeMessages localInstance = Instance;
        if (localInstance == null) {
            synchronized (VKApeMessages.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new VKApeMessages();
                }
            }
        }
        return localInstance;
    }

    private VKApeMessages() {
    }

    public VKRequest sendChatParametrized(int chat_id, String attachment) {
        // chat_id goes into the parameter list as a boxed int, while the user helpers convert
        // their ids to strings first.
        return send(VKParameters.from(VKApeConstants.CHAT_ID, chat_id, Constants.ATTACHMENT, attachment));
    }

    /**
     * userids is one string sent as user_ids to reach several recipients, while the int overload
     * below sends user_id for a single one.
     */
    public VKRequest sendParametrized(String userids, String attachment) {
        return send(VKParameters.from("user_ids", userids, Constants.ATTACHMENT, attachment));
    }

    public VKRequest sendParametrized(int userid, String attachment) {
        return send(VKParameters.from("user_id", String.valueOf(userid), Constants.ATTACHMENT, attachment));
    }

    public VKRequest send(VKParameters params) {
        return prepareRequest("send", params);
    }

    public VKRequest createChatParametrized(String userids) {
        return createChat(VKParameters.from("user_ids", userids));
    }

    public VKRequest createChat(VKParameters params) {
        return prepareRequest("createChat", params, new VKParser() {
            public Object createModel(JSONObject object) {
                return (new VKApeIntResult(object));
            }
        });
    }
}
