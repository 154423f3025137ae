/*
 * getFileText strips everything up to the last '/'; input with no '/' or ending in one is returned unchanged.
 */
package team.uplink.app.model.helper;

import android.text.Html;
import android.text.Spanned;

public class TextHelper {

    /**
     * A typed text as the chat shows it: no markup is read from it and its line breaks stay
     * (escapeHtml writes a line break as "&#10;").
     */
    public static Spanned fromTypedText(String text) {
        return Html.fromHtml(Html.escapeHtml(text).replace("&#10;", "<br>"));
    }

    public static String getFileText(String fullPath) {
        int cut = fullPath.lastIndexOf("/");
        if (cut >= 0 && cut + 1 < fullPath.length()) {
            fullPath = fullPath.substring(cut + 1);
        }

        return fullPath;
    }
}
