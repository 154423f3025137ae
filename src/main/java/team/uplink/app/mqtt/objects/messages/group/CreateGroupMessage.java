package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

public class CreateGroupMessage extends BaseIdMessage {
    @SerializedName("t")
    private String mTitle;
    @SerializedName("m")
    private List<String> mMembers;
    @SerializedName("x")
    private GroupType mGroupType;

    public CreateGroupMessage(String title, List<String> members, GroupType groupType, long id) {
        super(id);
        mTitle = title;
        mMembers = members;
        mGroupType = groupType;
    }
}
