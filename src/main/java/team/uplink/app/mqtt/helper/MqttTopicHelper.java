/*
 * Accepts a title only if non-empty, without slash or newline.
 */
package team.uplink.app.mqtt.helper;

public class MqttTopicHelper {
    public static boolean isTitleCorrect(String title) {
        return ((title.length() >= 1) && !title.contains("/") && !title.contains("\n"));
    }
}
