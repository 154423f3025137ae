package team.uplink.app.model.helper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.objects.AdminPeerGroupIf;
import team.uplink.app.mqtt.objects.GroupIf;
import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;

public class GroupsHelper {
    private static final String PEER_GROUP_FILLER = " ";

    /**
     * get group type for the storage group of a given topic
     * 
     * @param topic topic to determine the group of
     * @return the group type of the storage group the topic belongs to
     */
    public static GroupType getGroupType(String topic) {
        if (topic == null) {
            return null;
        }

        // the third character of the topic identifies the group type
        switch (String.valueOf(topic.charAt(2))) {
            case "h":
                return GroupType.USER;
            case "g":
                return GroupType.TAG;
            case "n":
                return GroupType.NEWS;
            case "o":
                return GroupType.OPINION;
            case "a":
                return GroupType.APPLICATION;
            default:
                return GroupType.TAG;
        }
    }

    /**
     * get device topic the client is listening to
     */
    public static String getClientReceiveTopic(String clientId) {
        return "c/p/" + clientId;
    }

    /**
     * create an id list of a list of user objects
     * 
     * @param users list of user objects
     * @return resulting list of ids
     */
    public static List<String> getUserIds(List<User> users) {
        List<String> memberIds = new ArrayList<>();
        for (User u : users) {
            memberIds.add(u.getId());
        }
        return memberIds;
    }

    /**
     * create an array list of topics
     * 
     * @param groups list of group interfaces
     * @return resulting array list
     */
    public static ArrayList<String> getTopics(ArrayList<GroupIf> groups) {
        ArrayList<String> topics = new ArrayList<>();
        for (GroupIf group : groups) {
            topics.add(group.getTopic());
        }
        return topics;
    }

    /**
     * create an array list of topics
     *
     * @param apgis list of AdminPeerGroupIf interfaces
     * @return resulting array list
     */
    public static ArrayList<String> getAdminPeerGroupTopics(ArrayList<AdminPeerGroupIf> apgis) {
        ArrayList<String> topics = new ArrayList<>();
        for (AdminPeerGroupIf apgi : apgis) {
            topics.add(apgi.getPeerGroupId());
        }
        return topics;
    }

    /**
     * inserts messages according to changes between original group and modified data
     *
     * @param oldGroup the original group
     * @param title the new title (modified by user)
     * @param memberIds the new ids of members (modified by user)
     * @param ownerId new owner id
     */
    public static void insertUpdateMessages(Group oldGroup, String title, List<String> memberIds, String ownerId) {
        if (!oldGroup.getTitle().equals(title)) {
            // title changed
            DbChatsManager.insertMessage(AdminCommMessage.createNewMessage(oldGroup.getTopic(), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(),
                                                                           MyUserManager.getInstance().getUsername(),
                                                                           String.format(MyApplication.Companion.getContext().getString(R.string.changed_group_title), title),
                                                                           MessageStatus.DELIVERED, 0L, AdminMessageType.GROUP_TITLE_CHANGE, null));
            if (!MyUserManager.getInstance().isMyUserId(oldGroup.getOwnerId())) {
                // group is owned by someone else, increment notification counter for group
                NotificationsManager.getInstance().incrementGroupNotification(oldGroup.getTopic());
            }
        }
        if (oldGroup.getGroupType() == GroupType.USER && !oldGroup.getOwnerId().equals(ownerId)) {
            // owner changed
            User newOwner = DbManager.getInstance().getUser(ownerId);
            if (newOwner != null) {
                DbChatsManager.insertMessage(AdminCommMessage.createNewMessage(oldGroup.getTopic(), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(),
                                                                               MyUserManager.getInstance().getUsername(),
                                                                               String.format(MyApplication.Companion.getContext().getString(R.string.changed_group_owner), newOwner.getName()),
                                                                               MessageStatus.DELIVERED, 0L, null, null));
                if (!MyUserManager.getInstance().isMyUserId(oldGroup.getOwnerId())) {
                    // group is owned by someone else, increment notification counter for group
                    NotificationsManager.getInstance().incrementGroupNotification(oldGroup.getTopic());
                }
            }
        }
        List<User> users = DbManager.getInstance().getUsers(memberIds);
        for (int i = 0; i < oldGroup.getMembers().size(); i++) {
            if (!users.contains(oldGroup.getMembers().get(i))) {
                String removedString =
                        oldGroup.getMembers().get(i).getName() + " " + MyApplication.Companion.getContext().getString(R.string.removed_from_group_others);
                DbChatsManager.insertMessage(AdminCommMessage.createNewMessage(oldGroup.getTopic(), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(),
                                                                               MyUserManager.getInstance().getUsername(), removedString, MessageStatus.DELIVERED, 0L,
                                                                               AdminMessageType.GROUP_USER_REMOVE, oldGroup.getMembers().get(i).getId()));
                if (!MyUserManager.getInstance().isMyUserId(oldGroup.getOwnerId())) {
                    // group is owned by someone else, increment notification counter for group
                    NotificationsManager.getInstance().incrementGroupNotification(oldGroup.getTopic());
                }
            }
        }
        // insert admin messages if a user was added to a group
        for (int i = 0; i < users.size(); i++) {
            if (!oldGroup.getMembers().contains(users.get(i))) {
                String addedString = users.get(i).getName() + " " + MyApplication.Companion.getContext().getString(R.string.added_to_group_others);
                DbChatsManager.insertMessage(AdminCommMessage.createNewMessage(oldGroup.getTopic(), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(),
                                                                               MyUserManager.getInstance().getUsername(), addedString, MessageStatus.DELIVERED, 0L,
                                                                               AdminMessageType.GROUP_USER_ADD, users.get(i).getId()));
                if (oldGroup.getGroupType() == GroupType.USER && !MyUserManager.getInstance().isMyUserId(oldGroup.getOwnerId())) {
                    // group is owned by someone else, increment notification counter for group
                    NotificationsManager.getInstance().incrementGroupNotification(oldGroup.getTopic());
                }
            }
        }
    }

    /**
     * set title of group according to type
     * 
     * @param group the group object
     * @return the title
     */
    public static String getGroupTitle(Group group) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                return getGroupTitle(group, null);
            default:
                return getGroupTitle(group, DbManager.getInstance().getUser(group.getOwnerId()));
        }
    }

    /**
     * set title of group according to type
     * 
     * @param group the group object
     * @param user the optional owner of a peer group
     * @return the title
     */
    public static String getGroupTitle(Group group, User user) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                // without a title the name of the other member is used
                if (group.getTitle() == null || group.getTitle().length() == 0) {
                    if (group.getFixedMembers() != null) {
                        List<String> membersIds = new Gson().fromJson(group.getFixedMembers(), new TypeToken<List<String>>() {
                        }.getType());
                        for (String memberId : membersIds) {
                            if (!MyUserManager.getInstance().isMyUserId(memberId)) {
                                return UsersHelper.getUsername(memberId);
                            }
                        }
                    }
                }
                return group.getTitle();
            case PEER:
                if (group.getTopic() == null || group.getTopic().length() <= 0) {
                    return group.getTitle();
                }
                if (user != null && !MyUserManager.getInstance().isMyUserId(user.getId())) {
                    return group.getTitle() + GroupsHelper.PEER_GROUP_FILLER + user.getName();
                } else {
                    return group.getTitle();
                }
            default:
                return group.getTitle();
        }
    }

    public static String getGroupTitle(GroupIf group, User user) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                if ((group.getTitle() == null || group.getTitle().length() == 0) && group.getFixedMembers() != null) {
                    for (String memberId : group.getFixedMembers()) {
                        if (!MyUserManager.getInstance().isMyUserId(memberId)) {
                            return UsersHelper.getUsername(memberId);
                        }
                    }
                }
                return group.getTitle();
            case PEER:
                if (group.getTopic() == null || group.getTopic().length() <= 0) {
                    return group.getTitle();
                }
                if (user != null && !MyUserManager.getInstance().isMyUserId(user.getId())) {
                    return group.getTitle() + GroupsHelper.PEER_GROUP_FILLER + user.getName();
                } else {
                    return group.getTitle();
                }
            default:
                return group.getTitle();
        }
    }

    public static String setGroupTitle(Group group) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                return setGroupTitle(group, null);
            default:
                return setGroupTitle(group, DbManager.getInstance().getUser(group.getOwnerId()));
        }
    }

    public static String setGroupTitle(GroupIf group) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                return setGroupTitle(group, null);
            default:
                return setGroupTitle(group, DbManager.getInstance().getUser(group.getOwnerId()));
        }
    }

    public static String setGroupTitle(Group group, User user) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                Gson gson = new Gson();
                List<String> membersIds = gson.fromJson(group.getFixedMembers(), new TypeToken<List<String>>() {
                }.getType());
                if (group.getFixedMembers() != null) {
                    for (String memberId : membersIds) {
                        if (!MyUserManager.getInstance().isMyUserId(memberId)) {
                            return UsersHelper.getUsername(memberId);
                        }
                    }
                }
                return group.getTitle();
            case PEER:
                if (user != null && !MyUserManager.getInstance().isMyUserId(user.getId())) {
                    return group.getTitle() + GroupsHelper.PEER_GROUP_FILLER + user.getName();
                } else {
                    return group.getTitle();
                }
            default:
                return group.getTitle();
        }
    }

    public static String setGroupTitle(GroupIf group, User user) {
        switch (group.getGroupType()) {
            case ONE_ON_ONE:
                if (group.getFixedMembers() != null) {
                    for (String memberId : group.getFixedMembers()) {
                        if (!MyUserManager.getInstance().isMyUserId(memberId)) {
                            User u = DbManager.getInstance().getUser(memberId);
                            if (u == null) {
                                return memberId;
                            } else {
                                return u.getName();
                            }
                        }
                    }
                }
                return group.getTitle();
            case PEER:
                if (user != null && !MyUserManager.getInstance().isMyUserId(user.getId())) {
                    return group.getTitle() + GroupsHelper.PEER_GROUP_FILLER + user.getName();
                } else {
                    return group.getTitle();
                }
            default:
                return group.getTitle();
        }
    }

    public static int getGroupTypeName(GroupType groupType) {
        switch (groupType) {
            case ONE_ON_ONE:
                return R.string.one_on_one_chats;
            case PEER:
                return R.string.peer_groups;
            default:
                return R.string.group_chats;
        }
    }

    /**
     * check if both group types belong to the same section in overview: tag/user groups together
     * 
     * @param left first group type
     * @param right second group type
     * @return true if they are the same or both are tag/user like groups
     */
    public static boolean isSameSection(GroupType left, GroupType right) {
        switch (left) {
            case USER:
            case TAG:
                return right == GroupType.TAG || right == GroupType.USER;
            default:
                return left == right;
        }
    }

    public static String getPeerGroupTopic(String groupTopic, String userId) {
        return groupTopic + "/" + userId;
    }
}
