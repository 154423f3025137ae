package team.uplink.app.ui;

import java.util.Comparator;

import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.objects.Group;

/**
 * Orders chats for the chat lists: the chat with the newest message first, chats without any
 * message after all others; chats with equal (or no) message time by their shown title,
 * ignoring case, chats without a title last.
 */
public class GroupComparator implements Comparator<Group> {

    @Override
    public int compare(Group group1, Group group2) {
        long time1 = Math.max(0, group1.getLastMessageTimestamp());
        long time2 = Math.max(0, group2.getLastMessageTimestamp());

        if (time1 != time2) {
            return time1 > time2 ? -1 : 1;
        }

        String title1 = getTitle(group1);
        String title2 = getTitle(group2);
        if (title1 == null && title2 == null) {
            return 0;
        }
        if (title1 == null) {
            return 1;
        }
        if (title2 == null) {
            return -1;
        }
        return title1.compareToIgnoreCase(title2);
    }

    private static String getTitle(Group group) {
        if (group.getGroupType() == null) {
            return group.getTitle();
        }
        return GroupsHelper.getGroupTitle(group);
    }
}
