/*
 * Adds one JSON field, the vote under key "v", to the poll data kept by BaseOpinionIf. Every other
 * constructor value goes straight to the base class.
 */
package team.uplink.app.mqtt.objects;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;

import com.google.gson.annotations.SerializedName;

public class OpinionIf extends BaseOpinionIf {
    @SerializedName("v") private int mVote;

    /**
     * Passes every argument except vote to the base constructor in the same order, and keeps vote
     * in this class.
     */
    public OpinionIf(final String topic, final String subject, final String question,
                     final PollType type, final List<String> tags, final BaseMedia media, final List<PollOption> options,
                     final String creator, final String creatorName, final long timestamp, final int participants,
                     final boolean isPush, final boolean boardActive, final int vote, final boolean isLike) {
        super(topic,
                subject,
                question,
                type,
                tags,
                media,
                options,
                creator,
                creatorName,
                timestamp,
                participants,
                isPush,
                boardActive,
                isLike);
        mVote = vote;
    }

    /**
     * Builds a blank opinion: null topic and media, empty strings and lists, YES_NO as the type,
     * timestamp -1, zero participants and false push and board flags. The last slot, which the
     * other constructor fills with isLike, is true. The vote starts at -1.
     */
    public OpinionIf() {
        super(
                null,
                "",
                "",
                PollType.YES_NO,
                new ArrayList<>(),
                null,
                new ArrayList<>(),
                "",
                "",
                -1l,
                0,
                false,
                false,
                true);

        mVote = -1;
    }

    public int getVote() {
        return mVote;
    }

    public void setVote(final int vote) {
        mVote = vote;
    }
}
