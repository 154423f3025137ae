/*
 * Reply holding a list of NewsIf items under n plus a status code and an id, with the type fixed
 * to GET_NEWS, the same type NewsResponse uses. It differs from NewsResponse by extending the base
 * class that also carries an id.
 */
package team.uplink.app.mqtt.objects.messages.news;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.NewsIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class SpecificNewsResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("n")
    private List<NewsIf> mNews;

    public SpecificNewsResponse(List<NewsIf> news,
                                StatusCode code, long id) {
        super(MessageType.GET_NEWS, code, id);
        mNews = news;
    }

    public List<NewsIf> getNews() {
        return mNews;
    }

    public void setNews(List<NewsIf> news) {
        mNews = news;
    }

}
