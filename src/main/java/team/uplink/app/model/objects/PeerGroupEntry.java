/*
 * Links an AdminPeerGroupDetail to its Group and User.
 */
package team.uplink.app.model.objects;

import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;

/**
 * Model object class for {@link PeerGroupEntry}.
 */
@SuppressWarnings("unused")
public class PeerGroupEntry implements Comparable<PeerGroupEntry> {
    private AdminPeerGroupDetail mDetail;

    private Group mGroup;

    private User mUser;

    public PeerGroupEntry(AdminPeerGroupDetail detail, Group group, User user) {
        mDetail = detail;
        mGroup = group;
        mUser = user;
    }

    public AdminPeerGroupDetail getDetail() {
        return mDetail;
    }

    public void setDetail(AdminPeerGroupDetail detail) {
        mDetail = detail;
    }

    public Group getGroup() {
        return mGroup;
    }

    public void setGroup(Group group) {
        mGroup = group;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }

    @Override
    public int compareTo(PeerGroupEntry o) {
        // Sorts by group first, and falls back to the user only when Group.compareTo returns 0.
        int groupCompare = getGroup().compareTo(o.getGroup());
        if (groupCompare != 0) {
            return groupCompare;
        }

        return mUser.compareTo(o.getUser());
    }

    /**
     * Equality and hashing use the detail alone, while ordering uses group and user. Two entries
     * with the same group and user but different details therefore compare as 0 and are still
     * unequal, which matters for sorted sets.
     */
    @Override
    public boolean equals(Object o) {
        return getDetail().equals(((PeerGroupEntry) o).getDetail());
    }

    @Override
    public int hashCode() {
        return getDetail().hashCode();
    }
}
