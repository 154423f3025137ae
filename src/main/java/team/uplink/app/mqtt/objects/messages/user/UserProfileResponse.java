/*
 * Reply carrying one user's profile, typed MessageType.USER_PROFILE, with the status code held by
 * ResponseWithStatusCodeMessage; it has no originalId. The constructor fills every field in one
 * call, and each field is serialized by Gson under a single-letter key. Custom fields come in as a
 * JsonObject but are stored as a JsonElement, and getCustomFields maps a JSON null back to Java
 * null. Unlike the other getters, the custom fields have no setter.
 */
package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeMessage;

public class UserProfileResponse extends ResponseWithStatusCodeMessage {

    /**
     * Keys "i" and "n" hold the user id and display name; the other fields are each mapped to
     * their own single letter, with no two sharing a key.
     */
    @SerializedName("i")
    private String mUserId;
    @SerializedName("n")
    private String mDisplayName;
    /**
     * Gender, UserRole and UserState are enums serialized by Gson, so their wire form depends on
     * how those enums are declared.
     */
    @SerializedName("g")
    private Gender mGender;
    /**
     * Primitive long, so a message missing key "b" is read as 0 rather than null; the same holds
     * for the last-active value under "a".
     */
    @SerializedName("b")
    private long mDateOfBirth;
    @SerializedName("p")
    private String mPosition;
    @SerializedName("d")
    private String mDepartmentId;
    @SerializedName("x")
    private String mSite;
    /**
     * The list is stored by reference from the constructor or setter, so later changes by the
     * caller appear in this object.
     */
    @SerializedName("t")
    private ArrayList<String> mTagIds;
    @SerializedName("r")
    private UserRole mRole;
    @SerializedName("a")
    private long mLastActive;
    @SerializedName("h")
    private String mPhoneNumber;
    @SerializedName("m")
    private String mMailAddress;
    /**
     * Held as a JsonElement so that a JSON null can be represented; the constructor stores a
     * JsonObject, which is a subtype.
     */
    @SerializedName("z")
    private JsonElement mCustomFields;

    /**
     * The state goes under key "y", the same key UpdateUserMessage uses for its state int.
     */
    @SerializedName("y")
    private UserState mState;

    /**
     * Parameters map one to one onto fields in declaration order, and none is validated or copied.
     */
    public UserProfileResponse(StatusCode statusCode, String userId, String displayName, Gender gender, long dateOfBirth,
                                  String position, String departmentId, String site, ArrayList<String> tagIds,
                                  UserRole role, long lastActive, String phoneNumber, String mailAddress, JsonObject customFields,
                               UserState state) {
       super(MessageType.USER_PROFILE, statusCode);
        mUserId = userId;
        mDisplayName = displayName;
        mGender = gender;
        mDateOfBirth = dateOfBirth;
        mPosition = position;
        mDepartmentId = departmentId;
        mSite = site;
        mTagIds = tagIds;
        mRole = role;
        mLastActive = lastActive;
        mPhoneNumber = phoneNumber;
        mMailAddress = mailAddress;
        // A null customFields argument is stored as Java null, which getCustomFields also returns
        // as null.
        mCustomFields = customFields;
        mState = state;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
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

    public String getDepartmentId() {
        return mDepartmentId;
    }

    public void setDepartmentId(String departmentId) {
        mDepartmentId = departmentId;
    }

    public String getSite() {
        return mSite;
    }

    public void setSite(String site) {
        mSite = site;
    }

    public ArrayList<String> getTagIds() {
        return mTagIds;
    }

    public void setTagIds(ArrayList<String> tagIds) {
        mTagIds = tagIds;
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

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getMailAddress() {
        return mMailAddress;
    }

    public void setMailAddress(String mailAddress) {
        mMailAddress = mailAddress;
    }

    public UserState getState() {
        return mState;
    }

    public void setState(UserState state) {
        mState = state;
    }

    /**
     * Examples: JsonNull returns null, a Java null casts to null, and a JsonObject is returned as
     * is; a JsonArray read from the wire would make the cast throw ClassCastException.
     */
    public JsonObject getCustomFields() {
        return !(mCustomFields instanceof JsonNull) ? (JsonObject) mCustomFields : null;
    }

}
