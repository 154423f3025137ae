/*
 * Holds one news post as received through Gson, with its text, media, attachments, counters,
 * confirmation and sticky flags, and adds a few client-side values. Short JSON keys are bound to
 * fields by @SerializedName. Transient fields are left out of Gson serialization and are set by a
 * constructor or setter. Confirmation is kept in two fields, and setConfirmed writes both.
 * Equality and hashing go by topic, and sorting puts sticky posts first and then newest first.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.enums.NewsConfirmationState;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Model object class for a {@link News} object.
 */
@SuppressWarnings("unused")
public class News implements Comparable<News> {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("x")
    private String mText;

    @SerializedName("m")
    private BaseMedia mMedia;

    @SerializedName("y")
    private Long mTimestamp;

    @SerializedName("s")
    private String mCreator;

    @SerializedName("d")
    private String mCreatorName;

    @SerializedName("g")
    private List<Tag> mTags;

    @SerializedName("ty")
    private MessageType mType;

    @SerializedName("r")
    private int mReadCount;

    @SerializedName("l")
    private int mLikesCount;

    @SerializedName("c")
    private int mCommentsCount;

    @SerializedName("u")
    private boolean mIsPush;

    @SerializedName("b")
    private boolean mBoardActive;

    /**
     * Transient, so Gson neither reads nor writes it. The first constructor sets it to false, and
     * the second takes it as an argument.
     */
    private transient boolean mLike;

    /**
     * Transient like mLike; it only comes from a constructor argument or the setter.
     */
    private transient long mCreatorImageTimestamp;

    @SerializedName("o")
    private NewsConfirmationType mConfirmationType;

    private boolean mIsConfirmed;

    @SerializedName("k")
    private boolean mSticky;

    private MediaDownloadStatus mMediaDownloadStatus;

    @SerializedName("f")
    private List<BaseMedia> mAttachments;

    /**
     * Transient and reset to 0 by both constructors, so a freshly parsed or constructed post
     * always starts with no progress.
     */
    private transient int mDownloadProgress;

    @SerializedName("op")
    private List<String> mOpinions;

    /**
     * The value isConfirmed actually tests. setConfirmed and setConfirmationState both overwrite
     * it.
     */
    @SerializedName("cs")
    private NewsConfirmationState mConfirmationState;

    /**
     * Takes a general List of tags and has no like argument, so mLike always starts false. Every
     * other argument is stored as given, and the lists are not copied.
     */
    public News(String topic, String title, String text, BaseMedia media, Long timestamp,
                    String creator, String creatorName, List<Tag> tags,
                    MessageType type, int readCount,
                    int likesCount, int commentsCount, boolean isPush, boolean boardActive,
                    long creatorImgTimestamp, NewsConfirmationType confirmationType,
                    boolean isConfirmed, boolean sticky, MediaDownloadStatus mediaDownloadStatus,
                    List<BaseMedia> attachments, List<String> opinions, NewsConfirmationState confirmationState) {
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
        mCreatorImageTimestamp = creatorImgTimestamp;
        mConfirmationType = confirmationType;
        mIsConfirmed = isConfirmed;
        mSticky = sticky;
        mMediaDownloadStatus = mediaDownloadStatus;
        mAttachments = attachments;
        mDownloadProgress = 0;
        mOpinions = opinions;
        mConfirmationState = confirmationState;
    }

    /**
     * Same as the first constructor except that tags must be an ArrayList and the like flag is
     * passed in. The different tags type is what lets the two overloads be told apart.
     */
    public News(String topic, String title, String text, BaseMedia media, Long timestamp,
                String creator, String creatorName, ArrayList<Tag> tags,
                MessageType type, int readCount,
                int likesCount, int commentsCount, boolean isPush, boolean boardActive,
                boolean like, long creatorImageTimestamp, NewsConfirmationType confirmationType,
                boolean isConfirmed, boolean sticky, MediaDownloadStatus mediaDownloadStatus,
                List<BaseMedia> attachments, List<String> opinions, NewsConfirmationState confirmationState) {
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
        mLike = like;
        mCreatorImageTimestamp = creatorImageTimestamp;
        mConfirmationType = confirmationType;
        mIsConfirmed = isConfirmed;
        mSticky = sticky;
        mMediaDownloadStatus = mediaDownloadStatus;
        mAttachments = attachments;
        mDownloadProgress = 0;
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

    public BaseMedia getMedia() {
        return mMedia;
    }

    public void setMedia(BaseMedia media) {
        mMedia = media;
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
     * Two setTags overloads exist. An ArrayList argument picks the more specific one below, but
     * both simply store the reference.
     */
    public void setTags(List<Tag> tags) {
        mTags = tags;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public void setTags(ArrayList<Tag> tags) {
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

    public void setPush(boolean push) {
        mIsPush = push;
    }

    public boolean isBoardActive() {
        return mBoardActive;
    }

    public void setBoardActive(boolean boardActive) {
        mBoardActive = boardActive;
    }

    public boolean isLike() {
        return mLike;
    }

    public void setLike(boolean like) {
        mLike = like;
    }

    public long getCreatorImageTimestamp() {
        return mCreatorImageTimestamp;
    }

    public void setCreatorImageTimestamp(long creatorImageTimestamp) {
        mCreatorImageTimestamp = creatorImageTimestamp;
    }

    public NewsConfirmationType getConfirmationType() {
        return mConfirmationType;
    }

    public void setConfirmationType(NewsConfirmationType confirmationType) {
        mConfirmationType = confirmationType;
    }

    /**
     * Derived only from mConfirmationState: it is true just when the state is CONFIRMED, whatever
     * mIsConfirmed holds.
     */
    public boolean isConfirmed() {
        return mConfirmationState == NewsConfirmationState.CONFIRMED;
    }

    /**
     * Keeps both confirmation fields in step: true stores CONFIRMED, and false stores CHECKED_OUT
     * rather than any other state.
     */
    public void setConfirmed(boolean confirmed) {
        mIsConfirmed = confirmed;
        if (confirmed) {
            mConfirmationState = NewsConfirmationState.CONFIRMED;
        } else {
            mConfirmationState = NewsConfirmationState.CHECKED_OUT;
        }
    }

    public boolean isSticky() {
        return mSticky;
    }

    public void setSticky(boolean sticky) {
        mSticky = sticky;
    }

    public MediaDownloadStatus getMediaDownloadStatus() {
        return mMediaDownloadStatus;
    }

    public void setMediaDownloadStatus(MediaDownloadStatus downloadStatus) {
        mMediaDownloadStatus = downloadStatus;
    }

    public List<BaseMedia> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(List<BaseMedia> attachments) {
        mAttachments = attachments;
    }

    public List<String> getOpinions() {
        return mOpinions;
    }

    public void setOpinions(List<String> opinions) {
        mOpinions = opinions;
    }

    public int getDownloadProgress() {
        return mDownloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        mDownloadProgress = downloadProgress;
    }
    
    public NewsConfirmationState getConfirmationState() {
        return mConfirmationState;
    }

    public void setConfirmationState(NewsConfirmationState confirmationState) {
        mConfirmationState = confirmationState;
    }

    /**
     * Compares topics only. A post with a null topic is unequal to everything, even itself, and
     * the argument is cast to News without a type check.
     */
    @Override
    public boolean equals(Object obj) {
        if (mTopic == null) {
            return false;
        }
        return mTopic.equals(((News) obj).getTopic());
    }

    @Override
    public int hashCode() {
        // Reads mTopic directly, so it needs a non-null topic. It agrees with equals because both
        // use the topic alone.
        return mTopic.hashCode();
    }

    /**
     * Orders sticky posts before non-sticky ones. Only when both share the same sticky flag does
     * it fall through to comparing timestamps.
     */
    @Override
    public int compareTo(News o) {
        if (mSticky && !o.isSticky()) {
            return -1;
        } else if (!mSticky && o.isSticky()) {
            return 1;
        }
        // Arguments are reversed for descending order: if this post has timestamp 100 and o has
        // 200, 200.compareTo(100) is positive, so this post sorts after o. Both timestamps must be
        // non-null.
        return o.getTimestamp().compareTo(getTimestamp());
    }
}
