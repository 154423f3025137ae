/*
 * Holds a topic, raw payload bytes, an integer QoS level and a retained flag, the settings of an
 * MQTT last-will message. Nothing is validated. The byte array is kept by reference, so later
 * edits to the caller's array show through here.
 */
package team.uplink.app.mqtt.objects;

public class LastWill {
    private String mTopic;
    private byte[] mPayload;
    private int mQos;
    private boolean mRetained;

    public LastWill(String topic, byte[] payload, int qos, boolean retained) {
        this.mTopic = topic;
        this.mPayload = payload;
        this.mQos = qos;
        this.mRetained = retained;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        this.mTopic = topic;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public void setPayload(byte[] payload) {
        this.mPayload = payload;
    }

    public int getQos() {
        return mQos;
    }

    public void setQos(int qos) {
        this.mQos = qos;
    }

    public boolean isRetained() {
        return mRetained;
    }

    public void setRetained(boolean retained) {
        this.mRetained = retained;
    }

}
