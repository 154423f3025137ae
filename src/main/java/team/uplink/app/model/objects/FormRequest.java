/*
 * Represents one filled-in request against a form. It carries who requested it and who last
 * changed it, a change timestamp, the entered values as a raw JSON object keyed by field name, and
 * its state. Gson fills the short-keyed fields plus the isMine, form and x entries. Sorting looks
 * inside the values for a "Von" entry holding a dd.MM.yyyy date, and equality and hashing use only
 * the request id.
 */
package team.uplink.app.model.objects;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Locale;

import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.objects.enums.FormRequestState;

public class FormRequest implements Comparable<FormRequest> {
    @SerializedName("r")
    private String mId;
    @SerializedName("i")
    private String mFormId;
    @SerializedName("q")
    private String mRequester;
    @SerializedName("c")
    private String mLastChangedBy;
    @SerializedName("t")
    private long mLastChangeTimestamp;
    @SerializedName("v")
    private JsonObject mValues;
    @SerializedName("s")
    private FormRequestState mState;

    @SerializedName("isMine")
    private boolean mIsMyRequest;
    @SerializedName("form")
    private Form mForm;
    @SerializedName("x")
    private boolean mSickReport;

    public FormRequest(String id, String formId, String requestedBy, String lastChangedBy, long lastChangeTimestamp, JsonObject values, FormRequestState state) {
        mId = id;
        mFormId = formId;
        mRequester = requestedBy;
        mLastChangedBy = lastChangedBy;
        mLastChangeTimestamp = lastChangeTimestamp;
        mValues = values;
        mState = state;
    }

    /**
     * Leaves the id and form id null, sets the timestamp to -1, starts in IN_PROGRESS and supplies
     * an empty values object, so getValues() is non-null for compareTo until setValues replaces
     * it.
     */
    public FormRequest() {
        mId = null;
        mFormId = null;
        mLastChangeTimestamp = -1;
        mValues = new JsonObject();
        mState = FormRequestState.IN_PROGRESS;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getFormId() {
        return mFormId;
    }

    public void setFormId(String formId) {
        mFormId = formId;
    }

    public String getRequester() {
        return mRequester;
    }

    public void setRequester(String requestedBy) {
        mRequester = requestedBy;
    }

    public String getLastChangedBy() {
        return mLastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        mLastChangedBy = lastChangedBy;
    }

    public long getLastChangeTimestamp() {
        return mLastChangeTimestamp;
    }

    public void setLastChangeTimestamp(long lastChangeTimestamp) {
        mLastChangeTimestamp = lastChangeTimestamp;
    }

    public JsonObject getValues() {
        return mValues;
    }

    public void setValues(JsonObject values) {
        mValues = values;
    }

    public FormRequestState getState() {
        return mState;
    }

    public void setState(FormRequestState state) {
        mState = state;
    }

    public boolean isSickReport() {
        return mSickReport;
    }

    public void setSickReport(boolean sickReport) {
        mSickReport = sickReport;
    }

    public boolean isMyRequest() {
        return mIsMyRequest;
    }

    public void setIsMyRequest(boolean isMyRequest) {
        mIsMyRequest = isMyRequest;
    }

    public Form getForm() {
        return mForm;
    }

    public void setForm(Form form) {
        mForm = form;
    }

    /**
     * Requests with later "Von" dates sort first, because Long.compare receives the other
     * request's millis first. For example, a request dated the 10th of a month compares as less
     * than one dated the 2nd of that month and comes before it. A request with no "Von" sorts
     * after any that has one, and when neither has one the ids decide in reverse string order, so
     * id "b" precedes "a".
     */
    @Override
    public int compareTo(FormRequest another) {
        if (getValues().get("Von") == null && another.getValues().get("Von") == null) {
            return another.getId().compareTo(mId);
        }
        JsonElement from1 = getValues().get("Von");
        JsonElement from2 = another.getValues().get("Von");
        if (from1 == null)
            return 1;
        if (from2 == null)
            return -1;
        // Each side gets its own new SimpleDateFormat on every call; the entry is read as text
        // with getAsString and turned into millis by DateHelper.
        return Long.compare(DateHelper.getMillisFromFormattedString(from2.getAsString(), new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())),
                        DateHelper.getMillisFromFormattedString(from1.getAsString(), new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())));
    }

    /**
     * Equality and hashCode use only the id, so two copies of the same request with different
     * states or values count as equal.
     */
    @Override
    public boolean equals(Object anotherObject) {
        return this.mId.equals(((FormRequest) anotherObject).getId());
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
