/*
 * Feeds a RecyclerView listing folders, files and an optional back entry, each row showing its id
 * as the title with either a folder or back icon, a file-type icon or a loaded image preview. The
 * list is filled either by reset, which builds folder rows from tags, or by appending, adding or
 * deleting Data items. Each bound row stores its position as a view tag, and the single click and
 * long-click handlers on the adapter read that tag to find which item to report to the listener.
 */
package team.uplink.app.ui.controller.adapters.misc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.Data;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.DataType;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.controller.activities.misc.DataActivity;

public class DataAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The only backing list. It is cleared and refilled in place, never replaced, so positions
     * tagged on rows always index into this one list.
     */
    private List<Data> mItems = new ArrayList<>();
    /**
     * May be null after removeListener, and then clicks are ignored and long clicks are not
     * consumed.
     */
    private DataActivity.OnClickedOnDataListener mOnClickListener;
    private final boolean mIsCustomLink;

    public DataAdapter(final DataActivity.OnClickedOnDataListener listener, boolean isCustomLink) {

        mOnClickListener = listener;
        mIsCustomLink = isCustomLink;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view =
                LayoutInflater.from(
                        parent.getContext()).inflate(R.layout.document_item, parent, false);
        return new DataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // bind data item
        DataViewHolder viewHolder = (DataViewHolder) holder;

        // The position tag is what onClick and onLongClick use to look the item up, so it must be
        // refreshed whenever rows shift.
        viewHolder.mItemView.setTag(position);
        viewHolder.mItemView.setOnClickListener(this);
        viewHolder.mItemView.setOnLongClickListener(this);

        viewHolder.mTitleTv.setText(mItems.get(position).getId());

        // An item with no type is treated as a file, and the item itself is changed, so later
        // binds and the listener see FILE as well.
        if(mItems.get(position).getType() == null) {
            mItems.get(position).setType(DataType.FILE);
        }

        // Each case sets the visibility of both the image and icon views and the background
        // colour, so a recycled row never keeps the look of a different row type.
        switch (mItems.get(position).getType()) {
            case FOLDER:
                viewHolder.mImageView.setVisibility(View.GONE);
                viewHolder.mIconView.setVisibility(View.VISIBLE);
                viewHolder.mIconView.setIcon(new IconicsDrawable(MyApplication.Companion.getContext())
                        .icon(FontAwesome.Icon.faw_folder)
                        .color(IconicsColor.colorRes(R.color.grey_dark)));
                viewHolder.mItemBg.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey_light));
                break;
            case FILE:
                setFileImage(viewHolder.mImageView, viewHolder.mIconView, mItems.get(position));
                viewHolder.mItemBg.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), android.R.color.transparent));
                break;
            case BACK:
                viewHolder.mImageView.setVisibility(View.GONE);
                viewHolder.mIconView.setVisibility(View.VISIBLE);
                viewHolder.mIconView.setIcon(new IconicsDrawable(MyApplication.Companion.getContext())
                        .icon(FontAwesome.Icon.faw_level_up_alt)
                        .color(IconicsColor.colorRes(R.color.grey_dark)));
                viewHolder.mItemBg.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey_light));
                break;
        }
    }

    /**
     * Image files get a preview loaded through Glide from a URL built from the item's id and tag
     * id. Every other type hides the image view and shows a coloured icon instead.
     */
    protected void setFileImage(final ImageView imageView, final IconicsImageView iconView, Data data) {

        // The file type is worked out from the id alone, so an id such as a name ending in a
        // document extension decides the icon.
        DataUtils.FileType type = DataUtils.getFileTypeFromId(data.getId());

        if(type == DataUtils.FileType.IMAGE) {
            iconView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            GlideApp.with(MyApplication.Companion.getContext())
                    .load(MediaUtils.getDataGlideUrl(data.getId(), data.getTagId()))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(imageView);
        } else {
            FontAwesome.Icon iconType;
            int color;

            // For example a WORD file gets the Word icon in doc_color, and any type not listed,
            // such as audio, falls to the plain file icon in grey_dark.
            switch (type) {
                case PDF:
                    iconType = FontAwesome.Icon.faw_file_pdf;
                    color = R.color.pdf_color;
                    break;
                case WORD:
                    iconType = FontAwesome.Icon.faw_file_word;
                    color = R.color.doc_color;
                    break;
                case PPT:
                    iconType = FontAwesome.Icon.faw_file_powerpoint;
                    color = R.color.ppt_color;
                    break;
                case EXCEL:
                    iconType = FontAwesome.Icon.faw_file_excel;
                    color = R.color.xls_color;
                    break;
                case VIDEO:
                    iconType = FontAwesome.Icon.faw_file_video;
                    color = R.color.black;
                    break;
                default:
                    iconType = FontAwesome.Icon.faw_file;
                    color = R.color.grey_dark;
                    break;
            }

            iconView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            iconView.setIcon(new IconicsDrawable(MyApplication.Companion.getContext())
                    .icon(iconType)
                    .color(IconicsColor.colorRes(color)));
        }
    }

    @Override
    public int getItemCount() {

        return mItems.size();
    }

    /**
     * Replaces the whole list with folder rows built from the given tags, each created with -1L
     * and the FOLDER type. With isFirstFolder true a BACK row is put first, so three tags give
     * four rows with the back row at position 0.
     */
    public void reset(List<Tag> items, boolean isFirstFolder) {

        List<Data> listData = new ArrayList<>();

        if(isFirstFolder) {
            listData.add(new Data("", "", -1L, DataType.BACK));
        }

        for(Tag tag: items) {
            listData.add(new Data(tag.getName(), tag.getId(), -1L, DataType.FOLDER));
        }

        // The old size is taken before clearing, so the removal notice covers every old row and
        // the insert notice covers every new one.
        int prevCount = mItems.size();
        mItems.clear();
        mItems.addAll(listData);
        notifyItemRangeRemoved(0, prevCount);
        notifyItemRangeInserted(0, mItems.size());
    }

    /**
     * Appends without sorting or checking for duplicates. For example with 3 rows present and 2
     * new items, the insert is reported at position 3 with a count of 2.
     */
    public void update(List<Data> items) {

        int previousSize = mItems.size();
        mItems.addAll(items);

        //  Notify that items were inserted
        notifyItemRangeInserted(previousSize, items.size());
    }

    /**
     * Clears every row and reports the whole old range as removed, leaving the adapter empty.
     */
    public void deleteItems() {

        int itemSize = mItems.size();
        mItems.clear();
        notifyItemRangeRemoved(0, itemSize);
    }

    /**
     * Adds the item and re-sorts the whole list by Data's natural order, so the new row can land
     * anywhere. All old rows are reported removed and all rows inserted, which also rebinds every
     * position tag.
     */
    public void addItem(Data item) {

        int itemSize = mItems.size();
        mItems.add(item);

        Collections.sort(mItems);

        notifyItemRangeRemoved(0, itemSize);
        notifyItemRangeInserted(0, mItems.size());
    }

    /**
     * Removes only the first row whose id equals itemId and does nothing when none matches.
     */
    public void deleteItem(String itemId) {

        for(int i = 0; i < mItems.size(); i++) {
            if(mItems.get(i).getId().equals(itemId)) {
                mItems.remove(i);
                notifyItemRemoved(i);
                // the rows below move up, so they are bound again with their new position tags
                notifyItemRangeChanged(i, mItems.size() - i);
                break;
            }
        }
    }

    public void removeListener() {

        mOnClickListener = null;
    }

    /**
     * Uses the position tag set during binding to pick the item passed to the listener.
     */
    @Override
    public void onClick(View v) {

        if(mOnClickListener != null) {
            final int position = (int) v.getTag();
            mOnClickListener.onClickedOnData(mItems.get(position));
        }
    }

    /**
     * Returns true only when a listener is attached, so without one the long press is left
     * unhandled.
     */
    @Override
    public boolean onLongClick(View v) {

        if(mOnClickListener != null) {
            final int position = (int) v.getTag();
            mOnClickListener.onLongClickedOnData(mItems.get(position));
            return true;
        }
        return false;
    }

    /**
     * Holds the views of one document_item row, looked up once when the holder is created.
     */
    public static class DataViewHolder extends RecyclerView.ViewHolder {

        TextView mTitleTv;
        View mItemView;
        View mItemBg;
        IconicsImageView mIconView;
        ImageView mImageView;

        DataViewHolder(View view) {

            super(view);

            mTitleTv = view.findViewById(R.id.title_tv);
            mItemView = view.findViewById(R.id.item);
            mItemBg =  view.findViewById(R.id.item_bg);
            mIconView = view.findViewById(R.id.icon_iv);
            mImageView = view.findViewById(R.id.image_iv);
        }
    }
}
