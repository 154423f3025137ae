/*
 * Binds chat message data onto RecyclerView rows: date section headers, time of day, delivery
 * ticks, and the download or upload state of media messages. The helpers read rows from mMessages
 * by position. The media retry methods load the message from the database by id, change the status
 * of the matching list entry, and notify that row so it redraws before the transfer is handed to
 * MediaManager. The nested view holders look up their child views once, when constructed; each
 * concrete holder assigns mTimeTv in its init block because the time view's id differs between
 * right-side and left-side layouts.
 */
package team.uplink.app.ui.controller.adapters.chat

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import team.uplink.app.MyApplication
import team.uplink.app.R
import team.uplink.app.model.helper.DateHelper
import team.uplink.app.model.manager.MediaManager
import team.uplink.app.model.manager.db.DbChatsManager
import team.uplink.app.mqtt.helper.MessageBroadcaster
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus
import team.uplink.app.mqtt.objects.enums.MessageStatus
import team.uplink.app.mqtt.objects.enums.MessageType
import team.uplink.app.mqtt.objects.messages.communication.CommMessage
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage
import team.uplink.app.ui.objects.PkMovementMethod
import team.uplink.app.ui.objects.views.EmojiPaddingLastLineTextView

open class MessagesAcrossAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnLongClickListener {

    /**
     * Both the list and its entries are nullable, but every method force-unwraps them, so any
     * entry reached by position or id lookup must be non-null or a NullPointerException is thrown.
     */
    private val mMessages: List<CommMessage?>?

    // The date section is only shown when the following message falls on a different day
    private fun setSectionView(holder: BaseViewHolder, position: Int) {
        // A timestamp of zero or less hides the header. The last row has no next message, so with
        // a positive timestamp it always shows its date.
        if (mMessages!![position]!!.timestamp > 0) {
            // The position < size - 1 check guards the position + 1 lookup against going past the
            // end of the list.
            if (position < mMessages.size - 1 && DateHelper.isSameDate(mMessages[position]!!.timestamp, mMessages[position + 1]!!.timestamp)) {
                holder.mSectionTv.visibility = View.GONE
            } else {
                holder.mSectionTv.visibility = View.VISIBLE
                holder.mSectionTv.text = DateHelper.getRelativeDateString(mMessages[position]!!.timestamp)
            }
        } else {
            holder.mSectionTv.visibility = View.GONE
        }
    }

    fun setTime(timeTv: TextView, timestamp: Long) {
        // Only the time of day is written here; the day itself comes from the section header set
        // by setSectionView.
        val time = DateHelper.getTimeOnlyFormattedFromMicros(timestamp)
        timeTv.setText(time)
    }

    protected fun setStatusIndicator(msg: CommMessage?, iv: ImageView) {
        // A recycled holder keeps its old image for any status or type that no branch handles,
        // because those branches assign nothing. FAILED and DELETED get a transparent drawable
        // instead of being hidden, so the indicator keeps its space.
        when (msg!!.status) {
            MessageStatus.FAILED, MessageStatus.DELETED -> {
                val color = ContextCompat.getColor(MyApplication.context!!, android.R.color.transparent)
                iv.setImageDrawable(ColorDrawable(color))
            }
            MessageStatus.SENT -> {
                when (msg.type) {
                    MessageType.VOICE_CALL -> iv.setImageResource(R.drawable.ic_done)
                    // Media and audio rows use the white icon variants; all other unlisted types
                    // fall through to the empty else.
                    MessageType.MEDIA, MessageType.AUDIO -> iv.setImageResource(R.drawable.ic_done_white)
                    MessageType.FEED -> iv.setImageResource(R.drawable.ic_done)
                    else -> {}
                }
            }
            MessageStatus.DELIVERED -> {
                when (msg.type) {
                    MessageType.VOICE_CALL -> iv.setImageResource(R.drawable.ic_done_all)
                    MessageType.MEDIA, MessageType.AUDIO -> iv.setImageResource(R.drawable.ic_done_all_white)
                    MessageType.FEED -> iv.setImageResource(R.drawable.ic_done_all)
                    else -> {}
                }
            }
            else -> {}
        }
    }

    /**
     * Both arguments are View visibility constants passed through unchanged, for example VISIBLE
     * for the progress bar and GONE for the download icon while a transfer runs.
     */
    fun setDownloadVisibility(holder: BaseMessengerAdapter.MediaViewHolder, progressVisibility: Int, iconVisibility: Int) {
        holder.mProgressBar.visibility = progressVisibility
        holder.mDownloadView.visibility = iconVisibility
    }

    protected fun setMediaDownloading(id: String?) {
        // The as cast throws if the stored message is missing or is not a MediaMessage.
        val mediaMessage = DbChatsManager.getMessage(id) as MediaMessage
        // Only NOT_DOWNLOADED or TRANSMISSION_FAILED messages start a download. A message that is
        // already DOWNLOADING is ignored, so repeated taps do not queue duplicate downloads.
        if (mediaMessage.downloadStatus == MediaDownloadStatus.TRANSMISSION_FAILED || mediaMessage.downloadStatus == MediaDownloadStatus.NOT_DOWNLOADED) {
            // The permission is checked before any state changes. If it is denied, only a snackbar
            // is broadcast and the row stays as it was.
            if (ContextCompat.checkSelfPermission(MyApplication.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // The adapter draws from its own list, not from the database object, so the
                // matching list entry is updated and its row notified. Only the first match is
                // changed.
                for ((i, msg) in mMessages!!.withIndex()) {
                    if (msg!!.id == mediaMessage.id) {
                        val msg = (mMessages[i] as MediaMessage?)
                        msg!!.downloadStatus = MediaDownloadStatus.DOWNLOADING
                        notifyItemChanged(i)
                        break
                    }
                }
                // The download is requested even when no list entry matched the id.
                MediaManager.getInstance().downloadChatMedia(mediaMessage.mediaSrc, mediaMessage.id, mediaMessage.topic, true)
            } else {
                MessageBroadcaster.broadcastSnackbarMessage(R.string.storage_permission_denied)
            }
        }
    }

    protected fun setMediaUploading(id: String?) {
        val mediaMessage = DbChatsManager.getMessage(id) as MediaMessage
        // An upload is retried only after TRANSMISSION_FAILED. The list entry is switched to
        // UPLOADING first, so the row redraws before sending starts.
        if (mediaMessage.downloadStatus == MediaDownloadStatus.TRANSMISSION_FAILED) {
            for ((i, msg) in mMessages!!.withIndex()) {
                if (msg!!.id == mediaMessage.id) {
                    val msg = (mMessages[i] as MediaMessage?)
                    msg!!.downloadStatus = MediaDownloadStatus.UPLOADING
                    notifyItemChanged(i)
                    break
                }
            }
            MediaManager.getInstance().sendMediaMessage(mediaMessage, null)
        }
    }

    /**
     * Fields typed as non-null need their view in every layout that uses this holder; otherwise
     * Kotlin's null check on findViewById throws during construction. mUserNameTv, mUserIv and
     * mForwardView may be absent. Reading mTimeTv before a subclass has assigned it throws
     * UninitializedPropertyAccessException.
     */
    abstract class BaseViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        lateinit var mTimeTv: TextView
        val mGroupTitle: TextView = v.findViewById(R.id.search_messages_group_title)
        val mDoneMarksView: View = v.findViewById(R.id.message_done_mark)
        val mDoneMarksTv: TextView = v.findViewById(R.id.message_done_mark_tv)
        val mUserNameTv: TextView? = v.findViewById(R.id.username_tv)
        val mUserIv: ImageView? = v.findViewById(R.id.user_iv)
        val mForwardedFromTv: View = v.findViewById(R.id.forwarded_from_tv)
        val mForwardedNameTv: TextView = v.findViewById(R.id.forwarded_from_user_tv)
        var mForwardView: View? = v.findViewById(R.id.forward_rl)
        val mSectionTv: TextView = v.findViewById(R.id.section_tv)
        open val mMessageHeaderView: View = v.findViewById(R.id.header_rl)
        @JvmField
        val mUnreadView: View = v.findViewById(R.id.message_unread_mark)
        var mQuotedView: View = v.findViewById(R.id.quoted_preview)
        val mReactionsView: View = v.findViewById(R.id.reactions)
        val mReactionHeartIv: View = v.findViewById(R.id.reaction_heart_iv)
        val mReactionHeartTv: TextView = v.findViewById(R.id.reaction_heart_tv)
        val mReactionThumbIv: View = v.findViewById(R.id.reaction_thumb_iv)
        val mReactionThumbTv: TextView = v.findViewById(R.id.reaction_thumb_tv)
        val mReactionCheckIv: View = v.findViewById(R.id.reaction_check_iv)
        val mReactionCheckTv: TextView = v.findViewById(R.id.reaction_check_tv)

        val mEmphasizeView: View = v.findViewById(R.id.emphasize_view)
        val mEmphasizeLayout: View = v.findViewById(R.id.emphasize_rl)
    }

    open class TextViewHolder(v: View) : BaseViewHolder(v) {
        val mMessageTv: EmojiPaddingLastLineTextView = v.findViewById(R.id.message_text_tv)
        val mRichLinkPreview: View = v.findViewById(R.id.messenger_rich_link_preview)
        val mRichLinkTitle: TextView = mRichLinkPreview.findViewById(R.id.rich_link_title)
        val mRichLinkDescription: TextView = mRichLinkPreview.findViewById(R.id.rich_link_desp)
        val mRichLinkUrl: TextView = mRichLinkPreview.findViewById(R.id.rich_link_url)
        val mRichLinkImage: ImageView = mRichLinkPreview.findViewById(R.id.rich_link_image)

        /**
         * Init blocks run in declaration order, so mMessageTv is already set here.
         */
        init {
            mMessageTv.movementMethod = PkMovementMethod()
            mMessageTv.isClickable = false
            mMessageTv.isLongClickable = false
        }
    }

    /**
     * The right-side layout is the only one with a status indicator view, the target for
     * setStatusIndicator.
     */
    class TextSelfViewHolder(v: View) : TextViewHolder(v) {
        @JvmField
        val mCardView: View = v.findViewById(R.id.message_right_card)
        @JvmField
        val mStatusIndicatorIv: ImageView = v.findViewById(R.id.message_right_indicator_iv)

        init {
            mTimeTv = v.findViewById(R.id.message_right_time_tv)
        }
    }

    class TextOtherWithHeaderViewHolder(v: View) : TextViewHolder(v) {
        @JvmField
        val mCardView: View = v.findViewById(R.id.message_left_card)

        init {
            mTimeTv = v.findViewById(R.id.message_left_time_tv)
        }
    }

    class TextOtherViewHolder(v: View) : TextViewHolder(v) {
        val mCardView: View

        init {
            mTimeTv = v.findViewById(R.id.message_left_time_tv)
            mCardView = v.findViewById(R.id.message_left_card)
        }
    }
}
