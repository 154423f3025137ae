/*
 * Response carrying a list of CommMessageWrapper messages under key "m". The constructor fixes the
 * message type from MessageType and passes only the status code to ResponseWithStatusCodeMessage,
 * so unlike the ...AndId responses it holds no long id.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

public class MessagesAcrossPeerResponse extends ResponseWithStatusCodeMessage {
    /**
     * The list reference is kept as given, not copied, so later changes by the caller show up in
     * what is serialized.
     */
    @SerializedName("m")
    private List<CommMessageWrapper> mWrapperMessages;

    public MessagesAcrossPeerResponse(List<CommMessageWrapper> wrapperMessages, StatusCode code) {
        super(MessageType.CHAT_ALLOCATOR, code);

        mWrapperMessages = wrapperMessages;
    }

    public List<CommMessageWrapper> getWrapperMessages() {
        return mWrapperMessages;
    }

    public void setWrapperMessages(List<CommMessageWrapper> wrapperMessages) {
        mWrapperMessages = wrapperMessages;
    }
}
