/*
 * Holds one shared draft group and sends it through the messages GroupsManager. Callers fill in
 * the title and members, may draw an image id and record the image name and upload state, then
 * call createNewGroup, which checks the draft first, or sendCurrentGroup, which sends without
 * checking and then resets.
 */
package team.uplink.app.model.manager;

import java.security.SecureRandom;
import java.util.List;

import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.helper.MqttTopicHelper;

public class CreateGroupManager {

    private static CreateGroupManager sCreateGroupManager;
    private Group mGroup;
    private long mImgId;
    private boolean mImgUploaded;
    private String mGroupImgName;
    private String mUpdateId;

    private CreateGroupManager() { reset(); }

    public static CreateGroupManager getInstance() {
        if (sCreateGroupManager == null) {
            sCreateGroupManager = new CreateGroupManager();
        }
        return sCreateGroupManager;
    }

    /**
     * Starts a fresh empty Group and clears the image fields; mUpdateId is not cleared, so it
     * survives a reset.
     */
    public void reset() {
        mGroup = new Group();
        mGroupImgName = "";
        mImgId = -1;
        mImgUploaded = false;
    }

    /**
     * Sends only when the draft has at least one member and a non-null title that
     * MqttTopicHelper.isTitleCorrect accepts. The draft is kept afterwards, so a new group needs
     * an explicit reset.
     */
    public boolean createNewGroup() {
        if (mGroup.getMembers().size() > 0 && mGroup.getTitle() != null && MqttTopicHelper.isTitleCorrect(mGroup.getTitle())) {
            team.uplink.app.model.manager.messages.GroupsManager.createGroup(null, mGroup);
            return true;
        }
        return false;
    }

    public void sendCurrentGroup() {
        if (mGroup != null) {
            team.uplink.app.model.manager.messages.GroupsManager.createGroup(null, mGroup);
            reset();
        }
    }


    public String getGroupTitle() {
        return mGroup.getTitle();
    }

    public void setGroupTitle(String title) {
        mGroup.setTitle(title);
    }

    public void setGroupMembers(List<User> members) {
        mGroup.setMembers(members);
    }

    public void addMember(User selectedUser) {
        mGroup.addMember(selectedUser);
    }

    public List<User> getMembers() {
        return mGroup.getMembers();
    }

    /**
     * Removes only the first member whose id matches, then stops. If there are members, a null
     * mUserId throws NullPointerException on the first comparison.
     */
    public void removeMember(String mUserId) {
        for (int i = 0; i < mGroup.getMembers().size(); i++) {
            if (mUserId.equals(mGroup.getMembers().get(i).getId())) {
                mGroup.getMembers().remove(i);
                break;
            }
        }
    }

    /**
     * Every draw is stored in mImgId, so on return mImgId equals the returned value, which is zero
     * or positive; about half of all draws are negative, so two draws are expected on average.
     */
    public long generateRandomImgId() {
        // Draw until a non-negative id is obtained
        long n;
        do {
            n = new SecureRandom().nextLong();
            mImgId = n;
        } while (n < 0);
        return n;
    }

    public long getImageId() {
        return mImgId;
    }

    public String getGroupImgName() {
        return mGroupImgName;
    }

    public void setGroupImgName(String groupImgName) {
        mGroupImgName = groupImgName;
    }

    public boolean isImgUploaded() {
        return mImgUploaded;
    }

    public void setImgUploaded(boolean imgUploaded) {
        this.mImgUploaded = imgUploaded;
    }

    public Group getGroup() {
        return mGroup;
    }

    public void setGroup(Group group) {
        mGroup = group;
    }

    public String getUpdateId() {
        return mUpdateId;
    }

    public void setUpdateTopic(String updateId) {
        mUpdateId = updateId;
    }
}
