/*
 * Builds the pages of a preview pager for media about to be sent, creating one fragment per
 * MediaRequestData up front: photo, video or file, with any other type shown as a photo. Pages can
 * be deleted one at a time or the whole set rebuilt from a new list. Because getItemPosition
 * returns POSITION_NONE, every change makes the pager discard its current pages and ask getItem
 * again.
 */
package team.uplink.app.ui.controller.adapters.misc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.MediaRequestData;
import team.uplink.app.ui.controller.fragments.misc.SendFileFragment;
import team.uplink.app.ui.controller.fragments.misc.SendPhotoFragment;
import team.uplink.app.ui.controller.fragments.misc.SendVideoFragment;

public class SendMediaPagerAdapter extends FragmentStatePagerAdapter {

    private long baseId = 0;
    /**
     * Fragments are created once, here and in updateItems, and getItem hands back these same
     * instances instead of creating new ones.
     */
    private List<Fragment> mFragments = new ArrayList<>();

    // constructors
    public SendMediaPagerAdapter(FragmentManager fm, List<MediaRequestData> items) {
        super(fm);
        // File pages also get the MIME type and file name, while photo and video pages get only
        // the file path.
        for(MediaRequestData data : items) {
            switch (data.getType()) {
                case IMAGE:
                    mFragments.add(SendPhotoFragment.newInstance(data.getFilePath()));
                    break;
                case VIDEO:
                    mFragments.add(SendVideoFragment.newInstance(data.getFilePath()));
                    break;
                case FILE:
                    mFragments.add(SendFileFragment.newInstance(data.getFilePath(),
                            data.getMimeType(),
                            data.getFilename()));
                    break;
                default:
                    mFragments.add(SendPhotoFragment.newInstance(data.getFilePath()));
                    break;
            }
        }
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    /**
     * Positions after the removed one shift down by one, for example deleting position 1 of 3
     * makes the old page 2 the new page 1.
     */
    public void deleteItemAt(int position) {
        mFragments.remove(position);
        notifyDataSetChanged();
    }

    public void updateItems(List<MediaRequestData> items) {
        // A new list replaces the old one, so none of the earlier fragments are reused; the type
        // switch below must match the constructor's.
        mFragments = new ArrayList<>();
        for(MediaRequestData data : items) {
            switch (data.getType()) {
                case IMAGE:
                    mFragments.add(SendPhotoFragment.newInstance(data.getFilePath()));
                    break;
                case VIDEO:
                    mFragments.add(SendVideoFragment.newInstance(data.getFilePath()));
                    break;
                case FILE:
                    mFragments.add(SendFileFragment.newInstance(data.getFilePath(),
                            data.getMimeType(),
                            data.getFilename()));
                    break;
                default:
                    mFragments.add(SendPhotoFragment.newInstance(data.getFilePath()));
                    break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Without this the pager would keep showing fragments for positions whose content changed
     * after a delete or update.
     */
    @Override
    public int getItemPosition(Object object)   {
        return POSITION_NONE;
    }
}
