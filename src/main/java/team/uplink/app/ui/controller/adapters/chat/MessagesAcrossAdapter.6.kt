package team.uplink.app.ui.controller.adapters.chat

import android.os.Handler
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.mikepenz.iconics.IconicsColor
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import com.mikepenz.iconics.view.IconicsImageView
import com.vanniktech.emoji.EmojiInformation
import com.vanniktech.emoji.EmojiUtils
import team.uplink.app.GlideApp
import team.uplink.app.MyApplication
import team.uplink.app.R
import team.uplink.app.model.helper.DateHelper
import team.uplink.app.model.helper.GroupsHelper
import team.uplink.app.model.listeners.LongClickedOnMessageListener
import team.uplink.app.model.manager.MyUserManager
import team.uplink.app.model.manager.db.DbChatsManager
import team.uplink.app.model.manager.db.DbManager
import team.uplink.app.model.manager.db.DbNewsManager
import team.uplink.app.model.util.DataUtils
import team.uplink.app.model.util.MediaUtils
import team.uplink.app.mqtt.objects.enums.GroupType
import team.uplink.app.mqtt.objects.enums.MessageType
import team.uplink.app.mqtt.objects.messages.communication.CommMessage
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage
import team.uplink.app.mqtt.objects.messages.communication.TextMessage
import team.uplink.app.ui.controller.activities.chat.MessagesAcrossActivtiy
import team.uplink.app.ui.objects.PkMovementMethod

open class MessagesAcrossAdapter(
        longClickedOnMessageListener: LongClickedOnMessageListener,
        onMediaClickListener: MessagesAcrossActivtiy.MediaClickListener
) : RecyclerView.Adapter<MessagesAcrossAdapter.BaseViewHolder>(), View.OnLongClickListener {

    private val mLongClickedOnMessageListener: LongClickedOnMessageListener = longClickedOnMessageListener
    private var mOnMediaClickListener: MessagesAcrossActivtiy.MediaClickListener = onMediaClickListener

    // region Properties

    private val mMessages: MutableList<CommMessage?>? = ArrayList()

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
                MessageType.DOC -> {
                    if (MyUserManager.getInstance().isMyUserId(mMessages[position]!!.userId)) {
                        return 2
                    } else {
                        return 3
                    }
                }
                MessageType.COORDINATES -> {
                    return if (MyUserManager.getInstance().isMyUserId(mMessages[position]!!.userId)) {
                        4
                    } else {
                        5
                    }
                }
                MessageType.PHOTO -> {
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
                MessageType.VOICE -> return 43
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
            val handler = Handler()
            handler.post { notifyItemRangeInserted(0, messages.size) }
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
        holder.mMessageTv.text = Html.fromHtml(msg.text)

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
            DataUtils.FileType.DOC -> {
                icon = FontAwesome.Icon.faw_file_word
                color = R.color.doc_color
            }
            DataUtils.FileType.XLS -> {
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
            DataUtils.FileType.OTHER -> {
                icon = FontAwesome.Icon.faw_file
                color = R.color.grey_dark
            }
            else -> {
                icon = FontAwesome.Icon.faw_file
                color = R.color.grey_dark
            }
        }

        imageView.setIcon(IconicsDrawable(MyApplication.context!!)
                .icon(icon)
                .color(IconicsColor.colorRes(color)))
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

}
