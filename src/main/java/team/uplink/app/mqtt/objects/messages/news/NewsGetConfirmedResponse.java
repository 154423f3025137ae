/*
 * Reply listing two groups of topic strings, the confirmed topics under p and the checkout topics
 * under c. The status code, the id and the fixed type NEWS_CONFIRMED are handed to the base class.
 * Both lists are typed as ArrayList rather than List, so callers work with that concrete class,
 * and the constructor keeps the references it is given.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class NewsGetConfirmedResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private ArrayList<String> mConfirmedTopics;

    /**
     * Key c holds a list here, not the boolean or count that c carries in the other news replies.
     */
    @SerializedName("c")
    private ArrayList<String> mCheckoutTopics;

    public NewsGetConfirmedResponse(ArrayList<String> confirmedTopics,
                                    ArrayList<String> checkoutTopics,
                                    StatusCode statusCode, long id) {
        super(MessageType.NEWS_CONFIRMED, statusCode, id);
        mConfirmedTopics = confirmedTopics;
        mCheckoutTopics = checkoutTopics;
    }

    public ArrayList<String> getConfirmedTopics() {
        return mConfirmedTopics;
    }

    public void setConfirmedTopics(ArrayList<String> confirmedTopics) {
        mConfirmedTopics = confirmedTopics;
    }

    public ArrayList<String> getCheckoutTopics() {
        return mCheckoutTopics;
    }

    public void setCheckoutTopics(ArrayList<String> checkoutTopics) {
        mCheckoutTopics = checkoutTopics;
    }

}
