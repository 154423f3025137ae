/*
 * Describes one media item that Gson writes under one-letter keys: its type, source, preview bytes
 * and file hash. The name field is transient, so it lives only in memory and is lost on a JSON
 * round trip. The no-argument constructor gives an image with empty fields, and the other
 * constructor takes every value as given.
 */
package team.uplink.app.model.objects.media;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.MediaType;

public class BaseMedia {

    @SerializedName("t")
    @Expose
    private MediaType mType;

    @SerializedName("s")
    @Expose
    private String mSrc;

    @SerializedName("p")
    @Expose
    private byte[] mPreview;

    @SerializedName("h")
    @Expose
    private String mFileHash;

    /**
     * Gson skips transient fields, so after deserialising this keeps the empty value from the
     * no-argument constructor, or null if Gson bypasses that constructor.
     */
    private transient String mName;

    public BaseMedia() {
        mType = MediaType.IMAGE;
        mSrc = "";
        mPreview = new byte[0];
        mName = "";
        mFileHash = "";
    }

    /**
     * Stores the arguments as passed, with no null checks, so null fields are possible here.
     */
    public BaseMedia(MediaType type, String src, byte[] preview, String name, String fileHash) {
        setType(type);
        this.mSrc = src;
        this.mPreview = preview;
        this.mName = name;
        this.mFileHash = fileHash;
    }

    public MediaType getType() {
        return mType;
    }

    /**
     * The setter is private, so the type is fixed once an object is built.
     */
    private void setType(MediaType type) {
        this.mType = type;
    }

    public String getSrc() {
        return mSrc;
    }

    public void setSrc(String src) {
        this.mSrc = src;
    }

    public byte[] getPreview() {
        return mPreview;
    }

    public void setPreview(byte[] preview) {
        this.mPreview = preview;
    }

    public String geName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getFileHash() {
        return mFileHash;
    }

    public void setFileHash(String fileHash) {
        this.mFileHash = fileHash;
    }
}
