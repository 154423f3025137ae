/*
 * Describes one field of a form: its name, position, type, whether it is required or may repeat,
 * and nested lists of further FormValue objects, so a field can hold a tree of child fields. Gson
 * maps each member to a short JSON key. Fields sort by position, and two fields count as equal
 * when both name and type match.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.enums.FormValueType;

public class FormValue implements Comparable<FormValue> {
    @SerializedName("n")
    private String mName;
    @SerializedName("p")
    private int mPosition;
    @SerializedName("t")
    private FormValueType mType;
    @SerializedName("r")
    private boolean mRequired;
    @SerializedName("m")
    private boolean mMultiple;
    /**
     * These three lists (v, d, mo) make the type recursive: each entry is itself a full FormValue
     * with its own nested lists.
     */
    @SerializedName("v")
    private List<FormValue> mMultipleValues;
    @SerializedName("d")
    private List<FormValue> mDependents;
    @SerializedName("do")
    private int mDependencyOption;
    @SerializedName("mo")
    private List<FormValue> mMultiOptions;

    public FormValue(String name, int position, FormValueType type, boolean required, boolean multiple, List<FormValue> multipleValues, List<FormValue> dependents, int dependencyOption, List<FormValue> multioptions ) {
        mName = name;
        mPosition = position;
        mType = type;
        mRequired = required;
        mMultiple = multiple;
        mMultipleValues = multipleValues;
        mDependents = dependents;
        mDependencyOption = dependencyOption;
        mMultiOptions = multioptions;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public FormValueType getType() {
        return mType;
    }

    public void setType(FormValueType type) {
        mType = type;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        mRequired = required;
    }

    public boolean isMultiple() {
        return mMultiple;
    }

    public void setMultiple(boolean multiple) {
        mMultiple = multiple;
    }

    public List<FormValue> getMultipleValues() {
        return mMultipleValues;
    }

    public void setMultipleValues(List<FormValue> multipleValues) {
        mMultipleValues = multipleValues;
    }

    public List<FormValue> getDependents() {
        return mDependents;
    }

    public void setDependents(List<FormValue> dependents) {
        mDependents = dependents;
    }

    public int getDependencyOption() {
        return mDependencyOption;
    }

    public void setDependencyOption(int dependencyOption) {
        mDependencyOption = dependencyOption;
    }

    public List<FormValue> getMultiOptions() {
        return mMultiOptions;
    }

    public void setMultiOptions(List<FormValue> multiOptions) {
        mMultiOptions = multiOptions;
    }

    /**
     * Sorts ascending by position by subtracting; positions 2 and 5 give -3, so the field at 2
     * comes first, and equal positions return 0.
     */
    @Override
    public int compareTo(FormValue another) {
        return mPosition - another.getPosition();
    }

    /**
     * Equality needs both the name and the type to match, so fields sharing a name but differing
     * in type stay distinct.
     */
    @Override
    public boolean equals(Object anotherObject) {
        return this.mName.equals(((FormValue) anotherObject).getName())
                && mType.equals(((FormValue) anotherObject).getType());
    }

    /**
     * Hashes the name joined with the type's getValue() result, so two values that are equal under
     * equals build the same text and therefore the same hash.
     */
    @Override
    public int hashCode() {
        return (mName + mType.getValue()).hashCode();
    }
}
