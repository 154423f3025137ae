/*
 * Extends the opinion model with a list of integer votes under its own JSON key. Every other
 * field, the sort order and the other accessors come from BaseOpinionIf.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;

public class MultipleChoiceOpinionIf extends BaseOpinionIf {
    /**
     * Declared as ArrayList rather than List, so the setter accepts only that type and Gson builds
     * an ArrayList when reading.
     */
    @SerializedName("v")
    private ArrayList<Integer> mVote;

    public MultipleChoiceOpinionIf(String topic,
                                   String title,
                                   String text,
                                   PollType pollType,
                                   List<String> tags,
                                   BaseMedia media,
                                   List<PollOption> pollOptions,
                                   String creator,
                                   String creatorName,
                                   long publishTimestamp,
                                   int commentsCount,
                                   boolean isPush,
                                   boolean boardActive,
                                   List<Integer> vote,
                                   boolean anonymous) {
        super(topic, title, text, pollType, tags, media, pollOptions, creator, creatorName, publishTimestamp, commentsCount, isPush, boardActive, anonymous);
        this.mVote = vote != null ? new ArrayList<>(vote) : null;
    }

    /**
     * Passes the same defaults as BaseOpinionIf's no-arg constructor, except that creator name is
     * set to an empty string instead of left null. It then starts with an empty vote list.
     */
    public MultipleChoiceOpinionIf() {
        super(null, "", "", PollType.YES_NO, new ArrayList<>(), null, new ArrayList<>(), "", "", -1, 0, false, false, true);
        this.mVote = new ArrayList<>();
    }

    public ArrayList<Integer> getVote() {
        return mVote;
    }

    public void setVote(ArrayList<Integer> vote) {
        this.mVote = vote;
    }
}
