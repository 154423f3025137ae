/*
 * Builds and sends broker requests for the signed-in user and manages the lifecycle of one MQTT
 * client. initMqttClient creates a client with file persistence and attaches the callback,
 * connectToBroker logs it in with the user id as user name and the token as password, and
 * disconnectFromBroker closes it. updateBasicInfo fans out into the private request helpers, each
 * of which encodes a payload and sends it through publish with a fixed topic, retain flag false
 * and a QoS of 1 or 2. All state is read from the MyUserManager and MyCompanyManager singletons;
 * this class holds none itself.
 */
package team.uplink.app.mqtt.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.impl.MqttConnectOptions;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttFilePersistence;
import team.uplink.app.mqtt.impl.MqttMessage;
import team.uplink.app.mqtt.impl.MqttPersistenceException;
import team.uplink.app.mqtt.impl.MqttTopic;
import team.uplink.app.mqtt.impl.paho.PahoMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;
import team.uplink.app.mqtt.objects.messages.news.GetNewsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.GetOpinionsMessage;
import team.uplink.app.mqtt.objects.messages.user.UserProfileMessage;
import team.uplink.app.mqtt.objects.messages.user.UsersMessage;

public class MqttJobPublisher {

    /**
     * The QoS is set on the message after it is built. Any MqttException is printed and swallowed,
     * so callers get no sign that sending failed.
     */
    public static void publish(IMqttClient client, String topic, byte[] payload, boolean retained, int qos) {
        try {
            MqttMessage awsMessage = new MqttMessage(payload, retained);
            awsMessage.setQoS(qos);
            client.publish(new MqttTopic(topic), awsMessage);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike publish, the correlation id is handed to the client's publish call, and the message
     * comes from the three-argument constructor with 2 and false. Exceptions are printed and
     * swallowed here too.
     */
    public static void publishCommMessage(IMqttClient client, String topic, byte[] payload, String correlationId) {
        try {
            MqttMessage awsMessage = new MqttMessage(payload, 2, false);
            client.publish(new MqttTopic(topic), awsMessage, correlationId);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null client is ignored. The user profile and the full user list are always requested,
     * while every other request is sent only when its feature flag in MyUserManager is enabled, in
     * the order written below.
     */
    public static void updateBasicInfo(IMqttClient client) {
        if (client != null) {
            getUserProfile(client, MyUserManager.getInstance().getUserId());
            // Passing null builds a UsersMessage without a user id.
            getUsers(client, null);
            if (MyUserManager.getInstance().areChatsEnabled()) {
                getMyGroups(client);
            }
            if (MyUserManager.getInstance().arePeerGroupsEnabled()) {
                getMyAdminPeerGroups(client);
            }
            if (MyUserManager.getInstance().areNewsEnabled()) {
                // News and opinions are requested with QoS 2, no id list and the same fixed time
                // value; all other requests in this method use QoS 1.
                getNews(client, 4102358400000000L, null);
            }
            if (MyUserManager.getInstance().areOpinionsEnabled()) {
                getOpinions(client, 4102358400000000L, null);
            }
            if (MyUserManager.getInstance().arePinboardsEnabled()) {
                getMyPinboards(client);
            }
            if (MyUserManager.getInstance().areApplicationsEnabled()) {
                getApplicationStates(client);
            }
        }
    }

    // =============================================================== Users

    private static void getUserProfile(IMqttClient client, String userID) {
        publish(client, "b/m/v1/user_profile", MessagePayloadCreator.getBytes(new UserProfileMessage(userID)), false, 1);
    }

    private static void getUsers(IMqttClient client, String userID) {
        publish(client, "b/m/v1/user_get", MessagePayloadCreator.getBytes(new UsersMessage(userID)), false, 1);
    }

    // =============================================================== Groups

    private static void getMyGroups(IMqttClient client) {
        // Group, pinboard and application requests carry a short fixed text payload instead of an
        // encoded message object.
        publish(client, "b/m/v1/group_get", "g_g".getBytes(), false, 1);
    }

    private static void getMyAdminPeerGroups(IMqttClient client) {
        publish(client, "b/m/v1/group_get_peer", "g_h".getBytes(), false, 1);
    }

    // =============================================================== News

    private static void getNews(IMqttClient client, long timeForSecondary, List<String> newsIDs) {
        publish(client, "b/m/v1/news_request", MessagePayloadCreator.getBytes(new GetNewsMessage(timeForSecondary, newsIDs)), false, 2);
    }

    // =============================================================== Opinions

    private static void getOpinions(IMqttClient client, long timeForSecondary, List<String> opinionIDs) {
        publish(client, "b/m/v1/opinion_get", MessagePayloadCreator.getBytes(new GetOpinionsMessage(timeForSecondary, opinionIDs)), false, 2);
    }

    // =============================================================== Pinboards

    private static void getMyPinboards(IMqttClient client) {
        publish(client, "b/m/v1/pinboard_get", "p_a".getBytes(), false, 1);
    }

    // =============================================================== Applications

    private static void getApplicationStates(IMqttClient client) {
        publish(client, "b/m/v1/application_states", "a_r".getBytes(), false, 1);
    }

    // =============================================================== Connection

    public static IMqttClient initMqttClient(IMqttCallback callback) {
        // Returned as null when no credentials are stored or creation fails.
        IMqttClient client = null;

        if (MyUserManager.getInstance().doCredentialsExist()) {
            try {
                // A private app directory holds the client's persistence files; if getDir yields
                // null, null persistence is passed to the factory.
                File file = MyApplication.Companion.getContext().getDir("MqttConnection", Context.MODE_PRIVATE);
                MqttFilePersistence persistence = null;
                if (file != null)
                    persistence = new MqttFilePersistence(file.getAbsolutePath());
                PahoMqttClientFactory awsMqttClientFactory = new PahoMqttClientFactory();
                // The client id taken here from the user manager is compared again in
                // connectToBroker to detect a user change.
                client = awsMqttClientFactory.create(MyCompanyManager.getInstance().getBrokerHostName(), 8883, MyUserManager.getInstance().getClientId(), persistence);
                if (client != null) {
                    client.setCallback(callback);
                }
            }catch (MqttException e){
                // Creation errors become a null result instead of being thrown.
                return null;
            }

        } else {
            // Without stored credentials the user is marked as logged out and no client is
            // created.
            MyUserManager.getInstance().setLoggedIn(false);
        }
        return client;
    }

    public static boolean connectToBroker(IMqttClient client, IMqttCallback callback) {
        // Both the user id and the token must be non-null and non-empty; otherwise no connection
        // is attempted and the method returns true.
        if ((MyUserManager.getInstance().getUserId() != null && MyUserManager.getInstance().getUserId().length() > 0)
                && (MyUserManager.getInstance().getToken() != null && MyUserManager.getInstance().getToken().length() > 0)) {
                    try {
                    IMqttConnectOptions connectOptions = new MqttConnectOptions();
                    connectOptions.setKeepAliveInterval(60);

                    // A client whose id differs from the current user's client id is disconnected
                    // if it is connected, with errors ignored, and the local reference is cleared
                    // before initMqttClient is called.
                    if (client != null && !client.getClientId().equals(MyUserManager.getInstance().getClientId())) {
                        try {
                            if (client.isConnected()) {
                                client.disconnect();
                            }
                        } catch (MqttPersistenceException e) {
                        } catch (MqttException e) {

                        }
                        client = null;
                        initMqttClient(callback);
                    }

                    // Connects only while a client reference remains; a null or cleared reference
                    // leads to a false result.
                    if (client != null) {
                        // Clean session is turned off, and the user id and token go in as user
                        // name and password; true is returned once connect returns without
                        // throwing.
                        connectOptions.setCleanSession(false);
                        connectOptions.setUserName(MyUserManager.getInstance().getUserId());
                        connectOptions.setPassword(MyUserManager.getInstance().getToken().toCharArray());
                        client.connect(connectOptions);
                        return true;
                    }
                } catch (MqttException e){
                }
                // Reached when no client is left or setup or connect threw an MqttException.
                return false;
        }
        return true;
    }

    /**
     * Does nothing for a null or already disconnected client, and disconnect errors are ignored.
     */
    public static void disconnectFromBroker(IMqttClient client) {
        Log.i("mqtt", "disconnectFromBroker");
        if (client != null) {
            try {
                if (client.isConnected()) {
                    client.disconnect();
                }
            } catch (MqttPersistenceException e) {

            } catch (MqttException e) {

            }
        }
    }

    /**
     * True only when there is an active network that reports both available and connected;
     * getActiveNetworkInfo gives null when no network is active.
     */
    public static boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) MyApplication.Companion.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isAvailable() &&
                activeNetwork.isConnected();
    }

}
