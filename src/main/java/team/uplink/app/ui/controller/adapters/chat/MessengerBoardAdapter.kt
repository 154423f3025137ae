/*
 * Binds a chat conversation to a scrolling list, keeping messages newest-first: index 0 is the
 * newest message and the last index is the oldest. The add methods page messages in at either end
 * and send matching notify calls, and the two timestamp properties give the paging bounds for the
 * next fetch. Each per-type bind method starts with setBaseSelfInfo or setBaseOtherInfo for the
 * shared frame (time, card, quote, reactions, header), then branches on the message's send status
 * or download status. That branch picks a placeholder, remote preview or local file, sets the two
 * overlay visibilities, and sometimes rewrites msg.downloadStatus or starts a download through
 * MediaManager. Long clicks on cards and media layouts all go through onLongClick, which reads the
 * message and user ids from view tags.
 */
package team.uplink.app.ui.controller.adapters.chat

import android.content.pm.PackageManager
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import coil.Coil
import coil.request.ImageRequest
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.rygelouv.audiosensei.player.MediaPlayerHolder
import team.uplink.app.GlideApp
import team.uplink.app.MyApplication
import team.uplink.app.R
import team.uplink.app.model.helper.DpToPxConverter
import team.uplink.app.model.helper.TextHelper
import team.uplink.app.model.listeners.LongClickedOnMessageListener
import team.uplink.app.model.manager.MediaManager
import team.uplink.app.model.util.MediaUtils
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus
import team.uplink.app.mqtt.objects.enums.MessageStatus
import team.uplink.app.mqtt.objects.messages.communication.CommMessage
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage
import team.uplink.app.mqtt.objects.messages.communication.TextMessage
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener

/**
 * The constructor passes everything to the base adapter, and every listener except the visibility
 * listener is forced with !!, so a null one throws at construction. The messages argument is cast
 * to a mutable list, and a cast never copies, so the caller's own list object is handed on; the
 * add methods then mutate it in place.
 */
class MessengerBoardAdapter(messages: List<CommMessage>?,
                            listener: LatestMessageVisibleListener?,
                            onMediaClickListener: View.OnClickListener?,
                            longClickListener: LongClickedOnMessageListener?,
                            onForwardClickListener: View.OnClickListener?,
                            onQuotedClickListener: View.OnClickListener?,
                            onCompletionListener:
                            MediaPlayerHolder.OnCompletionListener?,
                            onReactionsClickListener: View.OnClickListener?
) : BaseMessengerAdapter(messages as MutableList<CommMessage?>, listener, onMediaClickListener!!,
        longClickListener!!, onForwardClickListener!!, onQuotedClickListener!!,
        onCompletionListener!!, onReactionsClickListener!!), View.OnLongClickListener {


    /**
     * Replaces the whole list and returns the new count, or 0 for null. An empty list also clears
     * everything and returns 0. Example: 5 old messages and 3 new ones give
     * notifyItemRangeRemoved(0, 5), then notifyItemRangeInserted(0, 3), and a return of 3.
     */
    override fun updateMessages(messages: List<CommMessage>?): Int {
        if (messages != null) {
            // The old size must be read before clear(), because it is the count the removal
            // notification needs.
            val pastLastIndex = this.messages.size
            this.messages.clear()
            this.messages.addAll(messages)
            notifyItemRangeRemoved(0, pastLastIndex)
            notifyItemRangeInserted(0, this.messages.size)
            return this.messages.size
        }
        return 0
    }

    /**
     * Prepends the batch at index 0 and keeps its internal order, so the batch must already be
     * newest-first. Example: the list [m5, m4] plus [m7, m6] gives [m7, m6, m5, m4], with an
     * insert notification for positions 0..1. A null or empty batch changes nothing and returns 0.
     */
    override fun addNewerMessages(msgs: List<CommMessage>?): Int {
        if (msgs != null && msgs.size > 0) {
            messages.addAll(0, msgs)
            notifyItemRangeInserted(0, msgs.size)
            return msgs.size
        }
        return 0
    }

    /**
     * Appends an older batch after the current oldest message. Example: with 10 items and 4 older
     * ones, position 9 is rebound, positions 10..13 are announced as inserted, and the method
     * returns 4.
     */
    override fun addOlderMessages(msgs: List<CommMessage>?): Int {
        if (msgs != null && msgs.size > 0) {
            val pastLastIndex = messages.size
            messages.addAll(messages.size, msgs)
            // The item that used to be last is rebound because setMarginTop and setTextAdminView
            // give only the last position the 140dp top margin. Without this the old last item
            // would keep that gap after it stops being last. An empty list has no such item to
            // refresh.
            if (pastLastIndex > 0)
                notifyItemChanged(pastLastIndex - 1)
            notifyItemRangeInserted(pastLastIndex, msgs.size)
            return msgs.size
        }
        return 0
    }

    /**
     * Puts one message at the newest end and reports true; a null message is ignored and reports
     * false.
     */
    override fun addNewerMessage(message: CommMessage?): Boolean {
        if (message != null) {
            messages.add(0, message)
            notifyItemInserted(0)
            return true
        }
        return false
    }

    /**
     * The newest loaded timestamp comes from index 0, or -1 when nothing is loaded.
     */
    override val newestTimestamp: Long
        get() = if (messages.size > 0) {
            messages[0]!!.timestamp
        } else {
            -1
        }

    /**
     * One less than the oldest loaded timestamp, so an inclusive upper bound at this value stops
     * short of the message already held. Example: an oldest timestamp of 1000 gives 999.
     */
    override val oldestTimestamp: Long
        get() = if (messages.size > 0) {
            messages[messages.size - 1]!!.timestamp - 1
        } else {
            // far-future bound used while no message is loaded
            4102358400000000L
        }

    /**
     * The holder is cast to TextViewHolder, so any TextSelfViewHolder passed in must be one, or
     * the cast throws.
     */
    override fun setTextSelfView(holder: TextSelfViewHolder?, position: Int, msg: TextMessage?) {
        setBaseSelfInfo(holder, position, msg)
        val textViewHolder = holder!! as TextViewHolder
        // The own-message time separator is passed here; the incoming variant below uses
        // TIME_OTHER_SEPARATOR and otherwise binds the same way.
        setMessageTv(textViewHolder, msg!!, TIME_SELF_SEPARATOR)
        setRichLinkPreview(position, textViewHolder)
    }

    override fun setTextOtherWithHeaderView(holder: TextOtherWithHeaderViewHolder?, position: Int,
                                            msg: TextMessage?) {
        setBaseOtherInfo(holder, position, msg)
        val textViewHolder = holder!! as TextViewHolder

        setMessageTv(textViewHolder, msg!!, TIME_OTHER_SEPARATOR)
        setRichLinkPreview(position, textViewHolder)
    }

    /**
     * For own images, the send status decides first. While the message is unsent or sealed, the
     * image comes from msg.mediaSrc. Once it is delivered, the download status chooses between a
     * placeholder, a tap-to-download overlay, an automatic download, or the locally stored copy.
     */
    override fun setImageSelfView(holder: ImageSelfViewHolder?, position: Int, msg: MediaMessage?) {
        setBaseSelfInfo(holder, position, msg)

        when (msg!!.status) {
            MessageStatus.SIGNED, MessageStatus.PENDING -> {
                // MyApplication.imageLoader is nullable; with ?. a null loader means no image
                // request is made and the view keeps its current drawable.
                val loader = MyApplication.imageLoader
                val request
                        = ImageRequest.Builder(MyApplication.context!!).data(msg.mediaSrc)
                        .target(holder!!.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder).build()

                loader?.enqueue(request)
                when (msg.downloadStatus) {
                    // Every upload stage shows the first overlay and hides the second. A failed
                    // transmission hides both.
                    MediaDownloadStatus.NOT_UPLOADED, MediaDownloadStatus.UPLOADED
                    , MediaDownloadStatus.UPLOADING
                    -> {
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                    }

                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        setDownloadVisibility(holder, View.GONE, View.GONE)
                    }
                    else -> {
                    }
                }
            }
            // Sealed messages load the same source but show no overlay at all.
            MessageStatus.SEALED -> {
                val loader = MyApplication.imageLoader
                val request
                        = ImageRequest.Builder(MyApplication.context!!).data(msg.mediaSrc)
                        .target(holder!!.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder).build()

                loader?.enqueue(request)
                setDownloadVisibility(holder, View.GONE, View.GONE)
            }
            MessageStatus.DELIVERED -> {
                when (msg.downloadStatus) {
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        // A failed download shows the placeholder and makes the second overlay
                        // tappable. The message id is stored as the view's tag and the click reads
                        // it back. Because holders are recycled, the tag is set on every bind so a
                        // click always targets the message bound last.
                        holder!!.mImageView.setImageResource(R.drawable.uplink_image_placeholder)

                        setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener {
                            setMediaDownloading(it.tag as String)
                        }
                    }
                    MediaDownloadStatus.NOT_DOWNLOADED -> {
                        // downloadManually is true only when the image auto-download preference is
                        // on (it defaults to true) and WRITE_EXTERNAL_STORAGE is granted. If
                        // either one is false, the branch below is taken.
                        val downloadManually = PreferenceManager.getDefaultSharedPreferences(
                                MyApplication.context!!).getBoolean(
                                MyApplication.context!!.getString(
                                        R.string.prefs_image_download_automatically),
                                true) && ContextCompat.checkSelfPermission(
                                MyApplication.context!!,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED

                        if (!downloadManually) {
                            // Rewriting the status to TRANSMISSION_FAILED makes later binds take
                            // the tap-to-download case directly instead of rechecking the
                            // preference and permission.
                            msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED

                            holder!!.mImageView.setImageResource(
                                    R.drawable.uplink_image_placeholder)
                            setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                            holder.mDownloadView.tag = msg.id
                            holder.mDownloadView.isClickable = true
                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                            holder.mDownloadView.setOnClickListener {
                                setMediaDownloading(it.tag as String)
                            }
                        } else {
                            // The status is set to DOWNLOADING before the download starts. The
                            // DOWNLOADING case never calls downloadChatMedia, so a rebind during
                            // the download does not start a second one.
                            msg.downloadStatus = MediaDownloadStatus.DOWNLOADING

                            holder!!.mImageView.setImageResource(
                                    R.drawable.uplink_image_placeholder)
                            setDownloadVisibility(holder, View.VISIBLE, View.GONE)

                            MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id,
                                    msg.topic, false)
                        }
                    }
                    // While an own image downloads, only the placeholder is shown and both
                    // overlays stay hidden, unlike the incoming variant, which shows the first
                    // overlay.
                    MediaDownloadStatus.DOWNLOADING -> {
                        holder!!.mImageView.setImageResource(R.drawable.uplink_image_placeholder)

                        setDownloadVisibility(holder, View.GONE, View.GONE)
                    }
                    MediaDownloadStatus.DOWNLOADED -> {
                        // A finished download loads the copy at the local storage path computed
                        // from the message, not the remote source.
                        setDownloadVisibility(holder!!, View.GONE, View.GONE)
                        val loader = MyApplication.imageLoader
                        val request
                                = ImageRequest.Builder(MyApplication.context!!)
                                .data(
                                        MediaUtils.Storage.getMediaMessageStoragePath(msg))
                                .target(holder.mImageView)
                                .placeholder(R.drawable.uplink_image_placeholder).build()

                        loader?.enqueue(request)
                    }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }

        // Layout sizing, the long-click hook and the caption run after every branch, including
        // statuses that match no case.
        setImageLayout(holder!!.mImageLayout, msg)
        holder.mImageLayout.setOnLongClickListener(this)
        setCaption(holder, msg)
    }

    /**
     * Incoming images have no send status of their own, so only the download status is checked.
     * The layout and long-click hook are set before the branch here rather than after it.
     */
    override fun setImageOtherView(holder: ImageOtherViewHolder?, position: Int,
                                   msg: MediaMessage?) {
        setBaseOtherInfo(holder, position, msg)

        setImageLayout(holder!!.mImageLayout, msg!!)
        holder.mImageLayout.setOnLongClickListener(this)
        when (msg.downloadStatus) {
            MediaDownloadStatus.TRANSMISSION_FAILED -> {
                holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder)

                setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                holder.mDownloadView.tag = msg.id
                holder.mDownloadView.isClickable = true
                holder.mDownloadView.setOnClickListener {
                    setMediaDownloading(it.tag as String)
                }
            }
            MediaDownloadStatus.NOT_DOWNLOADED -> {
                // Same rule as for own images: the flag holds only with the image preference on
                // and write permission granted; otherwise the message is marked failed and waits
                // for a tap.
                val downloadManually = PreferenceManager
                        .getDefaultSharedPreferences(MyApplication.context!!)
                        .getBoolean(
                                MyApplication.context!!
                                        .getString(R.string.prefs_image_download_automatically),
                                true) && ContextCompat.checkSelfPermission(
                        MyApplication.context!!,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED

                if (!downloadManually) {
                    msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                    holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder)

                    setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                    holder.mDownloadView.tag = msg.id
                    holder.mDownloadView.isClickable = true
                    holder.mDownloadView.setOnClickListener {
                        setMediaDownloading(it.tag as String)
                    }
                } else {
                    // Marking the message DOWNLOADING first keeps later binds in the DOWNLOADING
                    // case, which only shows progress and never requests the file again.
                    msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                    setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                    holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder)
                    MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id, msg.topic,
                            false)
                }
            }
            // During a download the first overlay stays visible and the placeholder covers any
            // bitmap left over from a recycled holder.
            MediaDownloadStatus.DOWNLOADING -> {
                setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder)
            }
            MediaDownloadStatus.DOWNLOADED -> {
                setDownloadVisibility(holder, View.GONE, View.GONE)
                val loader = MyApplication.imageLoader
                val request
                        = ImageRequest.Builder(MyApplication.context!!)
                        .data(MediaUtils.Storage.getMediaMessageStoragePath(msg))
                        .target(holder.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder).build()

                // Here the loader is forced with !!, so a null imageLoader throws in this branch,
                // whereas the ?. calls elsewhere just skip the request.
                loader!!.enqueue(request)
            }
            else -> {
            }
        }

        setCaption(holder, msg)
    }

    /**
     * Own videos follow the image flow, but uploaded and sealed videos show a play icon whose
     * overlay is not clickable. Delivered videos are never downloaded automatically.
     */
    override fun setVideoSelfView(holder: VideoSelfViewHolder?, position: Int, msg: MediaMessage?) {
        setBaseSelfInfo(holder, position, msg)
        when (msg!!.status) {
            MessageStatus.SIGNED, MessageStatus.PENDING -> {
                val loader = MyApplication.imageLoader
                val request
                        = ImageRequest.Builder(MyApplication.context!!).data(msg.mediaSrc)
                        .target(holder!!.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder).build()

                loader!!.enqueue(request)

                when (msg.downloadStatus) {
                    MediaDownloadStatus.NOT_UPLOADED -> {
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                    }
                    // After upload the second overlay turns into a non-clickable play icon; the
                    // upload states before it show the first overlay instead.
                    MediaDownloadStatus.UPLOADED -> {
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                        holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                        holder.mDownloadView.isClickable = false
                    }
                    MediaDownloadStatus.UPLOADING -> {
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                    }
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        setDownloadVisibility(holder, View.GONE, View.GONE)
                    }
                    else -> {
                    }
                }

            }

            // A sealed video shows the play icon, like an uploaded one.
            MessageStatus.SEALED -> {
                val loader = MyApplication.imageLoader
                val request
                        = ImageRequest.Builder(MyApplication.context!!).data(msg.mediaSrc)
                        .target(holder!!.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder).build()

                loader!!.enqueue(request)

                setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                holder.mDownloadView.isClickable = false
            }
            MessageStatus.DELIVERED -> {
                when (msg.downloadStatus) {
                    // The download icon is set explicitly because a recycled holder may still show
                    // the play icon from another video.
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        holder!!.mImageView.setImageResource(R.drawable.uplink_image_placeholder)

                        setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener {
                            setMediaDownloading(it.tag as String)
                        }
                    }
                    // A video that is not downloaded only fetches a server-side preview image and
                    // waits for a tap. The preview name is mediaSrc plus "-preview.jpeg", so "abc"
                    // requests "abc-preview.jpeg" through getChatMessageGetUrl with the message
                    // topic. The request carries a Basic Authorization header built from
                    // MediaUtils.
                    MediaDownloadStatus.NOT_DOWNLOADED -> {

                        holder!!.mImageView.setImageResource(R.drawable.uplink_image_placeholder)

                        val request
                                = ImageRequest.Builder(MyApplication.context!!)
                                .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                                .data(
                                        MediaUtils.getChatMessageGetUrl(msg.mediaSrc + "-preview.jpeg",
                                                msg.topic))
                                .target(holder.mImageView)
                                .placeholder(R.drawable.uplink_image_placeholder).build()
                        // This branch uses Coil's context-wide loader instead of
                        // MyApplication.imageLoader, so it never depends on that nullable field.
                        val loader = Coil.imageLoader(MyApplication.context!!)

                        loader.enqueue(request)

                        setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener {
                            setMediaDownloading(it.tag as String)
                        }
                    }
                    // While the download runs, the same authorised preview is shown with the first
                    // overlay and a non-clickable download view.
                    MediaDownloadStatus.DOWNLOADING -> {
                        holder!!.mImageView.setImageResource(R.drawable.uplink_image_placeholder)

                        val loader = MyApplication.imageLoader
                        val request
                                = ImageRequest.Builder(MyApplication.context!!)
                                .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                                .data(MediaUtils.getChatMessageGetUrl(msg.mediaSrc + "-preview.jpeg",
                                        msg.topic))
                                .target(holder.mImageView)
                                .placeholder(R.drawable.uplink_image_placeholder).build()

                        loader!!.enqueue(request)

                        setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                        holder.mDownloadView.isClickable = false
                    }
                    MediaDownloadStatus.DOWNLOADED ->
                    {
                        // A downloaded video shows the play icon and hands the local file path to
                        // the image loader as the thumbnail source.
                        setDownloadVisibility(holder!!, View.GONE, View.VISIBLE)
                        holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                        holder.mDownloadView.isClickable = false
                        val loader = MyApplication.imageLoader
                        val request
                                = ImageRequest.Builder(MyApplication.context!!)
                                .data(MediaUtils.Storage.getMediaMessageStoragePath(msg))
                                .target(holder.mImageView)
                                .placeholder(R.drawable.uplink_image_placeholder).build()

                        loader?.enqueue(request)
                    }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }

        setImageLayout(holder!!.mImageLayout, msg)
        holder.mImageLayout.setOnLongClickListener(this)
        setCaption(holder, msg)
    }

    /**
     * Incoming videos mirror the delivered cases of own videos; only the download status is
     * consulted, and no branch starts a download on its own.
     */
    override fun setVideoOtherView(holder: VideoOtherViewHolder?, position: Int,
                                   msg: MediaMessage?) {

        setBaseOtherInfo(holder, position, msg)

        setImageLayout(holder!!.mImageLayout, msg!!)
        holder.mImageLayout.setOnLongClickListener(this)

        when (msg.downloadStatus) {
            MediaDownloadStatus.TRANSMISSION_FAILED -> {
                holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder)

                setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                holder.mDownloadView.tag = msg.id
                holder.mDownloadView.isClickable = true
                holder.mDownloadView.setOnClickListener {
                    setMediaDownloading(it.tag as String)
                }
            }
            // The placeholder is set before the remote preview request, so a recycled holder does
            // not show the previous message's picture while the preview loads.
            MediaDownloadStatus.NOT_DOWNLOADED -> {

                holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder)

                val loader = MyApplication.imageLoader
                val request
                        = ImageRequest.Builder(MyApplication.context!!)
                        .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                        .data(
                                MediaUtils.getChatMessageGetUrl(msg.mediaSrc + "-preview.jpeg",
                                        msg.topic))
                        .target(holder.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder).build()

                loader?.enqueue(request)

                setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                holder.mDownloadView.tag = msg.id
                holder.mDownloadView.isClickable = true
                holder.mDownloadView.setOnClickListener {
                    setMediaDownloading(it.tag as String)
                }
            }
            MediaDownloadStatus.DOWNLOADING -> {
                setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder)

                val loader = MyApplication.imageLoader
                val request
                        = ImageRequest.Builder(MyApplication.context!!)
                        .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                        .data(MediaUtils.getChatMessageGetUrl(msg.mediaSrc + "-preview.jpeg",
                                msg.topic))
                        .target(holder.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder).build()

                loader?.enqueue(request)
            }
            // The placeholder is reset before the local file is requested, so the old content is
            // cleared even if the loader is null and no request is made.
            MediaDownloadStatus.DOWNLOADED -> {
                setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                holder.mDownloadView.isClickable = false
                holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder)

                val loader = MyApplication.imageLoader
                val request
                        = ImageRequest.Builder(MyApplication.context!!)
                        .data(MediaUtils.Storage.getMediaMessageStoragePath(msg))
                        .target(holder.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder).build()

                loader?.enqueue(request)
            }
            else -> {
            }
        }
        setCaption(holder, msg)
    }

    /**
     * For own files, the label comes from TextHelper.getFileText applied to mediaSrc. The icon
     * source follows the send status first and then the download status.
     */
    override fun setFileSelfView(holder: FileSelfViewHolder?, position: Int,
                                 msg: MediaMessage?) {
        setBaseSelfInfo(holder, position, msg)
        holder!!.mTextTv.text = TextHelper.getFileText(msg!!.mediaSrc)

        when (msg.status) {
            MessageStatus.SIGNED, MessageStatus.PENDING -> {
                // The Glide request for mediaSrc targets the same view after setFileImage, so when
                // it succeeds its result replaces what setFileImage put there.
                setFileImage(holder.mImageView, msg.mediaSrc)
                val view = holder.mImageView
                GlideApp.with(MyApplication.context!!).load(msg.mediaSrc)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(view)
                when (msg.downloadStatus) {
                    MediaDownloadStatus.NOT_UPLOADED, MediaDownloadStatus.UPLOADED
                    , MediaDownloadStatus.UPLOADING
                    -> {
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                    }

                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        setDownloadVisibility(holder, View.GONE, View.GONE)
                    }
                    else -> {
                    }
                }
            }
            // Sealed files show only the icon from setFileImage, with no Glide request and no
            // overlays.
            MessageStatus.SEALED -> {
                setFileImage(holder.mImageView, msg.mediaSrc)

                setDownloadVisibility(holder,
                        View.GONE, View.GONE)
            }
            MessageStatus.DELIVERED -> {
                when (msg.downloadStatus) {
                    // A failed download and a never-started download are handled alike. The icon
                    // points at the remote URL and the overlay waits for a tap, because files are
                    // never fetched automatically.
                    MediaDownloadStatus.TRANSMISSION_FAILED, MediaDownloadStatus.NOT_DOWNLOADED -> {
                        setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(
                                        msg.mediaSrc, msg.topic))

                        setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener {
                            setMediaDownloading(it.tag as String)
                        }
                    }
                    // While an own file downloads, both overlays are hidden; the incoming variant
                    // shows the first overlay instead.
                    MediaDownloadStatus.DOWNLOADING -> {
                        setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(
                                        msg.mediaSrc, msg.topic))

                        setDownloadVisibility(holder, View.GONE, View.GONE)
                    }
                    MediaDownloadStatus.DOWNLOADED -> {
                        setDownloadVisibility(holder, View.GONE, View.GONE)
                        // Once downloaded, the icon comes from the local storage path instead of
                        // the remote URL.
                        setFileImage(holder.mImageView, MediaUtils.Storage.getMediaMessageStoragePath
                                (msg))
                    }
                    else -> {
                    }
                }

            }
            else -> {
            }
        }

        setImageLayout(holder.mImageLayout, msg)
        holder.mImageLayout.setOnLongClickListener(this)
        setCaption(holder, msg)

    }

    /**
     * Incoming files use the same download-status cases as delivered own files, apart from showing
     * the first overlay while downloading.
     */
    override fun setFileOtherView(holder: FileOtherViewHolder?, position: Int, msg: MediaMessage?) {
        setBaseOtherInfo(holder, position, msg)

        holder!!.mTextTv.text = TextHelper.getFileText(msg!!.mediaSrc)

        when (msg.downloadStatus) {
            MediaDownloadStatus.TRANSMISSION_FAILED, MediaDownloadStatus.NOT_DOWNLOADED -> {
                setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(
                                msg.mediaSrc, msg.topic))

                setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                holder.mDownloadView.tag = msg.id
                holder.mDownloadView.isClickable = true
                holder.mDownloadView.setOnClickListener {
                    setMediaDownloading(it.tag as String)
                }
            }
            MediaDownloadStatus.DOWNLOADING -> {
                setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(
                                msg.mediaSrc, msg.topic))

                setDownloadVisibility(holder, View.VISIBLE, View.GONE)
            }
            MediaDownloadStatus.DOWNLOADED -> {
                setDownloadVisibility(holder, View.GONE, View.GONE)
                setFileImage(holder.mImageView, MediaUtils.Storage.getMediaMessageStoragePath
                    (msg))
            }
            else -> {
            }
        }

        setImageLayout(holder.mImageLayout, msg)
        holder.mImageLayout.setOnLongClickListener(this)
        setCaption(holder, msg)
    }

    /**
     * For own audio, the player stays disabled in every case except a downloaded file that
     * actually exists on disk. Only that case calls setAudioTarget.
     */
    override fun setAudioSelfView(holder: AudioViewHolder?, position: Int, msg: MediaMessage?) {

        setBaseSelfInfo(holder, position, msg)

        when (msg!!.status) {
            MessageStatus.SIGNED, MessageStatus.PENDING -> {
                holder!!.mAudioView.isEnabled = false

                when (msg.downloadStatus) {
                    // Every upload stage shows the first overlay; the player stays disabled
                    // because the message has not been delivered yet.
                    MediaDownloadStatus.NOT_UPLOADED, MediaDownloadStatus.UPLOADED
                    , MediaDownloadStatus.UPLOADING -> {
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                    }
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        setDownloadVisibility(holder, View.GONE, View.GONE)
                    }
                    else -> {
                    }
                }

            }
            MessageStatus.SEALED -> {
                setDownloadVisibility(holder!!, View.GONE, View.GONE)
                holder.mAudioView.isEnabled = false
            }
            MessageStatus.DELIVERED -> {
                when (msg.downloadStatus) {
                    // Both failure and not-downloaded wait for a tap; own delivered audio is
                    // auto-downloaded only from the DOWNLOADED case below when its file is
                    // missing.
                    MediaDownloadStatus.TRANSMISSION_FAILED, MediaDownloadStatus.NOT_DOWNLOADED -> {
                        setDownloadVisibility(holder!!, View.GONE, View.VISIBLE)
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.isClickable = true
                        holder.mAudioView.isEnabled = false

                        holder.mDownloadView.setOnClickListener {
                            setMediaDownloading(it.tag as String)
                        }
                    }
                    MediaDownloadStatus.DOWNLOADING -> {
                        setDownloadVisibility(holder!!, View.GONE, View.GONE)
                        holder.mAudioView.isEnabled = false
                    }
                    MediaDownloadStatus.DOWNLOADED -> {
                        // The DOWNLOADED status is not trusted on its own: the stored file must
                        // exist. Example: if the file at the storage path was deleted, the code
                        // falls back to the audio preference and permission check and either marks
                        // the message failed or downloads it again.
                        if (MediaUtils.fileExists(
                                        MediaUtils.Storage.getMediaMessageStoragePath(msg))) {
                            setDownloadVisibility(holder!!, View.GONE, View.GONE)
                            // The player gets the local path plus the message id, and is enabled
                            // only after a target is set.
                            holder.mAudioView.setAudioTarget(
                                    MediaUtils.Storage.getMediaMessageStoragePath(msg), msg.id)
                            holder.mAudioView.isEnabled = true
                        } else {
                            // This uses the audio auto-download preference, not the image one,
                            // again defaulting to true and also requiring write permission.
                            val downloadManually = PreferenceManager.getDefaultSharedPreferences(
                                    MyApplication.context!!).getBoolean(
                                    MyApplication.context!!.getString(
                                            R.string.prefs_audio_download_automatically),
                                    true) && ContextCompat.checkSelfPermission(
                                    MyApplication.context!!,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                    PackageManager.PERMISSION_GRANTED

                            if (!downloadManually) {
                                msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                                setDownloadVisibility(holder!!, View.GONE, View.VISIBLE)
                                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                                holder.mDownloadView.tag = msg.id
                                holder.mDownloadView.isClickable = true
                                holder.mAudioView.isEnabled = false

                                holder.mDownloadView.setOnClickListener {
                                    setMediaDownloading(it.tag as String)
                                }
                            } else {
                                // Setting DOWNLOADING first keeps a rebind from reaching this
                                // re-download branch again while the file is still missing.
                                msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                                setDownloadVisibility(holder!!, View.VISIBLE, View.GONE)
                                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                                holder.mAudioView.isEnabled = false

                                MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id,
                                        msg.topic, false)
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }

        setCaption(holder!!, msg)
    }

    /**
     * Incoming audio auto-downloads from both NOT_DOWNLOADED and DOWNLOADED-but-missing, using the
     * same preference-and-permission rule and the same status rewrites.
     */
    override fun setAudioOtherView(holder: AudioViewHolder?, position: Int, msg: MediaMessage?) {
        setBaseOtherInfo(holder, position, msg)

        when (msg!!.downloadStatus) {
            MediaDownloadStatus.TRANSMISSION_FAILED -> {
                setDownloadVisibility(holder!!, View.GONE, View.VISIBLE)
                holder.mDownloadView.tag = msg.id
                holder.mDownloadView.isClickable = true
                holder.mAudioView.isEnabled = false

                holder.mDownloadView.setOnClickListener {
                    setMediaDownloading(it.tag as String)
                }
            }
            MediaDownloadStatus.NOT_DOWNLOADED -> {
                // If the flag is false, the message becomes TRANSMISSION_FAILED so later binds
                // show the tap-to-download overlay without rechecking.
                val downloadManually = PreferenceManager.getDefaultSharedPreferences(
                        MyApplication.context!!).getBoolean(
                        MyApplication.context!!.getString(
                                R.string.prefs_audio_download_automatically),
                        true) && ContextCompat.checkSelfPermission(
                        MyApplication.context!!,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED

                if (!downloadManually) {
                    msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                    setDownloadVisibility(holder!!, View.GONE, View.VISIBLE)
                    holder.mDownloadView.tag = msg.id
                    holder.mDownloadView.isClickable = true
                    holder.mAudioView.isEnabled = false

                    holder.mDownloadView.setOnClickListener {
                        setMediaDownloading(it.tag as String)
                    }
                } else {
                    msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                    setDownloadVisibility(holder!!, View.VISIBLE, View.GONE)
                    holder.mAudioView.isEnabled = false

                    MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id,
                            msg.topic, false)
                }
            }
            // During a download the first overlay is shown and the player stays disabled until the
            // file exists.
            MediaDownloadStatus.DOWNLOADING -> {
                setDownloadVisibility(holder!!, View.VISIBLE, View.GONE)
                holder.mAudioView.isEnabled = false

            }
            MediaDownloadStatus.DOWNLOADED -> {
                // The file check stops a stale DOWNLOADED status from enabling the player on a
                // path with no file.
                if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(msg))) {
                    setDownloadVisibility(holder!!, View.GONE, View.GONE)
                    holder.mAudioView.setAudioTarget(
                            MediaUtils.Storage.getMediaMessageStoragePath(msg), msg.id)
                    holder.mAudioView.isEnabled = true
                } else {
                    val downloadManually = PreferenceManager.getDefaultSharedPreferences(
                            MyApplication.context!!).getBoolean(
                            MyApplication.context!!.getString(
                                    R.string.prefs_audio_download_automatically),
                            true) && ContextCompat.checkSelfPermission(
                            MyApplication.context!!,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED

                    if (!downloadManually) {
                        msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                        setDownloadVisibility(holder!!, View.GONE, View.VISIBLE)
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.isClickable = true
                        holder.mAudioView.isEnabled = false

                        holder.mDownloadView.setOnClickListener {
                            setMediaDownloading(it.tag as String)
                        }
                    } else {
                        msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                        setDownloadVisibility(holder!!, View.VISIBLE, View.GONE)
                        holder.mAudioView.isEnabled = false

                        MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id,
                                msg.topic, false)

                    }
                }
            }
            else -> {
            }
        }

        setCaption(holder!!, msg)
    }

    /**
     * The shared frame for own messages: base fields first, then the delivery indicator, which
     * requires mStatusIndicatorIv to be non-null. Then come the forwarded and quoted flags, the
     * header with no sender name (false), and the forward view in its own-message form (true).
     */
    private fun setBaseSelfInfo(holder: BaseViewHolder?, position: Int, msg: CommMessage?) {
        setBaseInfo(holder, position, msg)

        setStatusIndicator(msg!!, holder!!.mStatusIndicatorIv!!)

        // The forwarded source is read from the list at position rather than from msg, so position
        // and msg must refer to the same message.
        val forwarded = setForwardedFrom(messages[position]!!.forwardedFrom,
                holder)
        // A null or empty quotedMessageId both count as not quoted.
        val quoted = msg.quotedMessageId?.isNotEmpty() ?: false

        setMessageHeaderView(false, forwarded, quoted, holder)
        setForwardView(messages[position]!!, holder, true)
    }

    /**
     * For incoming messages, setUserView decides whether a sender name is shown, and that result
     * is passed on to the header. The forward view is set up in its incoming form (false).
     */
    private fun setBaseOtherInfo(holder: BaseViewHolder?, position: Int, msg: CommMessage?) {
        setBaseInfo(holder, position, msg)

        val forwarded = setForwardedFrom(messages[position]!!.forwardedFrom, holder!!)
        val name = setUserView(position, holder)
        setMessageHeaderView(name, forwarded, !msg!!.quotedMessageId.isNullOrEmpty(),
                holder)
        setForwardView(messages[position]!!, holder, false)
    }

    /**
     * Fields common to every message kind, set in order: top margin, time, card, long-click hook,
     * done marks, quote, reactions and emphasis. It needs a non-null holder, message, time view
     * and card view.
     */
    private fun setBaseInfo(holder: BaseViewHolder?, position: Int, msg: CommMessage?) {
        setMarginTop(position, holder!!.mMessageHeader)
        setTime(holder.mTimeTv!!, msg!!.timestamp)

        setCardView(holder.mCardView!!, msg)

        // onLongClick reads the R.string.tag_msg_id and tag_msg_user_id tags from the clicked
        // view, so every view registered here or on a media layout must carry both tags as
        // Strings.
        holder.mCardView!!.setOnLongClickListener(this)

        setDoneMarks(msg, holder)

        setQuotedView(holder, msg.quotedMessageId)

        setReactionsView(holder, msg)

        setEmphasize(holder, msg)
    }

    /**
     * Only the last position, which holds the oldest message, gets a 140dp top margin; every other
     * position gets 0. The else branch matters because recycled holders keep their old margin.
     * Example: with 20 messages, position 19 gets 140dp and position 18 gets 0.
     */
    private fun setMarginTop(position: Int, messageHeader: View) {
        if (position == messages.size - 1) {
            val layoutParams = messageHeader.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = DpToPxConverter.dpToPx(140)
            messageHeader.layoutParams = layoutParams
        } else {
            val layoutParams = messageHeader.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = DpToPxConverter.dpToPx(0)
            messageHeader.layoutParams = layoutParams
        }
    }

    /**
     * The count is the live size of the shared list, so it changes as soon as the add methods
     * mutate it.
     */
    override fun getItemCount(): Int {

        return messages.size
    }

    /**
     * Admin texts use the same last-position rule, but on the card view, and non-last items return
     * to 4dp instead of 0.
     */
    override fun setTextAdminView(holder: TextAdminViewHolder?, position: Int, text: String?) {
        if (position == messages.size - 1) {
            val layoutParams = holder!!.mCardView!!.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = DpToPxConverter.dpToPx(140)
            holder.mCardView!!.layoutParams = layoutParams
        } else {
            // messenger_admin.xml gives card_view a 4dp top margin
            val layoutParams = holder!!.mCardView!!.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = DpToPxConverter.dpToPx(4)
            holder.mCardView!!.layoutParams = layoutParams
        }
        holder!!.mMessageTv.text = text
    }

    /**
     * Both tags are cast to non-null String, so a view missing either one throws. Returning true
     * consumes the long press.
     */
    override fun onLongClick(v: View): Boolean {
        val messageId = v.getTag(R.string.tag_msg_id) as String
        val userId = v.getTag(R.string.tag_msg_user_id) as String
        longClickedOnMessageListener.onLongClickedOnMessage(messageId, userId)
        return true
    }

    override fun removeMessagesFromUser(username: String) {
    }

    override fun showTypingIndicator(show: Boolean) {
    }

    override fun setHeaderView(holder: HeaderViewHolder?) {
    }
}
