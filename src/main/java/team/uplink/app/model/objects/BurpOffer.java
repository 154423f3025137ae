/*
 * Holds a burp offer's topic, timestamp, count and client ID as plain fields with getters and
 * setters and no JSON key annotations.
 */
package team.uplink.app.model.objects;

/**
 * Object class for transmitting a burp offer
 */
public class BurpOffer {
    private String topic;

    private long mTimestamp;

    private int mCount;

    private String mClientId;

    /**
     * Copies topic, timestamp, count and client ID into the fields as given, with no checks.
     */
    public BurpOffer(String topic, long timestamp, int count, String clientId, String muteClientId) {
        this.topic = topic;
        mTimestamp = timestamp;
        mCount = count;
        mClientId = clientId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        this.mClientId = clientId;
    }
}
