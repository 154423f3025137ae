/*
 * Models a poll or opinion post: topic, title, text, poll type and options, tags, optional media,
 * creator, publish time, comment count and three flags. Each value sits under a one-letter JSON
 * key so Gson can map the wire format. MultipleChoiceOpinionIf extends it with a vote list.
 * compareTo puts the most recently published post first. There is no equals or hashCode override,
 * so two instances are equal only when they are the same object.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;

public class BaseOpinionIf implements Comparable<BaseOpinionIf> {
    @SerializedName("p")
    private String mTopic;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("x")
    private String mText;
    /**
     * Poll type and poll options go together, and the no-arg constructor pairs YES_NO with an
     * empty option list.
     */
    @SerializedName("q")
    private PollType mPollType;
    @SerializedName("g")
    private List<String> mTags;
    @SerializedName("o")
    private List<PollOption> mPollOptions;
    @SerializedName("n")
    private String mCreator;
    @SerializedName("y")
    private long mPublishTimestamp;
    @SerializedName("c")
    private int mCommentsCount;
    /**
     * Null unless supplied; the no-arg constructor sets no media.
     */
    @SerializedName("m")
    private BaseMedia mMedia;
    /**
     * The push, board-active and anonymous flags are plain booleans that the no-arg constructor
     * sets to false, false and true.
     */
    @SerializedName("u")
    private boolean mIsPush;
    @SerializedName("b")
    private boolean mBoardActive;
    @SerializedName("a")
    private boolean mAnonymous;
    @SerializedName("d")
    private String mCreatorName;

    /**
     * Stores every argument as given. Lists and media are kept by reference, not copied.
     */
    public BaseOpinionIf(String topic,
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
                         boolean anonymous) {
        this.mTopic = topic;
        this.mTitle = title;
        this.mText = text;
        this.mPollType = pollType;
        this.mTags = tags;
        this.mMedia = media;
        this.mPollOptions = pollOptions;
        this.mCreator = creator;
        this.mCreatorName = creatorName;
        this.mPublishTimestamp = publishTimestamp;
        this.mCommentsCount = commentsCount;
        this.mIsPush = isPush;
        this.mBoardActive = boardActive;
        this.mAnonymous = anonymous;
    }

    /**
     * Gives empty strings and lists so callers can read or append without null checks. Topic is
     * left null, and creator name is never assigned, so it stays null. A publish time of -1 sorts
     * this post after any post with a non-negative time.
     */
    public BaseOpinionIf() {
        this.mTopic = null;
        this.mTitle = "";
        this.mText = "";
        this.mPollType = PollType.YES_NO;
        this.mTags = new ArrayList<>();
        this.mPollOptions = new ArrayList<>();
        this.mCreator = "";
        this.mPublishTimestamp = -1;
        this.mCommentsCount = 0;
        this.mMedia = null;
        this.mIsPush = false;
        this.mBoardActive = false;
        this.mAnonymous = true;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String mTopic) {
        this.mTopic = mTopic;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public PollType getPollType() {
        return mPollType;
    }

    public void setPollType(PollType pollType) {
        this.mPollType = pollType;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> tags) {
        this.mTags = tags;
    }

    public BaseMedia getMedia() {
        return mMedia;
    }

    public void setMedia(BaseMedia media) {
        this.mMedia = media;
    }

    public List<PollOption> getPollOptions() {
        return mPollOptions;
    }

    public void setPollOptions(List<PollOption> pollOptions) {
        this.mPollOptions = pollOptions;
    }

    public String getCreator() {
        return mCreator;
    }

    public void setCreator(String creator) {
        this.mCreator = creator;
    }

    public String getCreatorName() {
        return mCreatorName;
    }

    public void setCreatorName(String creatorName) {
        this.mCreatorName = creatorName;
    }

    public long getPublishTimestamp() {
        return mPublishTimestamp;
    }

    public void setPublishTimestamp(long publishTimestamp) {
        this.mPublishTimestamp = publishTimestamp;
    }

    public int getCommentsCount() {
        return mCommentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.mCommentsCount = commentsCount;
    }

    public boolean isPush() {
        return mIsPush;
    }

    public void setPush(boolean push) {
        this.mIsPush = push;
    }

    public boolean isBoardActive() {
        return mBoardActive;
    }

    public void setBoardActive(boolean boardActive) {
        this.mBoardActive = boardActive;
    }

    public boolean isAnonymous() {
        return mAnonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.mAnonymous = anonymous;
    }

    @Override
    public int compareTo(BaseOpinionIf comparest) {
        return Long.valueOf(comparest.getPublishTimestamp()).compareTo(this.mPublishTimestamp);
    }
}
