package team.uplink.app.ui.controller.adapters.chat

import android.text.Html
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

open class MessagesAcrossAdapter(val mMessages: List<CommMessage?>?, val mLongClickedOnMessageListener: LongClickedOnMessageListener,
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

    class HeaderViewHolder(val mView: View) : BaseViewHolder(mView) {

        val mMessageTv: TextView = mView.findViewById(R.id.messenger_header_tv)
    }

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

    class TextAdminViewHolder(val mView: View) : BaseViewHolder(mView) {
        val mCardView: View = mView.findViewById(R.id.card_view)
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
        holder.mMessageTv.text = Html.fromHtml(msg.text)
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

}
