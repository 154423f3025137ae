package team.uplink.app.ui.controller.adapters.chat

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.vanniktech.emoji.EmojiUtils
import java.util.HashMap
import team.uplink.app.MyApplication
import team.uplink.app.R
import team.uplink.app.model.helper.DateHelper
import team.uplink.app.model.listeners.LongClickedOnMessageListener
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage
import team.uplink.app.mqtt.objects.messages.communication.CommMessage
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage
import team.uplink.app.mqtt.objects.messages.communication.TextMessage
import team.uplink.app.ui.controller.activities.chat.MessagesAcrossActivtiy
import team.uplink.app.ui.objects.PkMovementMethod
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener
import team.uplink.app.ui.objects.views.richLinkPreview.MetaData
import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.ProgressBar
import androidx.preference.PreferenceManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.mikepenz.iconics.IconicsColor
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import com.mikepenz.iconics.view.IconicsImageView
import com.rygelouv.audiosensei.player.AudioSenseiPlayerView
import com.vanniktech.emoji.EmojiInformation
import team.uplink.app.GlideApp
import team.uplink.app.model.helper.GroupsHelper
import team.uplink.app.model.helper.TextHelper
import team.uplink.app.model.helper.UsersHelper
import team.uplink.app.model.manager.MediaManager
import team.uplink.app.model.manager.MyUserManager
import team.uplink.app.model.manager.db.DbChatsManager
import team.uplink.app.model.manager.db.DbManager
import team.uplink.app.model.manager.db.DbNewsManager
import team.uplink.app.model.util.DataUtils
import team.uplink.app.model.util.MediaUtils
import team.uplink.app.mqtt.helper.CommMessageHelper
import team.uplink.app.mqtt.helper.MessageBroadcaster
import team.uplink.app.mqtt.objects.enums.GroupType
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus
import team.uplink.app.mqtt.objects.enums.MessageStatus
import team.uplink.app.mqtt.objects.enums.MessageType
import team.uplink.app.ui.objects.views.EmojiPaddingLastLineTextView
import team.uplink.app.ui.objects.views.richLinkPreview.ResponseListener
import team.uplink.app.ui.objects.views.richLinkPreview.RichPreview

open class MessagesAcrossAdapter(val mMessages: MutableList<CommMessage?>?, val mLongClickedOnMessageListener: LongClickedOnMessageListener,
                                 protected var mOnMediaClickListener: MessagesAcrossActivtiy.MediaClickListener, private val mOnForwardClickListener: View.OnClickListener, private val mOnQuoteClickListener: View.OnClickListener, private val mOnReactionClickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnLongClickListener {

    private var mLatestMessageVisibleListener: LatestMessageVisibleListener? = null

    private val mProgressMap = HashMap<String, Int>()

    private val mRichLinkMeta = HashMap<String, MetaData>()

    val messages: List<CommMessage?>?
        get() = mMessages

    val longClickedOnMessageListener: LongClickedOnMessageListener
        get() = mLongClickedOnMessageListener

    // View Holders
//  ---------------------------------------------------------------------------------------------------------------------------------------------

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        when (viewType) {

            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_messages_message_right, parent, false)
                holder = TextSelfViewHolder(view)
            }

            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_messages_image_right, parent, false)
                holder = ImageSelfViewHolder(view)
            }

            10 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_messages_message_left_with_header, parent, false)
                holder = TextOtherWithHeaderViewHolder(view)
            }

            3 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_messages_image_left, parent, false)
                holder = ImageOtherViewHolder(view)
            }

            4 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_messages_video_right, parent, false)
                holder = VideoSelfViewHolder(view)
            }

            5 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_messages_video_left, parent, false)
                holder = VideoOtherViewHolder(view)
            }

            6 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_messages_file_right, parent, false)
                holder = FileSelfViewHolder(view)
            }

            7 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_messages_file_left, parent, false)
                holder = FileOtherViewHolder(view)
            }

            8 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_messages_audio_right, parent, false)
                holder = AudioViewHolder(view)
            }

            9 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_messages_audio_left, parent, false)
                holder = AudioViewHolder(view)
            }

            43 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_messages_admin, parent, false)
                holder = TextAdminViewHolder(view)
            }
            42 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.messenger_header, parent, false)
                holder = HeaderViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_messages_message_right, parent, false)
                holder = TextSelfViewHolder(view)
            }
        }
        return holder
    }


    /**
     * method use for progress bar update
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else if (mMessages!![position] != null) {
            when (getItemViewType(position)) {
                2, 3, 4,
                5, 6, 7,
                8, 9 -> (holder as MediaViewHolder).mProgressBar.progress = mMessages[position]!!.downloadProgress
            }
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (mMessages!![position] != null) {
            when (getItemViewType(position)) {

                // text message sent
                0 -> setTextSelfView(holder as TextSelfViewHolder, position, mMessages[position] as TextMessage)
                // image message sent
                2 -> setImageSelfView(holder as ImageSelfViewHolder, position, mMessages[position] as MediaMessage)
                // text message received
                10 -> setTextOtherWithHeaderView(holder as TextOtherWithHeaderViewHolder, position, mMessages[position] as TextMessage)
                // image message received
                3 -> setImageOtherView(holder as ImageOtherViewHolder, position, mMessages[position] as MediaMessage)
                // video message sent
                4 -> setVideoSelfView(holder as VideoSelfViewHolder, position, mMessages[position] as MediaMessage)
                // video message received
                5 -> setVideoOtherView(holder as VideoOtherViewHolder, position, mMessages[position] as MediaMessage)
                // file message sent
                6 -> setFileSelfView(holder as FileSelfViewHolder, position, mMessages[position] as MediaMessage)
                // file message received
                7 -> setFileOtherView(holder as FileOtherViewHolder, position, mMessages[position] as MediaMessage)
                // audio message sent
                8 -> setAudioSelfView(holder as AudioViewHolder, position, mMessages[position] as MediaMessage)
                // audio message received
                9 -> setAudioOtherView(holder as AudioViewHolder, position, mMessages[position] as MediaMessage)
                // admin message
                43 -> setTextAdminView(holder as TextAdminViewHolder, position, mMessages[position] as AdminCommMessage)
            }
        }
        setSectionView(
                holder as BaseViewHolder, position)
        if (position == 0) {
            mLatestMessageVisibleListener?.onLatestMessageVisible()
        }
    }

    /**
     * mView is kept as a property, so callers can reach the whole row as well as its text.
     */
    class HeaderViewHolder(val mView: View) : BaseViewHolder(mView) {

        val mMessageTv: TextView = mView.findViewById(R.id.messenger_header_tv)
    }

    /**
     * The right-side layout is the only one with a status indicator view, the target for
     * setStatusIndicator.
     */
    class TextSelfViewHolder(v: View) : TextViewHolder(v) {
        @JvmField
        val mCardView: View = v.findViewById(R.id.message_right_card)
        @JvmField
        val mStatusIndicatorIv: ImageView

        init {
            mTimeTv = v.findViewById(R.id.message_right_time_tv)
            mStatusIndicatorIv = v.findViewById(R.id.message_right_indicator_iv)
        }
    }

    class TextOtherWithHeaderViewHolder(v: View) : TextViewHolder(v) {
        @JvmField
        val mCardView: View

        init {
            mTimeTv = v.findViewById(R.id.message_left_time_tv)
            mCardView = v.findViewById(R.id.message_left_card)
        }
    }

    /**
     * Holder for an admin notice row, which shows only a message text inside a card. It looks up
     * its child views once, when the holder is built.
     */
    /**
     * Holds only a card and a text view, with no time, header or media fields of its own.
     */
    class TextAdminViewHolder(val mView: View) : BaseViewHolder(mView) {
        val mCardView: View = mView.findViewById(R.id.card_view)
        /**
         * Exposes the text view to Java callers as a plain field with no getter.
         */
        @JvmField
        val mMessageTv : TextView = mView.findViewById(R.id.messenger_admin_tv)
    }

//  ---------------------------------------------------------------------------------------------------------------------------------------------


    // text setters
// ---------------------------------------------------------------------------------------------------------------------------------------------
    protected open fun setTextSelfView(holder: TextSelfViewHolder, position: Int, msg: TextMessage?) {
        // base setters

        setGroupHeader(holder, position, msg)

        // inner details

        // Check for emojis in the text of the message
        val emojiInformation = EmojiUtils.emojiInformation(msg!!.text)
        checkEmojis(emojiInformation, holder)
        holder.mMessageTv.text = TextHelper.fromTypedText(msg.text)
        val timeSpannableString = SpannableString(" up" + DateHelper.getTimeOnlyFormattedFromMicros(msg.timestamp))
        // Transparent text appended at the end of the message to leave room for the time and indicator
        timeSpannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(MyApplication.context!!, android.R.color.transparent)), 0,
                timeSpannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.mMessageTv.append(timeSpannableString)
        holder.mMessageTv.movementMethod = PkMovementMethod()
        holder.mMessageTv.isClickable = false
        holder.mMessageTv.isLongClickable = false
        setTime(holder.mTimeTv, msg.timestamp)
        setStatusIndicator(msg, holder.mStatusIndicatorIv)
        // Extra view configuration

        // set content bubble
        setCardView(holder.mCardView, msg)
        // set rich link preview
        setRichLinkPreview(position, mMessages!![position]!!.text, holder)
        // set delivered/read marks
        setDoneMarks(mMessages[position], holder)
        // set forwarded from label
        setForwardedFrom(mMessages[position]!!.forwardedFrom, holder)
        // set quoted view
        setQuotedView(holder, msg.quotedMessageId)
        // set reactions view
        setReactionsView(holder, msg)
        // set emphasize
        setEmphasize(holder, msg)
    }


    protected open fun setTextOtherWithHeaderView(holder: TextOtherWithHeaderViewHolder, position: Int,
                                                  msg: TextMessage?) {
        // Set group header
        setGroupHeader(holder, position, msg)

        // Check for emojis
        val info: EmojiInformation = EmojiUtils.emojiInformation(msg!!.text)
        checkEmojis(info, holder)

        // Set message text
        holder.mMessageTv.setText(TextHelper.fromTypedText(msg.text))

        // Set incoming image
        if ((position == mMessages!!.size - 1)
            || (mMessages[position]!!.userId != mMessages[position + 1]!!.userId)) {
            holder.mUserIv!!.visibility = View.VISIBLE
            holder.mUserNameTv!!.visibility = View.VISIBLE
            GlideApp.with(MyApplication.context!!)
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages[position]!!.userId))
                    .signature(ObjectKey(mMessages[position]!!.userId
                            + mMessages[position]!!.userImgTimestamp))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(holder.mUserIv)
            holder.mUserNameTv!!.text = msg.displayName
        } else {
            holder.mUserIv!!.visibility = View.GONE
            holder.mUserNameTv?.visibility = View.GONE
        }

        // Append the time as transparent text so the message leaves room for the time view
        val textToAdd = "i" + DateHelper.getTimeOnlyFormattedFromMicros(msg.timestamp)
        val addSpannable: Spannable = SpannableString(textToAdd)
        addSpannable.setSpan(
                ForegroundColorSpan(
                        ContextCompat.getColor(MyApplication.context!!, android.R.color.transparent)),
                0,
                addSpannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.mMessageTv.append(addSpannable);
        holder.mMessageTv.movementMethod = PkMovementMethod()
        holder.mMessageTv.setClickable(false)
        holder.mMessageTv.setLongClickable(false)

        // Set time
        setTime(holder.mTimeTv, msg.timestamp)

        // Card view position
        setCardView(holder.mCardView, msg)

        // Set rich link preview
        setRichLinkPreview(position, mMessages[position]!!.text, holder)

        // Done marks
        setDoneMarks(mMessages[position], holder)

        setForwardedFrom(mMessages[position]!!.forwardedFrom, holder)

        // Quoted reply
        setQuotedView(holder, msg.quotedMessageId)

        // Message reactions
        setReactionsView(holder, msg)

        // Emphasize
        setEmphasize(holder, msg)
    }

    protected open fun setImageSelfView(holder: ImageSelfViewHolder, position: Int,
                                        msg: MediaMessage?) {
        // Set group header
        setGroupHeader(holder, position, msg)

        // Set time
        setTime(holder.mTimeTv, msg!!.timestamp)

        // Set the status indicator
        setStatusIndicator(msg, holder.mStatusIndicatorIv)
        when(msg.status) {
            MessageStatus.PENDING -> {
                GlideApp.with(MyApplication.context!!)
                    .load(msg.mediaSrc)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(holder.mImageView)
                holder.mProgressBar.visibility = View.VISIBLE
                holder.mDownloadView.visibility = View.GONE
            }
            MessageStatus.SIGNED,
            MessageStatus.DELIVERED -> {
                GlideApp.with(MyApplication.context!!)
                    .load(msg.mediaSrc)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(holder.mImageView)
                when(msg.downloadStatus) {
                    MediaDownloadStatus.NOT_UPLOADED,
                    MediaDownloadStatus.UPLOADING,
                    MediaDownloadStatus.UPLOADED -> {
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadView.visibility = View.GONE
                    }
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        holder.mProgressBar.visibility = View.GONE
                        holder.mDownloadView.visibility = View.VISIBLE
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener {
                            setMediaUploading(it.tag as String)
                        }
                    }
                    else -> {}
                }
            }
            MessageStatus.SEALED -> {
                when(msg.downloadStatus) {
                    MediaDownloadStatus.NOT_DOWNLOADED -> {
                        if (PreferenceManager.getDefaultSharedPreferences(MyApplication.context!!)
                                .getBoolean(MyApplication.context!!.getString(
                                    R.string.prefs_image_download_automatically), true)
                            && ContextCompat.checkSelfPermission(
                                MyApplication.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                            GlideApp.with(MyApplication.context!!)
                                .load(MediaUtils.getChatMessageGlideUrl(msg.mediaSrc,
                                    msg.topic))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView)
                            holder.mProgressBar.visibility = View.VISIBLE
                            holder.mDownloadView.visibility = View.GONE
                            MediaManager.getInstance().downloadChatMedia(msg.mediaSrc,
                                msg.id, msg.topic, false)
                        } else {
                            msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                            GlideApp.with(MyApplication.context!!)
                                .load(MediaUtils.getChatMessageGlideUrl(msg.mediaSrc,
                                    msg.topic))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView)
                            holder.mProgressBar.visibility = View.GONE
                            holder.mDownloadView.visibility = View.VISIBLE
                            holder.mDownloadView.tag = msg.id
                            holder.mDownloadView.isClickable = true
                            holder.mDownloadView.setOnClickListener {
                                setMediaDownloading(it.tag as String)
                            }
                        }
                    }
                    MediaDownloadStatus.DOWNLOADING -> {
                        GlideApp.with(MyApplication.context!!)
                            .load(MediaUtils.getChatMessageGlideUrl(msg.mediaSrc,
                                msg.topic))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageView)
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadView.visibility = View.GONE
                    }
                    MediaDownloadStatus.DOWNLOADED -> {
                        holder.mProgressBar.visibility = View.GONE
                        holder.mDownloadView.visibility = View.GONE
                        GlideApp.with(MyApplication.context!!)
                            .load(MediaUtils.Storage.getMediaMessageStoragePath(msg,
                                false))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageView)
                    }
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        GlideApp.with(MyApplication.context!!)
                            .load(MediaUtils.getChatMessageGlideUrl(msg.mediaSrc,
                                msg.topic))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageView)
                        holder.mProgressBar.visibility = View.GONE
                        holder.mDownloadView.visibility = View.VISIBLE
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener {
                            setMediaDownloading(it.tag as String)
                        }
                    }
                    else -> {}
                }
            }
            else -> {}
        }

        // Card view position
        setCardView(holder.mCardView, msg)

        // Image layout
        setImageLayout(holder.mImageLayout, msg)

        // Done marks
        setDoneMarks(mMessages!![position], holder)

        // Forward
        setForwardView(mMessages[position], holder)

        // Forwarded from
        setForwardedFrom(mMessages[position]!!.forwardedFrom, holder)

        // Set caption
        setCaption(holder, msg)

        // Quoted reply
        setQuotedView(holder, msg.quotedMessageId)

        // Message reactions
        setReactionsView(holder, msg)

        // Emphasize
        setEmphasize(holder, msg)
    }

/*
 * Binds two kinds of chat rows, image messages from other users and video messages sent by the
 * local user, onto their view holders from a list of CommMessage entries. Each method first sets
 * the shared pieces (group header, time, card and image layout), then chooses the media views from
 * the message's MediaDownloadStatus, and for videos also from its MessageStatus, and finally runs
 * the same trailing helpers for done marks, forwarding, caption, quote, reactions and emphasis.
 * The image path can change state: binding a never-transmitted image writes a new downloadStatus
 * back into the message and may start a download through MediaManager. The tap handlers read the
 * message id from the download view's tag.
 */

// Bind logic for image-from-others and video-from-self message rows.
// Members used here but declared elsewhere in this class:
//   setGroupHeader, setCardView, setImageLayout, setDoneMarks, setForwardView,
//   setForwardedFrom, setCaption, setQuotedView, setReactionsView, setEmphasize,
//   setTime, setStatusIndicator, setMediaDownloading, setMediaUploading,
//   and the view holder classes.

    /**
     * Fills an ImageOtherViewHolder for the message at position; msg is expected to be the same
     * message as mMessages[position], since both are used below.
     */
    protected open fun setImageOtherView(holder: ImageOtherViewHolder, position: Int, msg: MediaMessage?) {
        val msg1: CommMessage? = msg
        setGroupHeader(holder, position, msg1)

        // hide the sender's name and avatar when the next message comes from the same user
        val showHeader: Boolean
        // The position check keeps the look-ahead in range: with 5 messages, position 4 skips the
        // comparison and always shows the header. Every branch asserts msg non-null, so msg is
        // smart-cast from here on.
        if (position < mMessages!!.size - 1 && msg!!.userId == mMessages[position + 1]!!.userId) {
            holder.mUserNameTv!!.visibility = View.GONE
            holder.mUserIv!!.visibility = View.GONE
            showHeader = false
        } else {
            holder.mUserNameTv!!.visibility = View.VISIBLE
            holder.mUserIv!!.visibility = View.VISIBLE
            holder.mUserNameTv!!.text = msg!!.displayName
            // The signature joins userId and userImgTimestamp, so a new profile timestamp gives a
            // new cache key and Glide fetches the avatar again instead of reusing the cached one.
            GlideApp.with(MyApplication.context!!)
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages[position]!!.userId))
                    .signature(ObjectKey(mMessages[position]!!.userId + mMessages[position]!!.userImgTimestamp))
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(holder.mUserIv)
            showHeader = true
        }
        // The whole header container follows the same decision as the name and avatar, so grouped
        // messages show no header block at all.
        if (showHeader) {
            holder.mMessageHeaderView.visibility = View.VISIBLE
        } else {
            holder.mMessageHeaderView.visibility = View.GONE
        }
        // The name text is set on every bind, even when the view is hidden.
        holder.mUserNameTv!!.text = msg.displayName

        setTime(holder.mTimeTv, msg.timestamp)
        setCardView(holder.mCardView, msg1)
        setImageLayout(holder.mImageLayout, msg)

        // Picks the image source and the progress or download controls from the message's download
        // state.
        when (msg.downloadStatus) {
            // The image is still requested from the chat URL, so whatever Glide can load or has
            // cached is shown behind the manual download button.
            MediaDownloadStatus.TRANSMISSION_FAILED -> {
                GlideApp.with(MyApplication.context!!)
                        .load(MediaUtils.getChatMessageGlideUrl(msg.mediaSrc, msg.topic))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView)

                holder.mProgressBar.visibility = View.GONE
                holder.mDownloadView.visibility = View.VISIBLE
                // The id is stored on the view and read back at click time, so a recycled holder
                // always acts on the message it was last bound to. The cast in the listener
                // requires the id to be a String.
                holder.mDownloadView.tag = msg.id

                holder.mDownloadView.isClickable = true
                holder.mDownloadView.setOnClickListener { v ->
                    setMediaDownloading(v.tag as String)
                }
            }
            // Runs once per message: both branches below overwrite downloadStatus, so later binds
            // go to the DOWNLOADING or TRANSMISSION_FAILED case instead.
            MediaDownloadStatus.NOT_DOWNLOADED -> {
                val preferences: SharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(MyApplication.context!!)
                // Auto-download counts as on when the preference was never saved, because of the
                // default value true.
                val isAutoDownload: Boolean = preferences.getBoolean(
                    MyApplication.context!!.getString(R.string.prefs_image_download_automatically),
                    true
                )
                // Downloads start automatically only when the preference is on and
                // WRITE_EXTERNAL_STORAGE is granted. If either is missing, the row falls back to
                // the manual download button.
                if (isAutoDownload && ContextCompat.checkSelfPermission(
                        MyApplication.context!!,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // The status is set before the download call, so rebinding this row while the
                    // download runs takes the DOWNLOADING case and does not call downloadChatMedia
                    // again.
                    msg.downloadStatus = MediaDownloadStatus.DOWNLOADING

                    holder.mProgressBar.visibility = View.VISIBLE
                    holder.mDownloadView.visibility = View.GONE

                    GlideApp.with(MyApplication.context!!)
                            .load(MediaUtils.getChatMessageGlideUrl(msg.mediaSrc, msg.topic))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageView)

                    MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id, msg.topic, false)
                } else {
                    // Marking the message failed makes every later bind show the tap-to-download
                    // button, the same as a failed transfer.
                    msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                    GlideApp.with(MyApplication.context!!)
                            .load(MediaUtils.getChatMessageGlideUrl(msg.mediaSrc, msg.topic))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(holder.mImageView)

                    holder.mProgressBar.visibility = View.GONE
                    holder.mDownloadView.visibility = View.VISIBLE
                    holder.mDownloadView.tag = msg.id

                    holder.mDownloadView.isClickable = true
                    holder.mDownloadView.setOnClickListener { v ->
                        setMediaDownloading(v.tag as String)
                    }
                }
            }
            // The download is already running, so this case only shows the spinner and the remote
            // image and starts nothing.
            MediaDownloadStatus.DOWNLOADING -> {
                holder.mProgressBar.visibility = View.VISIBLE
                holder.mDownloadView.visibility = View.GONE

                GlideApp.with(MyApplication.context!!)
                        .load(MediaUtils.getChatMessageGlideUrl(msg.mediaSrc, msg.topic))
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView)
            }
            // After a successful download the image comes from the local storage path for this
            // message instead of the chat URL, and both overlays are hidden.
            MediaDownloadStatus.DOWNLOADED -> {
                holder.mProgressBar.visibility = View.GONE
                holder.mDownloadView.visibility = View.GONE
                GlideApp.with(MyApplication.context!!)
                        .load(MediaUtils.Storage.getMediaMessageStoragePath(msg, false))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView)
            }
            else -> {
            }
        }

        // These helpers run for every download state, including ones the switch above ignores.
        setDoneMarks(mMessages[position], holder)
        setForwardView(mMessages[position], holder)
        setForwardedFrom(mMessages[position]!!.forwardedFrom, holder)
        setCaption(holder, msg)
        setQuotedView(holder, msg.quotedMessageId)
        setReactionsView(holder, msg1)
        setEmphasize(holder, msg1)
    }

    /**
     * Fills a VideoSelfViewHolder for a video the user sent. It has no sender name or avatar
     * logic; the overlay is chosen first by send status, then by transfer state.
     */
    protected open fun setVideoSelfView(holder: VideoSelfViewHolder, position: Int, msg: MediaMessage?) {
        val msg1: CommMessage? = msg
        setGroupHeader(holder, position, msg1)

        // This assertion makes msg non-null for the rest of the method.
        setTime(holder.mTimeTv, msg!!.timestamp)
        setStatusIndicator(msg1, holder.mStatusIndicatorIv)

        when (msg.status) {
            // For sent or delivered videos, mediaSrc is loaded directly without the chat URL
            // helper, and the overlay follows the transfer state.
            MessageStatus.SIGNED, MessageStatus.DELIVERED -> {
                GlideApp.with(MyApplication.context!!)
                        .load(msg.mediaSrc)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView)

                when (msg.downloadStatus) {
                    MediaDownloadStatus.NOT_UPLOADED -> {
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadView.visibility = View.GONE
                    }
                    MediaDownloadStatus.UPLOADING -> {
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadView.visibility = View.GONE
                    }
                    // A stopped transfer shows the spinner together with a play icon that cannot
                    // be tapped.
                    MediaDownloadStatus.UPLOADED -> {
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                        holder.mDownloadView.visibility = View.VISIBLE
                        holder.mDownloadView.isClickable = false
                    }
                    // A failed transfer shows an upload icon; tapping it passes the message id to
                    // setMediaUploading.
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        holder.mProgressBar.visibility = View.GONE
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_upload)
                        holder.mDownloadView.visibility = View.VISIBLE
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener { v ->
                            setMediaUploading(v.tag as String)
                        }
                    }
                    else -> {
                    }
                }
            }
            // A failed send shows the spinner and a play icon that cannot be tapped; no retry
            // handler is attached in this case.
            MessageStatus.PENDING -> {
                GlideApp.with(MyApplication.context!!)
                        .load(msg.mediaSrc)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView)

                holder.mProgressBar.visibility = View.VISIBLE
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                holder.mDownloadView.visibility = View.VISIBLE
                holder.mDownloadView.isClickable = false
            }
            // Read videos use a preview image built by adding "-preview.jpeg" to mediaSrc, so a
            // mediaSrc of "abc" requests "abc-preview.jpeg" from the chat URL helper.
            MessageStatus.SEALED -> {
                when (msg.downloadStatus) {
                    MediaDownloadStatus.DOWNLOADING -> {
                        GlideApp.with(MyApplication.context!!)
                                .load(MediaUtils.getChatMessageGlideUrl(msg.mediaSrc + "-preview.jpeg", msg.topic))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView)

                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadView.visibility = View.GONE
                        holder.mDownloadView.isClickable = false
                    }
                    // Once downloaded, the thumbnail comes from local storage and a play icon is
                    // shown that cannot be tapped.
                    MediaDownloadStatus.DOWNLOADED -> {
                        holder.mProgressBar.visibility = View.GONE
                        holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                        holder.mDownloadView.visibility = View.VISIBLE
                        holder.mDownloadView.isClickable = false

                        GlideApp.with(MyApplication.context!!)
                                .load(MediaUtils.Storage.getMediaMessageStoragePath(msg, false))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView)
                    }
                    // Failed and never-started transfers are handled the same way: the remote
                    // preview plus a download icon that passes the message id to
                    // setMediaDownloading. Unlike the image row, nothing starts automatically
                    // here.
                    MediaDownloadStatus.TRANSMISSION_FAILED,
                    MediaDownloadStatus.NOT_DOWNLOADED -> {
                        GlideApp.with(MyApplication.context!!)
                                .load(MediaUtils.getChatMessageGlideUrl(msg.mediaSrc + "-preview.jpeg", msg.topic))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(holder.mImageView)

                        holder.mProgressBar.visibility = View.GONE
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.visibility = View.VISIBLE
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener { v ->
                            setMediaDownloading(v.tag as String)
                        }
                    }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }

        setCardView(holder.mCardView, msg1)
        setImageLayout(holder.mImageLayout, msg)
        // This is the first direct use of mMessages in this method, so the non-null assertion is
        // made here.
        setDoneMarks(mMessages!![position], holder)
        setForwardView(mMessages[position], holder)
        setForwardedFrom(mMessages[position]!!.forwardedFrom, holder)
        setCaption(holder, msg)
        setQuotedView(holder, msg.quotedMessageId)
        setReactionsView(holder, msg1)
        setEmphasize(holder, msg1)
    }

/*
 * Binds chat messages to RecyclerView view holders for three layouts: incoming video, outgoing
 * file and incoming file. Each bind method starts with setGroupHeader. Incoming layouts then fill
 * the sender header only where a run of messages from one user ends. Each method picks the media
 * state from the message's status and download status, then ends with the same sequence of helpers
 * for marks, forwarding, caption, quote, reactions and emphasis. All methods read the shared
 * message list by position, and download or upload clicks reach setMediaDownloading or
 * setMediaUploading through the message id kept in the view tag.
 */

/**
 * Adapter over the message list that also acts as a long-click listener; the bind methods are
 * protected and open, so a subclass can change how a single layout is filled.
 */


    /**
     * Expects msg to be the MediaMessage stored at position, because the header check and the
     * avatar load read mMessages[position] while the other steps read msg.
     */
    protected open fun setVideoOtherView(holder: VideoOtherViewHolder, position: Int, msg: MediaMessage?) {

        setGroupHeader(holder, position, msg)

        // Sender name and avatar are shown only when the next message comes from another user
        var setUserView = position >= mMessages!!.size - 1 || msg!!.userId != mMessages[position + 1]!!.userId
        // For a list of five messages, position 4 always shows the header because 4 >= 5 - 1. At
        // position 2 the header is hidden when message 3 has the same userId. The short-circuit
        // also keeps position + 1 from reading past the end of the list.
        if (setUserView) {
            holder.mUserNameTv!!.visibility = View.VISIBLE
            // The avatar's Glide signature combines userId and userImgTimestamp, so a new
            // timestamp gives a new cache key and the updated picture loads instead of the cached
            // one.
            holder.mUserIv!!.visibility = View.VISIBLE

            //name view
            holder.mUserNameTv!!.text = msg!!.displayName

            //user image view
            GlideApp.with(MyApplication.context!!)
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages[position]!!.userId))
                    .signature(ObjectKey(mMessages[position]!!.userId + mMessages[position]!!.userImgTimestamp))
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(holder.mUserIv)
        } else {
            // Both branches set visibility explicitly because holders are reused; a holder last
            // bound with a visible header would otherwise keep it.
            holder.mUserNameTv!!.visibility = View.GONE
            holder.mUserIv!!.visibility = View.GONE
        }

        // The header container follows the same rule as the name and avatar.
        if (setUserView) {
            holder.mMessageHeaderView.visibility = View.VISIBLE
        } else {
            holder.mMessageHeaderView.visibility = View.GONE
        }

        //name view
        holder.mUserNameTv!!.text = msg!!.displayName

        //time
        setTime(holder.mTimeTv, msg.timestamp)

        setCardView(holder.mCardView, msg)

        setImageLayout(holder.mImageLayout, msg)

        // Until the video is downloaded, the preview is the remote media name with -preview.jpeg
        // appended, fetched through the message topic; after that the local storage path replaces
        // it. Download statuses not listed here leave the progress bar and download view as an
        // earlier bind left them.
        when (msg.downloadStatus) {
            MediaDownloadStatus.NOT_DOWNLOADED, MediaDownloadStatus.TRANSMISSION_FAILED -> {
                GlideApp.with(MyApplication.context!!)
                        .load(MediaUtils.getChatMessageGlideUrl(msg.mediaSrc + "-preview.jpeg", msg.topic))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView)

                holder.mProgressBar.visibility = View.GONE
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                holder.mDownloadView.visibility = View.VISIBLE
                // The message id goes into the view tag, and the listener reads it back at click
                // time. A recycled holder rebound to another message therefore requests the
                // download for the message now shown.
                holder.mDownloadView.tag = msg.id
                holder.mDownloadView.isClickable = true
                holder.mDownloadView.setOnClickListener { v -> setMediaDownloading(v.tag as String) }
            }
            // While downloading, the progress bar takes the place of the download control and the
            // remote preview stays visible.
            MediaDownloadStatus.DOWNLOADING -> {
                holder.mProgressBar.visibility = View.VISIBLE
                holder.mDownloadView.visibility = View.GONE

                GlideApp.with(MyApplication.context!!)
                        .load(MediaUtils.getChatMessageGlideUrl(msg.mediaSrc + "-preview.jpeg", msg.topic))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView)
            }
            // Downloaded videos show a play icon over a thumbnail loaded from the local storage
            // path, and the control is set non-clickable.
            MediaDownloadStatus.DOWNLOADED -> {
                holder.mProgressBar.visibility = View.GONE
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                holder.mDownloadView.visibility = View.VISIBLE
                holder.mDownloadView.isClickable = false

                GlideApp.with(MyApplication.context!!)
                        .load(MediaUtils.Storage.getMediaMessageStoragePath(msg, false))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView)
            }
            else -> {}
        }

        // Set done marks
        setDoneMarks(mMessages[position], holder)

        // Set forward
        setForwardView(mMessages[position], holder)
        // forwardedFrom is read from the list entry rather than msg; both are the same message
        // when msg came from position.
        setForwardedFrom(mMessages[position]!!.forwardedFrom, holder)

        // Set caption
        setCaption(holder, msg)

        // Set quoted message
        setQuotedView(holder, msg.quotedMessageId)

        // Set reactions
        setReactionsView(holder, msg)

        // Emphasis
        setEmphasize(holder, msg)
    }

    /**
     * Binds the user's own file message, so no sender header is shown. The state is chosen first
     * by send status and only then by download status.
     */
    protected open fun setFileSelfView(holder: FileSelfViewHolder, position: Int, msg: MediaMessage?) {

        setGroupHeader(holder, position, msg)

        // Time
        setTime(holder.mTimeTv, msg!!.timestamp)

        // Status indicator
        setStatusIndicator(msg, holder.mStatusIndicatorIv)

        // The raw mediaSrc is used as the label, while the incoming-file view passes it through
        // TextHelper.getFileText first.
        holder.mTextTv.text = msg.mediaSrc

        // UPLOADING and SEND_ERROR show the file image from mediaSrc, and SEEN shows it with the
        // progress bar visible. RECEIVED uses the remote URL built from mediaSrc and topic until
        // the file is stored locally. Other statuses leave the views as an earlier bind set them.
        when (msg.status) {
            MessageStatus.SIGNED, MessageStatus.PENDING -> {
                setFileImage(holder.mImageView, msg.mediaSrc)

                when (msg.downloadStatus) {
                    // UPLOADING, NOT_UPLOADED and NOT_DOWNLOADED hide the whole download view
                    // and keep the progress bar visible.
                    MediaDownloadStatus.UPLOADING -> {
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadView.visibility = View.GONE
                    }
                    MediaDownloadStatus.NOT_UPLOADED -> {
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadView.visibility = View.GONE
                    }
                    MediaDownloadStatus.NOT_DOWNLOADED -> {
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadView.visibility = View.GONE
                    }
                    // A file whose upload failed gets an upload icon, and a click
                    // passes the id from the tag to setMediaUploading.
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        holder.mProgressBar.visibility = View.GONE
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_upload)
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.visibility = View.VISIBLE
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener { v -> setMediaUploading(v.tag as String) }
                    }
                    else -> {}
                }
            }
            MessageStatus.SEALED -> {
                setFileImage(holder.mImageView, msg.mediaSrc)
                holder.mProgressBar.visibility = View.VISIBLE
                holder.mDownloadView.visibility = View.GONE
            }
            MessageStatus.DELIVERED -> {
                when (msg.downloadStatus) {
                    // Both the not-downloaded and the failed states offer the download icon again,
                    // so a failed download can be retried with the same click path.
                    MediaDownloadStatus.NOT_DOWNLOADED, MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(msg.mediaSrc, msg.topic))
                        holder.mProgressBar.visibility = View.GONE
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                        holder.mDownloadView.visibility = View.VISIBLE
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener { v -> setMediaDownloading(v.tag as String) }
                    }
                    MediaDownloadStatus.DOWNLOADING -> {
                        setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(msg.mediaSrc, msg.topic))
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadView.visibility = View.GONE
                    }
                    // Once downloaded, the file image comes from the local storage path, and both
                    // the progress bar and the download control are hidden.
                    MediaDownloadStatus.DOWNLOADED -> {
                        holder.mProgressBar.visibility = View.GONE
                        holder.mDownloadView.visibility = View.GONE
                        setFileImage(holder.mImageView, MediaUtils.Storage.getMediaMessageStoragePath(msg, false))
                    }
                    else -> {}
                }
            }
            else -> {}
        }

        // The card and image layout are set after the media state, using only msg.
        setCardView(holder.mCardView, msg)

        setImageLayout(holder.mImageLayout, msg)

        // Set done marks
        setDoneMarks(mMessages!![position], holder)

        // Set forward
        setForwardView(mMessages[position], holder)
        setForwardedFrom(mMessages[position]!!.forwardedFrom, holder)

        // Set caption
        setCaption(holder, msg)

        // Set quoted message
        setQuotedView(holder, msg.quotedMessageId)

        // Set reactions
        setReactionsView(holder, msg)

        // Emphasis
        setEmphasize(holder, msg)
    }

    /**
     * Binds an incoming file message. The sender header rule and the avatar load match
     * setVideoOtherView, and the label comes from TextHelper.getFileText on mediaSrc.
     */
    protected open fun setFileOtherView(holder: FileOtherViewHolder, position: Int, msg: MediaMessage?) {

        setGroupHeader(holder, position, msg)

        // Sender name and avatar are shown only when the next message comes from another user
        var setUserView = position >= mMessages!!.size - 1 || msg!!.userId != mMessages[position + 1]!!.userId
        // Same check as in the video view: in a one-message list, position 0 gives 0 >= 0, so the
        // header is shown.
        if (setUserView) {
            holder.mUserNameTv!!.visibility = View.VISIBLE
            holder.mUserIv!!.visibility = View.VISIBLE

            //name view
            holder.mUserNameTv!!.text = msg!!.displayName

            //user image view
            GlideApp.with(MyApplication.context!!)
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages[position]!!.userId))
                    .signature(ObjectKey(mMessages[position]!!.userId + mMessages[position]!!.userImgTimestamp))
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(holder.mUserIv)
        } else {
            // Hiding these views and the header container below keeps consecutive files from one
            // sender grouped under a single header.
            holder.mUserNameTv!!.visibility = View.GONE
            holder.mUserIv!!.visibility = View.GONE
        }

        if (setUserView) {
            holder.mMessageHeaderView.visibility = View.VISIBLE
        } else {
            holder.mMessageHeaderView.visibility = View.GONE
        }

        // Name view
        holder.mUserNameTv!!.text = msg!!.displayName

        // Time
        setTime(holder.mTimeTv, msg.timestamp)

        setCardView(holder.mCardView, msg)

        setImageLayout(holder.mImageLayout, msg)

        holder.mTextTv.text = TextHelper.getFileText(msg.mediaSrc)

        // The file image uses the remote get URL for mediaSrc and topic until the download
        // finishes, then switches to the local storage path.
        when (msg.downloadStatus) {
            MediaDownloadStatus.NOT_DOWNLOADED, MediaDownloadStatus.TRANSMISSION_FAILED -> {
                setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(msg.mediaSrc, msg.topic))
                holder.mProgressBar.visibility = View.GONE
                holder.mDownloadView.visibility = View.VISIBLE
                holder.mDownloadView.tag = msg.id
                holder.mDownloadView.isClickable = true
                // The click reads the id from the tag, so the request follows the message that is
                // bound at the time of the click.
                holder.mDownloadView.setOnClickListener { v -> setMediaDownloading(v.tag as String) }
            }
            MediaDownloadStatus.DOWNLOADING -> {
                setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(msg.mediaSrc, msg.topic))
                holder.mProgressBar.visibility = View.VISIBLE
                holder.mDownloadView.visibility = View.GONE
            }
            MediaDownloadStatus.DOWNLOADED -> {
                holder.mProgressBar.visibility = View.GONE
                holder.mDownloadView.visibility = View.GONE
                setFileImage(holder.mImageView, MediaUtils.Storage.getMediaMessageStoragePath(msg, false))
            }
            else -> {}
        }

        // Set done marks
        setDoneMarks(mMessages[position], holder)

        // Set forward
        setForwardView(mMessages[position], holder)
        setForwardedFrom(mMessages[position]!!.forwardedFrom, holder)

        // Set caption
        setCaption(holder, msg)

        // Set quoted message
        setQuotedView(holder, msg.quotedMessageId)

        // Set reactions
        setReactionsView(holder, msg)

        // Emphasis
        setEmphasize(holder, msg)
    }

/*
 * Binds chat message rows for audio messages and admin text notices. The audio binders pick which
 * controls to show from two state fields on the message: the send status (`msg.status`) and the
 * media transfer status (`msg.downloadStatus`). A failed download can start a new one on the spot
 * through `MediaManager`, and it writes the new status back onto the message so later binds of the
 * same row take a different branch. Each binder then calls a fixed run of shared helpers for the
 * time, card, marks, forwarding, caption, quote, reactions, emphasis and menu, all reading the
 * same message.
 */

// Adapter for chat message rows. Binds audio message rows and text admin rows to their
// view holders: headers, download and upload controls, times, avatars and the remaining
// message fields.


    /**
     * Binds an audio message sent by the local user. The message must be non-null, or `msg!!`
     * throws a NullPointerException. The upload state is checked before the download state,
     * because a message the user sent can still be uploading or can have failed to upload.
     */
    protected open fun setAudioSelfView(holder: AudioViewHolder, position: Int, msg: MediaMessage?) {
        setGroupHeader(holder, position, msg)
        setTime(holder.mTimeTv, msg!!.timestamp)
        setStatusIndicator(msg, holder.mStatusIndicatorIv)

        // Send statuses not listed here leave the row's controls as the recycled view last had
        // them.
        when(msg.status) {
            // While the upload runs or after it fails, the player stays hidden, and the transfer
            // status chooses between a spinner and a retry button.
            MessageStatus.SIGNED, MessageStatus.PENDING -> {
                holder.mAudioView.setVisibility(View.GONE)
                when(msg.downloadStatus) {
                    // Pending and in-progress uploads both show only the spinner. The PENDING case
                    // hides the icon, while the UPLOADING and UPLOADED cases hide the whole
                    // download control.
                    MediaDownloadStatus.NOT_UPLOADED -> {
                        holder.mProgressBar.setVisibility(View.VISIBLE)
                        holder.mDownloadIv.setVisibility(View.GONE)
                    }
                    MediaDownloadStatus.UPLOADING -> {
                        holder.mProgressBar.setVisibility(View.VISIBLE)
                        holder.mDownloadView.setVisibility(View.GONE)
                    }
                    MediaDownloadStatus.UPLOADED -> {
                        holder.mProgressBar.setVisibility(View.VISIBLE)
                        holder.mDownloadView.setVisibility(View.GONE)
                    }
                    // Offers a manual upload retry, shown with the upload icon.
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        holder.mProgressBar.setVisibility(View.GONE)
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_upload)
                        holder.mDownloadView.setTag(msg.id)
                        holder.mDownloadView.setVisibility(View.VISIBLE)
                        holder.mDownloadView.setClickable(true)
                        // The click handler reads the message id from the view's tag when it is
                        // clicked. It does not capture `msg`, so a recycled view acts on whichever
                        // message it was last bound to. The tag must be a String, or the cast
                        // throws.
                        holder.mDownloadView.setOnClickListener { v -> setMediaUploading(v.getTag() as String) }
                        holder.mImageIv.setVisibility(View.VISIBLE)
                    }
                    else -> {
                        // Do nothing
                    }
                }
            }
            // While sending, only the spinner is visible; the player, text and image are hidden.
            MessageStatus.SEALED -> {
                holder.mProgressBar.setVisibility(View.VISIBLE)
                holder.mDownloadView.setVisibility(View.GONE)
                holder.mAudioView.setVisibility(View.GONE)
                holder.mTextTv.setVisibility(View.GONE)
                holder.mImageIv.setVisibility(View.GONE)
            }
            // Once the message is sent, the local copy may still need downloading. The branches
            // below mirror those in `setAudioOtherView`.
            MessageStatus.DELIVERED -> {
                when(msg.downloadStatus) {
                    // Shows a manual download button in place of the player.
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        holder.mProgressBar.setVisibility(View.GONE)
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                        holder.mDownloadView.setVisibility(View.VISIBLE)
                        holder.mDownloadView.setTag(msg.id)
                        holder.mDownloadView.setClickable(true)
                        holder.mAudioView.setVisibility(View.GONE)
                        holder.mDownloadView.setOnClickListener { v -> setMediaDownloading(v.getTag() as String) }
                        holder.mTextTv.setVisibility(View.VISIBLE)
                        holder.mImageIv.setVisibility(View.VISIBLE)
                    }
                    MediaDownloadStatus.DOWNLOADING -> {
                        holder.mProgressBar.setVisibility(View.VISIBLE)
                        holder.mDownloadView.setVisibility(View.GONE)
                        holder.mAudioView.setVisibility(View.GONE)
                    }
                    // The preference defaults to true, so a user who never touched the setting
                    // gets automatic downloads, as long as the storage permission is granted.
                    MediaDownloadStatus.NOT_DOWNLOADED -> {
                        // Download automatically only if enabled in settings and storage access is granted
                        if (PreferenceManager.getDefaultSharedPreferences(MyApplication.context!!)
                                .getBoolean(
                                    MyApplication.context!!.getString(R.string.prefs_audio_download_automatically),
                                    true) && ContextCompat.checkSelfPermission(
                                MyApplication.context!!,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            // The status becomes DOWNLOADING before the download starts. That way
                            // a rebind during the transfer falls into the DOWNLOADING branch and
                            // does not start a second download.
                            msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                            holder.mProgressBar.setVisibility(View.VISIBLE)
                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                            holder.mDownloadView.setVisibility(View.GONE)
                            holder.mAudioView.setEnabled(false)
                            // Starts fetching the media file for this message id and topic. The
                            // final `false` argument is passed as given.
                            MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id, msg.topic, false)
                        } else {
                            // Marking the message TRANSMISSION_FAILED means the next bind shows
                            // the manual download button through the TRANSMISSION_FAILED branch.
                            // It will not recheck the setting each time.
                            msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                            holder.mProgressBar.setVisibility(View.GONE)
                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                            holder.mDownloadView.setVisibility(View.VISIBLE)
                            holder.mDownloadView.setTag(msg.id)
                            holder.mDownloadView.setClickable(true)
                            holder.mAudioView.setEnabled(false)
                            holder.mDownloadView.setOnClickListener { v -> setMediaDownloading(v.getTag() as String) }
                        }
                    }
                    // The file is stored locally, so the player is pointed at its storage path and
                    // made visible, and the placeholder text and image are hidden.
                    MediaDownloadStatus.DOWNLOADED -> {
                        holder.mDownloadView.setVisibility(View.GONE)
                        holder.mProgressBar.setVisibility(View.GONE)
                        holder.mAudioView.setEnabled(true)
                        holder.mAudioView.setAudioTarget(MediaUtils.Storage.getMediaMessageStoragePath(msg), msg.id)
                        holder.mAudioView.setVisibility(View.VISIBLE)
                        holder.mTextTv.setVisibility(View.GONE)
                        holder.mImageIv.setVisibility(View.GONE)
                    }
                    else -> {
                        // Do nothing
                    }
                }
            }
            else -> {
                // Do nothing
            }
        }

        // These helpers run after the state switch for every status, so the card, marks and extras
        // are always refreshed, even when no status branch matched.
        setCardView(holder.mCardView, msg)
        setDoneMarks(msg, holder)
        setForwardView(msg, holder)
        setForwardedFrom(msg.forwardedFrom, holder)
        setCaption(holder, msg)
        setQuotedView(holder, msg.quotedMessageId)
        setReactionsView(holder, msg)
        setEmphasize(holder, msg)
        setMenuIcon(holder.mMenuIv, msg)
    }

    /**
     * Binds an audio message from another user. Consecutive messages from one sender are grouped,
     * so only the first one in a run shows the name and avatar. `mMessages` and the neighbouring
     * entry must be non-null, or `!!` throws.
     */
    protected open fun setAudioOtherView(holder: AudioViewHolder, position: Int, msg: MediaMessage?) {
        setGroupHeader(holder, position, msg)
        var showHeader = false
        // The entry at position + 1 is treated as the previous message. For example, if the
        // entries at positions 3 and 4 have the same userId, binding position 3 hides the name and
        // avatar, and the header view is hidden too. The last position has no neighbour, so it
        // always shows the header.
        if(position < mMessages!!.size - 1) { // Not last message
            val predecessor = mMessages[position + 1]!!
            if (msg!!.userId == predecessor.userId) {
                holder.mUserNameTv!!.setVisibility(View.GONE)
                holder.mUserIv!!.setVisibility(View.GONE)
            } else {
                showHeader = true
            }
        }else {
            showHeader = true
        }

        if(showHeader) {
            holder.mMessageHeaderView.setVisibility(View.VISIBLE)
            holder.mUserNameTv!!.setVisibility(View.VISIBLE)
            holder.mUserIv!!.setVisibility(View.VISIBLE)
            holder.mUserNameTv!!.setText(msg!!.displayName)
            // The cache signature joins the userId and the image timestamp. A changed timestamp
            // gives a new key, so Glide loads the new avatar and ignores the cached one. The
            // placeholder also covers load errors.
            GlideApp.with(MyApplication.context!!)
                .load(MediaUtils.getUserProfileGlideUrl(mMessages[position]!!.userId))
                .signature(ObjectKey(mMessages[position]!!.userId + mMessages[position]!!.userImgTimestamp))
                .skipMemoryCache(false)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .into(holder.mUserIv)
        } else {
            holder.mMessageHeaderView.setVisibility(View.GONE)
        }

        // The display name is set whether or not the header is visible, so a header shown later
        // never displays a name from a recycled row.
        holder.mUserNameTv!!.setText(msg!!.displayName)
        setTime(holder.mTimeTv, msg.timestamp)

        setCardView(holder.mCardView, msg)

        // Only the transfer status is checked here, since messages from other users have no upload
        // phase. Statuses not listed leave the recycled controls untouched.
        when(msg.downloadStatus) {
            MediaDownloadStatus.TRANSMISSION_FAILED -> {
                holder.mProgressBar.setVisibility(View.GONE)
                holder.mDownloadView.setVisibility(View.VISIBLE)
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                holder.mDownloadView.setTag(msg.id)
                holder.mDownloadView.setClickable(true)
                holder.mAudioView.setVisibility(View.GONE)
                // As in the self view, the message id travels through the view tag and is read
                // back as a String when clicked.
                holder.mDownloadView.setOnClickListener { v -> setMediaDownloading(v.getTag() as String) }
                holder.mTextTv.setVisibility(View.VISIBLE)
                holder.mImageIv.setVisibility(View.VISIBLE)
            }
            // During a download, the spinner shows and the text and image stay visible in place of
            // the player.
            MediaDownloadStatus.DOWNLOADING -> {
                holder.mProgressBar.setVisibility(View.VISIBLE)
                holder.mDownloadView.setVisibility(View.GONE)
                holder.mAudioView.setVisibility(View.GONE)
                holder.mTextTv.setVisibility(View.VISIBLE)
                holder.mImageIv.setVisibility(View.VISIBLE)
            }
            // This uses the same automatic-download rule as the self view: the setting defaults to
            // on and the storage permission is required. The status is updated before the fetch,
            // or a TRANSMISSION_FAILED fallback is recorded instead.
            MediaDownloadStatus.NOT_DOWNLOADED -> {
                // Download automatically only if enabled in settings and storage access is granted
                if (PreferenceManager.getDefaultSharedPreferences(MyApplication.context!!).getBoolean(
                        MyApplication.context!!.getString(R.string.prefs_audio_download_automatically), true) &&
                    ContextCompat.checkSelfPermission(MyApplication.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                    holder.mProgressBar.setVisibility(View.VISIBLE)
                    holder.mDownloadView.setVisibility(View.GONE)
                    holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                    holder.mAudioView.setEnabled(false)
                    MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id, msg.topic, false)
                }else {
                    msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                    holder.mProgressBar.setVisibility(View.GONE)
                    holder.mDownloadView.setVisibility(View.VISIBLE)
                    holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                    holder.mDownloadView.setTag(msg.id)
                    holder.mDownloadView.setClickable(true)
                    holder.mAudioView.setEnabled(false)
                    holder.mDownloadView.setOnClickListener { v -> setMediaDownloading(v.getTag() as String) }
                }
            }
            // The player is given the local storage path and the message id, and it replaces the
            // placeholder text and image.
            MediaDownloadStatus.DOWNLOADED -> {
                holder.mProgressBar.setVisibility(View.GONE)
                holder.mDownloadView.setVisibility(View.GONE)
                holder.mAudioView.setEnabled(true)
                holder.mAudioView.setAudioTarget(MediaUtils.Storage.getMediaMessageStoragePath(msg), msg.id)
                holder.mAudioView.setVisibility(View.VISIBLE)
                holder.mTextTv.setVisibility(View.GONE)
                holder.mImageIv.setVisibility(View.GONE)
            }
            else -> {
                // Do nothing
            }
        }

        // These helpers take the list entry at the given position rather than the `msg` parameter.
        // The caller needs to pass the message stored at that position.
        setDoneMarks(mMessages[position], holder)
        setForwardView(mMessages[position], holder)
        setForwardedFrom(mMessages[position]!!.forwardedFrom, holder)
        setCaption(holder, msg)
        setQuotedView(holder, msg.quotedMessageId)
        setReactionsView(holder, msg)
        setEmphasize(holder, msg)
        setMenuIcon(holder.mMenuIv, msg)
    }

    /**
     * Binds an admin notice: it calls `setGroupHeader`, then fills the text view with the notice
     * text. A null message throws at `msg!!`.
     */
    protected open fun setTextAdminView(holder: TextAdminViewHolder, position: Int, msg: AdminCommMessage?) {
        setGroupHeader(holder, position, msg)
        holder.mMessageTv.setText(msg!!.text)
    }

    // region Properties


    // endregion

    // region Methods

    protected fun setGroupHeader(holder: BaseViewHolder, position: Int, msg: CommMessage?) : Boolean {
        if (position < mMessages!!.size - 1 && msg!!.topic == mMessages[position + 1]!!.topic) {
            // hide header with group title
            holder.mGroupTitle.visibility = View.GONE
            return false
        } else {
            // show header with group title
            val groupType = GroupsHelper.getGroupType(msg!!.topic)
            val groupTitle =  when(groupType) {
                GroupType.TAG, GroupType.USER, GroupType.PEER -> {
                    val group = DbManager.getInstance().getGroup(msg.topic)
                    if(group == null) {
                        val peerGroup = DbManager.getInstance().getPeerGroupFromDetailTopic(msg.topic)
                        if (peerGroup != null) {
                            val user = DbManager.getInstance().getUser(DbManager.getInstance().getPeerGroupOwner(msg.topic))
                            GroupsHelper.getGroupTitle(peerGroup, user)
                        } else {
                            ""
                        }
                    } else {
                        GroupsHelper.getGroupTitle(group)
                    }
                }
                GroupType.OPINION -> {
                    val opinion = DbManager.getInstance().getOpinionWithTopic(msg.topic)
                    if (opinion != null) opinion.title else ""
                }
                GroupType.NEWS  -> {
                    val news = DbNewsManager.getNewsWithTopic(msg.topic)
                    if (news != null) news.title else ""
                }
                else -> {
                    ""
                }
            }
            holder.mGroupTitle.visibility = View.VISIBLE
            holder.mGroupTitle.text = groupTitle
            return true
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position == mMessages!!.size) {
            return 42
        }
        if (mMessages[position] != null) {
            when (mMessages[position]!!.type) {
                MessageType.TEXT -> {
                    if (MyUserManager.getInstance().isMyUserId(mMessages[position]!!.userId)) {
                        return 0
                    } else {
                        return 10
                    }
                }
                MessageType.IMAGE -> {
                    if (MyUserManager.getInstance().isMyUserId(mMessages[position]!!.userId)) {
                        return 2
                    } else {
                        return 3
                    }
                }
                MessageType.VIDEO -> {
                    return if (MyUserManager.getInstance().isMyUserId(mMessages[position]!!.userId)) {
                        4
                    } else {
                        5
                    }
                }
                MessageType.FILE -> {
                    if (MyUserManager.getInstance().isMyUserId(mMessages[position]!!.userId)) {
                        val mediaMessage = mMessages[position] as MediaMessage?
                        if (MediaUtils.isAudioFile(mediaMessage!!.mediaSrc)) {
                            return 8
                        } else {
                            return 6
                        }
                    } else {
                        val mediaMessage = mMessages[position] as MediaMessage?
                        if (MediaUtils.isAudioFile(mediaMessage!!.mediaSrc)) {
                            return 9
                        } else {
                            return 7
                        }
                    }
                }
                MessageType.ADMIN -> return 43
                else -> return 0
            }
        } else {
            return 43
        }
    }

    override fun getItemCount(): Int {
        return mMessages!!.size
    }

    override fun onLongClick(v: View): Boolean {
        val messageId = v.getTag(R.string.tag_msg_id) as String
        val userId = v.getTag(R.string.tag_msg_user_id) as String

        mLongClickedOnMessageListener.onLongClickedOnMessage(messageId, userId)
        return true
    }

    open fun addNewerMessage(message: CommMessage?): Boolean {
        message?.let {
            mMessages!!.add(0, message)
            notifyItemInserted(0)
            return true
        }
        return false
    }

    open fun addNewerMessages(messages: List<CommMessage>?): Int {
        if (messages != null && !messages.isEmpty()) {
            mMessages!!.addAll(0, messages)
            notifyItemRangeInserted(0, messages.size)
            return messages!!.size
        }
        return 0
    }

    open fun clear() {
        if (mMessages != null) {
            var items = mMessages!!.size
            mMessages!!.clear()
            notifyItemRangeRemoved(0, items)
        }
    }

    open fun update(messages: List<CommMessage>?): Int {
        return if (messages != null) {
            var items = mMessages!!.size
            mMessages!!.clear()
            mMessages!!.addAll(messages)
            notifyItemRangeRemoved(0, items)
            notifyItemRangeInserted(0, mMessages!!.size)
            messages!!.size
        } else 0
    }

    private fun removeMessage(id: String) {
        mMessages!!.forEachIndexed { index, message ->
            if(message!!.id == id) {
                mMessages.removeAt(index)
                notifyItemRemoved(index)
                return
            }
        }
    }

    open fun updateMessages(messages: List<CommMessage>?) : Int {
        return if (messages != null) {
            var items = mMessages!!.size
            mMessages.clear()
            mMessages.addAll(messages)
            notifyItemRangeRemoved(0, items)
            notifyItemRangeInserted(0, mMessages!!.size)
            messages!!.size
        } else 0
    }

    open fun updateMessage(id: String) {
        mMessages!!.forEachIndexed { index, msg ->
            if(msg!!.id == id) {
                val message = DbChatsManager.getMessage(id)
                mMessages[index] = message
                notifyItemChanged(index)
                return
            }
        }
    }

    open fun updateMessage(senderId: String, id: String?) {
        mMessages!!.forEachIndexed { index, msg ->
            if (msg != null) {
                if (msg.id == senderId) {
                    // update message in array list
                    val message = DbChatsManager.getMessage(id)
                    mMessages[index] = message
                    notifyItemChanged(index)
                    return
                }
            }
        }
    }



    open fun removeMessage(message: CommMessage) {
        removeMessage(message.id)
    }

    protected fun setUserView(position: Int, holder: BaseViewHolder) : Boolean {
        if (position < mMessages!!.size - 1 && mMessages[position]!!.userId == mMessages[position + 1]!!.userId) {
            // hide user info from messagePlaceholder
            holder.mUserIv!!.visibility = View.GONE
            holder.mUserNameTv!!.visibility = View.GONE
            return false
        } else {
            // show user info from messagePlaceholder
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
            holder.mUserNameTv!!.text = mMessages[position]!!.displayName
            return true
        }
    }

    protected fun setMessageTv(holder: TextViewHolder, msg: TextMessage, separator : String) {
        val info = EmojiUtils.emojiInformation(msg.text)
        checkEmojis(info, holder)

        // Create the text
        holder.mMessageTv.text = TextHelper.fromTypedText(msg.text)

        // set message which contains simulated padding
        val paddingString = SpannableString(separator+ DateHelper.getTimeOnlyFormattedFromMicros(msg.timestamp))
        val color = ContextCompat.getColor(MyApplication.context!!, android.R.color.transparent)
        paddingString.setSpan(ForegroundColorSpan(color), 0, paddingString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.mMessageTv.append(paddingString)
        // set clickable text
        holder.mMessageTv.movementMethod = PkMovementMethod()
        holder.mMessageTv.isClickable = false
        holder.mMessageTv.isLongClickable = false
    }

    protected fun checkEmojis(info :EmojiInformation, holder: TextViewHolder) {
        val maxEmojis: Int
        maxEmojis = if (info.isOnlyEmojis && info.emojis.size == 1) {
            R.dimen.emoji_size_single_emoji
        } else if (info.isOnlyEmojis && info.emojis.size > 1) {
            R.dimen.emoji_size_only_emojis
        } else {
            R.dimen.emoji_size_default
        }
        holder.mMessageTv.setEmojiSizeRes(maxEmojis, false)
    }

    protected fun setFileImage(imageView : IconicsImageView, path : String?) {
        val icon: IIcon
        val color: Int

        when (DataUtils.getFileType(path)) {
            DataUtils.FileType.WORD -> {
                icon = FontAwesome.Icon.faw_file_word
                color = R.color.doc_color
            }
            DataUtils.FileType.EXCEL -> {
                icon = FontAwesome.Icon.faw_file_excel
                color = R.color.xls_color
            }
            DataUtils.FileType.PPT -> {
                icon = FontAwesome.Icon.faw_file_powerpoint
                color = R.color.ppt_color
            }
            DataUtils.FileType.PDF -> {
                icon = FontAwesome.Icon.faw_file_pdf
                color = R.color.pdf_color
            }
            DataUtils.FileType.TXT -> {
                icon = FontAwesome.Icon.faw_file
                color = R.color.grey_dark
            }
            DataUtils.FileType.UNKNOWN -> {
                icon = FontAwesome.Icon.faw_file
                color = R.color.grey_dark
            }
            else -> {
                icon = FontAwesome.Icon.faw_file
                color = R.color.grey_dark
            }
        }

        imageView.icon = IconicsDrawable(MyApplication.context!!)
                .icon(icon)
                .color(IconicsColor.colorRes(color))
    }

    protected fun setCardView(cardView: View, msg: CommMessage?) {
        cardView.setTag(R.string.tag_msg_id, msg!!.id)
        cardView.setTag(R.string.tag_msg_user_id, msg.userId)
        cardView.setOnLongClickListener(this)
    }

    protected fun setImageLayout(imageLayout: View, msg: MediaMessage?) {
        imageLayout.setTag(R.string.tag_msg_id, msg!!.id)
        imageLayout.setTag(R.string.tag_msg_user_id, msg.userId)
        imageLayout.setOnLongClickListener(this)
        imageLayout.setOnClickListener{
            val idOfImage = imageLayout.getTag(R.string.tag_msg_id) as String
            mMessages!!.forEach {
                if (it!!.id.equals(idOfImage,true)) {
                    mOnMediaClickListener.onClick(it)
                }
            }
        }
    }

    // endregion

/**
 * Binds link previews, done marks, forward, quote, caption, reaction, emphasis, menu and header
 * views onto a message's view holder.
 */

    protected fun setRichLinkPreview(position: Int, text: String?, holder: TextViewHolder) {
        val message = mMessages!![position]
        val url = CommMessageHelper.extractFirstLink(message!!.text)
        holder.mRichLinkPreview.visibility = View.GONE
        if (url != null) { //Check if urls available
            val metaData = mRichLinkMeta!![url]
            if (metaData == null) {//Check if url's meta data already exists in hashmap
                holder.mRichLinkPreview.visibility = View.GONE
                val richLinkResponseListener = object: ResponseListener {
                    override fun onData(metaData: MetaData, url: String, position: Int) {
                        mRichLinkMeta!!.put(url, metaData)
                        notifyItemChanged(position)
                    }

                    override fun onError(e: Exception, pos: Int) {
                    }
                }
                val rpUrlProvider = RichPreview()

                rpUrlProvider.getPreview(richLinkResponseListener, url, position)
            } else {
                if (metaData.url == null || metaData.url!!.length == 0) {//Check if url is valid or not
                    holder.mRichLinkPreview.visibility = View.GONE
                } else {

                    holder.mRichLinkPreview.visibility = View.VISIBLE
                    holder.mRichLinkTitle.text = metaData.title
                    holder.mRichLinkDescription.text = metaData.description
                    holder.mRichLinkUrl.text = metaData.url
                    GlideApp.with(MyApplication.context!!)
                            .load(metaData.imageurl)
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .error(R.drawable.uplink_image_placeholder)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .into(holder.mRichLinkImage)
                    holder.mRichLinkPreview.tag = url
                    holder.mRichLinkPreview.setOnClickListener { v ->
                        var openUrl = v.tag as String
                        if (!openUrl.startsWith("http://") && !openUrl.startsWith("https://"))
                            openUrl = "http://$openUrl"
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(openUrl))
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        MyApplication.context!!.startActivity(i)
                    }
                }
            }
        }
    }

    /**
     * Both arguments are View visibility constants passed through unchanged, for example VISIBLE
     * for the progress bar and GONE for the download icon while a transfer runs.
     */
    fun setDownloadVisibility(holder: MediaViewHolder, progressVisibility: Int, iconVisibility: Int) {
        holder.mProgressBar.visibility = progressVisibility
        holder.mDownloadView.visibility = iconVisibility
    }

    protected fun setDoneMarks(msg: CommMessage?, holder: BaseViewHolder) {
        if (msg!!.doneMarks == null || msg.doneMarks!!.size == 0) {
            holder.mDoneMarksView.visibility = View.GONE
            return
        }

        val userIds = ArrayList<String>()
        for (doneMark in msg.doneMarks!!) {
            userIds.add(doneMark.userId!!)
        }

        val users = DbManager.getInstance().getUsers(userIds)
        if (users != null && users.size != 0) {
            val dones = StringBuilder()
            dones.append(MyApplication.context!!.getString(R.string.done_from)).append(" ")
            for (i in 0..users.size - 2) {
                dones.append(users[i]!!.name).append(", ")
            }
            dones.append(users[users.size - 1]!!.name)
            holder.mDoneMarksTv.text = dones.toString()
            holder.mDoneMarksView.visibility = View.VISIBLE
        } else {
            holder.mDoneMarksView.visibility = View.GONE
        }
    }

    protected fun setForwardView(msg: CommMessage?, holder: BaseViewHolder) {
        if (holder.mForwardView == null || msg!!.type === MessageType.TEXT) {
            holder.mForwardView?.visibility = View.GONE
            return
        }
        holder.mForwardView!!.visibility = View.VISIBLE
        holder.mForwardView!!.setTag(R.string.tag_msg_id, msg.id)
        holder.mForwardView!!.setOnClickListener(mOnForwardClickListener)
    }

    protected fun setForwardedFrom(userId: String?, holder: BaseViewHolder): Boolean {
        if (userId == null) {
            holder.mForwardedNameTv.visibility = View.GONE
            holder.mForwardedFromTv.visibility = View.GONE
        } else {
            holder.mForwardedNameTv.visibility = View.VISIBLE
            holder.mForwardedFromTv.visibility = View.VISIBLE
            holder.mForwardedNameTv.text = UsersHelper.getUsername(userId)
        }
        return userId != null
    }

    fun setCaption(holder: MediaViewHolder, msg: MediaMessage?) {
        if (msg!!.text != null && msg.text!!.length != 0) {
            holder.mCaptionTv.visibility = View.VISIBLE
            setCaptionTv(holder, msg, " up")
        } else {
            holder.mCaptionTv.visibility = View.GONE
        }
    }

    fun setCaptionTv(holder: MediaViewHolder, msg: MediaMessage?, separator: String) {
        holder.mCaptionTv.text = TextHelper.fromTypedText(msg!!.text!!)
        val strTime = separator + DateHelper.getTimeOnlyFormattedFromMicros(msg.timestamp)
        val spannableTime = SpannableString(strTime)
        spannableTime.setSpan(ForegroundColorSpan(ContextCompat.getColor(MyApplication.context!!, android.R.color.transparent)), 0, spannableTime.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.mCaptionTv.append(spannableTime)
        holder.mCaptionTv.movementMethod = PkMovementMethod()
        holder.mCaptionTv.isClickable = false
        holder.mCaptionTv.isLongClickable = false
    }

    fun setQuotedView(holder: BaseViewHolder, messageId: String?) {
        if (messageId == null) {
            holder.mQuotedView.visibility = View.GONE

            holder.mQuotedView.findViewById<View>(R.id.play_iv).visibility = View.GONE
            holder.mQuotedView.findViewById<View>(R.id.play_bg).visibility = View.GONE
            return
        }
        val quotedMsg = DbChatsManager.getMessage(messageId)
        if (quotedMsg == null) {
            holder.mQuotedView.visibility = View.VISIBLE

            holder.mQuotedView.findViewById<View>(R.id.quoted_cancel_iv).visibility = View.GONE
            holder.mQuotedView.findViewById<View>(R.id.quoted_image_iv).visibility = View.GONE
            (holder.mQuotedView.findViewById<View>(R.id.quoted_text_tv) as TextView).text = MyApplication.context!!.getString(R.string.quoted_messasge_not_available)
            holder.mQuotedView.findViewById<View>(R.id.quoted_username_tv).visibility = View.GONE
            holder.mQuotedView.findViewById<View>(R.id.play_iv).visibility = View.GONE
            holder.mQuotedView.findViewById<View>(R.id.play_bg).visibility = View.GONE
            return
        } else {
            holder.mQuotedView.visibility = View.VISIBLE
            holder.mQuotedView.findViewById<View>(R.id.quoted_username_tv).visibility = View.VISIBLE
            holder.mQuotedView.findViewById<View>(R.id.quoted_cancel_iv).visibility = View.GONE
            (holder.mQuotedView.findViewById<View>(R.id.quoted_username_tv) as TextView).text = quotedMsg.displayName
            var text: String? = null
            when (quotedMsg.type) {
                MessageType.TEXT -> {
                    text = quotedMsg.text
                    holder.mQuotedView.findViewById<View>(R.id.quoted_image_iv).visibility = View.GONE
                    holder.mQuotedView.findViewById<View>(R.id.play_iv).visibility = View.GONE
                    holder.mQuotedView.findViewById<View>(R.id.play_bg).visibility = View.GONE
                }
                MessageType.VIDEO, MessageType.IMAGE -> {
                    text = quotedMsg.text
                    if (text == null || text.length == 0) {
                        text = CommMessageHelper.getTextRepresentation(null, quotedMsg)
                    }
                    GlideApp.with(MyApplication.context!!)
                            .load(MediaUtils.Storage.getMediaMessageStoragePath(quotedMsg as MediaMessage))
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into((holder.mQuotedView.findViewById<View>(R.id.quoted_image_iv) as ImageView))
                    holder.mQuotedView.findViewById<View>(R.id.quoted_image_iv).visibility = View.VISIBLE

                    if (quotedMsg.type === MessageType.VIDEO) {
                        holder.mQuotedView.findViewById<View>(R.id.play_iv).visibility = View.VISIBLE
                        holder.mQuotedView.findViewById<View>(R.id.play_bg).visibility = View.VISIBLE
                    } else {
                        holder.mQuotedView.findViewById<View>(R.id.play_iv).visibility = View.GONE
                        holder.mQuotedView.findViewById<View>(R.id.play_bg).visibility = View.GONE
                    }

                    val msg = quotedMsg
                    when (msg.downloadStatus) {
                        MediaDownloadStatus.NOT_DOWNLOADED ->
                            (holder.mQuotedView.findViewById<View>(R.id.quoted_image_iv) as ImageView).setImageResource(R.drawable.uplink_image_placeholder)
                        MediaDownloadStatus.DOWNLOADING, MediaDownloadStatus.TRANSMISSION_FAILED ->
                            GlideApp.with(MyApplication.context!!)
                                    .load(MediaUtils.getChatMessageGlideUrl(msg.mediaSrc, quotedMsg!!.topic))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into((holder.mQuotedView.findViewById<View>(R.id.quoted_image_iv) as ImageView))
                        MediaDownloadStatus.DOWNLOADED ->
                            GlideApp.with(MyApplication.context!!)
                                    .load(MediaUtils.Storage.getMediaMessageStoragePath(msg))
                                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                    .into((holder.mQuotedView.findViewById<View>(R.id.quoted_image_iv) as ImageView))
                        else -> {}
                    }
                }
                MessageType.FILE -> {
                    text = quotedMsg.text
                    if (text == null || text.length == 0) {
                        if (quotedMsg is MediaMessage && MediaUtils.isAudioFile((quotedMsg as MediaMessage).mediaSrc)) {
                            val audioMsg = quotedMsg as MediaMessage
                            text = CommMessageHelper.getEmojiByUnicode(0x1F399) + " " + audioMsg.mediaSrc
                        } else
                            text = CommMessageHelper.getEmojiByUnicode(0x1F4C4) + " " + (quotedMsg as MediaMessage).mediaSrc
                    }
                    holder.mQuotedView.findViewById<View>(R.id.quoted_image_iv).visibility = View.GONE
                    holder.mQuotedView.findViewById<View>(R.id.play_iv).visibility = View.GONE
                    holder.mQuotedView.findViewById<View>(R.id.play_bg).visibility = View.GONE
                }
                else -> {}
            }
            if (text != null) {
                (holder.mQuotedView.findViewById<View>(R.id.quoted_text_tv) as TextView).text = text
            }
            holder.mQuotedView.findViewById<View>(R.id.quoted_card).tag = quotedMsg.id
            holder.mQuotedView.findViewById<View>(R.id.quoted_card).setOnClickListener(mOnQuoteClickListener)
        }
    }

    fun setReactionsView(holder: BaseViewHolder, msg: CommMessage?) {
        holder.mReactionsView.visibility = View.GONE
        holder.mReactionsView.setOnClickListener(mOnReactionClickListener)
    }

    fun setEmphasize (holder: BaseViewHolder, msg: CommMessage?) {
        holder.mEmphasizeLayout.visibility = View.GONE
        holder.mEmphasizeView.setBackgroundResource(android.R.color.transparent)
    }

    fun setMenuIcon(menuView: View, msg: CommMessage?) {
        menuView.setTag(R.string.tag_msg_id, msg!!.id)
        menuView.setTag(R.string.tag_msg_user_id, msg.userId)
        menuView.setOnClickListener { v ->
            mLongClickedOnMessageListener!!.onLongClickedOnMessage(v.getTag(R.string.tag_msg_id) as String, v.getTag(R.string.tag_msg_user_id) as String)
        }
    }

    fun setMessageHeaderView(showGroupHeader: Boolean, showUser: Boolean, forwarded: Boolean, holder: BaseViewHolder?) {
        if (holder == null)
            return

        if (showGroupHeader || showUser || forwarded) {
            holder.mMessageHeaderView.visibility = View.VISIBLE
        } else {
            holder.mMessageHeaderView.visibility = View.GONE
        }
    }

/*
 * Binds chat message data onto RecyclerView rows: date section headers, time of day, delivery
 * ticks, and the download or upload state of media messages. The helpers read rows from mMessages
 * by position. The media retry methods load the message from the database by id, change the status
 * of the matching list entry, and notify that row so it redraws before the transfer is handed to
 * MediaManager. The nested view holders look up their child views once, when constructed; each
 * concrete holder assigns mTimeTv in its init block because the time view's id differs between
 * right-side and left-side layouts.
 */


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
            MessageStatus.PENDING, MessageStatus.SIGNED -> {
                val color = ContextCompat.getColor(MyApplication.context!!, android.R.color.transparent)
                iv.setImageDrawable(ColorDrawable(color))
            }
            MessageStatus.SEALED -> {
                when (msg.type) {
                    MessageType.TEXT -> iv.setImageResource(R.drawable.ic_done)
                    // Media and audio rows use the white icon variants; all other unlisted types
                    // fall through to the empty else.
                    MessageType.IMAGE, MessageType.VIDEO -> iv.setImageResource(R.drawable.ic_done_white)
                    MessageType.FILE -> iv.setImageResource(R.drawable.ic_done)
                    else -> {}
                }
            }
            MessageStatus.DELIVERED -> {
                when (msg.type) {
                    MessageType.TEXT -> iv.setImageResource(R.drawable.ic_done_all)
                    MessageType.IMAGE, MessageType.VIDEO -> iv.setImageResource(R.drawable.ic_done_all_white)
                    MessageType.FILE -> iv.setImageResource(R.drawable.ic_done_all)
                    else -> {}
                }
            }
            else -> {}
        }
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


    class TextOtherViewHolder(v: View) : TextViewHolder(v) {
        val mCardView: View

        init {
            mTimeTv = v.findViewById(R.id.message_left_time_tv)
            mCardView = v.findViewById(R.id.message_left_card)
        }
    }

/*
 * Defines the view holders a chat message list uses; each looks up its child views by resource id
 * once, in its constructor, so binding code can reach them as fields instead of searching the view
 * tree on every bind. Media holders inherit a progress bar, a download area and a caption from
 * MediaViewHolder, and each subclass adds its own image, card and time views. Holders for the
 * user's own messages use right-side ids and keep a status indicator, while holders for others'
 * messages use left-side ids and supply the header view. Audio, header and admin-text rows stand
 * outside that pairing.
 */

/**
 * Only nested holder classes are declared here, and none of them binds data, so values are set on
 * their fields from outside.
 */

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
}
