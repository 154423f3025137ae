/*
 * Holds one news item exchanged as JSON, with Gson mapping each field to the short key in its
 * @SerializedName annotation. Two constructors fill the fields, and plain getters and setters give
 * access to them. equals and hashCode look only at the topic string, so items with the same topic
 * count as one in hash-based collections. The like flag, the confirmed flag and the media download
 * status are transient, so Gson neither writes nor reads them and they exist only in memory.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.NewsConfirmationState;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class NewsIf {
    /**
     * The topic is the item's identity: equals and hashCode use only this value, so it must be
     * non-null before either is called.
     */
    @SerializedName("p")  private String                    mTopic;
    @SerializedName("t")  private String                    mTitle;
    @SerializedName("x")  private String                    mText;
    @SerializedName("m")  private BaseMedia                 mMedia;
    /**
     * Boxed Long, so the timestamp can be null when the key is missing, unlike the int counters
     * below, which fall back to 0.
     */
    @SerializedName("y")  private Long                      mTimestamp;
    @SerializedName("s")  private String                    mCreator;
    @SerializedName("d")  private String                    mCreatorName;
    @SerializedName("g")  private ArrayList<String>         mTags;
    @SerializedName("ty") private MessageType               mType;
    @SerializedName("r")  private int                       mReadCount;
    @SerializedName("l")  private int                       mLikesCount;
    @SerializedName("c")  private int                       mCommentsCount;
    @SerializedName("u")  private boolean                   mIsPush;
    @SerializedName("b")  private boolean                   mBoardActive;

    /**
     * Not part of the JSON. The first constructor always sets it to false, so only the second
     * constructor or setLike can make it true.
     */
    private transient boolean                               mLike;

    @SerializedName("o")  private NewsConfirmationType      mConfirmationType;
    /**
     * mIsConfirmed and mMediaDownloadStatus are transient as well, so their values come only from
     * the constructors or setters and are dropped when the object is serialized.
     */
    private transient boolean                               mIsConfirmed;
    private transient MediaDownloadStatus                   mMediaDownloadStatus;
    /**
     * A list of media kept under its own key "f", separate from the single mMedia under "m".
     */
    @SerializedName("f") private List<BaseMedia>           mAttachments;

    @SerializedName("op") private List<String>               mOpinions;
    @SerializedName("cs") private NewsConfirmationState      mConfirmationState;

    /**
     * Takes the creator's display name but no like parameter, so mLike starts as false.
     */
    public NewsIf(final String topic, final String title, final String text, final BaseMedia media, final Long timestamp,
                  final String creator, final String creatorName, final ArrayList<String> tags, final MessageType type,
                  final int readCount, final int likesCount, final int commentsCount, final boolean isPush,
                  final boolean boardActive, final NewsConfirmationType confirmationType, final boolean isConfirmed,
                  final MediaDownloadStatus mediaDownloadStatus, List<BaseMedia> attachments, List<String> opinions, NewsConfirmationState confirmationState) {
        mTopic = topic;
        mTitle = title;
        mText = text;
        mMedia = media;
        mTimestamp = timestamp;
        mCreator = creator;
        mCreatorName = creatorName;
        mTags = tags;
        mType = type;
        mReadCount = readCount;
        mLikesCount = likesCount;
        mCommentsCount = commentsCount;
        mIsPush = isPush;
        mBoardActive = boardActive;
        mLike = false;
        mConfirmationType = confirmationType;
        mIsConfirmed = isConfirmed;
        mMediaDownloadStatus = mediaDownloadStatus;
        mAttachments = attachments;
        mOpinions = opinions;
        mConfirmationState = confirmationState;
    }

    /**
     * Takes the like flag but not the creator name, so mCreatorName stays null until
     * setCreatorName is called.
     */
    public NewsIf(final String topic, final String title, final String text, final BaseMedia media, final Long timestamp,
                  final String creator, final ArrayList<String> tags, final MessageType type,
                  final int readCount, final int likesCount, final int commentsCount, final boolean isPush,
                  final boolean boardActive, final boolean isLike, final NewsConfirmationType confirmationType, final boolean isConfirmed,
                  final MediaDownloadStatus mediaDownloadStatus, List<BaseMedia> attachments, List<String> opinions, NewsConfirmationState confirmationState) {
        mTopic = topic;
        mTitle = title;
        mText = text;
        mMedia = media;
        mTimestamp = timestamp;
        mCreator = creator;
        mTags = tags;
        mType = type;
        mReadCount = readCount;
        mLikesCount = likesCount;
        mCommentsCount = commentsCount;
        mIsPush = isPush;
        mBoardActive = boardActive;
        mLike = isLike;
        mConfirmationType = confirmationType;
        mIsConfirmed = isConfirmed;
        mMediaDownloadStatus = mediaDownloadStatus;
        mAttachments = attachments;
        mOpinions = opinions;
        mConfirmationState = confirmationState;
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

    public BaseMedia getMedia()
    {
        return mMedia;
    }

    public void setMedia( final BaseMedia b )
    {
        mMedia = b;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Long timestamp) {
        mTimestamp = timestamp;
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

    /**
     * Returns the stored list itself, so changes the caller makes to it also change this item.
     */
    public ArrayList<String> getTags() {
        return mTags;
    }

    public void setTags(ArrayList<String> tags) {
        mTags = tags;
    }

    public MessageType getType() {

        return mType;
    }

    public void setType(MessageType type) {
        mType = type;
    }

    public int getReadCount() {
        return mReadCount;
    }

    public void setReadCount(int readCount) {
        mReadCount = readCount;
    }

    public int getLikesCount() {
        return mLikesCount;
    }

    public void setLikesCount(int likesCount) {
        mLikesCount = likesCount;
    }

    public int getCommentsCount() {
        return mCommentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        mCommentsCount = commentsCount;
    }

    public boolean isPush() {
        return mIsPush;
    }

    public void setPush(boolean isPush) {
        mIsPush = isPush;
    }

    public boolean isBoardActive() {
        return mBoardActive;
    }

    public void setBoardActive(boolean boardActive) {
        mBoardActive = boardActive;
    }

    /**
     * Local like state, separate from mLikesCount, which comes from the JSON. setLike changes only
     * this flag and leaves the count as it was.
     */
    public boolean isLike() {
        return mLike;
    }

    public void setLike(boolean like) {
        mLike = like;
    }

    public NewsConfirmationType getConfirmationType() {
        return mConfirmationType;
    }

    public void setConfirmationType(NewsConfirmationType confirmationType) {
        mConfirmationType = confirmationType;
    }

    public boolean isConfirmed() {
        return mIsConfirmed;
    }

    public void setConfirmed(boolean isConfirmed) {
        mIsConfirmed = isConfirmed;
    }

    public MediaDownloadStatus getMediaDownloadStatus() {
        return mMediaDownloadStatus;
    }

    public void setMediaDownloadStatus(MediaDownloadStatus mediaDownloadStatus) {
        mMediaDownloadStatus = mediaDownloadStatus;
    }

    public List<BaseMedia> getAttachments(){return mAttachments;}

    public void setAttachments(List<BaseMedia> attachments){ mAttachments = attachments;}

    public List<String> getOpinions() {
        return mOpinions;
    }

    public void setOpinions(List<String> opinions) {
        mOpinions = opinions;
    }

    public NewsConfirmationState getConfirmationState() {
        return mConfirmationState;
    }

    public void setConfirmationState(NewsConfirmationState confirmationState) {
        mConfirmationState = confirmationState;
    }

    /**
     * Compares topics only, and accepts either another NewsIf or a News, so an item equals a News
     * with the same topic. Any other type, including null, gives false.
     */
    @Override
    public boolean equals( final Object o )
    {
        if (o instanceof NewsIf) {
            return mTopic.equals(((NewsIf)o).getTopic());
        }
        if (o instanceof News) {
            return mTopic.equals(((News)o).getTopic());
        }
        return false;
    }

    /**
     * Hashes the topic alone, the same field equals compares, so two NewsIf objects with one topic
     * land in the same bucket.
     */
    @Override
    public int hashCode() {
        return mTopic.hashCode();
    }
}
