/*
 * Binds group-chat messages to RecyclerView rows: text, image, video, file, audio and admin rows,
 * most in an own-message and an other-user variant, using view-holder helpers inherited from
 * BaseMessengerAdapter. Every message bind starts with shared work (unread marker, time, card,
 * reactions, forward and quote headers). It then branches on the message's send status and
 * download status to pick the picture, the progress bar, the action button and its click handler.
 * Media binds may change msg.downloadStatus and start a download through MediaManager, so binding
 * has side effects. The adapter also keeps the unread-marker index and a typing-indicator row at
 * list index 0, which a Timer expires by posting back to the main thread.
 */
package team.uplink.app.ui.controller.adapters.chat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import coil.Coil
import coil.load
import coil.request.ImageRequest

import com.rygelouv.audiosensei.player.MediaPlayerHolder

import java.util.Timer
import java.util.TimerTask

import team.uplink.app.MyApplication
import team.uplink.app.R
import team.uplink.app.model.listeners.LongClickedOnMessageListener
import team.uplink.app.model.manager.MediaManager
import team.uplink.app.model.manager.MyUserManager
import team.uplink.app.model.util.MediaUtils
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus
import team.uplink.app.mqtt.objects.enums.MessageStatus
import team.uplink.app.mqtt.objects.messages.communication.CommMessage
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage
import team.uplink.app.mqtt.objects.messages.communication.TextMessage
import team.uplink.app.mqtt.objects.messages.communication.TypingChatMessage
import team.uplink.app.ui.objects.listener.LatestMessageVisibleListener

/**
 * Casts messages to a MutableList and asserts every listener except visibilityListener with !!, so
 * a null list or a null listener throws when the adapter is built. mUnreadCount is the list index
 * where the unread marker is drawn, and -1 means no marker. mShowUserHeader decides whether other
 * users' rows may get a sender header. The adapter registers itself as the long-click listener of
 * cards and media layouts, and handles those presses in onLongClick.
 */
abstract class MessengerGroupAdapter(
        messages: List<CommMessage?>?,
        visibilityListener: LatestMessageVisibleListener?,
        mediaClickListener: View.OnClickListener?,
        longClickedOnMessageListener: LongClickedOnMessageListener?,
        forwardClickListener: View.OnClickListener?,
        quotedMessageClickListener: View.OnClickListener?,
        completionListener: MediaPlayerHolder.OnCompletionListener?,
        reactionsClickedListener: View.OnClickListener?,
        private var mUnreadCount: Int,
        private val mShowUserHeader: Boolean
) : BaseMessengerAdapter(messages as MutableList<CommMessage?>, visibilityListener, mediaClickListener!!, longClickedOnMessageListener!!, forwardClickListener!!, quotedMessageClickListener!!, completionListener!!, reactionsClickedListener!!), View.OnLongClickListener {
    /**
     * Timer that runs the typing-indicator expiry task; it is created once in init and reused for
     * every schedule.
     */
    private val mTypingTimer: Timer
    /**
     * Task currently scheduled on mTypingTimer, kept so that hiding the indicator can cancel it;
     * reset to null on hide.
     */
    private var mTypingTimerTask: TimerTask? = null
    /**
     * Wall-clock time in milliseconds of the latest showTypingIndicator(true) call; the expiry
     * task measures the indicator's age against it.
     */
    private var mLastTypingTimestamp: Long = 0
    /**
     * Holder and msg are asserted non-null. Apart from the self/other base info, this differs from
     * the other-user text bind only in passing TIME_SELF_SEPARATOR to setMessageTv.
     */
    override fun setTextSelfView(holder: TextSelfViewHolder?, position: Int, msg: TextMessage?) {
        setBaseSelfInfo(holder, position, msg)
        setMessageTv(holder!!, msg!!, TIME_SELF_SEPARATOR)
        setRichLinkPreview(position, holder)
    }

    /**
     * Mirror of setTextSelfView for other users' messages: setBaseOtherInfo may add a sender
     * header, and the time separator is TIME_OTHER_SEPARATOR.
     */
    override fun setTextOtherWithHeaderView(holder: TextOtherWithHeaderViewHolder?, position: Int, msg: TextMessage?) {
        setBaseOtherInfo(holder, position, msg)
        setMessageTv(holder!!, msg!!, TIME_OTHER_SEPARATOR)
        setRichLinkPreview(position, holder)
    }

    /**
     * Own image row, branched first on send status. PENDING or SIGNED shows mediaSrc with upload
     * progress or an upload retry. SEALED shows mediaSrc with no indicators. DELIVERED follows the
     * download status, much like setImageOtherView. Any other status leaves the image and
     * indicators untouched by this bind; only layout, caption and long click are set at the end.
     */
    override fun setImageSelfView(holder: ImageSelfViewHolder?, position: Int, msg: MediaMessage?) {
        setBaseSelfInfo(holder, position, msg)
        when (msg!!.status) {
            MessageStatus.PENDING,
            MessageStatus.SIGNED -> {
                // Before delivery, mediaSrc itself is handed to the loader, whereas the delivered
                // branches use the stored download path.
                val request = ImageRequest.Builder(MyApplication.context!!)
                        .data(msg.mediaSrc)
                        .target(holder!!.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder)
                        .build()
                // The loader is reached with ?. here, so a null MyApplication.imageLoader skips
                // the picture; the SEALED branch uses !! instead and throws in that case.
                MyApplication.imageLoader?.enqueue(request)

                // This bind does not read any upload progress, so the bar spins indeterminately
                // whenever it is visible.
                holder.mProgressBar.isIndeterminate = true

                // In this file, setDownloadVisibility gets (VISIBLE, GONE) in every in-progress
                // branch and (GONE, VISIBLE) wherever the action button is offered. Here all
                // upload states take the first pair, and only a failed transmission offers the
                // button.
                when (msg.downloadStatus) {
                    MediaDownloadStatus.NOT_UPLOADED,
                    MediaDownloadStatus.UPLOADING,
                    MediaDownloadStatus.UPLOADED -> setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                        // The message id travels on the view tag and is read back by the click
                        // listener. Both are rewritten on every bind, so a recycled row acts on
                        // the message it currently shows.
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener { view ->
                            val rowId = view.tag as String
                            // An undelivered own message retries through setMediaUploading, while
                            // delivered branches call setMediaDownloading.
                            setMediaUploading(rowId)
                        }
                    }
                    else -> {}
                }
            }
            // Sealed messages load mediaSrc and hide both the progress bar and the button.
            MessageStatus.SEALED -> {
                MyApplication.imageLoader!!
                        .enqueue(ImageRequest.Builder(MyApplication.context!!)
                                .data(msg.mediaSrc)
                                .target(holder!!.mImageView)
                                .placeholder(R.drawable.uplink_image_placeholder)
                                .build())
                setDownloadVisibility(holder, View.GONE, View.GONE)
            }
            // Delivered own images follow the download status: a placeholder until the file is
            // stored locally, then the stored file.
            MessageStatus.DELIVERED -> {
                when (msg.downloadStatus) {
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        holder!!.mImageView.setImageResource(R.drawable.uplink_image_placeholder)
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                        holder.mDownloadView.setOnClickListener { view ->
                            val rowId = view.tag as String
                            setMediaDownloading(rowId)
                        }
                    }
                    MediaDownloadStatus.NOT_DOWNLOADED -> {
                        // Auto-download needs two things: the image preference, read with a
                        // default of true so an unset preference allows it, and a granted
                        // WRITE_EXTERNAL_STORAGE permission. If either is missing, the message is
                        // marked TRANSMISSION_FAILED and the user gets the manual download button.
                        if (PreferenceManager.getDefaultSharedPreferences(MyApplication.context!!)
                                        .getBoolean(MyApplication.context!!.getString(R.string.prefs_image_download_automatically), true)
                                && ContextCompat.checkSelfPermission(MyApplication.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            // Setting DOWNLOADING before the request sends a later rebind of this
                            // row to the DOWNLOADING branch instead of asking MediaManager again.
                            // Every downloadChatMedia call in this file passes false as the last
                            // argument.
                            msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                            holder!!.mImageView.load(R.drawable.uplink_image_placeholder)
                            // A determinate bar lets the DOWNLOADING branch show downloadProgress
                            // on later binds.
                            holder.mProgressBar.isIndeterminate = false
                            setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                            MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id, msg.topic, false)
                        } else {
                            // Recording the failure on the message keeps later binds on the
                            // manual-download branch rather than re-checking the preference and
                            // permission.
                            msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                            holder!!.mImageView.setImageResource(R.drawable.uplink_image_placeholder)
                            setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                            holder.mDownloadView.tag = msg.id
                            holder.mDownloadView.isClickable = true
                            holder.mDownloadView.setOnClickListener { view ->
                                val rowId = view.tag as String
                                setMediaDownloading(rowId)
                            }
                        }
                    }
                    MediaDownloadStatus.DOWNLOADING -> {
                        holder!!.mImageView.load(R.drawable.uplink_image_placeholder)
                        setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                        holder.mProgressBar.isIndeterminate = false
                        // downloadProgress goes straight to ProgressBar.setProgress, which clamps
                        // it to the range 0 to the bar's max.
                        holder.mProgressBar.setProgress(msg.downloadProgress)
                    }
                    MediaDownloadStatus.DOWNLOADED -> {
                        // Downloaded images load from
                        // MediaUtils.Storage.getMediaMessageStoragePath(msg), not from mediaSrc.
                        setDownloadVisibility(holder!!, View.GONE, View.GONE)
                        MyApplication.imageLoader!!
                                .enqueue(ImageRequest.Builder(MyApplication.context!!)
                                        .data(MediaUtils.Storage.getMediaMessageStoragePath(msg))
                                        .target(holder.mImageView)
                                        .placeholder(R.drawable.uplink_image_placeholder)
                                        .build())
                    }
                    else -> {}
                }
            }
            else -> {}
        }
        // These run for every status, including those that fall into else, and assert holder
        // non-null.
        setImageLayout(holder!!.mImageLayout, msg)
        setCaption(holder, msg)
        holder.mImageLayout.setOnLongClickListener(this)
    }

    /**
     * Received image row, driven only by the download status; msg.status is not read. Layout,
     * caption and long click are set before the branch, whereas the own variant sets them after.
     */
    override fun setImageOtherView(holder: ImageOtherViewHolder?, position: Int, msg: MediaMessage?) {
        setBaseOtherInfo(holder, position, msg)
        setImageLayout(holder!!.mImageLayout, msg!!)
        setCaption(holder, msg)
        holder.mImageLayout.setOnLongClickListener(this)
        when (msg.downloadStatus) {
            MediaDownloadStatus.TRANSMISSION_FAILED -> {
                holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder)
                setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                holder.mDownloadView.tag = msg.id
                holder.mDownloadView.isClickable = true
                holder.mDownloadView.setOnClickListener { view ->
                    val rowId = view.tag as String
                    setMediaDownloading(rowId)
                }
            }
            MediaDownloadStatus.NOT_DOWNLOADED -> {
                // Same auto-download gate as the own variant: prefs_image_download_automatically
                // with a default of true, plus the storage permission.
                if (PreferenceManager.getDefaultSharedPreferences(MyApplication.context!!)
                                .getBoolean(MyApplication.context!!.getString(R.string.prefs_image_download_automatically), true)
                        && ContextCompat.checkSelfPermission(MyApplication.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                    setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                    holder.mProgressBar.setProgress(msg.downloadProgress)
                    holder.mImageView.load(R.drawable.uplink_image_placeholder)
                    // The DOWNLOADING status set above keeps a rebind from requesting the same
                    // media twice.
                    MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id, msg.topic, false)
                } else {
                    msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                    holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder)
                    setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                    holder.mDownloadView.tag = msg.id
                    holder.mDownloadView.isClickable = true
                    holder.mDownloadView.setOnClickListener { view ->
                        val rowId = view.tag as String
                        setMediaDownloading(rowId)
                    }
                }
            }
            MediaDownloadStatus.DOWNLOADING -> {
                setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                holder.mProgressBar.setProgress(msg.downloadProgress)
                holder.mImageView.load(R.drawable.uplink_image_placeholder)
            }
            MediaDownloadStatus.DOWNLOADED -> {
                setDownloadVisibility(holder, View.GONE, View.GONE)
                // Local storage path of the downloaded file, derived from the message by
                // MediaUtils.
                val uri = MediaUtils.Storage.getMediaMessageStoragePath(msg)
                MyApplication.imageLoader!!
                        .enqueue(ImageRequest.Builder(MyApplication.context!!)
                                .data(uri)
                                .target(holder.mImageView)
                                .placeholder(R.drawable.uplink_image_placeholder)
                                .build())
            }
            else -> {}
        }
    }

    /**
     * Own video row, branched first on send status like setImageSelfView. A finished upload
     * (UPLOADED) and SEALED show a play icon on a non-clickable button. Delivered videos are never
     * downloaded automatically: NOT_DOWNLOADED only fetches a preview picture and waits for a tap
     * on the download button.
     */
    override fun setVideoSelfView(holder: VideoSelfViewHolder?, position: Int, msg: MediaMessage?) {
        setBaseSelfInfo(holder, position, msg)
        when (msg!!.status) {
            MessageStatus.PENDING,
            MessageStatus.SIGNED -> {
                val request = ImageRequest.Builder(MyApplication.context!!)
                        .data(msg.mediaSrc)
                        .target(holder!!.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder)
                        .build()
                MyApplication.imageLoader?.enqueue(request)
                holder.mProgressBar.isIndeterminate = true
                when (msg.downloadStatus) {
                    MediaDownloadStatus.NOT_UPLOADED,
                    MediaDownloadStatus.UPLOADING -> setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                    MediaDownloadStatus.UPLOADED -> {
                        // UPLOADED shows the spinner and the play icon together; with isClickable
                        // false the button ignores taps.
                        setDownloadVisibility(holder, View.VISIBLE, View.VISIBLE)
                        holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                        holder.mDownloadView.isClickable = false
                    }
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                        holder.mDownloadView.tag = msg.id
                        // The upload icon marks this as an upload retry, which setMediaUploading
                        // performs on tap.
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_upload)
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener { view ->
                            val rowId = view.tag as String
                            setMediaUploading(rowId)
                        }
                    }
                    else -> {}
                }
            }
            MessageStatus.SEALED -> {
                val request = ImageRequest.Builder(MyApplication.context!!)
                        .data(msg.mediaSrc)
                        .target(holder!!.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder)
                        .build()
                MyApplication.imageLoader?.enqueue(request)
                setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                holder.mDownloadView.isClickable = false
            }
            MessageStatus.DELIVERED -> when (msg.downloadStatus) {
                MediaDownloadStatus.TRANSMISSION_FAILED -> {
                    holder!!.mImageView.setImageResource(R.drawable.uplink_image_placeholder)
                    setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                    holder.mDownloadView.tag = msg.id
                    holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                    holder.mDownloadView.isClickable = true
                    holder.mDownloadView.setOnClickListener { view ->
                        val rowId = view.tag as String
                        setMediaDownloading(rowId)
                    }
                }
                MediaDownloadStatus.NOT_DOWNLOADED -> {
                    // The preview is a separate server object named mediaSrc plus "-preview.jpeg",
                    // fetched with a Basic Authorization header from
                    // MediaUtils.getBase64AuthString. For example, mediaSrc "clip42" asks
                    // getChatMessageGetUrl for "clip42-preview.jpeg" under the message's topic.
                    val request = ImageRequest.Builder(MyApplication.context!!)
                            .data(MediaUtils.getChatMessageGetUrl(msg.mediaSrc + "-preview.jpeg", msg.topic))
                            .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                            .target(holder!!.mImageView)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .build()
                    // This request goes through Coil.imageLoader for the application context,
                    // while the other branches use MyApplication.imageLoader.
                    Coil.imageLoader(MyApplication.context!!).enqueue(request)
                    setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                    holder.mDownloadView.tag = msg.id
                    holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                    holder.mDownloadView.isClickable = true
                    holder.mDownloadView.setOnClickListener { view ->
                        val rowId = view.tag as String
                        setMediaDownloading(rowId)
                    }
                }
                MediaDownloadStatus.DOWNLOADING -> {
                    // While downloading, the same authorized preview stays visible under a
                    // determinate progress bar, and the button does not take taps.
                    val request = ImageRequest.Builder(MyApplication.context!!)
                            .data(MediaUtils.getChatMessageGetUrl(msg.mediaSrc + "-preview.jpeg", msg.topic))
                            .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                            .target(holder!!.mImageView)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .build()
                    MyApplication.imageLoader?.enqueue(request)
                    setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                    holder.mProgressBar.isIndeterminate = false
                    holder.mProgressBar.setProgress(msg.downloadProgress)
                    holder.mDownloadView.isClickable = false
                }
                MediaDownloadStatus.DOWNLOADED -> {
                    // The stored file path goes to the image loader, and the button shows a
                    // non-clickable play icon.
                    setDownloadVisibility(holder!!, View.GONE, View.VISIBLE)
                    holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                    holder.mDownloadView.isClickable = false
                    val request = ImageRequest.Builder(MyApplication.context!!)
                            .data(MediaUtils.Storage.getMediaMessageStoragePath(msg))
                            .target(holder.mImageView)
                            .placeholder(R.drawable.uplink_image_placeholder)
                            .build()
                    MyApplication.imageLoader?.enqueue(request)
                }
                else -> {}
            }
            else -> {}
        }
        setImageLayout(holder!!.mImageLayout, msg)
        setCaption(holder, msg)
        holder.mImageLayout.setOnLongClickListener(this)
    }

    /**
     * Received video row, driven only by download status. As with own delivered videos, nothing is
     * downloaded automatically; NOT_DOWNLOADED shows the authorized server preview with a download
     * button.
     */
    override fun setVideoOtherView(holder: VideoOtherViewHolder?, position: Int, msg: MediaMessage?) {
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
                holder.mDownloadView.setOnClickListener { view ->
                    val rowId = view.tag as String
                    setMediaDownloading(rowId)
                }
            }
            MediaDownloadStatus.NOT_DOWNLOADED -> {
                // The placeholder is set synchronously first, so the recycled view drops the
                // previous row's picture at once, before the queued preview request runs.
                holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder)
                val request = ImageRequest.Builder(MyApplication.context!!)
                        .data(MediaUtils.getChatMessageGetUrl(msg.mediaSrc + "-preview.jpeg", msg.topic))
                        .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                        .target(holder.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder)
                        .build()
                MyApplication.imageLoader?.enqueue(request)
                setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                holder.mDownloadView.tag = msg.id
                holder.mDownloadView.isClickable = true
                holder.mDownloadView.setOnClickListener { view ->
                    val rowId = view.tag as String
                    setMediaDownloading(rowId)
                }
            }
            MediaDownloadStatus.DOWNLOADING -> {
                setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                holder.mProgressBar.setProgress(msg.downloadProgress)
                // Same synchronous placeholder before the authorized preview request as in the
                // NOT_DOWNLOADED branch.
                holder.mImageView.setImageResource(R.drawable.uplink_image_placeholder)
                val request = ImageRequest.Builder(MyApplication.context!!)
                        .data(MediaUtils.getChatMessageGetUrl(msg.mediaSrc + "-preview.jpeg", msg.topic))
                        .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                        .target(holder.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder)
                        .build()
                MyApplication.imageLoader?.enqueue(request)
            }
            MediaDownloadStatus.DOWNLOADED -> {
                setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                holder.mDownloadIv.setImageResource(R.drawable.ic_play_arrow)
                holder.mDownloadView.isClickable = false
                val uri = MediaUtils.Storage.getMediaMessageStoragePath(msg)
                val request = ImageRequest.Builder(MyApplication.context!!)
                        .data(uri)
                        .target(holder.mImageView)
                        .placeholder(R.drawable.uplink_image_placeholder)
                        .build()
                MyApplication.imageLoader?.enqueue(request)
            }
            else -> {}
        }
        setCaption(holder, msg)
    }

    /**
     * Own file row; mTextTv shows mediaSrc as the file's label. setFileImage gets mediaSrc before
     * delivery, the server URL from getChatMessageGetUrl while the file is only on the server, and
     * the local storage path once downloaded. Files are never downloaded automatically.
     */
    override fun setFileSelfView(holder: FileSelfViewHolder?, position: Int, msg: MediaMessage?) {
        setBaseSelfInfo(holder, position, msg)
        holder!!.mTextTv.text = msg!!.mediaSrc
        when (msg.status) {
            MessageStatus.PENDING,
            MessageStatus.SIGNED -> {
                setFileImage(holder.mImageView, msg.mediaSrc)
                // As in the image row, upload progress is not read here, so the visible bar is
                // indeterminate.
                holder.mProgressBar.isIndeterminate = true

                when (msg.downloadStatus) {
                    MediaDownloadStatus.NOT_UPLOADED,
                    MediaDownloadStatus.UPLOADING,
                    MediaDownloadStatus.UPLOADED -> setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_upload)
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener { view ->
                            val rowId = view.tag as String
                            setMediaUploading(rowId)
                        }
                    }
                    else -> {}
                }
            }
            MessageStatus.SEALED -> {
                setFileImage(holder.mImageView, msg.mediaSrc)
                setDownloadVisibility(holder, View.GONE, View.GONE)
            }
            MessageStatus.DELIVERED -> when (msg.downloadStatus) {
                // A failed download and a never-started one look the same: setFileImage gets the
                // server URL, and a download button calls setMediaDownloading.
                MediaDownloadStatus.TRANSMISSION_FAILED,
                MediaDownloadStatus.NOT_DOWNLOADED -> {
                    setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(msg.mediaSrc, msg.topic))
                    setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                    holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                    holder.mDownloadView.tag = msg.id
                    holder.mDownloadView.isClickable = true
                    holder.mDownloadView.setOnClickListener { view ->
                        val rowId = view.tag as String
                        setMediaDownloading(rowId)
                    }
                }
                MediaDownloadStatus.DOWNLOADING -> {
                    setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(msg.mediaSrc, msg.topic))
                    setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                    // Switches the bar to determinate so downloadProgress is shown as a fill.
                    holder.mProgressBar.isIndeterminate = false
                    holder.mProgressBar.setProgress(msg.downloadProgress)
                }
                MediaDownloadStatus.DOWNLOADED -> {
                    setDownloadVisibility(holder, View.GONE, View.GONE)
                    setFileImage(holder.mImageView, MediaUtils.Storage.getMediaMessageStoragePath(msg))
                }
                else -> {}
            }
            else -> {}
        }
        setImageLayout(holder.mImageLayout, msg)
        holder.mImageLayout.setOnLongClickListener(this)
        setCaption(holder, msg)
    }

    /**
     * Received file row: the same download-status handling as the delivered branch of
     * setFileSelfView, except that the button icon is not changed.
     */
    override fun setFileOtherView(holder: FileOtherViewHolder?, position: Int, msg: MediaMessage?) {
        setBaseOtherInfo(holder, position, msg)
        setImageLayout(holder!!.mImageLayout, msg!!)
        holder.mImageLayout.setOnLongClickListener(this)
        holder.mTextTv.text = msg.mediaSrc
        when (msg.downloadStatus) {
            MediaDownloadStatus.TRANSMISSION_FAILED,
            MediaDownloadStatus.NOT_DOWNLOADED -> {
                setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(msg.mediaSrc, msg.topic))
                setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                holder.mDownloadView.tag = msg.id
                holder.mDownloadView.isClickable = true
                holder.mDownloadView.setOnClickListener { view ->
                    val rowId = view.tag as String
                    setMediaDownloading(rowId)
                }
            }
            MediaDownloadStatus.DOWNLOADING -> {
                setFileImage(holder.mImageView, MediaUtils.getChatMessageGetUrl(msg.mediaSrc, msg.topic))
                setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                holder.mProgressBar.setProgress(msg.downloadProgress)
            }
            MediaDownloadStatus.DOWNLOADED -> {
                setDownloadVisibility(holder, View.GONE, View.GONE)
                setFileImage(holder.mImageView, MediaUtils.Storage.getMediaMessageStoragePath(msg))
            }
            else -> {}
        }
        setCaption(holder, msg)
    }

    /**
     * Own audio row. The player view stays disabled in every branch except DOWNLOADED with the
     * file present on disk, where it gets the storage path and message id as its target. Audio has
     * its own preference, prefs_audio_download_automatically, for the same auto-download gate that
     * images use.
     */
    override fun setAudioSelfView(holder: AudioViewHolder?, position: Int, msg: MediaMessage?) {
        setBaseSelfInfo(holder, position, msg)
        when (msg!!.status) {
            MessageStatus.PENDING,
            MessageStatus.SIGNED -> {
                holder!!.mProgressBar.isIndeterminate = true
                // Undelivered audio cannot be played, so the player is disabled in both upload
                // states.
                holder.mAudioView.isEnabled = false
                when (msg.downloadStatus) {
                    MediaDownloadStatus.NOT_UPLOADED,
                    MediaDownloadStatus.UPLOADING,
                    MediaDownloadStatus.UPLOADED -> setDownloadVisibility(holder, View.VISIBLE, View.GONE)
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        setDownloadVisibility(holder, View.GONE, View.VISIBLE)
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_upload)
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.isClickable = true
                        holder.mDownloadView.setOnClickListener { view ->
                            val rowId = view.tag as String
                            setMediaUploading(rowId)
                        }
                        holder.mAudioView.isEnabled = false
                    }
                    else -> {}
                }
            }
            MessageStatus.SEALED -> {
                // Sealed audio hides both indicators and keeps the player disabled.
                setDownloadVisibility(holder!!, View.GONE, View.GONE)
                holder.mAudioView.isEnabled = false
            }
            MessageStatus.DELIVERED ->
                when (msg.downloadStatus) {
                    MediaDownloadStatus.TRANSMISSION_FAILED -> {
                        setDownloadVisibility(holder!!, View.GONE, View.VISIBLE)
                        holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                        holder.mDownloadView.tag = msg.id
                        holder.mDownloadView.isClickable = true
                        holder.mAudioView.isEnabled = false
                        holder.mDownloadView.setOnClickListener { view ->
                            val rowId = view.tag as String
                            setMediaDownloading(rowId)
                        }
                    }
                    MediaDownloadStatus.NOT_DOWNLOADED -> {
                        // Auto-download gate for audio: the audio preference, default true, plus
                        // WRITE_EXTERNAL_STORAGE; failing either marks the message
                        // TRANSMISSION_FAILED and shows the manual button.
                        if (PreferenceManager.getDefaultSharedPreferences(MyApplication.context!!)
                                        .getBoolean(MyApplication.context!!.getString(R.string.prefs_audio_download_automatically), true)
                                && ContextCompat.checkSelfPermission(MyApplication.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                            setDownloadVisibility(holder!!, View.VISIBLE, View.GONE)
                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                            holder.mAudioView.isEnabled = false
                            MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id, msg.topic, false)
                        } else {
                            msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                            setDownloadVisibility(holder!!, View.GONE, View.VISIBLE)
                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                            holder.mDownloadView.tag = msg.id
                            holder.mDownloadView.isClickable = true
                            holder.mAudioView.isEnabled = false
                            holder.mDownloadView.setOnClickListener { view ->
                                val rowId = view.tag as String
                                setMediaDownloading(rowId)
                            }
                        }
                    }
                    MediaDownloadStatus.DOWNLOADING -> {
                        setDownloadVisibility(holder!!, View.VISIBLE, View.GONE)
                        holder.mProgressBar.isIndeterminate = false
                        holder.mAudioView.isEnabled = false
                    }
                    // DOWNLOADED is checked against the disk. If the file at the storage path is
                    // gone, the row falls back to the auto-download gate and either downloads
                    // again or is marked TRANSMISSION_FAILED.
                    MediaDownloadStatus.DOWNLOADED -> if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(msg))) {
                        setDownloadVisibility(holder!!, View.GONE, View.GONE)
                        holder.mAudioView.setAudioTarget(MediaUtils.Storage.getMediaMessageStoragePath(msg), msg.id)
                        holder.mAudioView.isEnabled = true
                    } else {
                        if (PreferenceManager.getDefaultSharedPreferences(MyApplication.context!!)
                                        .getBoolean(MyApplication.context!!.getString(R.string.prefs_audio_download_automatically), true)
                                && ContextCompat.checkSelfPermission(MyApplication.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                            setDownloadVisibility(holder!!, View.VISIBLE, View.GONE)
                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                            holder.mAudioView.isEnabled = false
                            MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id, msg.topic, false)
                        } else {
                            msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                            setDownloadVisibility(holder!!, View.GONE, View.VISIBLE)
                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                            holder.mDownloadView.tag = msg.id
                            holder.mDownloadView.isClickable = true
                            holder.mAudioView.isEnabled = false
                            holder.mDownloadView.setOnClickListener { view ->
                                val rowId = view.tag as String
                                setMediaDownloading(rowId)
                            }
                        }
                    }
                    else -> {}
                }
            else -> {}
        }
        // Caption and menu icon are set after the branch for every status, including those that
        // fall into else.
        setCaption(holder!!, msg)
        setMenuIcon(holder.mMenuIv, msg)
    }

    /**
     * Received audio row, driven only by download status, with the same disk check and
     * auto-download gate as the delivered branch of setAudioSelfView.
     */
    override fun setAudioOtherView(holder: AudioViewHolder?, position: Int, msg: MediaMessage?) {
        setBaseOtherInfo(holder, position, msg)
        when (msg!!.downloadStatus) {
            MediaDownloadStatus.TRANSMISSION_FAILED -> {
                setDownloadVisibility(holder!!, View.GONE, View.VISIBLE)
                holder.mDownloadView.tag = msg.id
                holder.mDownloadView.isClickable = true
                holder.mAudioView.isEnabled = false
                holder.mDownloadView.setOnClickListener { view ->
                    val rowId = view.tag as String
                    setMediaDownloading(rowId)
                }
            }
            MediaDownloadStatus.NOT_DOWNLOADED -> {
                if (PreferenceManager.getDefaultSharedPreferences(MyApplication.context!!)
                                .getBoolean(MyApplication.context!!.getString(R.string.prefs_audio_download_automatically), true)
                        && ContextCompat.checkSelfPermission(MyApplication.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                    setDownloadVisibility(holder!!, View.VISIBLE, View.GONE)
                    holder.mAudioView.isEnabled = false
                    MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id, msg.topic, false)
                } else {
                    msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                    setDownloadVisibility(holder!!, View.GONE, View.VISIBLE)
                    holder.mDownloadView.tag = msg.id
                    holder.mDownloadView.isClickable = true
                    holder.mAudioView.isEnabled = false
                    holder.mDownloadView.setOnClickListener { view ->
                        val rowId = view.tag as String
                        setMediaDownloading(rowId)
                    }
                }
            }
            MediaDownloadStatus.DOWNLOADING -> {
                setDownloadVisibility(holder!!, View.VISIBLE, View.GONE)
                holder.mAudioView.isEnabled = false
            }
            // A DOWNLOADED status whose file no longer exists is re-evaluated: with the preference
            // on and the permission granted, the download starts again; otherwise the manual
            // button is offered.
            MediaDownloadStatus.DOWNLOADED -> if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(msg))) {
                setDownloadVisibility(holder!!, View.GONE, View.GONE)
                holder.mAudioView.setAudioTarget(MediaUtils.Storage.getMediaMessageStoragePath(msg), msg.id)
                holder.mAudioView.isEnabled = true
            } else {
                if (PreferenceManager.getDefaultSharedPreferences(MyApplication.context!!)
                                .getBoolean(MyApplication.context!!.getString(R.string.prefs_audio_download_automatically), true)
                        && ContextCompat.checkSelfPermission(MyApplication.context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                    setDownloadVisibility(holder!!, View.VISIBLE, View.GONE)
                    holder.mAudioView.isEnabled = false
                    MediaManager.getInstance().downloadChatMedia(msg.mediaSrc, msg.id, msg.topic, false)
                } else {
                    msg.downloadStatus = MediaDownloadStatus.TRANSMISSION_FAILED
                    setDownloadVisibility(holder!!, View.GONE, View.VISIBLE)
                    holder.mDownloadView.tag = msg.id
                    holder.mDownloadView.isClickable = true
                    holder.mAudioView.isEnabled = false
                    holder.mDownloadView.setOnClickListener { view ->
                        val rowId = view.tag as String
                        setMediaDownloading(rowId)
                    }
                }
            }
            else -> {}
        }
        setCaption(holder!!, msg)
        setMenuIcon(holder.mMenuIv, msg)
    }

    /**
     * Admin rows carry only text, no message object. The unread marker is shown when this row's
     * position equals mUnreadCount and is set to GONE otherwise, so a recycled holder drops a
     * stale marker. A holder without mUnreadView throws on !!.
     */
    override fun setTextAdminView(holder: TextAdminViewHolder?, position: Int, text: String?) {
        if (position == mUnreadCount)
            holder!!.mUnreadView!!.visibility = View.VISIBLE
        else
            holder!!.mUnreadView!!.visibility = View.GONE
        holder.mMessageTv.text = text
    }

    /**
     * Shared start of every own-message bind. The first flag to setMessageHeaderView is false, so
     * own rows never get a sender header. The second is setForwardedFrom's result for the entry's
     * forwardedFrom, and the third is true when quotedMessageId is non-empty. Forward data is read
     * from messages[position] while the rest uses msg, so both must be the same entry.
     */
    private fun setBaseSelfInfo(holder: BaseViewHolder?, position: Int, msg: CommMessage?) {
        setBaseInfo(holder, position, msg)
        setStatusIndicator(msg!!, holder!!.mStatusIndicatorIv!!)
        setMessageHeaderView(
                false,
                setForwardedFrom(messages[position]!!.forwardedFrom, holder),
                !msg.quotedMessageId.isNullOrEmpty(), holder)
        setForwardView(messages[position]!!, holder, true)
    }

    /**
     * Shared start of every other-user bind. With mShowUserHeader true, setUserView's Boolean
     * result decides the sender-header flag; with it false, setUserView is not called and the flag
     * is false. setForwardView gets false here and true for own rows.
     */
    private fun setBaseOtherInfo(holder: BaseViewHolder?, position: Int, msg: CommMessage?) {
        setBaseInfo(holder, position, msg)
        val hasUser = if (mShowUserHeader) setUserView(position, holder!!) else false
        setMessageHeaderView(
                hasUser,
                setForwardedFrom(messages[position]!!.forwardedFrom, holder!!),
                !msg!!.quotedMessageId.isNullOrEmpty(), holder)
        setForwardView(messages[position]!!, holder, false)
    }

    /**
     * Common to both variants. msg, holder, and the holder's time and card views must be non-null.
     * The unread marker is decided by checkUnread from this position and the current mUnreadCount.
     */
    private fun setBaseInfo(holder: BaseViewHolder?, position: Int, msg: CommMessage?) {
        checkUnread(position, mUnreadCount, holder!!)
        setTime(holder.mTimeTv!!, msg!!.timestamp)
        setCardView(holder.mCardView!!, msg)
        // The card sends long presses to onLongClick of this adapter, which reads the message id
        // and user id tags from the pressed view.
        holder.mCardView!!.setOnLongClickListener(this)
        setDoneMarks(msg, holder)
        setQuotedView(holder, msg.quotedMessageId)
        setReactionsView(holder, msg)
        setEmphasize(holder, msg)
    }

    /**
     * Reads the message id and its user id from view tags keyed by R.string.tag_msg_id and
     * R.string.tag_msg_user_id; a missing tag makes the cast to String throw. Returning true
     * consumes the long press, so no click follows it.
     */
    override fun onLongClick(v: View): Boolean {
        val msgId = v.getTag(R.string.tag_msg_id) as String
        val msgUserId = v.getTag(R.string.tag_msg_user_id) as String
        longClickedOnMessageListener.onLongClickedOnMessage(msgId, msgUserId)
        return true
    }

    /**
     * Counts every list entry, including the TypingChatMessage row while it sits at index 0.
     */
    override fun getItemCount(): Int = messages.size

    /**
     * Inserts a batch at the top of the list and returns how many entries were added, or 0 for a
     * null or empty batch. mUnreadCount is replaced: starting at -1, it counts up once per message
     * until the first one from the current user. For example, a batch [other, other, mine, other]
     * goes -1, 0, 1 and then stops, giving 1. A batch that starts with the user's own message
     * leaves -1, the no-marker value.
     */
    override fun addNewerMessages(msgs: List<CommMessage>?): Int {
        if (msgs == null || msgs.size <= 0) return 0
        var unread = -1
        for (comm in msgs) {
            if (MyUserManager.getInstance().isMyUserId(comm.userId)) {
                break
            }
            unread++
        }
        mUnreadCount = unread
        if (msgs.size > 0) {
            // new messages go below the typing indicator if it is shown
            val typingVisible = if (typingVisible()) 1 else 0
            // The insertion index is 1 when the typing row occupies index 0, otherwise 0. The same
            // index and size go to notifyItemRangeInserted, so the RecyclerView updates exactly
            // the inserted range.
            messages.addAll(typingVisible, msgs)
            notifyItemRangeInserted(typingVisible, msgs.size)
        }
        return msgs.size
    }

    /**
     * Moves the unread marker. The old row is notified before the index changes and the new row
     * after, so the marker is erased from one row and drawn on the other.
     */
    fun setUnreadCount(count: Int) {
        notifyItemChanged(mUnreadCount)
        mUnreadCount = count
        notifyItemChanged(mUnreadCount)
    }

    /**
     * Adjusts the marker after a message arrives, and does nothing when there is no marker (-1).
     * An own message redraws the old marker row and clears the index. A message from someone else
     * moves the marker one row down, incrementing before notifying: a marker at 2 becomes 3, and
     * row 3 is redrawn.
     */
    fun updateUnreadCount(self: Boolean) {
        if (mUnreadCount == -1) return
        if (self) {
            notifyItemChanged(mUnreadCount)
            mUnreadCount = -1
        } else {
            notifyItemChanged(++mUnreadCount)
        }
    }

    /**
     * Shows or hides the typing row at index 0. Every show call refreshes mLastTypingTimestamp,
     * even when the row is already there, which delays expiry by the running task. Only the first
     * show inserts the row and schedules a task. Hiding removes index 0 and cancels the task.
     * Callers stay on the main thread, as the task does by posting.
     */
    override fun showTypingIndicator(show: Boolean) {
        if (show) {
            mLastTypingTimestamp = System.currentTimeMillis()
            if (typingVisible()) return
            messages.add(0, TypingChatMessage())
            notifyItemInserted(0)
            // Runs on the Timer's thread, first at once (delay 0) and then every 5000 ms, until it
            // is cancelled.
            val task = object : TimerTask() {
            override fun run() {
                // the list may change on the main thread only
                Handler(Looper.getMainLooper()).post {
                    // Keeps the row while the last show call is younger than 5000 ms. For example,
                    // with show calls at t=0 and t=3000, the ticks at 0 and 5000 see ages 0 and
                    // 2000 and keep the row. The tick at 10000 sees 7000 and hides it.
                    if (typingVisible() && (System.currentTimeMillis() - mLastTypingTimestamp) < 5000) return@post
                    showTypingIndicator(false)
                }
            }
         }
            mTypingTimerTask = task
            // Fixed period of 5000 ms; the task is cancelled only in the hide branch below.
            mTypingTimer.schedule(task, 0, 5000)
        } else {
            if (!typingVisible()) return
            // Index 0 holds the typing row whenever typingVisible() is true, because
            // addNewerMessages inserts below it.
            messages.removeAt(0)
            notifyItemRemoved(0)
            // Cancelling stops further ticks of this task; mTypingTimer itself stays alive for the
            // next show.
            mTypingTimerTask?.let {
                it.cancel()
                mTypingTimerTask = null
            }
        }
    }

    /**
     * One Timer per adapter; all typing tasks share its single background thread.
     */
    init {
        mTypingTimer = Timer()
    }
}
