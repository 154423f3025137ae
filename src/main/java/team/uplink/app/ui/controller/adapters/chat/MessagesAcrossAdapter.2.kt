package team.uplink.app.ui.controller.adapters.chat

import android.Manifest
import android.content.pm.PackageManager
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.vanniktech.emoji.EmojiInformation
import com.vanniktech.emoji.EmojiUtils

import team.uplink.app.GlideApp
import team.uplink.app.MyApplication
import team.uplink.app.R
import team.uplink.app.model.helper.DateHelper
import team.uplink.app.model.manager.MediaManager
import team.uplink.app.model.util.MediaUtils
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus
import team.uplink.app.mqtt.objects.enums.MessageStatus
import team.uplink.app.mqtt.objects.messages.communication.CommMessage
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage
import team.uplink.app.mqtt.objects.messages.communication.TextMessage
import team.uplink.app.ui.objects.PkMovementMethod

open class MessagesAcrossAdapter(
    private val mMessages: List<CommMessage>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnLongClickListener {

    // View holders
    class TextOtherWithHeaderViewHolder(v: View)
        : TextViewHolder(v) {
        @JvmField
        val mCardView: View

        init {
            mTimeTv = v.findViewById(R.id.message_left_time_tv)
            mCardView = v.findViewById(R.id.message_left_card)
        }
    }

    protected open fun setTextOtherWithHeaderView(holder: TextOtherWithHeaderViewHolder, position: Int,
                                                  msg: TextMessage?) {
        // Set group header
        setGroupHeader(holder, position, msg)

        // Check for emojis
        val info: EmojiInformation = EmojiUtils.emojiInformation(msg!!.text)
        checkEmojis(info, holder)

        // Set message text
        holder.mMessageTv.setText(Html.fromHtml(msg.text))

        // Set incoming image
        if ((position == mMessages.size - 1)
            || (mMessages[position].userId != mMessages[position + 1].userId)) {
            holder.mUserIv!!.visibility = View.VISIBLE
            holder.mUserNameTv!!.visibility = View.VISIBLE
            GlideApp.with(MyApplication.context!!)
                    .load(MediaUtils.getUserProfileGlideUrl(mMessages[position].userId))
                    .signature(ObjectKey(mMessages[position].userId
                            + mMessages[position].userImgTimestamp))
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
        setRichLinkPreview(position, mMessages[position].text, holder)

        // Done marks
        setDoneMarks(mMessages[position], holder)

        setForwardedFrom(mMessages[position].forwardedFrom, holder)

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
            MessageStatus.TRANSMISSION_FAILED -> {
                GlideApp.with(MyApplication.context!!)
                    .load(msg.mediaSrc)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(holder.mImageView)
                holder.mProgressBar.visibility = View.VISIBLE
                holder.mDownloadView.visibility = View.GONE
            }
            MessageStatus.SENT,
            MessageStatus.DELIVERED -> {
                GlideApp.with(MyApplication.context!!)
                    .load(msg.mediaSrc)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(holder.mImageView)
                when(msg.downloadStatus) {
                    MediaDownloadStatus.OPEN_FAILED,
                    MediaDownloadStatus.FAILED_REQUIRES_TRANSFER_REQUEST,
                    MediaDownloadStatus.FAILED_LINK_EXPIRED -> {
                        holder.mProgressBar.visibility = View.VISIBLE
                        holder.mDownloadIv.visibility = View.GONE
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
            MessageStatus.NOT_SENT -> {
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
        setDoneMarks(mMessages[position], holder)

        // Forward
        setForwardView(mMessages[position], holder)

        // Forwarded from
        setForwardedFrom(mMessages[position].forwardedFrom, holder)

        // Set caption
        setCaption(holder, msg)

        // Quoted reply
        setQuotedView(holder, msg.quotedMessageId)

        // Message reactions
        setReactionsView(holder, msg)

        // Emphasize
        setEmphasize(holder, msg)
    }
}
