/*
 * Groups a chat message's reactions into three lists of user ID strings, one per reaction kind,
 * mapped to short JSON keys. getReactions picks the list for a ReactionType, and getCount totals
 * all three.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.enums.ReactionType;

public class ChatReactions {
    @SerializedName("l")
    private List<String> mLoveReactions;
    
    
    @SerializedName("t")
    private List<String> mThumbReactions;
    
    
    @SerializedName("c")
    private List<String> mCheckReactions;
    
    
    public ChatReactions(List<String> loveReactions, List<String> thumbReactions, List<String> checkReactions) {
        mLoveReactions = loveReactions;
        mThumbReactions = thumbReactions;
        mCheckReactions = checkReactions;
    }
    
    
    public List<String> getLoveReactions() {
        return mLoveReactions;
    }
    
    
    public void setLoveReactions(List<String> reactions) {
        mLoveReactions = reactions;
    }
    
    
    public List<String> getThumbReactions() {
        return mThumbReactions;
    }
    
    
    public void setThumbReactions(List<String> reactions) {
        mThumbReactions = reactions;
    }
    
    
    public List<String> getCheckReactions() {
        return mCheckReactions;
    }
    
    
    public void setCheckReactions(List<String> reactions) {
        mCheckReactions = reactions;
    }
    
    
    /**
     * Method to get the reactions list for the passed type
     *
     * @param type The reaction type
     * @return List with user ID strings
     */
    public List<String> getReactions(ReactionType type) {
        // Returns the stored list itself, so adding to or removing from the result changes this
        // object. Only the fallback branch hands back a fresh list, and that list is not kept.
        switch (type) {
            case LOVE:
                return getLoveReactions();
            case THUMB:
                return getThumbReactions();
            case CHECK:
                return getCheckReactions();
            default:
                return new ArrayList<>();
        }
    }
    
    
    /**
     * Sums the three list sizes, so a user present in two lists counts twice. For example, 2 love,
     * 1 thumb and 0 check reactions give 3.
     */
    public int getCount() {
        return mLoveReactions.size() + mThumbReactions.size() + mCheckReactions.size();
    }
}
