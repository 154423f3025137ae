package team.uplink.app.ui.objects.views;

import android.content.Context;
import android.util.AttributeSet;

import com.vanniktech.emoji.EmojiTextView;

/**
 * The TextView of a chat message or note: an EmojiTextView (emojis drawn with the installed emoji
 * provider, in the size set by setEmojiSizeRes). Room for the time shown over the last line is
 * kept by the adapters, which append the time as invisible text.
 */
public class EmojiPaddingLastLineTextView extends EmojiTextView {

    public EmojiPaddingLastLineTextView(Context context) {
        super(context);
    }

    public EmojiPaddingLastLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
