/*
 * Shows a topic's media attachments in a RecyclerView, with one attachment_item layout per entry.
 * Images and videos get a thumbnail loaded by Glide from a URL built from the media source and the
 * topic, and videos also show an overlay icon. Files get a FontAwesome icon whose glyph and colour
 * depend on the file type read from the source. Taps and long taps go to the AttachmentListener.
 * The adapter stores the caller's list reference, so the item count and the bound data follow that
 * list.
 */
package team.uplink.app.ui.controller.adapters.news;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.objects.listener.AttachmentListener;

public class AttachmentsAdapter extends RecyclerView.Adapter<AttachmentsAdapter.AttachmentViewHolder> {

    public static final int COLUMNS_NUMBER = 3;

    /**
     * The one view type: getItemViewType returns it for every position, so the outer switch in
     * onBindViewHolder always takes this branch.
     */
    public static final int ITEM_TYPE_PHOTO = 101;

    private final List<BaseMedia> mMedia;
    private String mTopic;
    private final AttachmentListener mListener;

    /**
     * The topic is kept so that each thumbnail URL can be built from both the media source and the
     * topic.
     */
    public AttachmentsAdapter(String topic, List<BaseMedia> mediaList, AttachmentListener listener) {
        mTopic = topic;
        mMedia = mediaList;
        mListener = listener;
    }

    @Override
    public AttachmentsAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(MyApplication.Companion.getContext()).inflate(R.layout.attachment_item, parent, false);
        return new AttachmentsAdapter.AttachmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AttachmentsAdapter.AttachmentViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case ITEM_TYPE_PHOTO: {
                final BaseMedia media = mMedia.get(position);
                // The label is everything after the first dot of the source, so "report.pdf" shows
                // "pdf". If there is no dot, indexOf gives -1 and the whole source is shown.
                holder.mNameView.setText(media.getSrc().substring(media.getSrc().indexOf(".") + 1));
                // Each case sets the visibility of all three views because holders are recycled. A
                // holder last used for a file would otherwise keep its icon visible over a new
                // image.
                switch (media.getType()) {
                    case IMAGE: {
                        holder.mImageView.setVisibility(View.VISIBLE);
                        holder.mVideoIcon.setVisibility(View.GONE);
                        // Placeholder and error both use the same drawable, so a failed load looks
                        // the same as a pending one. The memory cache stays on and the disk cache
                        // strategy is chosen automatically.
                        holder.mIconView.setVisibility(View.GONE);
                        // Load image through Glide
                        GlideApp.with(MyApplication.Companion.getContext())
                                .load(MediaUtils.getNewsMediaGlideUrl(media.getSrc(), mTopic))
                                .error(R.drawable.uplink_image_placeholder)
                                .placeholder(R.drawable.uplink_image_placeholder)
                                .skipMemoryCache(false)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .dontAnimate()
                                .into(holder.mImageView);
                        break;
                    }
                    // A video uses the same thumbnail load as an image, with the video overlay
                    // icon made visible on top of it.
                    case VIDEO: {
                        holder.mImageView.setVisibility(View.VISIBLE);
                        holder.mVideoIcon.setVisibility(View.VISIBLE);
                        holder.mIconView.setVisibility(View.GONE);
                        // Load image through Glide
                        GlideApp.with(MyApplication.Companion.getContext())
                                .load(MediaUtils.getNewsMediaGlideUrl(media.getSrc(), mTopic))
                                .error(R.drawable.uplink_image_placeholder)
                                .placeholder(R.drawable.uplink_image_placeholder)
                                .skipMemoryCache(false)
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .dontAnimate()
                                .into(holder.mImageView);
                        break;
                    }
                    // Files skip Glide entirely: the thumbnail view is hidden and a vector icon is
                    // drawn instead.
                    case FILE: {
                        holder.mVideoIcon.setVisibility(View.GONE);
                        holder.mImageView.setVisibility(View.GONE);
                        holder.mIconView.setVisibility(View.VISIBLE);
                        setFileImage(holder.mIconView, media);
                        break;
                    }
                }
                // Listeners are set on every bind so that a recycled holder reports the media it
                // currently shows, not an earlier item. The long-click result comes from the
                // listener and decides whether the event is consumed.
                holder.itemView.setOnClickListener(view -> onItemClicked(media));
                holder.itemView.setOnLongClickListener(view -> mListener.onAttachmentLongClicked(media));
            }
        }
    }

    private void onItemClicked(BaseMedia media) {
        mListener.onAttachmentClicked(media);
    }

    public List<BaseMedia> getItems() {
        return mMedia;
    }

    @Override
    public int getItemCount() {
        // The count is read from the shared list on each call, so it reflects any changes the
        // caller has made to that list.
        return getItems().size();
    }

    // Sets icon in Post attachment according to it's file type
    protected void setFileImage(IconicsImageView view, BaseMedia file) {
        FontAwesome.Icon icon;
        int colorRes;
        // The type comes from the source string through DataUtils. Any type without a case here,
        // such as an unknown one, falls to the default grey generic file icon.
        switch (DataUtils.getFileTypeFromId(file.getSrc())) {
            case PDF: {
                icon = FontAwesome.Icon.faw_file_pdf;
                colorRes = R.color.pdf_color;
                break;
            }
            case WORD: {
                icon = FontAwesome.Icon.faw_file_word;
                colorRes = R.color.doc_color;
                break;
            }
            case PPT: {
                icon = FontAwesome.Icon.faw_file_powerpoint;
                colorRes = R.color.ppt_color;
                break;
            }
            case EXCEL: {
                icon = FontAwesome.Icon.faw_file_excel;
                colorRes = R.color.xls_color;
                break;
            }
            case VIDEO: {
                icon = FontAwesome.Icon.faw_file_video;
                colorRes = R.color.black;
                break;
            }
            default: {
                icon = FontAwesome.Icon.faw_file;
                colorRes = R.color.grey_dark;
            }
        }

        // The colour resource is resolved by Iconics, so this code never needs to look up the
        // actual colour value itself.
        view.setIcon(new IconicsDrawable(MyApplication.Companion.getContext())
                .icon(icon)
                .color(IconicsColor.colorRes(colorRes))
        );
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_TYPE_PHOTO;
    }

    public static class AttachmentViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImageView;
        private ImageView mVideoIcon;
        private IconicsImageView mIconView;
        private TextView mNameView;

        public AttachmentViewHolder(View itemView) {
            super(itemView);

            // The child views are looked up once when the holder is created, so later binds reuse
            // these references instead of searching the layout again.
            mImageView = (ImageView) itemView.findViewById(R.id.iv_photo);
            mVideoIcon = (ImageView) itemView.findViewById(R.id.video_icon);
            mIconView = (IconicsImageView) itemView.findViewById(R.id.icon_iv);
            mNameView = (TextView) itemView.findViewById(R.id.name_tv);
        }
    }

}
