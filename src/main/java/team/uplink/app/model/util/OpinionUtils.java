/*
 * Holds opinion constants: one default request timestamp and the one-letter string codes that name
 * each poll type.
 */
package team.uplink.app.model.util;

public class OpinionUtils {

    public static final long DEFAULT_REQUEST_TIMESTAMP = 4102358400000000L;

    public class PollType {
        public static final String OPEN = "o";
        public static final String MULTI = "m";
        public static final String MULTIPLE_CHOICE = "c";
        public static final String YES_NO = "y";
        public static final String RATING = "r";
    }
}
