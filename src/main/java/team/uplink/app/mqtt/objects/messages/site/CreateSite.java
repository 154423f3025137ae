/*
 * Message for creating a site with a title, body text and tag id, sent with the CREATE_SITE type.
 * Its status code and id live in ResponseWithStatusCodeAndIdMessage. Gson keys are "t", "x" and
 * "g", and UpdateSite uses the identical layout with a different type.
 */
package team.uplink.app.mqtt.objects.messages.site;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class CreateSite extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("t")
    private String mTitle;

    @SerializedName("x")
    private String mText;

    /**
     * The tag id under key "g" is also the key DeleteSite and GetSiteMessage use for their site
     * field.
     */
    @SerializedName("g")
    private String mTagId;

    public CreateSite(String title, String text, String tagId, StatusCode statusCode, long id) {
        super(MessageType.CREATE_SITE, statusCode, id);
        mTitle = title;
        mText = text;
        mTagId = tagId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getTagId() {
        return mTagId;
    }

    public void setTagId(String tagId) {
        mTagId = tagId;
    }
}
