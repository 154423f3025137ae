/*
 * Reply listing topic strings under key t, with the status code and id passed to the base class
 * along with the fixed type NEWS_LIKES.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class NewsLikesResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("t")
    private ArrayList<String> mTopics;

    public NewsLikesResponse(ArrayList<String> topics,
                             StatusCode statusCode, long id) {
        super(MessageType.NEWS_LIKES, statusCode, id);
        // The ArrayList reference is kept as given, and a null list stays null, which Gson omits
        // from its output by default.
        mTopics = topics;
    }

    public ArrayList<String> getTopics() {
        return mTopics;
    }

    public void setTopics(ArrayList<String> topics) {
        mTopics = topics;
    }

}
