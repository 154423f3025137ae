/*
 * Decides whether data from a topic may be downloaded, based on that topic's custom fields.
 */
package team.uplink.app.model.helper;

import com.google.gson.JsonObject;

import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroup;

public class CustomGroupFieldsHelper {

    public static boolean isDataDownloadableFromTopic(String topicId) {
        JsonObject customFields;
        // Looks up a Group by the topic id first, and falls back to the PeerGroup whose detail
        // topic matches. If neither exists, null fields are passed on.
        Group group = DbManager.getInstance().getGroup(topicId);
        if (group == null) {
            PeerGroup peerGroup = DbManager.getInstance().getPeerGroupFromDetailTopic(topicId);
            if (peerGroup == null) {
                customFields = null;
            } else {
                customFields = peerGroup.getCustomFields();
            }
        } else {
            customFields = group.getCustomFields();
        }
        return isDataDownloadable(customFields);
    }

    private static boolean isDataDownloadable(JsonObject customFields) {
        return false;
    }
}
