/*
 * Keeps an active flag plus two parallel arrays of from and to strings, each with 8 slots. Entries
 * are read and written by index.
 */
package team.uplink.app.model.objects;

/**
 * Model object class for an {@link OfficeTime} object.
 */
@SuppressWarnings("unused")
public class OfficeTime {
    private boolean mActive;

    private String[] mFrom;

    private String[] mTo;

    public OfficeTime() {
        // Both arrays are fixed at length 8 and start filled with null. Indexes must be 0 to 7, or
        // the accessors throw ArrayIndexOutOfBoundsException.
        mFrom = new String[8];
        mTo = new String[8];
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public String getFromAt(int index) {
        return mFrom[index];
    }

    public void setFromAt(int index, String from) {
        this.mFrom[index] = from;
    }

    public String getToAt(int index) {
        return mTo[index];
    }

    public void setToAt(int index, String to) {
        this.mTo[index] = to;
    }
}
