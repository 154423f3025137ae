/*
 * Adapts a blocking Paho MqttClient to the project's IMqttClient. It converts project topics,
 * messages and options into Paho objects and rethrows Paho exceptions as the project's
 * MqttException. Incoming events reach the IMqttCallback through an adapter set by setCallback.
 * The sender-id publish overload also reads and rewrites message rows and delivery tokens through
 * DbChatsManager. An authentication failure on connect clears the user session in MyUserManager.
 * One Paho client, built in the constructor, is shared by every method.
 */
package team.uplink.app.mqtt.impl.paho;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.MqttTopic;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.objects.MessageToken;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;
import team.uplink.app.mqtt.interfaces.IMqttMessage;
import team.uplink.app.mqtt.interfaces.IMqttTopic;
import team.uplink.app.mqtt.objects.LastWill;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

public class PahoMqttClientWrapper implements IMqttClient {

    // Константы

    private static final String PING_TOPIC =
            MyApplication.Companion.getContext().getString(R.string.lama_ping);

    // Поля

    private MqttClient client;

    // Конструкторы

    public PahoMqttClientWrapper(String serverURI, String clientId, MqttClientPersistence persistence)
            throws team.uplink.app.mqtt.impl.MqttException {
        // A Paho construction failure, such as a malformed URI, is rethrown as the project
        // exception, and no wrapper is returned.
        try {
            client = new MqttClient(serverURI, clientId, persistence);
        } catch (MqttException e) {
            throw new team.uplink.app.mqtt.impl.MqttException(e);
        }
    }

    /**
     * Adapts the project callback to Paho. Each incoming Paho message is wrapped in
     * PahoMqttMessageWrapper, while delivery tokens and connection-loss causes pass through
     * unchanged.
     */
    @Override
    public void setCallback(IMqttCallback callback) {
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable throwable) {
                callback.connectionLost(throwable);
            }

            @Override
            public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
                callback.messageArrived(s, new PahoMqttMessageWrapper(mqttMessage));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                callback.deliveryComplete(iMqttDeliveryToken);
            }
        });
    }

    /**
     * Delegates to the array form with a one-element array, so both paths share one conversion and
     * error handling.
     */
    @Override
    public void subscribe(IMqttTopic topic) throws IllegalArgumentException, team.uplink.app.mqtt.impl.MqttException {
        subscribe(new IMqttTopic[]{topic});
    }

    @Override
    public void subscribe(IMqttTopic[] topics) throws IllegalArgumentException, team.uplink.app.mqtt.impl.MqttException {
        // Builds parallel arrays where index i holds topic i's name and QoS, as Paho's subscribe
        // expects. An empty input yields empty arrays, and a null element fails with
        // NullPointerException.
        int size = topics.length;
        String[] topicNames = new String[size];
        int[] QoS = new int[size];
        for (int i = 0; i < size; i++) {
            topicNames[i] = topics[i].getName();
            QoS[i] = topics[i].getQoS();
        }
        try {
            client.subscribe(topicNames, QoS);
        } catch (MqttSecurityException e) {
            throw new team.uplink.app.mqtt.impl.MqttException(e);
        } catch (MqttException e) {
            throw new team.uplink.app.mqtt.impl.MqttException(e);
        }
    }

    @Override
    public void unsubscribe(IMqttTopic topic) throws IllegalArgumentException, team.uplink.app.mqtt.impl.MqttException {
        unsubscribe(new IMqttTopic[]{topic});
    }

    /**
     * Only names are collected, because unsubscribing needs no QoS. The single-topic overload
     * delegates here the same way subscribe does.
     */
    @Override
    public void unsubscribe(IMqttTopic[] topics) throws IllegalArgumentException, team.uplink.app.mqtt.impl.MqttException {
        int size = topics.length;
        String[] topicNames = new String[size];
        for (int i = 0; i < size; i++)
            topicNames[i] = topics[i].getName();
        try {
            client.unsubscribe(topicNames);
        } catch (MqttSecurityException e) {
            throw new team.uplink.app.mqtt.impl.MqttException(e);
        } catch (MqttException e) {
            throw new team.uplink.app.mqtt.impl.MqttException(e);
        }
    }

    /**
     * Copies the retained flag, QoS and payload into a fresh Paho message and publishes it without
     * touching the database.
     */
    @Override
    public void publish(IMqttTopic topic, IMqttMessage message) throws team.uplink.app.mqtt.impl.MqttException {
        MqttTopic mqttTopic = client.getTopic(topic.getName());
        MqttMessage paho = new MqttMessage();
        paho.setRetained(message.isRetained());
        paho.setQos(message.getQoS());
        paho.setPayload(message.getPayload());
        try {
            mqttTopic.publish(paho);
        } catch (MqttException e) {
            throw new team.uplink.app.mqtt.impl.MqttException(e);
        }
    }

    @Override
    public void publish(IMqttTopic topic, IMqttMessage message, String senderId) throws team.uplink.app.mqtt.impl.MqttException {
        Log.d("mqttMessage", "publish(" +
                "topic=" + topic +
                ", message=" + message.getPayload().toString() +
                ")");
        MqttTopic mqttTopic = client.getTopic(topic.getName());
        MqttMessage paho = new MqttMessage();
        paho.setRetained(message.isRetained());
        paho.setQos(message.getQoS());
        paho.setPayload(message.getPayload());
        try {

            // The sender id doubles as the message id key for the stored delivery token.
            MessageToken messageToken = DbChatsManager.getMessageTokenWithMessageId(senderId);

            // The && binds tighter than ||, so sending happens only when no token exists, or the
            // stored one is SIGNED with id 0 or less. For example, a SIGNED token with id 7, or a
            // PENDING token with id 0, skips publishing, and the method returns without sending or
            // throwing.
            if (messageToken == null || messageToken.getStatus() == MessageStatus.SIGNED &&
                    messageToken.getTokenId() <= 0) {
                CommMessage commMessage =
                        DbChatsManager.getMessageWithStatus(MessageStatus.PENDING, senderId);
                // The returned token's message id is what gets stored for this sender below.
                MqttDeliveryToken token = mqttTopic.publish(paho);
                Log.i("mqttService", "publish token id: " + token.getMessageId());
                // Only a message still PENDING for this sender is promoted to SIGNED. If none is
                // found, the token row is still written.
                if (commMessage != null) {
                    commMessage.setStatus(MessageStatus.SIGNED);
                    DbChatsManager.updateMessage(commMessage);
                }
                Log.i("check", "delete token, sender id: " + senderId);
                // Deleting before inserting leaves one token row for this sender, carrying the
                // Paho message id and SIGNED status. A later call with the same id then skips
                // sending unless that id is 0 or less.
                DbChatsManager.deleteMessageTokenWithMessageId(senderId);
                DbChatsManager.insertMessageToken(new MessageToken(
                        senderId,
                        token.getMessageId(),
                        MessageStatus.SIGNED
                ));
            }
        } catch (MqttPersistenceException e) {
            throw new team.uplink.app.mqtt.impl.MqttException(e);
        } catch (MqttException e) {
            throw new team.uplink.app.mqtt.impl.MqttException(e);
        }
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    @Override
    public String getClientId() {
        return client.getClientId();
    }

    @Override
    public void connect(IMqttConnectOptions options) throws team.uplink.app.mqtt.impl.MqttException {
        // Any open connection is closed first, so connect opens a new session with the given
        // options. If that disconnect fails, the exception propagates and no connect is attempted.
        if (client.isConnected()) {
            try {
                disconnect();
            } catch (team.uplink.app.mqtt.impl.MqttException e) {
                throw e;
            }
        }

        MqttConnectOptions _options = new MqttConnectOptions();
        _options.setCleanSession(options.getCleanSession());
        _options.setKeepAliveInterval(options.getKeepAliveInterval());
        _options.setUserName(options.getUserName());
        _options.setPassword(options.getPassword());
        // Lets up to 100000 messages be in flight at once before Paho refuses further publishes.
        _options.setMaxInflight(100000);

        // A last will is registered only when the options carry one.
        LastWill lastWill = options.getLastWill();
        if (lastWill != null)
            _options.setWill(lastWill.getTopic(), lastWill.getPayload(), lastWill.getQos(), lastWill.isRetained());

        try {

            client.connect(_options);

        } catch (MqttSecurityException e) {
            // 4 и 5 — неверные учётные данные или нет авторизации: сбрасываем сессию пользователя
            if (e.getReasonCode() == 4 || e.getReasonCode() == 5) {
                // The token and logged-in flag are cleared before the wrapped exception is thrown,
                // so the user is logged out whatever the caller does with the error.
                MyUserManager.getInstance().setToken(null);
                MyUserManager.getInstance().setLoggedIn(false);
                throw new team.uplink.app.mqtt.impl.MqttException(e);
            } else
                e.printStackTrace();
        } catch (MqttException e) {
            throw new team.uplink.app.mqtt.impl.MqttException(e);
        } catch (Exception e) {
        }
    }

    @Override
    public void disconnect() throws team.uplink.app.mqtt.impl.MqttException {
        // Disconnecting an unconnected client returns at once instead of raising a Paho error.
        if (!client.isConnected())
            return;

        try {
            client.disconnect();
        } catch (MqttException e) {
            throw new team.uplink.app.mqtt.impl.MqttException(e);
        }
    }

    @Override
    public void ping() throws team.uplink.app.mqtt.impl.MqttException {
        // Sends a one-byte zero payload at QoS 0, not retained. A persistence failure is only
        // printed, while other Paho errors are rethrown wrapped.
        MqttTopic mqttTopic = client.getTopic(PING_TOPIC);
        MqttMessage paho = new MqttMessage();
        paho.setRetained(false);
        paho.setQos(0);
        paho.setPayload(new byte[]{ 0 });
        try {
            mqttTopic.publish(paho);
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            throw new team.uplink.app.mqtt.impl.MqttException(e);
        }
    }

    /**
     * Возвращает список токенов, для которых есть неподтвержденные сообщения,
     * либо ожидающие отправки брокеру.
     * @return массив неподтвержденных токенов.
     */
    @Override
    public IMqttDeliveryToken[] getPendingDeliveryTokens() {
        // Guards against a missing client by returning an empty array, so callers can iterate the
        // result without a null check.
        if (client == null)
            return new IMqttDeliveryToken[0];

        return client.getPendingDeliveryTokens();
    }

}
