/*
 * Holds one opinion poll with its title, text, poll type, options, tags, optional media and
 * comment count, mapped to short JSON keys through Gson's @SerializedName. Three transient fields
 * are kept only on the device and are never read from or written to JSON: the creator image
 * timestamp, the media download status and the download progress. Because a no-argument
 * constructor exists, Gson builds objects through it, so after parsing those three fields hold the
 * values set there. Sorting puts the latest publish timestamp first, while equality and hashing
 * depend on the topic alone.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;

public class BaseOpinion implements Comparable<BaseOpinion> {
    @SerializedName("p")
    private String mTopic;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("x")
    private String mText;

    @SerializedName("q")
    private PollType mPollType;

    @SerializedName("g")
    private List<Tag> mTags;

    @SerializedName("o")
    private List<PollOption> mPollOptions;

    @SerializedName("n")
    private String mCreator;

    @SerializedName("y")
    private long mPublishTimestamp;

    @SerializedName("c")
    private int mCommentsCount;

    @SerializedName("m")
    private BaseMedia mMedia;

    @SerializedName("u")
    private boolean mIsPush;

    @SerializedName("b")
    private boolean mBoardActive;


    private transient long mCreatorImageTimestamp;


    /**
     * Set to NOT_DOWNLOADED by the no-argument constructor; the full constructor stores whatever
     * it is given, including null.
     */
    private transient MediaDownloadStatus mMediaDownloadStatus;


    /**
     * Always starts at 0 from both constructors and changes only through setDownloadProgress.
     */
    private transient int mDownloadProgress;


    @SerializedName("a")
    private boolean mAnonymous;


    @SerializedName("d")
    private String mCreatorName;


    /**
     * The download progress is not a parameter and always starts at 0; every other field,
     * including the transient ones, is taken as passed.
     */
    public BaseOpinion(String topic, String title, String text, PollType pollType, List<Tag> tags, BaseMedia media, List<PollOption> pollOptions, String creator, String creatorName, long publishTimestamp, int commentsCount, boolean isPush, boolean boardActive, long creatorImageTimestamp, MediaDownloadStatus mediaDownloadStatus, boolean anonymous) {
        mTopic = topic;
        mTitle = title;
        mText = text;
        mPollType = pollType;
        mTags = tags;
        mMedia = media;
        mPollOptions = pollOptions;
        mCreator = creator;
        mCreatorName = creatorName;
        mPublishTimestamp = publishTimestamp;
        mCommentsCount = commentsCount;
        mIsPush = isPush;
        mBoardActive = boardActive;
        mCreatorImageTimestamp = creatorImageTimestamp;
        mMediaDownloadStatus = mediaDownloadStatus;
        mDownloadProgress = 0;
        mAnonymous = anonymous;
    }


    /**
     * Builds an empty yes/no poll with no topic, empty tag and option lists, a publish timestamp
     * of -1 and media marked as not downloaded. The creator name is never assigned here and so
     * stays null.
     */
    public BaseOpinion() {
        mTopic = null;
        mTitle = "";
        mText = "";
        mPollType = PollType.YES_NO;
        mTags = new ArrayList<>();
        mPollOptions = new ArrayList<>();
        mCreator = "";
        mPublishTimestamp = -1L;
        mCommentsCount = 0;
        mMedia = null;
        mIsPush = false;
        mBoardActive = false;
        // Takes the moment of construction rather than a value from the data.
        mCreatorImageTimestamp = System.currentTimeMillis();
        mMediaDownloadStatus = MediaDownloadStatus.NOT_DOWNLOADED;
        mDownloadProgress = 0;
        // Unlike the other flags, which default to false, anonymous defaults to true.
        mAnonymous = true;
    }


    public String getTopic() {
        return mTopic;
    }


    public void setTopic(String topic) {
        mTopic = topic;
    }


    public String getTitle() {
        return mTitle;
    }


    public void setTitle(String title) {
        mTitle = title;
    }


    public String getText() {
        return mText;
    }


    public void setText(String text) {
        mText = text;
    }


    public PollType getPollType() {
        return mPollType;
    }


    public void setPollType(PollType pollType) {
        mPollType = pollType;
    }


    public List<Tag> getTags() {
        return mTags;
    }


    public void setTags(List<Tag> tags) {
        mTags = tags;
    }


    public BaseMedia getMedia() {
        return mMedia;
    }


    public void setMedia(BaseMedia media) {
        mMedia = media;
    }


    public List<PollOption> getPollOptions() {
        return mPollOptions;
    }


    public void setPollOptions(List<PollOption> pollOptions) {
        mPollOptions = pollOptions;
    }


    public String getCreator() {
        return mCreator;
    }


    public void setCreator(String creator) {
        mCreator = creator;
    }


    public String getCreatorName() {
        return mCreatorName;
    }


    public void setCreatorName(String creatorName) {
        mCreatorName = creatorName;
    }


    public long getPublishTimestamp() {
        return mPublishTimestamp;
    }


    public void setPublishTimestamp(long publishTimestamp) {
        mPublishTimestamp = publishTimestamp;
    }


    public int getCommentsCount() {
        return mCommentsCount;
    }


    /**
     * Stored as given; nothing here ties it to any list of comments.
     */
    public void setCommentsCount(int commentsCount) {
        mCommentsCount = commentsCount;
    }


    public boolean isPush() {
        return mIsPush;
    }


    public void setPush(boolean push) {
        mIsPush = push;
    }


    public boolean isBoardActive() {
        return mBoardActive;
    }


    public void setBoardActive(boolean board) {
        mBoardActive = board;
    }


    public long getCreatorImageTimestamp() {
        return mCreatorImageTimestamp;
    }


    public void setCreatorImageTimestamp(long creatorImageTimestamp) {
        mCreatorImageTimestamp = creatorImageTimestamp;
    }


    public MediaDownloadStatus getMediaDownloadStatus() {
        return mMediaDownloadStatus;
    }


    public void setMediaDownloadStatus(MediaDownloadStatus mediaDownloadStatus) {
        mMediaDownloadStatus = mediaDownloadStatus;
    }


    public boolean isAnonymous() {
        return mAnonymous;
    }


    public void setAnonymous(boolean anonymous) {
        mAnonymous = anonymous;
    }


    /**
     * Method to compare this opinion with another opinion
     *
     * @param other The other opinion
     * @return Int with comparison result
     */
    @Override
    public int compareTo(BaseOpinion other) {
        // Newest first: publish timestamps of 500 for this and 900 for other give
        // Long.compare(900, 500) = 1, which places this opinion after the newer one. An unset
        // timestamp of -1 therefore sorts last.
        return Long.compare(other.getPublishTimestamp(), mPublishTimestamp);
    }


    /**
     * Method to check if two opinions equal each other
     *
     * @param other The other opinion to be checked
     * @return Boolean indicating the result
     */
    @Override
    public boolean equals(Object other) {
        // Only the topic decides equality, matching hashCode below; title, options and counts are
        // ignored.
        return mTopic.equals(((BaseOpinion) other).getTopic());
    }


    /**
     * Method to generate a hash for this opinion object
     *
     * @return Hash of the topic
     */
    @Override
    public int hashCode() {
        return mTopic.hashCode();
    }


    /**
     * Setter for the download progress of opinion media
     *
     * @param progress The total download progress
     */
    public void setDownloadProgress(int progress) {
        // No range check is made; the value is stored as given.
        mDownloadProgress = progress;
    }


    /**
     * Getter for the download progress of opinion media
     *
     * @return The total download progress
     */
    public int getDownloadProgress() {
        return mDownloadProgress;
    }


    /**
     * Checks if the opinion is multiple choice
     *
     * @return Boolean indicating the result
     */
    public boolean isMultipleChoice() {
        // Any other poll type, including the default YES_NO, yields false.
        return mPollType == PollType.MULTIPLE_CHOICE;
    }

}
