/*
 * Holds one helper that strips fixed accounts from a user list, plus string keys for user fields
 * and states and nested groups of short code constants. The shown code only declares the keys; it
 * does not show where they are written or read.
 */
package team.uplink.app.model.util;

import java.util.List;

import team.uplink.app.model.objects.User;

public class UserUtils {

    /**
     * Removes, in place, each user whose ID matches one of four fixed IDs, ignoring case, and
     * returns the same list object it was given, so callers see their input change too. The list
     * must support remove, and every element and its ID must be non-null, or the loop throws.
     */
    public static List<User> filterUsers(List<User> source) {
        for (int i = 0; i < source.size(); i++) {
            if (source.get(i).getId().equalsIgnoreCase("admin") ||
                    source.get(i).getId().equalsIgnoreCase("max.mustermann") ||
                    source.get(i).getId().equalsIgnoreCase("markus.mustermann") ||
                    source.get(i).getId().equalsIgnoreCase("erika.musterfrau")) {
                source.remove(i);
                // Stepping back one index keeps the element that slid into slot i from being
                // skipped. For example, removing index 1 of [a, b, c] moves c to index 1, which
                // the next pass then checks.
                i--;
            }
        }
        return source;
    }

    public static final String USER_ID = "u_user_id";
    public static final String CLIENT_ID = "u_client_id";
    public static final String TOKEN = "u_token";
    public static final String ANONYMITY_PIN = "u_anonymity_pin";
    public static final String USERNAME = "u_name";
    public static final String ROLE = "u_role";
    public static final String GENDER = "u_gender";
    public static final String DATE_OF_BIRTH = "u_dob";
    public static final String POSITION = "u_position";
    public static final String DEPARTMENT = "u_department";
    public static final String SITE = "u_site";

    public static final String BASIC_DATA_SUBSCRIBED = "u_basic_data_sub";
    public static final String LOGGED_IN = "u_logged_in";

    public static final String COONECTED = "u_connected";
    public static final String LATEST_MESSAGE_CHECK = "u_lmc";
    public static final String LATEST_MESSAGE_CHECK_TIMESTAMP = "u_lmcts";

    public static final String SUGGESTIONS_TOKEN = "u_suggestions_token";

    public class Gender {
        public static final String MALE = "m";
        public static final String FEMALE = "f";
        public static final String OTHER = "o";
    }

    private class Role {
        public static final int USER = 0;
        public static final int LITE = 1;
        public static final int GUEST = 2;
    }

    private class UserStatus {
        public static final String ONLINE = "o";
        public static final String OFFLINE = "x";
        public static final String TYPING = "t";
    }

    public class UserCrime {
        public static final String SPAM = "s";
        public static final String INAPPROPRIATE = "i";
    }

}
