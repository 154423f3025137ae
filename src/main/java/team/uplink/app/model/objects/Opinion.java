/*
 * Adds the user's vote to the shared poll fields kept by BaseOpinion. Both constructors pass
 * everything else straight to the base constructor.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;

/**
 * Model object class for an {@link Opinion}.
 */
@SuppressWarnings("unused")
public class Opinion extends BaseOpinion {

    @SerializedName("v")
    private int mVote;

    public Opinion(String topic, String title, String text, PollType pollType,
                   List<Tag> tags, BaseMedia media, List<PollOption> pollOptions, String creator,
                   String creatorName, long timestamp, int readCount, boolean isPush,
                   boolean boardActive, long creatorImageTimestamp, int vote, MediaDownloadStatus status,
                   boolean sticky) {
        super(topic, title, text, pollType, tags, media, pollOptions, creator, creatorName, timestamp,
                readCount, isPush, boardActive, creatorImageTimestamp, status, sticky);
        mVote = vote;
    }

    /**
     * Builds a blank opinion: null topic, empty title and text, YES_NO poll type, new empty tag
     * and option lists, no media, timestamp -1 and read count 0. Push and board flags are false,
     * the creator image timestamp is the current time, media is NOT_DOWNLOADED and sticky is true.
     */
    public Opinion() {
        super(null, "", "", PollType.YES_NO, new ArrayList<>(), null, new ArrayList<>(), "",
                "", -1, 0, false, false, System.currentTimeMillis(),
                MediaDownloadStatus.NOT_DOWNLOADED, true);
        // Starts the vote at -1.
        mVote = -1;
    }

    public int getVote() {
        return mVote;
    }

    public void setVote(int vote) {
        mVote = vote;
    }
}
