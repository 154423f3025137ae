/*
 * Supplies one AttachmentFragment per attachment of a single News item to a fragment pager. Each
 * page is built from the news topic plus that attachment's source and media type, and the flag
 * given at construction is passed unchanged to every page.
 */
package team.uplink.app.ui.controller.adapters.misc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.ui.controller.fragments.misc.AttachmentFragment;

public class AttachmentsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The news item is read again on every call, so the page count and contents follow its current
     * attachment list.
     */
    private News mNews;
    private boolean mIsNormalItem;

    // constructors
    public AttachmentsPagerAdapter(FragmentManager fm, News messages, boolean isNormalItem) {
        super(fm);
        mNews = messages;
        mIsNormalItem = isNormalItem;
    }

    @Override
    public int getCount() {
        return mNews.getAttachments().size();
    }

    @Override
    public Fragment getItem(int position) {
        // The stored attachment type is passed through MediaType.getValue before it reaches the
        // fragment, while getItemType below returns the stored type as it is.
        return AttachmentFragment.newInstance(
                mNews.getTopic(),
                mNews.getAttachments().get(position).getSrc(),
                MediaType.getValue(mNews.getAttachments().get(position).getType()),
                mIsNormalItem);

    }

    /**
     * Returns null for any position outside the attachment list, including when the list is empty;
     * getItemType has no such check and relies on the caller passing a valid index.
     */
    public String getMessageSrcAt(int position) {
        if(position >= 0 && mNews.getAttachments().size() > 0 && position < mNews.getAttachments().size()) {
            return mNews.getAttachments().get(position).getSrc();
        }
        return null;
    }

    public MediaType getItemType(int position) {
        return mNews.getAttachments().get(position).getType();
    }
}
