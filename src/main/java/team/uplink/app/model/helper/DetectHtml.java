package team.uplink.app.model.helper;

import java.util.regex.Pattern;

/**
 * Tells whether a text holds HTML, i.e. an opening, closing or self-closing tag such as
 * {@code <p>}, {@code </b>}, {@code <br/>} or {@code <a href="...">}, or a character entity such as
 * {@code &amp;} or {@code &#228;}.
 */
public class DetectHtml {

    private static final String TAG = "</?[a-zA-Z][a-zA-Z0-9]*(\\s+[^<>]*)?/?>";
    private static final String ENTITY = "&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);";

    private static final Pattern HTML_PATTERN = Pattern.compile("(" + TAG + ")|(" + ENTITY + ")");

    public static boolean isHtml(String text) {
        return text != null && HTML_PATTERN.matcher(text).find();
    }
}
