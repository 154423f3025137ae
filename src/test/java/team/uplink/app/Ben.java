package team.uplink.app;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.rules.ExternalResource;

/** Ben, the other seeded user, on his own client of the stand-in server; he leaves after each test. */
final class Ben extends ExternalResource {

    /** What the server published to the topics he listens on. */
    final List<String> received = new CopyOnWriteArrayList<>();
    private MqttClient mClient;

    /** Ben's client, connected with his account. */
    static MqttClient connected() throws MqttException {
        MqttClient client = new MqttClient("ssl://northwind.example:8883", "ben-phone", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("ben");
        options.setPassword("ben-pass-2".toCharArray());
        client.connect(options);
        return client;
    }

    /** Ben connects and keeps what arrives on the topics the filter names. */
    void connects(String filter) throws MqttException {
        mClient = connected();
        mClient.subscribe(filter, 1, (topic, message) -> received.add(new String(message.getPayload())));
    }

    void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        mClient.publish(topic, payload, qos, retained);
    }

    @Override
    protected void after() {
        try {
            if (mClient != null && mClient.isConnected()) {
                mClient.disconnect();
            }
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }
}
