/*
 * Extends BaseOpinion with one extra field, a list of integers that Gson maps to the "v" key. All
 * other constructor arguments pass unchanged to BaseOpinion.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;

public class MultipleChoiceOpinion extends BaseOpinion {
    @SerializedName("v")
    private ArrayList<Integer> mVote;

    public MultipleChoiceOpinion(String id, String title, String description, PollType pollType, List<Tag> allowedTags, BaseMedia media, List<PollOption> options, String creatorId, String creatorName, long deadline, int maxSelect, boolean closed, boolean anonymous, long timestamp, ArrayList<Integer> vote, MediaDownloadStatus mediaDownloadStatus, boolean isVisible) {
        super(id, title, description, pollType, allowedTags, media, options, creatorId, creatorName, deadline, maxSelect, closed, anonymous, timestamp, mediaDownloadStatus, isVisible);
        mVote = vote;
    }

    /**
     * Builds a blank opinion to be filled in: null id, empty strings, YES_NO type, empty tag and
     * option lists, no media, deadline -1, maxSelect 0, open and not anonymous, timestamp set to
     * the current time, media not downloaded, visible, and an empty vote list.
     */
    public MultipleChoiceOpinion() {
        super(null, "", "", PollType.YES_NO, new ArrayList<>(), null, new ArrayList<>(), "", "", -1, 0, false, false, System.currentTimeMillis(), MediaDownloadStatus.NOT_DOWNLOADED, true);
        mVote = new ArrayList<>();
    }

    public ArrayList<Integer> getVote() {
        return mVote;
    }

    public void setVote(ArrayList<Integer> vote) {
        mVote = vote;
    }
}
