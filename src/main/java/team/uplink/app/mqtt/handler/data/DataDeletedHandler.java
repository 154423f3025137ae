/*
 * Callback contract receiving two strings, a tag id first and a data id second.
 */
package team.uplink.app.mqtt.handler.data;

public interface DataDeletedHandler {
    void handleDataDeleted(String tagId, String dataId);
}
