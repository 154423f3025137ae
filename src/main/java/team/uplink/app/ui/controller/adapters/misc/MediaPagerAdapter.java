/*
 * Supplies one page per CommMessage to a fragment pager: video messages get a VideoFragment and
 * every other type a PhotoFragment, each built from the message id. Messages can be added at
 * either end of the list, and every change rebuilds all pages.
 */
package team.uplink.app.ui.controller.adapters.misc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.fragments.misc.PhotoFragment;
import team.uplink.app.ui.controller.fragments.misc.VideoFragment;

public class MediaPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * This is the caller's list itself, so additions made here are visible to the caller and the
     * other way round.
     */
    private List<CommMessage> mMessages;

    // constructors
    public MediaPagerAdapter(FragmentManager fm, List<CommMessage> messages) {
        super(fm);
        mMessages = messages;
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    /**
     * Returning POSITION_NONE makes the pager drop and recreate every page after
     * notifyDataSetChanged. This is needed because adding at the start moves every existing
     * message to a new position.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {

        // IMAGE and any type other than VIDEO both give a PhotoFragment.
        switch (mMessages.get(position).getType()) {
            case IMAGE:
                return PhotoFragment.newInstance(mMessages.get(position).getId());
            case VIDEO:
                return VideoFragment.newInstance(mMessages.get(position).getId());
            default:
                return PhotoFragment.newInstance(mMessages.get(position).getId());
        }

    }

    /**
     * Returns null for a position outside the list, including when the list is empty.
     */
    public String getMessageIdAt(int position) {
        if(position >= 0 && mMessages.size() > 0 && position < mMessages.size()) {
            return mMessages.get(position).getId();
        }
        return null;
    }

    public MessageType getItemType(int position) {
        return mMessages.get(position).getType();
    }

    /**
     * With isStart true the message becomes position 0 and every existing one moves up by one; a
     * null message changes nothing and sends no notification.
     */
    public void addMessage(CommMessage message, boolean isStart) {

        if (message != null) {
            if (isStart) {
                mMessages.add(0, message);
            } else {
                mMessages.add(message);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * A null or empty list is ignored. Otherwise the whole batch keeps its order and is put either
     * before the first message or after the last.
     */
    public void addMessages(List<CommMessage> messages, boolean isStart) {

        if (messages != null && messages.size() > 0) {
            if (isStart) {
                mMessages.addAll(0, messages);
            } else {
                mMessages.addAll(messages);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Both end accessors assume a non-empty list; on an empty one List.get throws
     * IndexOutOfBoundsException.
     */
    public CommMessage geLastItem() {
        return mMessages.get(mMessages.size()-1);
    }

    public CommMessage getFirstItem() {
        return mMessages.get(0);
    }
}
