/*
 * Holds a weekly schedule: one Integer list per weekday, keyed in JSON by three-letter day names
 * through Gson, plus an activated flag. Besides the per-day getters and setters, getDayAt and
 * setDayAt choose a day by number, from 1 for Sunday to 7 for Saturday. This is the same numbering
 * as java.util.Calendar's DAY_OF_WEEK values, so callers can loop over the week by index. The
 * no-arg constructor leaves every list null and the flag false.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OfficeTimeIf {
    @SerializedName("Mon")
    private List<Integer> mMonday;

    @SerializedName("Tue")
    private List<Integer> mTuesday;

    @SerializedName("Wed")
    private List<Integer> mWednesday;

    @SerializedName("Thu")
    private List<Integer> mThursday;

    @SerializedName("Fri")
    private List<Integer> mFriday;

    @SerializedName("Sat")
    private List<Integer> mSaturday;

    @SerializedName("Sun")
    private List<Integer> mSunday;

    /**
     * Serialized under the key "activated". Nothing in this class checks the flag before it
     * returns a day's list.
     */
    @SerializedName("activated")
    private boolean mActivated;

    public OfficeTimeIf() {
    }

    public OfficeTimeIf(boolean activated, List<Integer> monday, List<Integer> tuesday, List<Integer> wednesday, List<Integer> thursday, List<Integer> friday, List<Integer> saturday, List<Integer> sunday) {
        mMonday     = monday;
        mTuesday    = tuesday;
        mWednesday  = wednesday;
        mThursday   = thursday;
        mFriday     = friday;
        mSaturday   = saturday;
        mSunday     = sunday;
        mActivated  = activated;
    }

    public boolean isActivated() {
        return mActivated;
    }

    public void setActivated(boolean activated) {
        mActivated = activated;
    }

    public List<Integer> getMonday() {
        return mMonday;
    }

    public void setMonday(List<Integer> monday) {
        mMonday = monday;
    }

    public List<Integer> getTuesday() {
        return mTuesday;
    }

    public void setTuesday(List<Integer> tuesday) {
        mTuesday = tuesday;
    }

    public List<Integer> getWednesday() {
        return mWednesday;
    }

    public void setWednesday(List<Integer> wednesday) {
        mWednesday = wednesday;
    }

    public List<Integer> getThursday() {
        return mThursday;
    }

    public void setThursday(List<Integer> thursday) {
        mThursday = thursday;
    }

    public List<Integer> getFriday() {
        return mFriday;
    }

    public void setFriday(List<Integer> friday) {
        mFriday = friday;
    }

    public List<Integer> getSaturday() {
        return mSaturday;
    }

    public void setSaturday(List<Integer> saturday) {
        mSaturday = saturday;
    }

    public List<Integer> getSunday() {
        return mSunday;
    }

    public void setSunday(List<Integer> sunday) {
        mSunday = sunday;
    }

    /**
     * Maps 1 to 7 onto Sunday to Saturday. For example, getDayAt(4) returns the Wednesday list.
     * Any other value, such as 0 or 8, falls to the default branch and returns Monday's list, so
     * an out-of-range day still yields data.
     */
    public List<Integer> getDayAt( final int day )
    {
        switch( day )
        {
            case 1:
                return getSunday();
            case 2:
                return getMonday();
            case 3:
                return getTuesday();
            case 4:
                return getWednesday();
            case 5:
                return getThursday();
            case 6:
                return getFriday();
            case 7:
                return getSaturday();
            default:
                return getMonday();
        }
    }

    /**
     * Uses the same numbering as getDayAt but has no default branch. A value outside 1 to 7
     * changes nothing, while the read side returns Monday for such a value. The list is stored as
     * the same reference it was given.
     */
    public void setDayAt( final int day, final List<Integer> times )
    {
        switch( day ) {
            case 1:
                setSunday(times);
                break;
            case 2:
                setMonday(times);
                break;
            case 3:
                setTuesday(times);
                break;
            case 4:
                setWednesday(times);
                break;
            case 5:
                setThursday(times);
                break;
            case 6:
                setFriday(times);
                break;
            case 7:
                setSaturday(times);
                break;
        }
    }
}
