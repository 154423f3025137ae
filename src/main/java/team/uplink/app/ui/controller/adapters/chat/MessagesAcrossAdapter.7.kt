package team.uplink.app.ui.controller.adapters.chat

import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy

import team.uplink.app.GlideApp
import team.uplink.app.MyApplication
import team.uplink.app.R
import team.uplink.app.model.helper.DateHelper
import team.uplink.app.model.helper.UsersHelper
import team.uplink.app.model.listeners.LongClickedOnMessageListener
import team.uplink.app.model.manager.db.DbChatsManager
import team.uplink.app.model.manager.db.DbManager
import team.uplink.app.model.util.MediaUtils
import team.uplink.app.mqtt.helper.CommMessageHelper
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus
import team.uplink.app.mqtt.objects.enums.MessageType
import team.uplink.app.mqtt.objects.messages.communication.CommMessage
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage
import team.uplink.app.ui.objects.PkMovementMethod
import team.uplink.app.ui.objects.views.richLinkPreview.MetaData
import team.uplink.app.ui.objects.views.richLinkPreview.ResponseListener
import team.uplink.app.ui.objects.views.richLinkPreview.RichPreview

/**
 * Binds link previews, done marks, forward, quote, caption, reaction, emphasis, menu and header
 * views onto a message's view holder.
 */
class MessagesAcrossAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnLongClickListener {
    private var mLongClickedOnMessageListener: LongClickedOnMessageListener? = null
    private var mMessages: List<CommMessage>? = null
    private var mRichLinkMeta: HashMap<String, MetaData>? = null

    private var mOnForwardClickListener: View.OnClickListener? = null
    private var mOnQuoteClickListener: View.OnClickListener? = null
    private var mOnReactionClickListener: View.OnClickListener? = null

    protected fun setRichLinkPreview(position: Int, text: String?, holder: TextViewHolder) {
        val message = mMessages!![position]
        val url = CommMessageHelper.extractFirstLink(message.text)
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
        holder.mCaptionTv.text = Html.fromHtml(msg!!.text!!.replace("\n", "<br>"))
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
                        MediaDownloadStatus.DOWNLOADING, MediaDownloadStatus.DOWNLOAD_FAILED ->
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
}
