/*
 * Binds chat message rows for audio messages and admin text notices. The audio binders pick which
 * controls to show from two state fields on the message: the send status (`msg.status`) and the
 * media transfer status (`msg.downloadStatus`). A failed download can start a new one on the spot
 * through `MediaManager`, and it writes the new status back onto the message so later binds of the
 * same row take a different branch. Each binder then calls a fixed run of shared helpers for the
 * time, card, marks, forwarding, caption, quote, reactions, emphasis and menu, all reading the
 * same message.
 */
package team.uplink.app.ui.controller.adapters.chat

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView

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
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage
import team.uplink.app.mqtt.objects.messages.communication.CommMessage
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage

// Adapter for chat message rows. Binds audio message rows and text admin rows to their
// view holders: headers, download and upload controls, times, avatars and the remaining
// message fields.
open class MessagesAcrossAdapter(private val mMessages: List<CommMessage?>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnLongClickListener {

    /**
     * Holder for an admin notice row, which shows only a message text inside a card. It looks up
     * its child views once, when the holder is built.
     */
    class TextAdminViewHolder: BaseViewHolder {
        val mView: View
        val mCardView: View
        /**
         * Exposes the text view to Java callers as a plain field with no getter.
         */
        @JvmField
        val mMessageTv: TextView

        constructor(mView: View) : super(mView) {
            this.mView = mView
            mCardView = mView.findViewById(R.id.card_view)
            mMessageTv = mView.findViewById(R.id.messenger_admin_tv)
        }
    }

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
            MessageStatus.UPLOADING, MessageStatus.UPLOAD_FAILED -> {
                holder.mAudioView.setVisibility(View.GONE)
                when(msg.downloadStatus) {
                    // Pending and in-progress uploads both show only the spinner. The PENDING case
                    // hides the icon, while the UPLOADING and UPLOADED cases hide the whole
                    // download control.
                    MediaDownloadStatus.PENDING -> {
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
            MessageStatus.SENDING -> {
                holder.mProgressBar.setVisibility(View.VISIBLE)
                holder.mDownloadView.setVisibility(View.GONE)
                holder.mAudioView.setVisibility(View.GONE)
                holder.mTextTv.setVisibility(View.GONE)
                holder.mImageIv.setVisibility(View.GONE)
            }
            // Once the message is sent, the local copy may still need downloading. The branches
            // below mirror those in `setAudioOtherView`.
            MessageStatus.SENT -> {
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
                    MediaDownloadStatus.DOWNLOAD_FAILED -> {
                        // Download automatically only if enabled in settings and storage access is granted
                        if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()!!)
                                .getBoolean(
                                    MyApplication.getContext()!!.getString(R.string.prefs_audio_download_automatically),
                                    true) && ContextCompat.checkSelfPermission(
                                MyApplication.getContext()!!,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            // The status becomes DOWNLOADING before the download starts. That way
                            // a rebind during the transfer falls into the DOWNLOADING branch and
                            // does not start a second download.
                            msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                            holder.mProgressBar.setVisibility(View.GONE)
                            holder.mDownloadIv.setImageResource(R.drawable.ic_file_download)
                            holder.mDownloadView.setVisibility(View.VISIBLE)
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
            MediaDownloadStatus.DOWNLOAD_FAILED -> {
                // Download automatically only if enabled in settings and storage access is granted
                if (PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()!!).getBoolean(
                        MyApplication.getContext()!!.getString(R.string.prefs_audio_download_automatically), true) &&
                    ContextCompat.checkSelfPermission(MyApplication.getContext()!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    msg.downloadStatus = MediaDownloadStatus.DOWNLOADING
                    holder.mProgressBar.setVisibility(View.GONE)
                    holder.mDownloadView.setVisibility(View.VISIBLE)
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
}
