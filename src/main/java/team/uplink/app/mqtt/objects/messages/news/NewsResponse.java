/*
 * Reply holding a list of NewsIf items under key n. The fixed type GET_NEWS and the given status
 * code are passed to the status-code base class.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.NewsIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class NewsResponse extends ResponseWithStatusCodeMessage {

    /**
     * The list is stored by reference, not copied, so changes the caller makes to it later show up
     * here.
     */
    @SerializedName("n")
    private List<NewsIf> mNews;

    public NewsResponse(List<NewsIf> news, StatusCode code) {
        super(MessageType.GET_NEWS, code);
        mNews = news;
    }

    public List<NewsIf> getNews() {
        return mNews;
    }

    public void setNews(List<NewsIf> news) {
        mNews = news;
    }

}
