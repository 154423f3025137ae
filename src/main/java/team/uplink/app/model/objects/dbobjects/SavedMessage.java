/*
 * Holds a message payload as raw bytes together with its topic and an integer qos value; the
 * constructor and setters keep the given array reference rather than copying it, so later changes
 * to that array show through getMessage().
 */
package team.uplink.app.model.objects.dbobjects;

public class SavedMessage {
    private byte[] mMessage;
    private String mTopic;
    private int mQos;

    public SavedMessage(byte[] message, String topic, int qos) {
        mMessage = message;
        mTopic = topic;
        mQos = qos;
    }

    public byte[] getMessage() {
        return mMessage;
    }

    public void setMessage(byte[] message) {
        mMessage = message;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public int getQos() {
        return mQos;
    }

    public void setQos(int qos) {
        mQos = qos;
    }
}
