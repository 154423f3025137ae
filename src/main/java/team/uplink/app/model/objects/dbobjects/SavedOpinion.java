/*
 * Package-private holder that pairs a topic with a JSON string and a long last-modified value, so
 * only classes in the dbobjects package can build or read one. It has no Gson annotations, and the
 * JSON text is kept as an unparsed string.
 */
package team.uplink.app.model.objects.dbobjects;

class SavedOpinion {

    private String mTopic;
    private long mLastModified;
    private String mJsonString;

    public SavedOpinion(String topic, long lastModified, String jsonString) {
        mTopic = topic;
        mLastModified = lastModified;
        mJsonString = jsonString;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }

    public String getJsonString() {
        return mJsonString;
    }

    public void setJsonString(String jsonString) {
        mJsonString = jsonString;
    }
}
