/*
 * Holds a user profile exchanged as JSON, with Gson mapping one-letter keys to id, names,
 * position, department, site, role, state, contact data, tags, gender, date of birth and a
 * free-form JsonObject of custom fields. The user type and image timestamp are transient, so they
 * never go into or come from JSON and are set only through the constructor or setters. The
 * constructor sets every field except tags, gender and date of birth, which stay null, null and 0
 * until set. Users sort by surname but are equal by id, so sorted and hashed collections use
 * different keys.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.objects.enums.UserType;

public class UserIf implements Comparable<UserIf>
{
    /**
     * Stored as a raw long with no date conversion in this class. A constructed user keeps 0 here
     * until setDateOfBirth is called.
     */
    @SerializedName("b") private long        mDateOfBirth;
    @SerializedName("g") private Gender      mGender;
    @SerializedName("t") private List<String> mTags;
    @SerializedName("i") private String      mId;
    /**
     * mName is kept alongside mForename and mSurname. Nothing in this class builds one from the
     * others, so each must be set on its own.
     */
    @SerializedName("n") private String      mName;
    @SerializedName("f") private String      mForename;
    @SerializedName("s") private String      mSurname;
    @SerializedName("p") private String      mPosition;
    @SerializedName("d") private String      mDepartment;
    @SerializedName("x") private String      mSite;

    /**
     * Transient, so Gson skips both fields. On a parsed instance they hold their Java defaults
     * (null and 0) until set.
     */
    private transient UserType  mType;
    private transient long      mImageTimestamp;

    @SerializedName("r") private UserRole mRole;
    /**
     * Raw Gson JsonObject with no fixed schema here. It is stored and returned as the same object
     * reference.
     */
    @SerializedName("z") private JsonObject mCustomFieldsJson;

    @SerializedName("y") private UserState mState;

    @SerializedName("h") private String mPhone;
    @SerializedName("m") private String mMail;

    /**
     * The parameter order differs from the field order: forename and surname come after role, and
     * tags, gender and date of birth are not parameters at all.
     */
    public UserIf( final String id, final String name, final String position, final String department,
                   final String site, final UserType type, final long imageTimestamp, final UserRole role,
                   final String forename, final String surname, final JsonObject customFieldsJson,
                   final UserState state, final String phone, final String mail )
    {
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
        mCustomFieldsJson = customFieldsJson;
        mState = state;
        mPhone = phone;
        mMail = mail;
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

    public long getDateOfBirth()
    {
        return mDateOfBirth;
    }

    public void setDateOfBirth( final long dob )
    {
        mDateOfBirth = dob;
    }

    public String getPosition() {
        return mPosition;
    }

    public void setPosition(String position) {
        mPosition = position;
    }

    public String getDepartment() {
        return mDepartment;
    }

    public void setDepartment(String department) {
        mDepartment = department;
    }

    public String getSite() {
        return mSite;
    }

    public void setSite(String site) {
        mSite = site;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(List<String> tags) {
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

    public JsonObject getCustomFieldsJson() {
        return mCustomFieldsJson;
    }

    public void setCustomFieldsJson(JsonObject customFieldsJson) {
        this.mCustomFieldsJson = customFieldsJson;
    }

    public UserState getState()
    {
        return mState;
    }

    public void setState( final UserState state )
    {
        mState = state;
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
	 * Orders by surname with case-sensitive String.compareTo. Two users with the same surname
	 * compare as 0 even if their ids differ, so a TreeSet ordered this way keeps only one of them.
	 */
	@Override
	public int compareTo( final UserIf ui )
	{
		return mSurname.compareTo(ui.getSurname());
	}

	/**
	 * Identity is the id alone, regardless of name or any other field, matching hashCode below.
	 */
	@Override
	public boolean equals( final Object o )
	{
		return mId.equals(((UserIf)o).getId());
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}
}
