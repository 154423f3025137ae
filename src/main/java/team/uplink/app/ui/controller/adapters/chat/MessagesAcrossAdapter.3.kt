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
package team.uplink.app.ui.controller.adapters.chat

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.view.View
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import team.uplink.app.GlideApp
import team.uplink.app.MyApplication
import team.uplink.app.R
import team.uplink.app.model.manager.MediaManager
import team.uplink.app.model.util.MediaUtils
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus
import team.uplink.app.mqtt.objects.enums.MessageStatus
import team.uplink.app.mqtt.objects.messages.communication.CommMessage
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage

// Bind logic for image-from-others and video-from-self message rows.
// Members used here but declared elsewhere in this class:
//   setGroupHeader, setCardView, setImageLayout, setDoneMarks, setForwardView,
//   setForwardedFrom, setCaption, setQuotedView, setReactionsView, setEmphasize,
//   setTime, setStatusIndicator, setMediaDownloading, setMediaUploading,
//   and the view holder classes.
open class MessagesAcrossAdapter(private val mMessages: List<CommMessage?>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnLongClickListener {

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
            MediaDownloadStatus.TRANSMISSION_NEVER -> {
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
            MediaDownloadStatus.TRANSMISSION_SUCCESS -> {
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
            MessageStatus.SENT, MessageStatus.DELIVERED -> {
                GlideApp.with(MyApplication.context!!)
                        .load(msg.mediaSrc)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .into(holder.mImageView)

                when (msg.downloadStatus) {
                    MediaDownloadStatus.TRANSMISSION_STARTED -> {
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadView.visibility = View.GONE
                    }
                    MediaDownloadStatus.TRANSMISSION_PROCEEDING -> {
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadView.visibility = View.GONE
                    }
                    // A stopped transfer shows the spinner together with a play icon that cannot
                    // be tapped.
                    MediaDownloadStatus.TRANSMISSION_STOPPED -> {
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
            MessageStatus.SEND_FAIL -> {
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
            MessageStatus.READ -> {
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
                    MediaDownloadStatus.TRANSMISSION_SUCCESS -> {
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
                    MediaDownloadStatus.TRANSMISSION_NEVER -> {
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

}
