/*
 * Pairs a topic string with a list of tag strings. Construction and the setters store the values
 * as given, and the class is visible only within its package.
 */
package team.uplink.app.model.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a news topic together with its list of tags.
 */
@SuppressWarnings("unused")
class NewsTagObject {

    private String mTopic;

    private List<String> mTags;

    public NewsTagObject(String topic, List<String> tags) {
        mTopic = topic;
        mTags = tags;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(ArrayList<String> tags) {
        mTags = tags;
    }
}
