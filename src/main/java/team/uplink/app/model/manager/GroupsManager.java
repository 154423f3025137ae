/*
 * Keeps group data in DbManager in step with incoming messages and server responses, and
 * subscribes to or unsubscribes from the matching MQTT topics, using one shared instance. Plain
 * groups are keyed by topic. Admin peer groups are stored as a PeerGroupIf row plus detail rows,
 * each detail with its own topic, and are subscribed through the wildcard "<peerGroupId>/#".
 * setLatestMessage updates the last-message preview, insert, update and delete methods write rows
 * and member or admin links, and subscription requests either go to MqttService as an Intent or go
 * straight to an IMqttClient when one is given.
 */
package team.uplink.app.model.manager;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttTopic;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttTopic;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.AdminPeerGroupIf;
import team.uplink.app.mqtt.objects.GroupIf;
import team.uplink.app.mqtt.objects.PeerGroupIf;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.group.CreatePeerGroupAdminResponse;
import team.uplink.app.mqtt.objects.messages.group.UpdatePeerGroupAdminResponse;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;
import team.uplink.app.mqtt.service.MqttService;

public class GroupsManager {

    private static GroupsManager sGroupsManager;

    private GroupsManager() {
    }

    public static GroupsManager getInstance() {
        if (sGroupsManager == null) {
            sGroupsManager = new GroupsManager();
        }
        return sGroupsManager;
    }

    /**
     * Looks the topic up as a plain group first; if none matches, it treats the topic as a detail
     * topic and maps it to its parent peer group id. A row is overwritten only when its stored
     * timestamp is not newer than the message: with a stored 100, a message at 90 is skipped,
     * while one at 100 or 120 replaces the preview.
     */
    public void setLatestMessage(CommMessage msg) {
        Group group = DbManager.getInstance().getGroup(msg.getTopic());
        if (group == null) {
            String peerGroupId = DbManager.getInstance().getPeerGroupId(msg.getTopic());
            if (peerGroupId != null) {
                AdminPeerGroupDetail detail = DbManager.getInstance().getAdminPeerGroupDetail(msg.getTopic());
                if (detail  != null) {
                    if (detail.getLastMessageTimestamp() <= msg.getTimestamp()) {
                        detail.setLastMessage(CommMessageHelper.getLastMessageText(msg));
                        detail.setLastMessageTimestamp(msg.getTimestamp());
                        detail.setLastMessageUsername(msg.getDisplayName());
                        DbManager.getInstance().insertAdminPeerGroupDetail(peerGroupId, detail);

                        // The parent peer group is only considered after its detail was updated,
                        // and has its own timestamp check, so the parent can keep a newer preview
                        // that came in through another detail topic.
                        PeerGroup agp = DbManager.getInstance().getAdminPeerGroup(peerGroupId);
                        if (agp != null) {
                            if (agp.getLastMessageTimestamp() <= msg.getTimestamp()) {
                                agp.setLastMessage(CommMessageHelper.getLastMessageText(msg));
                                agp.setLastMessageTimestamp(msg.getTimestamp());
                                agp.setLastMessageUsername(msg.getDisplayName());
                                DbManager.getInstance().insertAdminPeerGroup(agp);
                            }
                        }
                    }
                }
            }
        } else {
            if (group.getLastMessageTimestamp() <= msg.getTimestamp()) {
                group.setLastMessage(CommMessageHelper.getLastMessageText(msg));
                group.setLastMessageTimestamp(msg.getTimestamp());
                group.setLastMessageUsername(msg.getDisplayName());
                DbManager.getInstance().insertGroup(group);
            }
        }
    }

    /**
     * Same lookup and timestamp rule as the CommMessage overload, but the preview name comes from
     * getUsername instead of getDisplayName.
     */
    public void setLatestMessage(CommMessageWrapper msg) {
        Group group = DbManager.getInstance().getGroup(msg.getTopic());
        if (group == null) {
            String peerGroupId = DbManager.getInstance().getPeerGroupId(msg.getTopic());
            if (peerGroupId != null) {
                AdminPeerGroupDetail detail = DbManager.getInstance().getAdminPeerGroupDetail(msg.getTopic());
                if (detail  != null && detail.getLastMessageTimestamp() <= msg.getTimestamp()) {
                    detail.setLastMessage(CommMessageHelper.getLastMessageText(msg));
                    detail.setLastMessageTimestamp(msg.getTimestamp());
                    detail.setLastMessageUsername(msg.getUsername());
                    DbManager.getInstance().insertAdminPeerGroupDetail(peerGroupId, detail);

                    PeerGroup agp = DbManager.getInstance().getAdminPeerGroup(peerGroupId);
                    if (agp != null) {
                        if (agp.getLastMessageTimestamp() <= msg.getTimestamp()) {
                            agp.setLastMessage(CommMessageHelper.getLastMessageText(msg));
                            agp.setLastMessageTimestamp(msg.getTimestamp());
                            agp.setLastMessageUsername(msg.getUsername());
                            DbManager.getInstance().insertAdminPeerGroup(agp);
                        }
                    }
                }
            }
        } else {
            if (group.getLastMessageTimestamp() <= msg.getTimestamp()) {
                group.setLastMessage(CommMessageHelper.getLastMessageText(msg));
                group.setLastMessageTimestamp(msg.getTimestamp());
                group.setLastMessageUsername(msg.getUsername());
                DbManager.getInstance().insertGroup(group);
            }
        }
    }

    /**
     * The group row is always written, but the member links keyed by topic are only written when
     * the member list is non-null and non-empty.
     */
    public void insertGroup(GroupIf gi) {
        if (gi != null) {
            DbManager.getInstance().insertGroup(gi);
            if (gi.getMembers() != null && gi.getMembers().size() > 0) {
                DbManager.getInstance().insertGroupIfUserAssoc(gi.getTopic(), gi.getMembers());
            }
        }
    }

    public void insertGroup(Group group) {
        if (group != null) {
            DbManager.getInstance().insertGroup(group);
            if (group.getMembers() != null && group.getMembers().size() > 0) {
                DbManager.getInstance().insertGroupUserAssoc(group.getTopic(), group.getMembers());
            }
        }
    }

    /**
     * Both the id and the topic of the new row are the peer group id. The preview text is the
     * new_group_created string formatted with the title, attributed to the current user. The
     * last-message timestamp is the current milliseconds times 1000, while the later time argument
     * is plain milliseconds. The message count starts at 0 and the row is not muted.
     */
    public void insertAdminPeerGroup(CreatePeerGroupAdminResponse agpir) {
        if (agpir != null) {
            // Last message placeholder announcing the newly created group
            PeerGroupIf peerGroup = new PeerGroupIf(agpir.getPeerGroupId(), agpir.getPeerGroupId(), agpir.getTitle(),null,"pga",agpir.getGroupType(),agpir.getTag(), String.format(MyApplication.Companion.getContext().getString(R.string.new_group_created), agpir.getTitle()), MyUserManager.getInstance().getUsername(),System.currentTimeMillis()*1000,0,System.currentTimeMillis(), false, agpir.getCustomFields());
            DbManager.getInstance().insertAdminPeerGroupIf(peerGroup);

            // Admins and details are each written only when their list is non-empty, so a response
            // with neither leaves just the group row.
            if (agpir.getAdmins() != null && agpir.getAdmins().size() > 0) {
                DbManager.getInstance().insertGroupIfUserAssoc(agpir.getPeerGroupId(), agpir.getAdmins());
            }

            if (agpir.getDetails() != null && agpir.getDetails().size() > 0) {
                DbManager.getInstance().insertAdminPeerGroupDetails(agpir.getPeerGroupId(), agpir.getDetails());
            }
        }
    }

    /**
     * Title, type, tag and custom fields come from the response, while the preview, message count
     * and muted flag are carried over from group. That means group must not be null, since this
     * overload dereferences it without a check.
     */
    public void updateAdminPeerGroup(CreatePeerGroupAdminResponse agpir, Group group) {
        PeerGroupIf peerGroup = new PeerGroupIf(agpir.getPeerGroupId(), agpir.getPeerGroupId(), agpir.getTitle(),null,"pga",agpir.getGroupType(),agpir.getTag(), group.getLastMessage(), group.getLastMessageUsername(),group.getLastMessageTimestamp(),group.getMessageCount(),System.currentTimeMillis(), group.isMuted(), agpir.getCustomFields());
        DbManager.getInstance().insertAdminPeerGroupIf(peerGroup);

        // Admin links are replaced as a whole: delete first, then insert. A response without
        // admins leaves the stored links as they are.
        if (agpir.getAdmins() != null && agpir.getAdmins().size() > 0) {
            DbManager.getInstance().deleteGroupUserAssoc(agpir.getPeerGroupId());
            DbManager.getInstance().insertGroupIfUserAssoc(agpir.getPeerGroupId(), agpir.getAdmins());
        }

        // Details are synced only when the response has some. An empty or null list leaves the
        // stored details untouched.
        if (agpir.getDetails() != null && agpir.getDetails().size() > 0) {
            List<AdminPeerGroupDetail> agpds = DbManager.getInstance().getAdminPeerGroupDetails(agpir.getPeerGroupId());
            // Drops every stored detail that the response no longer lists, comparing with equals
            // and deleting by detail topic. The i-- is needed because remove shifts the next
            // element into index i: with stored [A, B, C] and response [C], A is removed, i goes
            // back to 0, B is then found there and removed, and C is kept.
            for (int i = 0; i < agpds.size(); i++) {
                if (!agpir.getDetails().contains(agpds.get(i))) {
                    DbManager.getInstance().deletePeerGroupAdminDetail(agpds.get(i).getTopic());
                    agpds.remove(i);
                    i--;
                }
            }

            // After the pruning, the details that are in the response but not stored are new: with
            // stored [C] and response [C, D], newAgpds is [D]. Only these are inserted, so
            // existing rows keep their state.
            List<AdminPeerGroupDetail> newAgpds = new ArrayList<>();
            for (AdminPeerGroupDetail agpd : agpir.getDetails()) {
                if (!agpds.contains(agpd)) {
                    newAgpds.add(agpd);
                }
            }
            if (newAgpds.size() > 0) {
                // One wildcard subscription covers every detail topic under the peer group, so it
                // is requested once however many details are new, and only when there is at least
                // one.
                subscribeToGroup(agpir.getPeerGroupId() + "/#");
                DbManager.getInstance().insertAdminPeerGroupDetails(agpir.getPeerGroupId(), newAgpds);
            }
        }
    }

    /**
     * Same sync as the create-response overload, but the type is fixed to PEER and the tag id is
     * taken from the stored group. Nothing at all happens when group or its tag is null.
     */
    public void updateAdminPeerGroup(UpdatePeerGroupAdminResponse agpir, Group group) {
        if (group != null && group.getTag() != null) {
            PeerGroupIf peerGroup = new PeerGroupIf(agpir.getPeerGroupId(), agpir.getPeerGroupId(), agpir.getTitle(), null, "pga", GroupType.PEER, group.getTag().getId(), group.getLastMessage(), group.getLastMessageUsername(), group.getLastMessageTimestamp(), group.getMessageCount(), System.currentTimeMillis(), group.isMuted(), agpir.getCustomFields());
            DbManager.getInstance().insertAdminPeerGroupIf(peerGroup);

            if (agpir.getAdmins() != null && agpir.getAdmins().size() > 0) {
                DbManager.getInstance().deleteGroupUserAssoc(agpir.getPeerGroupId());
                DbManager.getInstance().insertGroupIfUserAssoc(agpir.getPeerGroupId(), agpir.getAdmins());
            }

            if (agpir.getDetails() != null && agpir.getDetails().size() > 0) {
                List<AdminPeerGroupDetail> agpds = DbManager.getInstance().getAdminPeerGroupDetails(agpir.getPeerGroupId());
                for (int i = 0; i < agpds.size(); i++) {
                    if (!agpir.getDetails().contains(agpds.get(i))) {
                        DbManager.getInstance().deletePeerGroupAdminDetail(agpds.get(i).getTopic());
                        agpds.remove(i);
                        i--;
                    }
                }

                List<AdminPeerGroupDetail> newAgpds = new ArrayList<>();
                for (AdminPeerGroupDetail agpd : agpir.getDetails()) {
                    if (!agpds.contains(agpd)) {
                        newAgpds.add(agpd);
                    }
                }
                if (newAgpds.size() > 0) {
                    subscribeToGroup(agpir.getPeerGroupId() + "/#");
                    DbManager.getInstance().insertAdminPeerGroupDetails(agpir.getPeerGroupId(), newAgpds);
                }
            }
        }
    }

    /**
     * Same sync again, for an AdminPeerGroupIf against a stored PeerGroup, with the same null
     * guard on the group and its tag.
     */
    public void updateAdminPeerGroup(AdminPeerGroupIf agpir, PeerGroup group) {
        if (group != null && group.getTag() != null) {
            PeerGroupIf peerGroup = new PeerGroupIf(agpir.getPeerGroupId(), agpir.getPeerGroupId(), agpir.getTitle(), null, "pga", GroupType.PEER, group.getTag().getId(), group.getLastMessage(), group.getLastMessageUsername(), group.getLastMessageTimestamp(), group.getMessageCount(), System.currentTimeMillis(), group.isMuted(), agpir.getCustomFields());
            DbManager.getInstance().insertAdminPeerGroupIf(peerGroup);

            if (agpir.getAdmins() != null && agpir.getAdmins().size() > 0) {
                DbManager.getInstance().deleteGroupUserAssoc(agpir.getPeerGroupId());
                DbManager.getInstance().insertGroupIfUserAssoc(agpir.getPeerGroupId(), agpir.getAdmins());
            }

            if (agpir.getDetails() != null && agpir.getDetails().size() > 0) {
                List<AdminPeerGroupDetail> agpds = DbManager.getInstance().getAdminPeerGroupDetails(agpir.getPeerGroupId());
                for (int i = 0; i < agpds.size(); i++) {
                    if (!agpir.getDetails().contains(agpds.get(i))) {
                        DbManager.getInstance().deletePeerGroupAdminDetail(agpds.get(i).getTopic());
                        agpds.remove(i);
                        i--;
                    }
                }

                List<AdminPeerGroupDetail> newAgpds = new ArrayList<>();
                for (AdminPeerGroupDetail agpd : agpir.getDetails()) {
                    if (!agpds.contains(agpd)) {
                        newAgpds.add(agpd);
                    }
                }
                if (newAgpds.size() > 0) {
                    subscribeToGroup(agpir.getPeerGroupId() + "/#");
                    DbManager.getInstance().insertAdminPeerGroupDetails(agpir.getPeerGroupId(), newAgpds);
                }
            }
        }
    }

    /**
     * Unsubscribes the wildcard before deleting the row and its admin links. A null id does
     * nothing.
     */
    public void deleteAdminPeerGroup(String peerGroupId) {
        if (peerGroupId != null) {
            unsubscribeFromGroup(peerGroupId + "/#");
            DbManager.getInstance().deleteAdminPeerGroup(peerGroupId);
            DbManager.getInstance().deleteGroupUserAssoc(peerGroupId);
        }
    }

    /**
     * Writes all group rows, then their member links, then subscribes to every topic, in that
     * order. A null or empty list skips all three steps, including the subscription.
     */
    public void insertGroups(List<Group> groups, IMqttClient iMqttClient) {
        if (groups != null && groups.size() > 0) {
            DbManager.getInstance().insertGroups(groups);
            DbManager.getInstance().insertGroupsUsersAssoc(groups);
            subscribeToGroups(groups, iMqttClient);
        }
    }

    public void insertGroupsIf(List<GroupIf> groups, IMqttClient iMqttClient) {
        if (groups != null && groups.size() > 0) {
            DbManager.getInstance().insertGroupsIf(groups);
            DbManager.getInstance().insertGroupsIfUsersAssoc(groups);
            subscribeToGroupIfs(groups, iMqttClient);
        }
    }

    /**
     * Each peer group is written with no preview, -1 for both timestamps, count 0 and not muted;
     * admins and details are added when present. No topic is subscribed here, unlike the update
     * paths.
     */
    public void insertAdminPeerGroupsIf(List<AdminPeerGroupIf> agps) {
        if (agps != null && agps.size() > 0) {
            for (AdminPeerGroupIf agp : agps) {
                PeerGroupIf apg = new PeerGroupIf(agp.getPeerGroupId(), agp.getPeerGroupId(), agp.getTitle(),null,"pga",agp.getGroupType(),agp.getTag(), null, null,-1,0,-1, false, agp.getCustomFields());
                DbManager.getInstance().insertAdminPeerGroupIf(apg);

                if (agp.getAdmins() != null && agp.getAdmins().size() > 0) {
                    DbManager.getInstance().insertGroupIfUserAssoc(agp.getPeerGroupId(), agp.getAdmins());
                }

                if (agp.getDetails() != null && agp.getDetails().size() > 0) {
                    DbManager.getInstance().insertAdminPeerGroupDetails(agp.getPeerGroupId(), agp.getDetails());
                }
            }
        }
    }

    /**
     * Only deletes the stored group; it makes no unsubscribe request, whereas deleteGroupsWithTag
     * does.
     */
    public void deleteGroup(String groupTopic) {
        DbManager.getInstance().deleteGroup(groupTopic, true);
    }

    /**
     * For each stored group with the tag, it unsubscribes, deletes, then broadcasts the deletion
     * with topic and title, so listeners hear about it after the row is gone.
     */
    public void deleteGroupsWithTag(String tagId) {
        List<Group> groups = DbManager.getInstance().getGroupsWithTag(tagId);
        for (Group g : groups) {
            unsubscribeFromGroup(g.getTopic());
            DbManager.getInstance().deleteGroup(g.getTopic(), true);
            MessageBroadcaster.broadcastGroupDeleted(g.getTopic(), g.getTitle());
        }
    }

    /**
     * Sends the request only for USER groups owned by the current user; in every other case
     * nothing happens. No local rows are touched here, and for USER groups getOwnerId must be
     * non-null.
     */
    public void removeMeFromGroup(Group group) {
        if (group.getGroupType() == GroupType.USER) {
            if (group.getOwnerId().equals(MyUserManager.getInstance().getUserId())) {
                team.uplink.app.model.manager.messages.GroupsManager.removeMeFromGroup(null, group.getTopic());
            }
        }
    }

    public void subscribeToGroup(Group g) {
        subscribeToGroup(g.getTopic());
    }

    /**
     * The request goes to MqttService as an Intent with the action company prefix plus
     * "SBSCRB_TOPICS", a one-topic list and QoS 2. startService only queues it, so the
     * subscription has not happened yet when this returns.
     */
    public void subscribeToGroup(String topic) {
        Intent intent = new Intent(
                MyApplication.Companion.getContext(),
                MqttService.class);
        ArrayList<String> topics = new ArrayList<>();
        topics.add(topic);
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "SBSCRB_TOPICS");
        intent.putStringArrayListExtra("SBSCRB_TOPICS_KEY", topics);
        intent.putExtra("SBSCRB_QOS_KEY", 2);
        MyApplication.Companion.getContext().startService(intent);
    }

    /**
     * Collects the topics in list order and leaves the choice between client and service to
     * subscribeToGroupTopics.
     */
    public void subscribeToGroups(List<Group> groups, IMqttClient iMqttClient) {
        ArrayList<String> topics = new ArrayList<>();
        for (Group g : groups) {
            topics.add(g.getTopic());
        }
        subscribeToGroupTopics(topics, iMqttClient);
    }

    public void subscribeToGroupIfs(List<GroupIf> groups, IMqttClient iMqttClient) {
        ArrayList<String> topics = new ArrayList<>();
        for (GroupIf g : groups) {
            topics.add(g.getTopic());
            String topic = g.getTopic();
        }
        subscribeToGroupTopics(topics, iMqttClient);
    }

    /**
     * With no client, the whole list goes to MqttService in one Intent, built like the one in
     * subscribeToGroup, and is sent even if the list is empty. With a client, all topics are
     * subscribed in one call, and an empty list makes no call.
     */
    public void subscribeToGroupTopics(ArrayList<String> topics, IMqttClient iMqttClient) {

        if(iMqttClient==null) {
            for (String topic : topics) {

            }
            // Without a client, let the MQTT service do the subscribing
            Intent intent = new Intent(
                    MyApplication.Companion.getContext(),
                    MqttService.class);
            intent.setAction(MyCompanyManager.getInstance().getPrefix() + "SBSCRB_TOPICS");
            intent.putStringArrayListExtra("SBSCRB_TOPICS_KEY", topics);
            intent.putExtra("SBSCRB_QOS_KEY", 2);
            MyApplication.Companion.getContext().startService(intent);
        }else {
            List<IMqttTopic> mqttTopics = new ArrayList<>();
            for (String topic : topics) {
                mqttTopics.add(new MqttTopic(topic));
            }
            if (mqttTopics.size() > 0) {
                try {
                    iMqttClient.subscribe(mqttTopics.toArray(new IMqttTopic[mqttTopics.size()]));

                } catch (IllegalArgumentException | MqttException e) {
                    //TODO: handle exception.
                }
            }
        }
  }

    public void unsubscribeFromGroup(Group g) {
        unsubscribeFromGroup(g.getTopic());
    }

    /**
     * Unsubscribe requests use their own action and list key, and carry no QoS extra.
     */
    public void unsubscribeFromGroup(String topic) {
        Intent intent = new Intent(
                MyApplication.Companion.getContext(),
                MqttService.class);
        ArrayList<String> topics = new ArrayList<>();
        topics.add(topic);
        intent.putStringArrayListExtra("UNSBSCRB_TOPICS_KEY", topics);
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "UNSBSCRB_TOPICS");
        MyApplication.Companion.getContext().startService(intent);
    }

    /**
     * Same as unsubscribeFromGroup, but passes the caller's whole list in one Intent.
     */
    public void unsubscribeFromGroupTopics(ArrayList<String> topics) {
        Intent intent = new Intent(
                MyApplication.Companion.getContext(),
                MqttService.class);
        intent.putStringArrayListExtra("UNSBSCRB_TOPICS_KEY", topics);
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "UNSBSCRB_TOPICS");
        MyApplication.Companion.getContext().startService(intent);
    }

    /**
     * A null groupType returns every stored group unfiltered; otherwise only groups whose type is
     * exactly groupType are kept.
     */
    private List<Group> getMyGroups(GroupType groupType) {
        // Return groups individual user belongs to
        List<Group> myGroups = DbManager.getInstance().getGroups();
        if (groupType == null) {
            return myGroups;
        }

        List<Group> groups = new ArrayList<>();
        for (Group group : myGroups) {
            if (group.getGroupType() == groupType) {
                groups.add(group);
            }
        }

        return groups;
    }

    /**
     * Membership is tested with List.contains, so it depends on how User.equals matches users.
     */
    public List<Group> getUserGroupsWithUser(User u) {
        // Return all USER groups that contain the given user
        List<Group> myGroups = getMyGroups(GroupType.USER);
        List<Group> groups = new ArrayList<>();
        for (Group group : myGroups) {
            if (group.getMembers().contains(u)) {
                groups.add(group);
            }
        }

        return groups;
    }
}
