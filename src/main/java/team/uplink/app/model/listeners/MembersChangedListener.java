package team.uplink.app.model.listeners;

/**
 * Told when a member is removed from the members of a group being created or edited.
 */
public interface MembersChangedListener {

    void onMemberRemoved(int position, String memberId);
}
