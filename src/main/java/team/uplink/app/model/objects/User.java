/*
 * Holds a person's profile as Gson reads and writes it, using the single-letter keys in the
 * annotations; transient fields are skipped by Gson and are filled only through constructors or
 * setters. The three shorter constructors each delegate to the fourteen-argument one, which fills
 * every field except date of birth, gender, tags, custom fields and the typing pair. Equality and
 * hashing use only the id, while sorting goes by surname, then forename, with missing names last.
 */
package team.uplink.app.model.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.objects.enums.UserType;

public class User implements Comparable<User> {

    @SerializedName("i")
    private String mId;
    @SerializedName("n")
    private String mName;
    @SerializedName("f")
    private String mForename;
    @SerializedName("s")
    private String mSurname;
    @SerializedName("p")
    private String mPosition;
    @SerializedName("d")
    private Tag mDepartment;
    @SerializedName("x")
    private Tag mSite;
    @SerializedName("t")
    private List<Tag> mTags;

    /**
     * No constructor sets this, so it stays 0 unless setDateOfBirth runs or Gson reads key "b".
     */
    @SerializedName("b")
    private long mDateOfBirth;
    @SerializedName("g")
    private Gender mGender;
    @SerializedName("y")
    private UserState mState;
    /**
     * Transient, so Gson skips it; only the custom-fields constructor or setCustomFields fills it.
     */
    private transient JsonObject mCustomFields;
    @SerializedName("h")
    private String mPhone;
    @SerializedName("m")
    private String mMail;
    /**
     * This and the three fields below are transient, so Gson neither writes nor reads them; only
     * constructors and setters give them values.
     */
    private transient UserType mType;
    private transient boolean mIsTyping;
    private transient long mLastTypingTimestamp;
    private transient long mImageTimestamp;
    @SerializedName("r")
    private UserRole mRole;
    /**
     * Constructors without a lastActive argument store -1 here.
     */
    @SerializedName("a")
    private long mLastActive;

    public User(String id, String name, String position, Tag department, Tag site, UserType type, long imageTimestamp,
                UserRole role, String forename, String surname, long lastActive, UserState state, String phone,
                String mail) {
        mId = id;
        mName = name;
        mForename = forename;
        mSurname = surname;
        mPosition = position;
        mDepartment = department;
        mSite = site;
        mType = type;
        mImageTimestamp = imageTimestamp;
        mRole = role;
        mLastActive = lastActive;
        mState = state;
        mPhone = phone;
        mMail = mail;
    }

    /**
     * Same as the full constructor with lastActive set to -1.
     */
    public User(String id, String name, String position, Tag department, Tag site, UserType type, long imageTimestamp,
                UserRole role, String forename, String surname, UserState state, String phone, String mail) {
        this(id, name, position, department, site, type, imageTimestamp, role, forename, surname, -1, state, phone,
                mail);
    }


    /**
     * Delegates with lastActive -1 and state UserState.AVAILABLE, so a user built this way always
     * starts as available.
     */
    public User(String id, String name, String position, Tag department, Tag site, UserType type, long imageTimestamp,
                UserRole role, String forename, String surname, String phone, String mail) {
        this(id, name, position, department, site, type, imageTimestamp, role, forename, surname, -1,
                UserState.AVAILABLE, phone, mail);
    }

    /**
     * Delegates like the state-taking constructor, then stores the custom fields, which the full
     * constructor leaves null.
     */
    public User(String id, String name, String position, Tag department, Tag site, UserType type, long imageTimestamp,
                UserRole role, String forename, String surname, UserState state, JsonObject customFields, String phone,
                String mail) {
        this(id, name, position, department, site, type, imageTimestamp, role, forename, surname, -1, state, phone,
                mail);
        mCustomFields = customFields;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public Gender getGender() {
        return mGender;
    }

    public void setGender(Gender gender) {
        mGender = gender;
    }

    public long getDateOfBirth() {
        return mDateOfBirth;
    }

    public void setDateOfBirth(long dateOfBirth) {
        mDateOfBirth = dateOfBirth;
    }

    public String getPosition() {
        return mPosition;
    }

    public void setPosition(String position) {
        mPosition = position;
    }

    public Tag getDepartment() {
        return mDepartment;
    }

    public void setDepartment(Tag department) {
        mDepartment = department;
    }

    public Tag getSite() {
        return mSite;
    }

    public void setSite(Tag site) {
        mSite = site;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public void setTags(List<Tag> tags) {
        mTags = tags;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getForename() {
        return mForename;
    }

    public void setForename(String forename) {
        mForename = forename;
    }

    public String getSurname() {
        return mSurname;
    }

    public void setSurname(String surname) {
        mSurname = surname;
    }

    public UserType getType() {
        return mType;
    }

    public void setType(UserType type) {
        mType = type;
    }

    public long getImageTimestamp() {
        return mImageTimestamp;
    }

    public void setImageTimestamp(long imageTimestamp) {
        mImageTimestamp = imageTimestamp;
    }

    public UserRole getRole() {
        return mRole;
    }

    public void setRole(UserRole role) {
        mRole = role;
    }

    public long getLastActive() {
        return mLastActive;
    }

    public void setLastActive(long lastActive) {
        mLastActive = lastActive;
    }

    public boolean isTyping() {
        return mIsTyping;
    }

    public void setTyping(boolean typing) {
        mIsTyping = typing;
    }

    public long getLastTypingTimestamp() {
        return mLastTypingTimestamp;
    }

    public void setLastTypingTimestamp(long lastTypingTimestamp) {
        mLastTypingTimestamp = lastTypingTimestamp;
    }

    public UserState getState() {
        return mState;
    }

    public void setState(UserState state) {
        mState = state;
    }

    public JsonObject getCustomFields() {
        return mCustomFields;
    }

    public void setCustomFields(JsonObject customFields) {
        mCustomFields = customFields;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getMail() {
        return mMail;
    }

    public void setMail(String mail) {
        mMail = mail;
    }

    /**
     * Puts users with a surname before users without one, compares surnames case-sensitively, and
     * breaks ties by forename, again with a missing forename last; two users with neither name
     * compare as 0. For example, surname "A" with no forename against surname "A" with forename
     * "B": the surnames tie, this forename is null, so the result is 1 and the user with a
     * forename sorts first.
     */
    @Override
    public int compareTo(User user) {
        // User with surname, first
        if (mSurname == null && user.getSurname() == null) {
            // Neither user has a surname, so forenames alone decide, with null forenames last.
            if (mForename == null && user.getForename() == null) {
                return 0;
            } else if (mForename == null) {
                return 1;
            } else if (user.getForename() == null) {
                return -1;
            }
            return mForename.compareTo(user.getForename());
        } else if (mSurname == null) {
            // Only this user lacks a surname, so it sorts after the other.
            return 1;
        } else if (user.getSurname() == null) {
            return -1;
        }
        // Compare user surname
        int compareToResult = mSurname.compareTo(user.getSurname());
        // Forename is tie breaker
        if (compareToResult == 0) {
            // Surnames are equal; the same null-last rule on forenames decides.
            if (mForename == null && user.getForename() == null) {
                return 0;
            } else if (mForename == null) {
                return 1;
            } else if (user.getForename() == null) {
                return -1;
            }
            return mForename.compareTo(user.getForename());
        }
        return compareToResult;
    }

    @Override
    public boolean equals(Object obj) {
        // Two users are equal when their ids match, whatever their other fields hold; mId must be
        // non-null.
        return mId.equals(((User) obj).getId());
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals, so hash-based collections treat users with the same
        // id as one entry.
        return mId.hashCode();
    }
}
