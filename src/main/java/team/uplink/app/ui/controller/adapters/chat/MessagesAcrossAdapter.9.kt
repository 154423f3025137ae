/*
 * Defines the view holders a chat message list uses; each looks up its child views by resource id
 * once, in its constructor, so binding code can reach them as fields instead of searching the view
 * tree on every bind. Media holders inherit a progress bar, a download area and a caption from
 * MediaViewHolder, and each subclass adds its own image, card and time views. Holders for the
 * user's own messages use right-side ids and keep a status indicator, while holders for others'
 * messages use left-side ids and supply the header view. Audio, header and admin-text rows stand
 * outside that pairing.
 */
package team.uplink.app.ui.controller.adapters.chat

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.iconics.view.IconicsImageView
import com.rygelouv.audiosensei.player.AudioSenseiPlayerView
import team.uplink.app.R
import team.uplink.app.ui.objects.views.EmojiPaddingLastLineTextView

/**
 * Only nested holder classes are declared here, and none of them binds data, so values are set on
 * their fields from outside.
 */
open class MessagesAcrossAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnLongClickListener {

    /**
     * Every layout given to any media holder must contain progressbar, download_layout,
     * download_iv and text_tv, because this init block runs before each subclass's own lookups.
     */
    open class MediaViewHolder(v: View) : BaseViewHolder(v) {
        @JvmField
        val mProgressBar: ProgressBar
        @JvmField
        val mDownloadView: View
        @JvmField
        val mDownloadIv: ImageView
        val mCaptionTv: EmojiPaddingLastLineTextView

        init {
            mProgressBar = v.findViewById(R.id.progressbar)
            mDownloadView = v.findViewById(R.id.download_layout)
            mDownloadIv = v.findViewById(R.id.download_iv)
            mCaptionTv = v.findViewById(R.id.text_tv)
        }
    }

    /**
     * Own image message: all lookups use image_right ids, so its layout must provide each of them.
     */
    class ImageSelfViewHolder(v: View) : MediaViewHolder(v) {
        @JvmField
        val mImageView: ImageView
        @JvmField
        val mCardView: View
        @JvmField
        val mStatusIndicatorIv: ImageView
        @JvmField
        val mImageLayout: View

        init {
            mImageLayout = v.findViewById(R.id.image_right_iv_layout)
            mImageView = v.findViewById(R.id.image_right_iv)
            mCardView = v.findViewById(R.id.image_right_card)
            // mTimeTv belongs to BaseViewHolder and is assigned here, letting each subclass pick
            // the id that matches its own layout.
            mTimeTv = v.findViewById(R.id.image_right_time_tv)
            mStatusIndicatorIv = v.findViewById(R.id.image_right_indicator_iv)
        }
    }

    class ImageOtherViewHolder(v: View) : MediaViewHolder(v) {
        @JvmField
        val mImageView: ImageView
        @JvmField
        val mCardView: View
        /**
         * Overrides the base header property with header_rl, which only holders for others'
         * messages look up.
         */
        override val mMessageHeaderView: View
        @JvmField
        val mImageLayout: View

        init {
            mTimeTv = v.findViewById(R.id.image_left_time_tv)
            mImageLayout = v.findViewById(R.id.image_left_iv_layout)
            mImageView = v.findViewById(R.id.image_left_iv)
            mCardView = v.findViewById(R.id.image_left_card)
            mMessageHeaderView = v.findViewById(R.id.header_rl)
        }
    }

    /**
     * Same shape as ImageSelfViewHolder, with video_right ids instead of image_right.
     */
    class VideoSelfViewHolder(v: View) : MediaViewHolder(v) {
        @JvmField
        val mImageView: ImageView
        @JvmField
        val mCardView: View
        @JvmField
        val mStatusIndicatorIv: ImageView
        @JvmField
        val mImageLayout: View

        init {
            mImageLayout = v.findViewById(R.id.video_right_iv_layout)
            mImageView = v.findViewById(R.id.video_right_iv)
            mCardView = v.findViewById(R.id.video_right_card)
            mTimeTv = v.findViewById(R.id.video_right_time_tv)
            mStatusIndicatorIv = v.findViewById(R.id.video_right_indicator_iv)
        }
    }

    /**
     * Same shape as ImageOtherViewHolder, with video_left ids instead of image_left.
     */
    class VideoOtherViewHolder(v: View) : MediaViewHolder(v) {
        @JvmField
        val mImageView: ImageView
        @JvmField
        val mCardView: View
        override val mMessageHeaderView: View
        @JvmField
        val mImageLayout: View

        init {
            mTimeTv = v.findViewById(R.id.video_left_time_tv)
            mImageLayout = v.findViewById(R.id.video_left_iv_layout)
            mImageView = v.findViewById(R.id.video_left_iv)
            mCardView = v.findViewById(R.id.video_left_card)
            mMessageHeaderView = v.findViewById(R.id.header_rl)
        }
    }

    /**
     * Unlike the image and video holders, the icon is an IconicsImageView and a separate text view
     * sits beside it.
     */
    class FileSelfViewHolder(v: View) : MediaViewHolder(v) {
        @JvmField
        val mImageView: IconicsImageView
        @JvmField
        val mTextTv: TextView
        @JvmField
        val mCardView: View
        @JvmField
        val mStatusIndicatorIv: ImageView
        @JvmField
        val mImageLayout: View

        init {
            mImageLayout = v.findViewById(R.id.file_right_iv_layout)
            mImageView = v.findViewById(R.id.file_right_iv)
            mTextTv = v.findViewById(R.id.file_right_tv)
            mCardView = v.findViewById(R.id.file_right_card)
            mTimeTv = v.findViewById(R.id.file_right_time_tv)
            mStatusIndicatorIv = v.findViewById(R.id.file_right_indicator_iv)
        }
    }

    /**
     * Left-side counterpart of FileSelfViewHolder, adding the header view in place of the status
     * indicator.
     */
    class FileOtherViewHolder(v: View) : MediaViewHolder(v) {
        @JvmField
        val mImageView: IconicsImageView
        @JvmField
        val mTextTv: TextView
        @JvmField
        val mCardView: View
        override val mMessageHeaderView: View
        @JvmField
        val mImageLayout: View

        init {
            mTimeTv = v.findViewById(R.id.file_left_time_tv)
            mImageLayout = v.findViewById(R.id.file_left_iv_layout)
            mImageView = v.findViewById(R.id.file_left_iv)
            mTextTv = v.findViewById(R.id.file_left_tv)
            mCardView = v.findViewById(R.id.file_left_card)
            mMessageHeaderView = v.findViewById(R.id.header_rl)
        }
    }

    /**
     * Sent and received audio share this one holder, so its ids carry no left or right prefix.
     */
    class AudioViewHolder(v: View) : MediaViewHolder(v) {
        @JvmField
        val mCardView: View
        @JvmField
        val mStatusIndicatorIv: ImageView
        @JvmField
        val mAudioView: AudioSenseiPlayerView
        /**
         * text_tv is the id MediaViewHolder already used for mCaptionTv, so in this holder mTextTv
         * and mCaptionTv point at the same view.
         */
        val mTextTv: TextView
        val mImageIv: View
        val mMenuIv: View

        init {
            mCardView = v.findViewById(R.id.card)
            mTimeTv = v.findViewById(R.id.time_tv)
            mStatusIndicatorIv = v.findViewById(R.id.indicator_iv)
            mAudioView = v.findViewById(R.id.audio_view)
            mTextTv = v.findViewById(R.id.text_tv)
            mImageIv = v.findViewById(R.id.image_iv)
            mMenuIv = v.findViewById(R.id.menu_iv)
        }
    }

    /**
     * mView is kept as a property, so callers can reach the whole row as well as its text.
     */
    class HeaderViewHolder(val mView: View) : BaseViewHolder(mView) {
        val mMessageTv: TextView

        init {
            mMessageTv = mView.findViewById(R.id.messenger_header_tv)
        }
    }

    /**
     * Holds only a card and a text view, with no time, header or media fields of its own.
     */
    class TextAdminViewHolder(val mView: View) : BaseViewHolder(mView) {
        val mCardView: View
        @JvmField
        val mMessageTv: TextView

        init {
            mCardView = mView.findViewById(R.id.card_view)
            mMessageTv = mView.findViewById(R.id.messenger_admin_tv)
        }
    }
}
