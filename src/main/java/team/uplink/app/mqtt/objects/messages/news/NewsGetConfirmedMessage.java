package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class NewsGetConfirmedMessage extends BaseIdMessage {
    @SerializedName("c")
    private List<String> mCheckoutTopics;

    public NewsGetConfirmedMessage(List<String> checkoutTopics, long id) {
        super(id);
        mCheckoutTopics = checkoutTopics;
    }
}
