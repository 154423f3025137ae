/*
 * Configuration request that carries a key, an optional JSON value under "v" and six boolean flags
 * under single-letter keys, plus the message id held by BaseIdMessage. The value is stored as a
 * general JsonElement but read back only as a JsonObject or null.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class UserConfigMessage extends BaseIdMessage {

    @SerializedName("k")
    private String mKey;
    /**
     * Typed as JsonElement so that any JSON value, including JsonNull, can be held; setValue also
     * accepts any element.
     */
    @SerializedName("v")
    private JsonElement mValue;
    /**
     * The six booleans are serialized under keys "p", "f", "t", "s", "c" and "l", and each one
     * defaults to false when Gson reads a message that omits it.
     */
    @SerializedName("p")
    private boolean mTopics;
    @SerializedName("f")
    private boolean mFeatures;
    @SerializedName("t")
    private boolean mTime;
    @SerializedName("s")
    private boolean mSystem;
    @SerializedName("c")
    private boolean mCustom;
    @SerializedName("l")
    private boolean mLinks;

    public UserConfigMessage(long messageId, String key, JsonElement value, boolean topics, boolean features, boolean time, boolean system, boolean custom, boolean links) {
        super(messageId);
        mKey = key;
        mValue = value;
        mTopics = topics;
        mFeatures = features;
        mTime = time;
        mSystem = system;
        mCustom = custom;
        mLinks = links;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    /**
     * Examples: a JsonNull value returns null; a Java null passes the instanceof test and casts to
     * null; a JsonObject is returned as is; a JsonArray or JsonPrimitive makes the cast throw
     * ClassCastException.
     */
    public JsonObject getValue() {
        return !(mValue instanceof JsonNull) ? (JsonObject) mValue : null;
    }

    public void setValue(JsonElement value) {
        mValue = value;
    }

    public boolean isTopics() {
        return mTopics;
    }

    public void setTopics(boolean topics) {
        mTopics = topics;
    }

    public boolean isFeatures() {
        return mFeatures;
    }

    public void setFeatures(boolean features) {
        mFeatures = features;
    }

    public boolean isTime() {
        return mTime;
    }

    public void setTime(boolean time) {
        mTime = time;
    }

    public boolean isSystem() {
        return mSystem;
    }

    public void setSystem(boolean system) {
        mSystem = system;
    }

    public boolean isCustom() {
        return mCustom;
    }

    public void setCustom(boolean custom) {
        mCustom = custom;
    }

    public boolean isLinks() {
        return mLinks;
    }

    public void setLinks(boolean links) {
        mLinks = links;
    }

}
