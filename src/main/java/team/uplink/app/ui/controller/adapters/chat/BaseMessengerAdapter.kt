/*
 * Binds a chat's messages into a RecyclerView. Each list entry is mapped to a view type by its
 * message kind and by whether the current user sent it, inflated into a matching holder, and
 * filled by abstract per-type binders that subclasses supply; the shared helpers here draw status
 * ticks, date sections, quotes, link previews, file icons and media download state. mMessages
 * keeps the newest entry at index 0, with an optional typing row in front of it, so neighbour
 * checks read position + 1 as the older message. The add, update and remove methods edit mMessages
 * and then send the matching notify call. Media progress and resume refreshes use payloads, so the
 * partial bind touches only the download widgets.
 */
package team.uplink.app.ui.controller.adapters.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.mikepenz.iconics.IconicsColor
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.IconicsSize
import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import com.mikepenz.iconics.view.IconicsImageView
import com.rygelouv.audiosensei.player.AudioSenseiPlayerView
import com.rygelouv.audiosensei.player.MediaPlayerHolder
import com.vanniktech.emoji.EmojiInformation
import com.vanniktech.emoji.EmojiUtils

import team.uplink.app.GlideApp
import team.uplink.app.MyApplication
import team.uplink.app.R
import team.uplink.app.model.helper.DateHelper
import team.uplink.app.model.helper.TextHelper
import team.uplink.app.model.helper.UsersHelper
import team.uplink.app.model.listeners.LongClickedOnMessageListener
import team.uplink.app.model.manager.MediaManager
import team.uplink.app.model.manager.MyUserManager
import team.uplink.app.model.manager.db.DbChatsManager
import team.uplink.app.model.manager.db.DbManager
import team.uplink.app.model.objects.enums.MediaType
import team.uplink.app.model.util.DataUtils
import team.uplink.app.model.util.MediaUtils
import team.uplink.app.mqtt.helper.CommMessageHelper
import team.uplink.app.mqtt.helper.MessageBroadcaster
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus
import team.uplink.app.mqtt.objects.enums.MessageStatus
import team.uplink.app.mqtt.objects.enums.MessageType
import team.uplink.app.mqtt.objects.messages.communication.CommMessage
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage
import team.uplink.app.mqtt.objects.messages.communication.TextMessage
import team.uplink.app.mqtt.objects.messages.communication.TypingChatMessage
import team.uplink.app.ui.objects.PkMovementMethod
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener
import team.uplink.app.ui.objects.views.EmojiPaddingLastLineTextView
import team.uplink.app.ui.objects.views.richLinkPreview.MetaData
import team.uplink.app.ui.objects.views.richLinkPreview.ResponseListener
import team.uplink.app.ui.objects.views.richLinkPreview.RichPreview

/**
 * Abstract adapter base. Subclasses implement the per-type binders, the two timestamp bounds, bulk
 * adding and the typing indicator, and call the helpers below from those binders. mMessages may
 * hold null entries, which map to the admin type. Every mutator edits it in place except
 * removeMessagesFromUser, which swaps in a new list.
 */
abstract class BaseMessengerAdapter protected constructor(

        var mMessages: MutableList<CommMessage?>,

        private val mLatestMessageVisibleListener: LatestMessageVisibleListener?,

        val mOnMediaClickListener: View.OnClickListener,

        val mLongClickedOnMessageListener: LongClickedOnMessageListener,

        private val mOnForwardClickListener: View.OnClickListener?,

        private val mOnQuoteClickListener: View.OnClickListener,

        val mOnCompletionListener: MediaPlayerHolder.OnCompletionListener?,

        private val mOnReactionsClickListener: View.OnClickListener?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Index of the last visible row reported through onSectionHeaderChanged. When the same index
     * is reported again, the timestamp lookup is skipped.
     */
    private var mLastVisibleItem: Int = 0
    /**
     * Timestamp of the row at mLastVisibleItem. It is refreshed only when that index changes.
     */
    private var mSectionTimestamp: Long = 0

    /**
     * Reads the current backing list. After removeMessagesFromUser replaces it, callers get the
     * new list rather than the old one.
     */
    val messages: MutableList<CommMessage?>
        get() = mMessages

    val longClickedOnMessageListener: LongClickedOnMessageListener
        get() = mLongClickedOnMessageListener

    /**
     * Inflates one layout per view type. Both audio types share AudioViewHolder with different
     * layouts, so those two layouts must use the same view ids. An unknown type falls back to the
     * self text layout, matching the fallback in getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {

            TYPE_TEXT_SELF -> TextSelfViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_message_right, parent, false))

            TYPE_TEXT_OTHER_WITH_HEADER -> TextOtherWithHeaderViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_message_left, parent, false))

            TYPE_IMAGE_SELF -> ImageSelfViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_image_right, parent, false))

            TYPE_IMAGE_OTHER -> ImageOtherViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_image_left, parent, false))

            TYPE_VIDEO_SELF -> VideoSelfViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_video_right, parent, false))

            TYPE_VIDEO_OTHER -> VideoOtherViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_video_left, parent, false))

            TYPE_FILE_SELF -> FileSelfViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_file_right, parent, false))

            TYPE_FILE_OTHER -> FileOtherViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_file_left, parent, false))

            TYPE_AUDIO_SELF -> AudioViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_audio_right, parent, false))

            TYPE_AUDIO_OTHER -> AudioViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_audio_left, parent, false))

            TYPE_ADMIN -> TextAdminViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_admin, parent, false))

            TYPE_HEADER -> HeaderViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_header, parent, false))

            // The typing row gets a plain holder with no bound views. The full bind does nothing
            // for it and skips the section step.
            TYPE_TYPING -> TypingViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_typing_indicator, parent, false))

            else -> TextSelfViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.messenger_message_right, parent, false))
        }
    }

    /**
     * Partial bind. With no payload it delegates to the full bind. With any payload only media
     * rows are touched, and only their progress bar and download icon, so progress ticks don't
     * reload images. Text, admin and header rows ignore payloads.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            // Null entries get nothing from a partial bind.
            if (mMessages[position] != null) {
                when (getItemViewType(position)) {
                    TYPE_IMAGE_SELF, TYPE_IMAGE_OTHER, TYPE_VIDEO_SELF, TYPE_VIDEO_OTHER, TYPE_FILE_SELF, TYPE_FILE_OTHER, TYPE_AUDIO_SELF, TYPE_AUDIO_OTHER -> if (mMessages[position] is MediaMessage) {
                        var messages = mMessages[position] as MediaMessage?
                        if ((payloads[0] is String && (payloads[0] as String).equals("updateOnResume", ignoreCase = true))) {
                            val temp = DbChatsManager.getMessage(mMessages[position]?.id)
                            if ((temp is MediaMessage && messages != null
                                            && messages.downloadStatus !== MediaDownloadStatus.DOWNLOADED
                                            && temp.downloadStatus === MediaDownloadStatus.DOWNLOADED)) {
                                messages = DbChatsManager.getMessage(mMessages[position]?.id) as MediaMessage
                            }
                            // Keeps the list in step with the database, so the next full bind sees
                            // the stored state.
                            if (temp != null) mMessages[position] = temp
                        }
                        if (messages != null) {
                            // Maps download status to the visibility of the progress bar and the
                            // download icon. Active transfers show the bar, missing or failed
                            // media show the icon, and a finished video keeps the icon area as a
                            // play arrow.
                            when (messages.downloadStatus) {
                                MediaDownloadStatus.DOWNLOADING -> {
                                    setDownloadVisibility(holder as MediaViewHolder, View.VISIBLE, View.GONE)
                                    holder.mProgressBar.progress = messages.downloadProgress
                                }
                                MediaDownloadStatus.DOWNLOADED -> if (messages.mediaType === MediaType.VIDEO) {
                                    setDownloadVisibility(holder as MediaViewHolder, View.GONE, View.VISIBLE)
                                    holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                                    // Once the video is stored, the download area stops taking
                                    // clicks, so it only shows the play arrow.
                                    holder.mDownloadView.isClickable = false
                                } else {
                                    setDownloadVisibility(holder as MediaViewHolder, View.GONE, View.GONE)
                                }
                                // Media that was never fetched and media whose transfer failed get
                                // the same look: icon shown, progress bar hidden.
                                MediaDownloadStatus.NOT_DOWNLOADED, MediaDownloadStatus.TRANSMISSION_FAILED -> setDownloadVisibility(holder as MediaViewHolder, View.GONE, View.VISIBLE)
                                MediaDownloadStatus.NOT_UPLOADED, MediaDownloadStatus.UPLOADING -> setDownloadVisibility(holder as MediaViewHolder, View.VISIBLE, View.GONE)
                                // An uploaded video shows both the bar and a play arrow. Other
                                // uploaded media keep only the bar.
                                MediaDownloadStatus.UPLOADED -> if (messages.mediaType === MediaType.VIDEO) {
                                    setDownloadVisibility(holder as MediaViewHolder, View.VISIBLE, View.VISIBLE)
                                    holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                                } else {
                                    setDownloadVisibility(holder as MediaViewHolder, View.VISIBLE, View.GONE)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Full bind. It casts the holder and the entry to the types getItemViewType chose for this
     * position, so the two methods must agree, or a ClassCastException follows. Null entries skip
     * the binders but still reach the section step.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (mMessages[position] != null) {
            when (getItemViewType(position)) {
                TYPE_IMAGE_SELF -> setImageSelfView(holder as ImageSelfViewHolder, position, mMessages[position] as MediaMessage)
                TYPE_IMAGE_OTHER -> setImageOtherView(holder as ImageOtherViewHolder, position, mMessages[position] as MediaMessage)
                TYPE_VIDEO_SELF -> setVideoSelfView(holder as VideoSelfViewHolder, position, mMessages[position] as MediaMessage)
                TYPE_VIDEO_OTHER -> setVideoOtherView(holder as VideoOtherViewHolder, position, mMessages[position] as MediaMessage)
                TYPE_FILE_SELF -> setFileSelfView(holder as FileSelfViewHolder, position, mMessages[position] as MediaMessage)
                TYPE_FILE_OTHER -> setFileOtherView(holder as FileOtherViewHolder, position, mMessages[position] as MediaMessage)
                TYPE_AUDIO_SELF -> setAudioSelfView(holder as AudioViewHolder, position, mMessages[position] as MediaMessage)
                TYPE_AUDIO_OTHER -> setAudioOtherView(holder as AudioViewHolder, position, mMessages[position] as MediaMessage)
                TYPE_TEXT_SELF -> setTextSelfView(holder as TextSelfViewHolder, position, mMessages[position] as TextMessage)
                TYPE_TEXT_OTHER_WITH_HEADER -> setTextOtherWithHeaderView(holder as TextOtherWithHeaderViewHolder, position, mMessages[position] as TextMessage)
                TYPE_ADMIN -> setTextAdminView(holder as TextAdminViewHolder, position, mMessages[position]!!.text)
                TYPE_HEADER -> setHeaderView(holder as HeaderViewHolder)

            }
        }
        // The typing row at index 0 uses TypingViewHolder, which is not a BaseViewHolder, so the
        // section step is skipped for it to avoid a failed cast. Every other bound row must be a
        // BaseViewHolder.
        if (position > 0 || !typingVisible()) {
            setSectionView(holder as BaseViewHolder, position)
        }

        // Binding index 0 means the newest row came on screen. When the typing row is shown, the
        // typing row is what triggers this call.
        if (position == 0 && mLatestMessageVisibleListener != null) {
            mLatestMessageVisibleListener.onLatestMessageVisible()
        }
    }

    /**
     * Per-type binders that subclasses implement. When called from onBindViewHolder, holder and
     * message are never null, even though the signatures allow it.
     */
    protected abstract fun setHeaderView(holder: HeaderViewHolder?)

    protected abstract fun setTextSelfView(holder: TextSelfViewHolder?, position: Int, msg: TextMessage?)

    protected abstract fun setTextOtherWithHeaderView(holder: TextOtherWithHeaderViewHolder?, position: Int, msg: TextMessage?)

    protected abstract fun setImageOtherView(holder: ImageOtherViewHolder?, position: Int, msg: MediaMessage?)

    protected abstract fun setImageSelfView(holder: ImageSelfViewHolder?, position: Int, msg: MediaMessage?)

    protected abstract fun setVideoOtherView(holder: VideoOtherViewHolder?, position: Int, msg: MediaMessage?)

    protected abstract fun setVideoSelfView(holder: VideoSelfViewHolder?, position: Int, msg: MediaMessage?)

    protected abstract fun setFileOtherView(holder: FileOtherViewHolder?, position: Int, msg: MediaMessage?)

    protected abstract fun setFileSelfView(holder: FileSelfViewHolder?, position: Int, msg: MediaMessage?)

    protected abstract fun setAudioOtherView(holder: AudioViewHolder?, position: Int, msg: MediaMessage?)

    protected abstract fun setAudioSelfView(holder: AudioViewHolder?, position: Int, msg: MediaMessage?)

    /**
     * Receives only the entry's text. Null list entries map to TYPE_ADMIN but never reach this
     * call, because the full bind skips them.
     */
    protected abstract fun setTextAdminView(holder: TextAdminViewHolder?, position: Int, text: String?)

    /**
     * Shows the date label unless the row has no positive timestamp, or its older neighbour at
     * position + 1 falls on the same date. The label therefore lands on the oldest row of each day
     * and always on the last row. Example: rows 0 and 1 from one day and row 2 from the day before
     * give labels on rows 1 and 2 only.
     */
    private fun setSectionView(holder: BaseViewHolder, position: Int) {
        if (mMessages[position] == null || mMessages[position]!!.timestamp <= 0
                || (position < mMessages.size - 1 && mMessages[position + 1] != null && DateHelper.isSameDate(mMessages[position]!!.timestamp, mMessages[position + 1]!!.timestamp))) {
            holder.mSectionTv.visibility = View.GONE
        } else {
            holder.mSectionTv.visibility = View.VISIBLE
            holder.mSectionTv.text = DateHelper.getRelativeDateString(mMessages[position]!!.timestamp)
        }
    }

    /**
     * Timestamps are microseconds, matching the formatter used here and the division by 1000
     * elsewhere.
     */
    fun setTime(timeTv: TextView, timestamp: Long) {
        timeTv.text = DateHelper.getTimeOnlyFormattedFromMicros(timestamp)
    }

    /**
     * Bounds of the loaded range, supplied by subclasses. setQuotedView passes oldestTimestamp
     * when it pulls older history from the database.
     */
    abstract val newestTimestamp: Long

    abstract val oldestTimestamp: Long

    /**
     * Chooses a view type from the entry's message type and its sender. onCreateViewHolder and
     * both bind methods depend on this same mapping. Null entries become admin rows, an index
     * equal to the list size maps to the header type, and unlisted message types fall back to self
     * text.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == mMessages.size) {
            TYPE_HEADER
        } else if (mMessages[position] == null) {
            TYPE_ADMIN
        } else when (mMessages[position]!!.type) {
            MessageType.ADMIN -> TYPE_ADMIN

            MessageType.TEXT -> if (MyUserManager.getInstance().isMyUserId(mMessages[position]!!.userId)) {
                TYPE_TEXT_SELF
            } else {
                TYPE_TEXT_OTHER_WITH_HEADER
            }
            MessageType.IMAGE -> if (MyUserManager.getInstance().isMyUserId(mMessages[position]!!.userId)) {
                TYPE_IMAGE_SELF
            } else {
                TYPE_IMAGE_OTHER
            }

            MessageType.VIDEO -> if (MyUserManager.getInstance().isMyUserId(mMessages[position]!!.userId)) {
                TYPE_VIDEO_SELF
            } else {
                TYPE_VIDEO_OTHER
            }
            // FILE splits into audio and generic file types by its media source, so audio files
            // get the player layout.
            MessageType.FILE -> if (MyUserManager.getInstance().isMyUserId(mMessages[position]!!.userId)) {
                if (MediaUtils.isAudioFile((mMessages[position] as MediaMessage).mediaSrc)) {
                    TYPE_AUDIO_SELF
                } else {
                    TYPE_FILE_SELF
                }
            } else {
                if (MediaUtils.isAudioFile((mMessages[position] as MediaMessage).mediaSrc)) {
                    TYPE_AUDIO_OTHER
                } else {
                    TYPE_FILE_OTHER
                }
            }
            MessageType.TYPING -> TYPE_TYPING
            else -> TYPE_TEXT_SELF
        }

    }

    /**
     * Counts only mMessages, so the typing placeholder counts as a row when it is present.
     */
    override fun getItemCount(): Int {
        return mMessages.size
    }

    /**
     * Bounds-checked lookup. It returns null for an empty list, for an index outside 0 until size,
     * and for a null entry.
     */
    fun getItemAt(index: Int): CommMessage? {
        return if (mMessages.size == 0 || index < 0 || index >= mMessages.size) {
            null
        } else mMessages[index]
    }

    /**
     * Bulk inserts at the newer and older ends, implemented by subclasses. setQuotedView calls
     * addOlderMessages to load history back to a quoted message.
     */
    abstract fun addNewerMessages(msgs: List<CommMessage>?): Int

    abstract fun addOlderMessages(msgs: List<CommMessage>?): Int

    /**
     * Inserts one message as the newest row. It goes to index 1 when the typing row holds index 0,
     * so the indicator stays first. A null message returns false without touching the list.
     */
    open fun addNewerMessage(message: CommMessage?): Boolean {
        return if (message != null) {
            val pos = if (typingVisible() == true) 1 else 0
            mMessages.add(pos, message)
            notifyItemInserted(pos)
            true
        } else {
            false
        }
    }

    /**
     * Removes the first entry with a matching id and notifies that single index. Stopping at the
     * first match keeps the loop from reading past the shortened list.
     */
    private fun removeMessage(id: String) {
        val size = mMessages.size
        for (i in 0 until size) {
            if (mMessages[i]!!.id == id) {
                mMessages.removeAt(i)
                notifyItemRemoved(i)
                break
            }
        }
    }

    fun removeMessage(message: CommMessage) {
        removeMessage(message.id)
    }

    /**
     * The typing indicator is a TYPING message held at index 0. Inserts, refreshes and unread
     * marking use this check to shift positions by one.
     */
    fun typingVisible(): Boolean {
        return mMessages.size > 0 && mMessages[0] != null && mMessages[0]!!.type != null && mMessages[0]!!.type === MessageType.TYPING
    }

    /**
     * Implemented by subclasses. Every method here treats a TYPING message at index 0 as the
     * indicator.
     */
    abstract fun showTypingIndicator(show: Boolean)

    /**
     * Replaces the whole list and reports a full remove followed by a full insert. A fresh typing
     * placeholder is re-added at index 0 if one was shown before. Returns the number of messages
     * supplied, not counting the placeholder. Example: 10 rows with typing shown plus 5 new
     * messages give 6 rows, a removal of 10, an insertion of 6 and a result of 5. Null input
     * changes nothing and returns 0.
     */
    open fun updateMessages(messages: List<CommMessage>?): Int {
        val hasTyping = typingVisible()
        if (messages != null) {
            val size = mMessages.size
            mMessages.clear()
            if (hasTyping) {
                mMessages.add(TypingChatMessage())
            }
            mMessages.addAll(messages)
            notifyItemRangeRemoved(0, size)
            notifyItemRangeInserted(0, mMessages.size)
            return messages.size
        }
        return 0
    }

    /**
     * Reloads one row from the database by id and rebinds it. If no stored message is found, the
     * row keeps its old object and is not notified. Only the first match is handled.
     */
    fun updateMessage(id: String) {
        val size = mMessages.size
        for (i in 0 until size) {
            if (mMessages[i]!!.id == id) {
                val msg = DbChatsManager.getMessage(id)
                if (msg != null) {
                    mMessages[i] = msg
                    notifyItemChanged(i)
                }
                break
            }
        }
    }

    /**
     * Finds the row whose current id equals senderId and replaces it with the stored message
     * fetched by id, so the row can take on a different id. Null rows are skipped, and only the
     * first match changes.
     */
    fun updateMessage(senderId: String, id: String?) {
        val size = mMessages.size
        for (i in 0 until size) {
            if (mMessages[i] != null && mMessages[i]!!.id == senderId) {
                val msg = DbChatsManager.getMessage(id)
                if (msg != null) {
                    mMessages[i] = msg
                    notifyItemChanged(i)
                }
                return
            }
        }
    }

    /**
     * Looks for a message still PENDING more than 5 seconds after its timestamp; dividing the
     * microseconds by 1000 gives milliseconds. On the first hit every row is rebound, so binders
     * such as setForwardView redraw the overdue state. Example: timestamp 10,000,000 becomes
     * 10,000 ms and counts as overdue once the clock passes 15,000. With no hit, nothing is
     * notified.
     */
    fun checkNotSentMessages() {
        val size = mMessages.size
        for (i in 0 until size) {
            if ((mMessages[i]!!.status === MessageStatus.PENDING && mMessages[i]!!.timestamp / 1000 + 5000 < System.currentTimeMillis())) {
                notifyItemChanged(i)
                notifyItemRangeChanged(0, mMessages.size)
                return
            }
        }
    }

    /**
     * Stores the progress on the in-memory message and notifies with a payload, so the partial
     * bind updates only the progress bar. Text and admin rows are skipped even when their id
     * matches, and only the first media match is updated.
     */
    fun updateDownloadProgress(id: String, progress: Int) {
        val size = mMessages.size
        for (i in 0 until size) {
            if (mMessages[i]!!.id == id && mMessages[i]!!.type !== MessageType.TEXT && mMessages[i]!!.type !== MessageType.ADMIN) {
                mMessages[i]!!.downloadProgress = progress
                notifyItemChanged(i, "download progress")
                return
            }
        }
    }

    /**
     * Sends the resume payload to every row. Media rows then re-read their status from the
     * database in the partial bind.
     */
    fun updateAllDownloadProgresses() {
        notifyItemRangeChanged(0, mMessages.size, "updateOnResume")
    }

    /**
     * Caches the timestamp of the last visible row when that index changes. The index must fall
     * within the list and point at a non-null entry.
     */
    fun onSectionHeaderChanged(lastVisibleItem: Int, firstVisibleItem: Int) {
        if (mLastVisibleItem != lastVisibleItem) {
            mLastVisibleItem = lastVisibleItem
            mSectionTimestamp = mMessages[lastVisibleItem]!!.timestamp
        }
    }

    /**
     * Linear search by exact id. Returns the first match, or null.
     */
    fun getMessageWithId(msgId: String): CommMessage? {
        for (i in mMessages.indices) {
            if (mMessages[i]!!.id == msgId) {
                return mMessages[i]
            }
        }
        return null
    }

    /**
     * Builds a filtered copy without entries whose display name equals username, swaps it in as
     * mMessages, and reports a full remove and insert. The i-- after each removal rechecks the
     * index the next entry shifted into. Example: for [A, B, B, C] with name B, both B rows go,
     * leaving [A, C]. Matching uses the display name, not the user id.
     */
    open fun removeMessagesFromUser(username: String) {
        val size = mMessages.size
        val newList = ArrayList(mMessages)
        var i = 0
        while (i < newList.size) {
            if (newList[i]!!.displayName == username) {
                newList.removeAt(i)
                i--
            }
            i++
        }
        mMessages = newList
        notifyItemRangeRemoved(0, size)
        notifyItemRangeInserted(0, mMessages.size)
    }

    /**
     * Holder fields shared by all message layouts. Views a layout may lack are nullable, and the
     * helpers check them. mSectionTv and mMessageHeader are non-null, so every layout bound
     * through this class must contain section_tv and message_header, or creating the holder fails
     * its null check. mCardView, mTimeTv and mStatusIndicatorIv use different ids per layout and
     * are filled in by subclass init blocks.
     */
    open class BaseViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        @JvmField var mCardView: View? = null
        @JvmField var mTimeTv: TextView? = null
        @JvmField var mStatusIndicatorIv: ImageView? = null
        val mDoneMarksView: View? = v.findViewById(R.id.message_done_mark)
        val mDoneMarksTv: TextView? = v.findViewById(R.id.message_done_mark_tv)
        val mUserNameTv: TextView? = v.findViewById(R.id.username_tv)
        val mUserIv: ImageView? = v.findViewById(R.id.user_iv)
        val mForwardedFromTv: View? = v.findViewById(R.id.forwarded_from_tv)
        val mForwardedNameTv: TextView? = v.findViewById(R.id.forwarded_from_user_tv)
        @JvmField val mForwardView: View? = v.findViewById(R.id.forward_rl)
        val mUserHeader: View? = v.findViewById(R.id.header)
        val mUserHeaderView: View? = v.findViewById(R.id.header_rl)
        @JvmField val mUnreadView: View? = v.findViewById(R.id.message_unread_mark)
        val mSectionTv: TextView = v.findViewById(R.id.section_tv)
        @JvmField val mMessageHeader: View = v.findViewById(R.id.message_header)
        val mForwardIv: IconicsImageView? = v.findViewById(R.id.forward_iv)
        val mForwardBg: ImageView? = v.findViewById(R.id.forward_bg)
        /**
         * Declared var, unlike the other lookups. The helpers here only read it.
         */
        var mQuotedView: View? = v.findViewById(R.id.quoted_preview)
        val mReactionsView: View? = v.findViewById(R.id.reactions)
        val mReactionHeartIv: View? = v.findViewById(R.id.reaction_heart_iv)
        val mReactionHeartTv: TextView? = v.findViewById(R.id.reaction_heart_tv)
        val mReactionThumbIv: View? = v.findViewById(R.id.reaction_thumb_iv)
        val mReactionThumbTv: TextView? = v.findViewById(R.id.reaction_thumb_tv)
        val mReactionCheckIv: View? = v.findViewById(R.id.reaction_check_iv)
        val mReactionCheckTv: TextView? = v.findViewById(R.id.reaction_check_tv)
        val mEmphasizeView: View? = v.findViewById(R.id.emphasize_view)
        val mEmphasizeLayout: View? = v.findViewById(R.id.emphasize_rl)
    }

    /**
     * Adds the message text and the rich link preview block. The preview's child views are looked
     * up inside that block, so every text layout must include it with all four children.
     */
    open class TextViewHolder(v: View) : BaseViewHolder(v) {
        val mRichLinkPreview: View = v.findViewById(R.id.messenger_rich_link_preview)
        val mRichLinkTitle: TextView = mRichLinkPreview.findViewById(R.id.rich_link_title)
        val mRichLinkDescription: TextView = mRichLinkPreview.findViewById(R.id.rich_link_desp)
        val mRichLinkUrl: TextView = mRichLinkPreview.findViewById(R.id.rich_link_url)
        val mRichLinkImage: ImageView = mRichLinkPreview.findViewById(R.id.rich_link_image)
        val mMessageTv: EmojiPaddingLastLineTextView = v.findViewById(R.id.message_text_tv) as EmojiPaddingLastLineTextView
    }

    /**
     * Self text rows set a status indicator; the other-sender text holder leaves
     * mStatusIndicatorIv null.
     */
    class TextSelfViewHolder(v: View) : TextViewHolder(v) {
        init {
            mCardView = v.findViewById(R.id.message_right_card)
            mTimeTv = v.findViewById(R.id.message_right_time_tv)
            mStatusIndicatorIv = v.findViewById(R.id.message_right_indicator_iv)
        }
    }

    class TextOtherWithHeaderViewHolder(v: View) : TextViewHolder(v) {
        init {
            mTimeTv = v.findViewById(R.id.message_left_time_tv)
            mCardView = v.findViewById<View>(R.id.message_left_card)
        }
    }

    /**
     * Adds the download widgets driven by setDownloadVisibility and the partial bind, plus the
     * caption view used by setCaption.
     */
    open class MediaViewHolder(v: View) : BaseViewHolder(v) {
        @JvmField val mProgressBar: ProgressBar = v.findViewById(R.id.progressbar)
        @JvmField val mDownloadView: View = v.findViewById(R.id.download_layout)
        @JvmField val mDownloadIv: ImageView = v.findViewById(R.id.download_iv)
        val mCaptionTv: EmojiPaddingLastLineTextView = v.findViewById(R.id.text_tv) as EmojiPaddingLastLineTextView
    }

    /**
     * Self image row. The shared card, time and status fields come from the image_right ids.
     */
    class ImageSelfViewHolder(v: View) : MediaViewHolder(v) {
        @JvmField val mImageView: ImageView = v.findViewById(R.id.image_right_iv)
        @JvmField val mImageLayout: View

        init {
            mCardView = v.findViewById(R.id.image_right_card)
            mTimeTv = v.findViewById(R.id.image_right_time_tv)
            mStatusIndicatorIv = v.findViewById(R.id.image_right_indicator_iv)
            mImageLayout = v.findViewById(R.id.image_right_iv_layout)
            mStatusIndicatorIv = v.findViewById(R.id.image_right_indicator_iv)
        }
    }

    /**
     * Other-sender image row. It has no status indicator, so mStatusIndicatorIv stays null.
     */
    class ImageOtherViewHolder(v: View) : MediaViewHolder(v) {
        @JvmField val mImageView: ImageView
        @JvmField val mImageLayout: View

        init {
            mTimeTv = v.findViewById(R.id.image_left_time_tv)
            mImageView = v.findViewById(R.id.image_left_iv)
            mCardView = v.findViewById<View>(R.id.image_left_card)
            mImageLayout = v.findViewById(R.id.image_left_iv_layout)
        }
    }

    /**
     * Self video row. It uses the video_right ids for the same shared fields as the image rows.
     */
    class VideoSelfViewHolder(v: View) : MediaViewHolder(v) {
        @JvmField val mImageView: ImageView = v.findViewById(R.id.video_right_iv)
        @JvmField val mImageLayout: View

        init {
            mCardView = v.findViewById(R.id.video_right_card)
            mTimeTv = v.findViewById(R.id.video_right_time_tv)
            mStatusIndicatorIv = v.findViewById(R.id.video_right_indicator_iv)
            mImageLayout = v.findViewById(R.id.video_right_iv_layout)
        }
    }

    class VideoOtherViewHolder(v: View) : MediaViewHolder(v) {
        @JvmField val mImageView: ImageView
        @JvmField val mImageLayout: View

        init {
            mTimeTv = v.findViewById(R.id.video_left_time_tv)
            mImageView = v.findViewById(R.id.video_left_iv)
            mCardView = v.findViewById<View>(R.id.video_left_card)
            mImageLayout = v.findViewById(R.id.video_left_iv_layout)
        }
    }

    /**
     * File rows add an icon view, filled by setFileImage, and a text view.
     */
    class FileSelfViewHolder(v: View) : MediaViewHolder(v) {

        @JvmField val mImageView: IconicsImageView
        @JvmField val mTextTv: TextView
        @JvmField val mImageLayout: View

        init {
            mImageView = v.findViewById(R.id.file_right_iv)
            mTextTv = v.findViewById(R.id.file_right_tv)
            mCardView = v.findViewById(R.id.file_right_card)
            mTimeTv = v.findViewById(R.id.file_right_time_tv)
            mStatusIndicatorIv = v.findViewById(R.id.file_right_indicator_iv)
            mImageLayout = v.findViewById(R.id.file_right_iv_layout)
        }
    }

    class FileOtherViewHolder(v: View) : MediaViewHolder(v) {

        @JvmField val mImageView: IconicsImageView
        @JvmField val mTextTv: TextView
        @JvmField val mImageLayout: View

        init {
            mTimeTv = v.findViewById(R.id.file_left_time_tv)
            mImageView = v.findViewById(R.id.file_left_iv)
            mTextTv = v.findViewById(R.id.file_left_tv)
            mCardView = v.findViewById(R.id.file_left_card)
            mImageLayout = v.findViewById(R.id.file_left_iv_layout)
        }
    }

    /**
     * Serves both audio layouts, so each one must provide card, time_tv, indicator_iv, audio_view
     * and menu_iv under the same ids.
     */
    class AudioViewHolder(v: View) : MediaViewHolder(v) {
        @JvmField val mAudioView: AudioSenseiPlayerView
        @JvmField val mMenuIv: View

        init {
            mCardView = v.findViewById(R.id.card)
            mTimeTv = v.findViewById(R.id.time_tv)
            mStatusIndicatorIv = v.findViewById(R.id.indicator_iv)
            mAudioView = v.findViewById(R.id.audio_view)
            mMenuIv = v.findViewById(R.id.menu_iv)
        }
    }

    /**
     * The header and typing holders extend RecyclerView.ViewHolder directly, so the BaseViewHolder
     * helpers cannot take them.
     */
    class HeaderViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        @JvmField val mMessageTv: TextView = mView.findViewById(R.id.messenger_header_tv)
    }

    /**
     * Admin rows carry the BaseViewHolder fields, so the admin layout also needs section_tv and
     * message_header.
     */
    class TextAdminViewHolder(val mView: View) : BaseViewHolder(mView) {
        @JvmField val mMessageTv: TextView = mView.findViewById(R.id.messenger_tv)

        init {
            mCardView = mView.findViewById(R.id.card_view)
        }
    }

    class TypingViewHolder(val mView: View) : RecyclerView.ViewHolder(mView)

    /**
     * Shows the unread marker on exactly one row, the one at index count, shifted by one while
     * typing is shown. Since index 0 is the newest, rows 0 until count are unread and the marker
     * sits on the newest read row. Example: count 3 with typing shown puts it on row 4. A negative
     * count hides it on every row.
     */
    fun checkUnread(position: Int, count: Int, holder: BaseViewHolder) {
        if (holder.mUnreadView != null) {
            if (count >= 0) {
                // The typing indicator occupies the first row when shown
                if (position == (if (typingVisible()) count + 1 else count)) {
                    holder.mUnreadView.visibility = View.VISIBLE
                } else {
                    holder.mUnreadView.visibility = View.GONE
                }
            } else {
                holder.mUnreadView.visibility = View.GONE
            }
        }
    }

    /**
     * Tags the card with the message and user id, so shared click listeners can tell which message
     * was touched. setMenuIcon reads the same two tag keys.
     */
    fun setCardView(cardView: View, msg: CommMessage) {
        cardView.setTag(R.string.tag_msg_id, msg.id)
        cardView.setTag(R.string.tag_msg_user_id, msg.userId)
    }

    /**
     * Pending and signed messages get a transparent drawable, so a recycled holder never keeps an
     * old tick. Sealed shows one tick and delivered two, white on image and video rows and the
     * default drawable on text and file rows. Other statuses and types leave whatever image the
     * view already had.
     */
    fun setStatusIndicator(msg: CommMessage, iv: ImageView) {
        when (msg.status) {
            MessageStatus.SIGNED, MessageStatus.PENDING -> {
                val transparent = ContextCompat.getColor(MyApplication.context!!, android.R.color.transparent)
                iv.setImageDrawable(ColorDrawable(transparent))
            }

            MessageStatus.SEALED -> when (msg.type) {
                MessageType.TEXT, MessageType.FILE -> iv.setImageResource(R.drawable.ic_done)
                MessageType.IMAGE, MessageType.VIDEO -> iv.setImageResource(R.drawable.ic_done_white)
                else -> {
                }
            }

            MessageStatus.DELIVERED -> when (msg.type) {
                MessageType.TEXT, MessageType.FILE -> iv.setImageResource(R.drawable.ic_done_all)
                MessageType.IMAGE, MessageType.VIDEO -> iv.setImageResource(R.drawable.ic_done_all_white)
                else -> {
                }
            }

            else -> {
            }
        }
    }

    /**
     * Emoji size is chosen from the raw text, then the formatted text is set and the transparent
     * separator-plus-time filler is appended after it. Setting text replaces any filler from a
     * previous binding.
     */
    fun setMessageTv(holder: TextViewHolder, msg: TextMessage, separator: String) {
        val emojiInfo = EmojiUtils.emojiInformation(msg.text)
        checkEmojis(emojiInfo, holder)
        holder.mMessageTv.text = TextHelper.fromTypedText(msg.text)
        // Invisible separator and time keep room for the time shown over the last line
        val fillerS = separator + DateHelper.getTimeOnlyFormattedFromMicros(msg.timestamp)
        val spannable = SpannableString(fillerS)
        val transparent = ContextCompat.getColor(MyApplication.context!!, android.R.color.transparent)
        spannable.setSpan(ForegroundColorSpan(transparent), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.mMessageTv.append(spannable)
        // Setting a movement method turns clicking back on for the view, so disabling click and
        // long click must come after it. Link taps stay handled by the movement method.
        holder.mMessageTv.movementMethod = PkMovementMethod()
        holder.mMessageTv.isClickable = false
        holder.mMessageTv.isLongClickable = false
    }

    /**
     * Picks the emoji size: a message of exactly one emoji gets the single-emoji size, only emojis
     * with two or more gets the only-emojis size, and anything containing other characters gets
     * the default.
     */
    private fun checkEmojis(info: EmojiInformation, holder: TextViewHolder) {
        val emojiSize: Int = if (info.isOnlyEmojis && info.emojis.size == 1) {
            R.dimen.emoji_size_single_emoji
        } else if (info.isOnlyEmojis && info.emojis.size > 1) {
            R.dimen.emoji_size_only_emojis
        } else {
            R.dimen.emoji_size_default
        }

        holder.mMessageTv.setEmojiSizeRes(emojiSize, false)

    }

    /**
     * Hides avatar and name when the older neighbour at position + 1 is from the same user, so
     * only the oldest row of a run shows them. Returns whether they are shown; the last row always
     * shows them. The cache key joins user id and image timestamp, so a new image timestamp forces
     * a fresh load. Both views must exist in the layout.
     */
    fun setUserView(position: Int, holder: BaseViewHolder): Boolean {
        var res = true
        if (position < mMessages.size - 1 && mMessages[position]!!.userId == mMessages[position + 1]!!.userId) {
            holder.mUserIv!!.visibility = View.GONE
            holder.mUserNameTv!!.visibility = View.GONE
            res = false
        } else {
            holder.mUserIv!!.visibility = View.VISIBLE
            holder.mUserNameTv!!.visibility = View.VISIBLE
            GlideApp.with(MyApplication.context!!)
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages[position]!!.userId))
                    .signature(ObjectKey(mMessages[position]!!.userId + mMessages[position]!!.userImgTimestamp))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(holder.mUserIv)
            holder.mUserNameTv.text = mMessages[position]!!.displayName
        }
        return res
    }

    /**
     * Tags the media area with the ids and routes taps to the shared media listener.
     */
    fun setImageLayout(imageLayout: View, msg: MediaMessage) {
        imageLayout.setTag(R.string.tag_msg_id, msg.id)
        imageLayout.setTag(R.string.tag_msg_user_id, msg.userId)
        imageLayout.setOnClickListener(mOnMediaClickListener)
    }

    /**
     * Picks an icon and tint from the file type of the path. Text, unknown and any other type
     * share the plain file icon in dark grey.
     */
    fun setFileImage(imageView: IconicsImageView, path: String?) {
        val fileType = DataUtils.getFileType(path)
        val icon: IIcon
        var color = R.color.grey_dark
        when (fileType) {
            DataUtils.FileType.PDF -> {
                icon = FontAwesome.Icon.faw_file_pdf
                color = R.color.pdf_color
            }

            DataUtils.FileType.WORD -> {
                icon = FontAwesome.Icon.faw_file_word
                color = R.color.doc_color
            }

            DataUtils.FileType.PPT -> {
                icon = FontAwesome.Icon.faw_file_powerpoint
                color = R.color.ppt_color
            }

            DataUtils.FileType.EXCEL -> {
                icon = FontAwesome.Icon.faw_file_excel
                color = R.color.xls_color
            }

            DataUtils.FileType.TXT, DataUtils.FileType.UNKNOWN -> icon = FontAwesome.Icon.faw_file
            else ->
                icon = FontAwesome.Icon.faw_file
        }

        imageView.icon = IconicsDrawable(MyApplication.context!!).icon(icon).color(IconicsColor.colorRes(color))
    }

    /**
     * Lists who marked the message done. Mark user ids are resolved through the database; if
     * nothing comes back, the view is hidden. Names follow the done_from string and a space,
     * joined with ', '. Example: users A, B and C give the prefix followed by 'A, B, C', and one
     * user gives the prefix and that single name.
     */
    protected fun setDoneMarks(msg: CommMessage, holder: BaseViewHolder) {

        if (msg.getDoneMarks() == null || msg.getDoneMarks().size == 0) {

            if (holder.mDoneMarksView != null) {
                holder.mDoneMarksView!!.visibility = View.GONE
            }
        } else {
            val userIds = ArrayList<String>()
            for (mark in msg.getDoneMarks()) {
                userIds.add(mark.getUserId())
            }
            val users = DbManager.getInstance().getUsers(userIds)
            if (users == null || users.size == 0) {
                if (holder.mDoneMarksView != null) {
                    holder.mDoneMarksView!!.visibility = View.GONE
                }
            } else {
                val names = StringBuilder()
                names.append(MyApplication.context!!.getString(R.string.done_from))
                        .append(" ")
                for (i in 0 until users.size - 1) {
                    names.append(users[i].name).append(", ")
                }
                names.append(users[users.size - 1].name)

                if (holder.mDoneMarksTv != null) {
                    holder.mDoneMarksTv!!.text = names.toString()
                }
                if (holder.mDoneMarksView != null) {
                    holder.mDoneMarksView!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * One slot serves two roles. A PENDING message that is older than 5 seconds, or a media
     * message with a failed transfer, gets a red exclamation. Since && binds tighter than ||, the
     * failed-transfer case still requires PENDING. A text message otherwise gets nothing, and any
     * other message gets a share icon on a dark overlay. Both shown cases tag the message id and
     * use the forward listener.
     */
    fun setForwardView(msg: CommMessage, holder: BaseViewHolder, isSelf: Boolean) {
        if (holder.mForwardView != null) {
            if (msg.status === MessageStatus.PENDING && (msg.timestamp / 1000 + 5000 < System.currentTimeMillis() || msg is MediaMessage && msg.downloadStatus === MediaDownloadStatus.TRANSMISSION_FAILED)) {
                (holder.mForwardView as View).visibility = View.VISIBLE
                (holder.mForwardView as View).setTag(R.string.tag_msg_id, msg.id)
                holder.mForwardView?.setOnClickListener(mOnForwardClickListener)

                if (holder.mForwardIv != null) {
                    holder.mForwardIv?.icon = IconicsDrawable(MyApplication.context!!).icon(FontAwesome.Icon.faw_exclamation)
                            .color(IconicsColor.colorRes(R.color.white))
                            .size(IconicsSize.dp(17))
                }

                if (holder.mForwardBg != null) {
                    holder.mForwardBg!!.setImageDrawable(ColorDrawable(ContextCompat.getColor(MyApplication.context!!, R.color.red)))
                }
            } else if (msg.type === MessageType.TEXT) {
                holder.mForwardView?.visibility = View.GONE
            } else {
                (holder.mForwardView as View).visibility = View.VISIBLE
                (holder.mForwardView as View).setTag(R.string.tag_msg_id, msg.id)
                holder.mForwardView?.setOnClickListener(mOnForwardClickListener)

                if (holder.mForwardIv != null) {
                    holder.mForwardIv?.icon = IconicsDrawable(MyApplication.context!!).icon(FontAwesome.Icon.faw_share)
                            .color(IconicsColor.colorRes(R.color.white))
                            .size(IconicsSize.dp(17))
                }

                if (holder.mForwardBg != null) {
                    holder.mForwardBg!!.setImageDrawable(ColorDrawable(ContextCompat.getColor(MyApplication.context!!, R.color.black_image_overlay)))
                }
            }
        }
    }

    /**
     * Shows the forwarded-from label with the sender's name when userId is set. The result feeds
     * the forwarded flag of setMessageHeaderView.
     */
    fun setForwardedFrom(userId: String?, holder: BaseViewHolder): Boolean {
        if (userId == null) {
            holder.mForwardedNameTv?.visibility = View.GONE
            holder.mForwardedFromTv?.visibility = View.GONE
        } else {
            holder.mForwardedNameTv?.visibility = View.VISIBLE
            holder.mForwardedFromTv?.visibility = View.VISIBLE
            holder.mForwardedNameTv?.text = UsersHelper.getUsername(userId)
        }
        return userId != null
    }

    /**
     * Shows a preview for the first link in the message text, using mRichLinkMeta as a cache keyed
     * by that link. On a miss, the preview stays hidden and a fetch starts. Its result is cached,
     * and the row at the requested position is rebound, which then takes the cached branch. Errors
     * store nothing, so the next bind fetches again. A cached entry with an empty url hides the
     * preview.
     */
    fun setRichLinkPreview(position: Int, holder: TextViewHolder) {

        val url = CommMessageHelper.extractFirstLink(mMessages[position]!!.text)

        // Hidden first, so a recycled holder never shows another message's preview while this one
        // is decided.
        holder.mRichLinkPreview.visibility = View.GONE

        if (url == null) {
            holder.mRichLinkPreview.visibility = View.GONE
        } else {
            val data = mRichLinkMeta[url]
            if (data == null) {
                holder.mRichLinkPreview.visibility = View.GONE
                val richPreview = RichPreview()
                richPreview.getPreview(object : ResponseListener {

                    // Runs when the fetch returns. It caches by the url the listener receives and
                    // refreshes the row at the position captured when the request was made.
                    override fun onData(metaData: MetaData, url: String, position: Int) {
                        mRichLinkMeta[url] = metaData
                        notifyItemChanged(position)
                    }

                    override fun onError(e: Exception, position: Int) {
                        return
                    }
                }, url, position)

            } else if (data.url == null || data.url.length == 0) {
                holder.mRichLinkPreview.visibility = View.GONE
            } else {
                holder.mRichLinkPreview.visibility = View.VISIBLE
                holder.mRichLinkTitle.text = data.title
                holder.mRichLinkDescription.text = data.description
                holder.mRichLinkUrl.text = data.url

                GlideApp.with(MyApplication.context!!)
                        .load(data.imageurl)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .error(R.drawable.uplink_image_placeholder)
                        .placeholder(R.drawable.uplink_image_placeholder)
                        .into(holder.mRichLinkImage)

                holder.mRichLinkPreview.tag = url
                holder.mRichLinkPreview.setOnClickListener { view ->
                    var url = view.tag as String
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://$url"

                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    MyApplication.context!!.startActivity(i)
                }
            }
        }
    }

    /**
     * Controls the header block above a message. With no user, forward or quote, the block and the
     * quote view are hidden. Otherwise the block shows, the user row shows when the user or the
     * forwarded label is needed, and avatar and name show only for showUser. Example: quoted alone
     * shows the block and hides the user row. The quote view's contents are left to setQuotedView.
     */
    fun setMessageHeaderView(showUser: Boolean, forwarded: Boolean, quoted: Boolean, holder: BaseViewHolder?) {
        if (holder != null) {
            if (!showUser && !forwarded && !quoted) {
                holder.mUserHeader?.visibility = View.GONE
                holder.mUserHeaderView?.visibility = View.GONE
                holder.mQuotedView?.visibility = View.GONE
            } else {
                holder.mUserHeader?.visibility = View.VISIBLE

                if (!showUser && !forwarded) {
                    holder.mUserHeaderView?.visibility = View.GONE
                } else {
                    holder.mUserHeaderView?.visibility = View.VISIBLE

                    if (showUser) {
                        holder.mUserIv!!.visibility = View.VISIBLE
                        holder.mUserNameTv!!.visibility = View.VISIBLE
                    } else {
                        holder.mUserIv?.visibility = View.GONE
                        holder.mUserNameTv?.visibility = View.GONE
                    }
                }
            }
        }
    }


    /**
     * Starts a download for a stored media message whose transfer failed or never ran; the id must
     * name a stored media message, or the cast throws. With storage write permission, it marks the
     * in-memory row DOWNLOADING and rebinds it before the download starts. Without permission,
     * only a snackbar message is broadcast. Other statuses do nothing.
     */
    protected fun setMediaDownloading(id: String?) {
        val msg = DbChatsManager.getMessage(id) as MediaMessage

        if (msg.downloadStatus === MediaDownloadStatus.TRANSMISSION_FAILED || msg.downloadStatus === MediaDownloadStatus.NOT_DOWNLOADED) {
            if (ContextCompat.checkSelfPermission(MyApplication.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                for (i in mMessages.indices) {
                    if (mMessages[i]!!.id == msg.id) {
                        (mMessages[i] as MediaMessage?)?.downloadStatus = MediaDownloadStatus.DOWNLOADING
                        notifyItemChanged(i)
                        break
                    }
                }

                MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id, msg.topic, true)
            } else {
                MessageBroadcaster.broadcastSnackbarMessage(R.string.storage_permission_denied)
            }
        }
    }

    /**
     * Resends a stored media message only when its transfer failed. The in-memory row is first
     * marked UPLOADING and rebound, so the progress bar shows at once.
     */
    protected fun setMediaUploading(id: String?) {

        val msg = DbChatsManager.getMessage(id) as MediaMessage

        if (msg.downloadStatus === MediaDownloadStatus.TRANSMISSION_FAILED) {
            for (i in mMessages.indices) {
                if (mMessages[i]!!.id == msg.id) {
                    (mMessages[i] as MediaMessage?)?.downloadStatus = MediaDownloadStatus.UPLOADING
                    notifyItemChanged(i)
                    break
                }
            }

            MediaManager.getInstance().sendMediaMessage(msg, null)
        }
    }

    /**
     * The first flag controls the progress bar and the second the download icon area; the partial
     * bind passes them in that order.
     */
    fun setDownloadVisibility(holder: MediaViewHolder, progressVisibility: Int, iconVisibility: Int) {
        holder.mProgressBar.visibility = progressVisibility
        holder.mDownloadView.visibility = iconVisibility
    }

    /**
     * Hides the caption for null or empty text. Otherwise it fills the caption, passing the self
     * separator.
     */
    fun setCaption(holder: MediaViewHolder, msg: MediaMessage) {
        if (msg.text == null || msg.text.length == 0) {
            holder.mCaptionTv.visibility = View.GONE
        } else {
            holder.mCaptionTv.visibility = View.VISIBLE
            setCaptionTv(holder, msg, TIME_SELF_SEPARATOR)
        }
    }

    /**
     * As in setMessageTv, the movement method is set before clicks are disabled, because setting
     * it turns clicking back on.
     */
    fun setCaptionTv(holder: MediaViewHolder, msg: MediaMessage, separator: String?) {
        holder.mCaptionTv.text = TextHelper.fromTypedText(msg.text)
        holder.mCaptionTv.movementMethod = PkMovementMethod()
        holder.mCaptionTv.isClickable = false
        holder.mCaptionTv.isLongClickable = false
    }

    /**
     * Fills the quote preview for a reply. A null id hides it. An id with no stored message shows
     * a not-available text with the name, image and play overlay hidden. Otherwise the name, a
     * text summary and, for images and videos, a thumbnail are shown. The card is tagged with the
     * quoted id for the quote listener.
     */
    fun setQuotedView(holder: BaseViewHolder, messageId: String?) {
        if (messageId == null) {
            holder.mQuotedView?.visibility = View.GONE
        } else {
            val quoted = DbChatsManager.getMessage(messageId)
            if (quoted == null) {
                holder.mQuotedView?.visibility = View.VISIBLE

                holder.mQuotedView?.findViewById<View>(R.id.quoted_cancel_iv)?.visibility = View.GONE
                holder.mQuotedView?.findViewById<View>(R.id.quoted_image_iv)?.visibility = View.GONE
                (holder.mQuotedView?.findViewById<View>(R.id.quoted_text_tv) as TextView).text = MyApplication.context!!.getString(R.string.quoted_messasge_not_available)
                holder.mQuotedView?.findViewById<View>(R.id.quoted_username_tv)?.visibility = View.GONE
                holder.mQuotedView?.findViewById<View>(R.id.play_iv)?.visibility = View.GONE
                holder.mQuotedView?.findViewById<View>(R.id.play_bg)?.visibility = View.GONE

            } else {
                holder.mQuotedView?.visibility = View.VISIBLE
                holder.mQuotedView?.findViewById<View>(R.id.quoted_username_tv)?.visibility = View.VISIBLE

                holder.mQuotedView?.findViewById<View>(R.id.quoted_cancel_iv)?.visibility = View.GONE
                (holder.mQuotedView?.findViewById<View>(R.id.quoted_username_tv) as TextView).text = quoted.displayName

                var msg: String? = null

                when (quoted.type) {
                    MessageType.TEXT -> {
                        msg = quoted.text
                        holder.mQuotedView?.findViewById<View>(R.id.quoted_image_iv)?.visibility = View.GONE
                        holder.mQuotedView?.findViewById<View>(R.id.play_iv)?.visibility = View.GONE
                        holder.mQuotedView?.findViewById<View>(R.id.play_bg)?.visibility = View.GONE
                    }
                    // A file with no caption is summarised as an emoji from a fixed code point
                    // plus the file name. Audio files get a different code point.
                    MessageType.FILE -> {
                        msg = quoted.text
                        if (msg == null || msg.isEmpty()) {
                            if (!(quoted is MediaMessage && MediaUtils.isAudioFile((quoted).mediaSrc))) {
                                msg = CommMessageHelper.getEmojiByUnicode(0x1F4C4) + " " + (quoted as MediaMessage).mediaSrc
                            } else {
                                msg = CommMessageHelper.getEmojiByUnicode(0x1F399) + " " + (quoted as MediaMessage).mediaSrc
                            }
                        }
                        holder.mQuotedView?.findViewById<View>(R.id.quoted_image_iv)?.visibility = View.GONE
                        holder.mQuotedView?.findViewById<View>(R.id.play_iv)?.visibility = View.GONE
                        holder.mQuotedView?.findViewById<View>(R.id.play_bg)?.visibility = View.GONE
                    }
                    // Images and videos without a caption use the helper's text form of the
                    // message.
                    MessageType.IMAGE, MessageType.VIDEO -> {
                        msg = quoted.text
                        if (msg == null || msg.isEmpty()) {
                            msg = CommMessageHelper.getTextRepresentation(null, quoted)
                        }
                        // The thumbnail first loads from the local storage path. The download
                        // status below may then start a second load into the same view, which in
                        // Glide replaces the earlier request: the local path when downloaded, the
                        // remote URL while downloading or not yet downloaded, and the placeholder
                        // on failure.
                        GlideApp.with(MyApplication.context!!)
                                .load(MediaUtils.Storage.getMediaMessageStoragePath((quoted as MediaMessage)))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mQuotedView?.findViewById<View>(R.id.quoted_image_iv) as ImageView)
                        holder.mQuotedView?.findViewById<View>(R.id.quoted_image_iv)?.visibility = View.VISIBLE

                        // Only videos show the play icon and its background over the thumbnail.
                        if (quoted.type === MessageType.VIDEO) {
                            holder.mQuotedView?.findViewById<View>(R.id.play_iv)?.visibility = View.VISIBLE
                            holder.mQuotedView?.findViewById<View>(R.id.play_bg)?.visibility = View.VISIBLE
                        } else {
                            holder.mQuotedView?.findViewById<View>(R.id.play_iv)?.visibility = View.GONE
                            holder.mQuotedView?.findViewById<View>(R.id.play_bg)?.visibility = View.GONE
                        }

                        when (quoted.downloadStatus) {
                            MediaDownloadStatus.DOWNLOADED -> GlideApp.with(MyApplication.context!!)
                                    .load(MediaUtils.Storage.getMediaMessageStoragePath((quoted)))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(holder.mQuotedView?.findViewById<View>(R.id.quoted_image_iv) as ImageView)
                            MediaDownloadStatus.DOWNLOADING, MediaDownloadStatus.NOT_DOWNLOADED -> GlideApp.with(MyApplication.context!!)
                                    .load(MediaUtils.getChatMessageGlideUrl(quoted.mediaSrc, quoted.topic))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into(holder.mQuotedView?.findViewById<View>(R.id.quoted_image_iv) as ImageView)
                            MediaDownloadStatus.TRANSMISSION_FAILED -> (holder.mQuotedView?.findViewById<View>(R.id.quoted_image_iv) as ImageView)
                                    .setImageResource(R.drawable.uplink_image_placeholder)
                            else -> {}
                        }
                    }
                    else -> {}
                }

                // A quote type not handled above leaves msg null, so the text view keeps its
                // previous content.
                if (msg != null) {
                    (holder.mQuotedView?.findViewById<View>(R.id.quoted_text_tv) as TextView).text = msg
                }

                holder.mQuotedView?.findViewById<View>(R.id.quoted_card)?.tag = quoted.id
                holder.mQuotedView?.findViewById<View>(R.id.quoted_card)?.setOnClickListener(mOnQuoteClickListener)

                // If the quoted message isn't in the loaded list, messages for its topic are
                // fetched between the current oldestTimestamp and the quoted timestamp and added
                // as older rows. The quoted row then becomes part of the list.
                if (!messages.contains(quoted)) {
                    addOlderMessages(DbChatsManager.getMessagesUntil(quoted.topic, oldestTimestamp, quoted.timestamp))
                }
            }
        }
    }

    /**
     * Hides the reactions block for every message.
     */
    fun setReactionsView(holder: BaseViewHolder, msg: CommMessage?) {
        holder.mReactionsView?.visibility = View.GONE
    }

    /**
     * Hides the emphasis layout and clears its background for every message, so a recycled holder
     * shows no emphasis.
     */
    fun setEmphasize(holder: BaseViewHolder, msg: CommMessage?) {
        holder.mEmphasizeLayout?.visibility = View.GONE
        holder.mEmphasizeView?.setBackgroundResource(android.R.color.transparent)
    }

    /**
     * Makes the menu icon act like a long press: a click calls the long-click listener with the
     * message and user ids read from its tags. Both tags are set just above and must be Strings.
     */
    fun setMenuIcon(menuView: View, msg: CommMessage) {
        menuView.setTag(R.string.tag_msg_id, msg.id)
        menuView.setTag(R.string.tag_msg_user_id, msg.userId)
        menuView.setOnClickListener { view -> mLongClickedOnMessageListener.onLongClickedOnMessage(view.getTag(R.string.tag_msg_id) as String, view.getTag(R.string.tag_msg_user_id) as String) }
    }

    fun setAudioTarget(id: String?) {
    }

    /**
     * Finds the row with this id, ignoring case, and reports whether the row before it, the next
     * newer message, is an audio file. The search starts at 1 because row 0 has no newer row.
     * Example: rows [audio B, audio A] with A's id give true. An unknown id, or a match whose
     * newer row is the typing placeholder, gives false.
     */
    fun isNextAudio(id: String?): Boolean {
        val size = mMessages.size
        for (i in 1 until size) {
            if (mMessages[i]!!.id.equals(id, ignoreCase = true)) {
                return (mMessages[i - 1]!!.type === MessageType.FILE
                        && MediaUtils.isAudioFile((mMessages[i - 1] as MediaMessage?)!!.mediaSrc))
            }
        }
        return false
    }

    /**
     * Case-insensitive id lookup that returns the list index, or -1. The typing row counts as
     * index 0 when it is shown.
     */
    fun getItemPosition(id: String?): Int {
        val size = mMessages.size
        for (i in 0 until size) {
            if (mMessages[i]!!.id.equals(id, ignoreCase = true)) {
                return i
            }
        }
        return -1
    }

    /**
     * View type numbers are only compared for equality in this class, so they only have to be
     * distinct.
     */
    companion object {
        /**
         * Separators prepended to the transparent time filler. setCaption passes the self
         * separator.
         */
        const val TIME_SELF_SEPARATOR = " up"
        const val TIME_OTHER_SEPARATOR = " i"
        const val TYPE_TEXT_SELF = 0
        private const val TYPE_TYPING = 70
        const val TYPE_TEXT_OTHER_WITH_HEADER = 10
        const val TYPE_IMAGE_SELF = 2
        const val TYPE_IMAGE_OTHER = 3
        const val TYPE_VIDEO_SELF = 4
        const val TYPE_VIDEO_OTHER = 5
        const val TYPE_FILE_SELF = 6
        const val TYPE_FILE_OTHER = 7
        const val TYPE_AUDIO_SELF = 8
        const val TYPE_AUDIO_OTHER = 9
        const val TYPE_ADMIN = 43
        const val TYPE_HEADER = 42

        const val MARGIN_START = 140
        const val MARGIN_NORMAL = 5
    }

    /**
     * Link preview cache for this adapter instance, keyed by the extracted link. Entries are never
     * removed here, so each successful result is fetched once per link for the adapter's lifetime.
     */
    private val mRichLinkMeta: HashMap<String, MetaData> = HashMap()
}
