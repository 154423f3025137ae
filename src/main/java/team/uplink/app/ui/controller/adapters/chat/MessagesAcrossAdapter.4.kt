/*
 * Binds chat messages to RecyclerView view holders for three layouts: incoming video, outgoing
 * file and incoming file. Each bind method starts with setGroupHeader. Incoming layouts then fill
 * the sender header only where a run of messages from one user ends. Each method picks the media
 * state from the message's status and download status, then ends with the same sequence of helpers
 * for marks, forwarding, caption, quote, reactions and emphasis. All methods read the shared
 * message list by position, and download or upload clicks reach setMediaDownloading or
 * setMediaUploading through the message id kept in the view tag.
 */
package team.uplink.app.ui.controller.adapters.chat

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import team.uplink.app.GlideApp
import team.uplink.app.MyApplication
import team.uplink.app.R
import team.uplink.app.model.helper.TextHelper
import team.uplink.app.model.util.MediaUtils
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus
import team.uplink.app.mqtt.objects.enums.MessageStatus
import team.uplink.app.mqtt.objects.messages.communication.CommMessage
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage

/**
 * Adapter over the message list that also acts as a long-click listener; the bind methods are
 * protected and open, so a subclass can change how a single layout is filled.
 */
open class MessagesAcrossAdapter(context: Context, messages: List<CommMessage>, lastMessageTimestamp: Long, groupType: GroupType, listener: MessageAdapterListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnLongClickListener {

    /**
     * Refers to the list passed to the constructor, so bind positions index straight into the
     * caller's list; entries are read with !! and must not be null.
     */
    private val mMessages : List<CommMessage?>? = messages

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
            GlideApp.with(MyApplication.getContext()!!)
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
        holder.mUserNameTv!!.text = msg.displayName

        //time
        setTime(holder.mTimeTv, msg.timestamp)

        setCardView(holder.mCardView, msg)

        setImageLayout(holder.mImageLayout, msg)

        // Until the video is downloaded, the preview is the remote media name with -preview.jpeg
        // appended, fetched through the message topic; after that the local storage path replaces
        // it. Download statuses not listed here leave the progress bar and download view as an
        // earlier bind left them.
        when (msg.downloadStatus) {
            MediaDownloadStatus.NOT_DOWNLOADED, MediaDownloadStatus.DOWNLOAD_FAILED -> {
                GlideApp.with(MyApplication.getContext()!!)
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

                GlideApp.with(MyApplication.getContext()!!)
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

                GlideApp.with(MyApplication.getContext()!!)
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
            MessageStatus.UPLOADING, MessageStatus.SEND_ERROR -> {
                setFileImage(holder.mImageView, msg.mediaSrc)

                when (msg.downloadStatus) {
                    // UPLOADING hides only the download icon, while NO_MEDIA and UPLOAD_FAILED
                    // hide the whole download view; all three keep the progress bar visible.
                    MediaDownloadStatus.UPLOADING -> {
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadIv.visibility = View.GONE
                    }
                    MediaDownloadStatus.NO_MEDIA -> {
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadView.visibility = View.GONE
                    }
                    MediaDownloadStatus.UPLOAD_FAILED -> {
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadView.visibility = View.GONE
                    }
                    // A file that has not been uploaded yet gets an upload icon, and a click
                    // passes the id from the tag to setMediaUploading.
                    MediaDownloadStatus.NOT_DOWNLOADED -> {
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
            MessageStatus.SEEN -> {
                setFileImage(holder.mImageView, msg.mediaSrc)
                holder.mProgressBar.visibility = View.VISIBLE
                holder.mDownloadView.visibility = View.GONE
            }
            MessageStatus.RECEIVED -> {
                when (msg.downloadStatus) {
                    // Both the not-downloaded and the failed states offer the download icon again,
                    // so a failed download can be retried with the same click path.
                    MediaDownloadStatus.NOT_DOWNLOADED, MediaDownloadStatus.DOWNLOAD_FAILED -> {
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
            GlideApp.with(MyApplication.getContext()!!)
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
        holder.mUserNameTv!!.text = msg.displayName

        // Time
        setTime(holder.mTimeTv, msg.timestamp)

        setCardView(holder.mCardView, msg)

        setImageLayout(holder.mImageLayout, msg)

        holder.mTextTv.text = TextHelper.getFileText(msg.mediaSrc)

        // The file image uses the remote get URL for mediaSrc and topic until the download
        // finishes, then switches to the local storage path.
        when (msg.downloadStatus) {
            MediaDownloadStatus.NOT_DOWNLOADED, MediaDownloadStatus.DOWNLOAD_FAILED -> {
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
}
