/*
 * Shows a strip of thumbnails for media about to be sent and marks one of them, the current
 * position, with a border. Images and videos get a Glide-loaded preview, with a video badge for
 * videos, and files get a coloured type icon and their file name. Tapping a thumbnail moves the
 * border there and reports the new position to the listener. Moving the border notifies every row
 * with a payload, so rows take a light rebind that only toggles the border and refreshes the
 * position tag.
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

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.MediaRequestData;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.ui.objects.listener.ThumbnailListener;

public class ThumbnailsAdapter extends RecyclerView.Adapter<ThumbnailsAdapter.ThumbnailViewHolder> {

    /**
     * The only view type this adapter ever returns, so the type check in onBindViewHolder always
     * passes.
     */
    public static final int ITEM_TYPE_PHOTO = 101;

    /**
     * Starts at the first item; setPosition keeps it below the item count but can set it to -1
     * when the list is empty.
     */
    private int mCurrentPosition = 0;
    /**
     * The caller's list is kept as given, so its current size is what getItemCount and position
     * clamping read.
     */
    private final List<MediaRequestData> mItems;
    private final ThumbnailListener mListener;

    public ThumbnailsAdapter(final List<MediaRequestData> items, final ThumbnailListener listener) {
        mItems = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;

        view = (LayoutInflater.from(MyApplication.Companion.getContext())).inflate(R.layout.thumbnail_item, parent, false);

        return new ThumbnailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position, @NonNull List<Object> payloads) {

        // A bind with no payload does the full bind. Any payload, such as the change_border sent
        // by setPosition, only updates the border and the tag, leaving the image and icon as they
        // are.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            if (position == mCurrentPosition) {
                holder.mBorderView.setVisibility(View.VISIBLE);
            } else {
                holder.mBorderView.setVisibility(View.GONE);
            }

            // The tag is refreshed here too because after a removal the rows shift and the click
            // handler reads its position from this tag.
            holder.itemView.setTag(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {

        if (getItemViewType(position) == ITEM_TYPE_PHOTO) {

            MediaRequestData data = mItems.get(position);

            switch (data.getType()) {
                case IMAGE:
                    holder.mImageView.setVisibility(View.VISIBLE);
                    holder.mVideoIcon.setVisibility(View.GONE);
                    holder.mIconView.setVisibility(View.GONE);
                    holder.mTitleTv.setVisibility(View.GONE);

                    GlideApp.with(MyApplication.Companion.getContext())
                            .load(data.getFilePath())
                            .error(R.drawable.uplink_image_placeholder)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .dontAnimate()
                            .into(holder.mImageView);
                    break;
                case VIDEO:
                    holder.mImageView.setVisibility(View.VISIBLE);
                    holder.mVideoIcon.setVisibility(View.VISIBLE);
                    holder.mIconView.setVisibility(View.GONE);
                    holder.mTitleTv.setVisibility(View.GONE);

                    GlideApp.with(MyApplication.Companion.getContext())
                            .load(data.getFilePath())
                            .error(R.drawable.uplink_image_placeholder)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .dontAnimate()
                            .into(holder.mImageView);
                    break;
                case FILE:
                    holder.mVideoIcon.setVisibility(View.GONE);
                    holder.mImageView.setVisibility(View.VISIBLE);
                    // A pending or finished Glide load is cleared first so a recycled row does not
                    // go on to show an earlier photo behind the file icon.
                    GlideApp.with(MyApplication.Companion.getContext()).clear(holder.mImageView);
                    holder.mImageView.setImageDrawable(null);
                    holder.mImageView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.white));
                    holder.mIconView.setVisibility(View.VISIBLE);
                    holder.mTitleTv.setVisibility(View.VISIBLE);
                    holder.mTitleTv.setText(data.getFilename());
                    setFileImage(holder.mIconView, data);
                    break;
            }

            holder.itemView.setTag(position);
            // The click reads the tag, not the bound position, so it follows the latest partial
            // rebind; setPosition clamps it before the listener sees it.
            holder.itemView.setOnClickListener((v) -> {
                setPosition((int) v.getTag());
                mListener.onThumbnailClicked(mCurrentPosition);
            });

            if (position == mCurrentPosition) {
                holder.mBorderView.setVisibility(View.VISIBLE);
            } else {
                holder.mBorderView.setVisibility(View.GONE);
            }
        }
    }

    public List<MediaRequestData> getItems() {
        return mItems;
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    /**
     * The icon is chosen from the MIME type. Image, audio and video files keep the default black
     * colour, while anything unrecognised gets the plain file icon in grey_dark.
     */
    protected void setFileImage(final IconicsImageView iconView, MediaRequestData mediaData) {

        DataUtils.FileType type = DataUtils.getFileTypeFromMimeType(mediaData.getMimeType());

        FontAwesome.Icon iconType;
        int color = R.color.black;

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
            case IMAGE:
                iconType = FontAwesome.Icon.faw_file_image;
                break;
            case AUDIO:
                iconType = FontAwesome.Icon.faw_file_audio;
                break;
            case VIDEO:
                iconType = FontAwesome.Icon.faw_file_video;
                break;
            default:
                iconType = FontAwesome.Icon.faw_file;
                color = R.color.grey_dark;
                break;
        }

        iconView.setIcon(new IconicsDrawable(MyApplication.Companion.getContext())
                .icon(iconType)
                .color(IconicsColor.colorRes(color)));
    }

    /**
     * Clamps positions past the end to the last item, for example 3 with three items becomes 2,
     * and then sends the border payload to every row.
     */
    public void setPosition(int position) {

        mCurrentPosition = (position >= getItemCount() ? getItemCount() - 1 : position);
        notifyItemRangeChanged(0, getItemCount(), "change_border");
    }

    /**
     * The removal is reported first, and then the border moves to pos, so the item that slid into
     * that slot becomes current; if pos was past the new end the last item is chosen instead.
     */
    public void deleteItemAt(int pos) {
        notifyItemRemoved(pos);
        setPosition(pos);
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_TYPE_PHOTO;
    }

    public static class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImageView;
        private ImageView mVideoIcon;
        private IconicsImageView mIconView;
        private View mBorderView;
        private TextView mTitleTv;

        public ThumbnailViewHolder(@NonNull View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.iv_photo);
            mVideoIcon = itemView.findViewById(R.id.video_icon);
            mIconView = itemView.findViewById(R.id.icon_iv);
            mBorderView = itemView.findViewById(R.id.border);
            mTitleTv = itemView.findViewById(R.id.title_tv);

        }
    }
}
