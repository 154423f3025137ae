/*
 * Fixes this build's configuration as compile-time constants: the MQTT broker connection, the app
 * prefix, password rules, storage paths, size limits and one switch for each feature module,
 * grouped in nested classes by area. A nested Lite class repeats many of the module switches with
 * its own values, so code that reads them has to choose between a top-level flag and its Lite
 * counterpart. Java inlines static final primitives and strings into the classes that read them,
 * so changing a value means rebuilding every reader. The classes hold no state that changes at
 * runtime.
 */
package team.uplink.app.model.objects;

/**
 * Final and holding only static constants, so it is read through its fields and cannot be
 * subclassed; the nested classes follow the same pattern.
 */
public final class CompanySettings {

//---------------------------------------------- General Company settings -----------------------------------------------------------

    /**
     * The MQTT broker host name
     */
    public static final String BROKER_HOST_NAME = "messaging.example";

    /**
     * The MQTT broker port
     */
    public static final int BROKER_PORT_NUMBER = 8883;

    /**
     * The app's prefix
     */
    public static final String PREFIX = "team.uplink.app.zwettler.";

    /**
     * The company name
     */
    public static final String COMPANY_NAME = "Northwind";

    /**
     * Link to the company's admin tool url
     */
    public static final String ADMIN_TOOL_URL = "https://messaging.example/admin";

    /**
     * Min password length
     */
    public static final int MIN_PASSWORD_LENGTH = 10;

    /**
     * Custom fields that will not be displayed in user profile details or the administration tool
     */
    public static final String[] EXCLUDED_PROFILE_FIELDS = {"deleteTime"};


    // USER
    /**
     * Indicator if password & profile can be edited and if the status feature is enabled
     */
    public final class User {
        /**
         * These are the top-level user switches. The Lite class just below holds the same three
         * names, which currently carry the same values.
         */
        public final static boolean PROFILE_EDITABLE = true;
        public final static boolean PASSWORD_EDITABLE = true;
        public final static boolean STATUS_ENABLED = false;

        /**
         * An inner class of User with separate copies of the three user flags, so changing one
         * copy leaves the other unchanged.
         */
        public final class Lite {
            public final static boolean PROFILE_EDITABLE = true;
            public final static boolean PASSWORD_EDITABLE = true;
            public final static boolean STATUS_ENABLED = false;
        }
    }

    /**
     * Indicator for enabling or disabling PW change prompt
     */
    public final class Login {
        /**
         * With CUSTOM_CHECKBOX false and PW_CHANGE_PROMPT true, only the password-change prompt is
         * switched on among these login flags.
         */
        public static final boolean PW_CHANGE_PROMPT = true;
        public static final boolean CUSTOM_CHECKBOX = false;
        public static final String FORGOT_PW_MAIL = "";
    }

    /**
     * Indicator whether the device lock is mandatory
     */
    public static final boolean DEVICE_LOCK_MANDATORY = false;


    // STORAGE
    public final class Storage {
        /**
         * If set to true, only internal storage paths (e.g. /AppName/Downloads) are used.
         */
        public final static boolean ONLY_INTERNAL = false;

        /**
         * The sub path for the company's files
         */
        public final static String COMPANY_DIRECTORY = "Northwind";
    }


    // LIMITS
    /**
     * The maximum storable video size
     */
    public final static int MAX_VIDEO_SIZE_MB = 10;


    // ------------------------------------------- Company module activation settings -----------------------------------------------

    // USER
    /**
     * Indicator for enabling or disabling removing push notification badge count after opening tab
     */
    public final static boolean BADGE_COUNT_MUTABLE = false;


    // MESSAGES
    public final class Messages {
        /**
         * Boolean indicating whether or not file sending is enabled
         */
        public final static boolean SEND_FILES_ENABLED = true;


        /**
         * Boolean indicating whether or not office file sending is enabled
         */
        public final static boolean OFFICE_FILES_ENABLED = true;


        /**
         * Boolean indicating whether or not sending audio messages is enabled
         */
        public final static boolean AUDIO_MESSAGE_ENABLED = true;


        /**
         * Boolean indicating whether or not sharing files to messages from external apps is enabled
         */
        public final static boolean SHARE_TO_ENABLED = true;


        /**
         * Long indicating the time that a public message will be stored
         */
        public final static long MAX_STORING_TIME_MILLIS = -1;


        /**
         * Boolean indicating whether or not reactions can be used in private chats and conversations
         */
        public final static boolean REACTIONS_ENABLED = false;


        /**
         * Boolean indicating whether or not reply can be used in private chats and conversations
         */
        public final static boolean REPLY_ENABLED = true;


        /**
         * Boolean indicating whether or not an emphasized text style is enabled
         */
        public final static boolean EMPHASIZE_ENABLED = false;

        /**
         * Boolean indicating whether or not users are able to delete public messages
         */
        public final static boolean PUBLIC_MESSAGES_DELETABLE = true;


        /**
         * Boolean indicating whether or not users are able to delete private messages
         */
        public final static boolean PRIVATE_MESSAGES_DELETABLE = true;
    }

    /**
     * Indicator whether this build is a test version
     */
    public final static boolean IS_TEST_VERSION = false;


    // 1:1 CHATS
    /**
     * Boolean indicating whether or not 1:1 chats are enabled
     */
    public final static boolean CHATS_ENABLED = true;


    /**
     * Boolean indicating whether or not available users can be composed
     */
    public final static boolean ONE_ONE_ONE_GROUPS_ENABLED = true;


    /**
     * Boolean indicating whether or not it is possible to forward text in private chats and conversations
     */
    public final static boolean MESSAGE_FORWARDING_ENABLED = true;


    /**
     * Boolean indicating whether or not typing in 1:1 chats is enabled
     */
    public final static boolean TYPING_ENABLED = true;


    /**
     * Boolean indicating whether or not done marks are enabled
     */
    public final static boolean DONE_MARKS_ENABLED = true;


    // TAGS
    /**
     * Boolean indicating whether or not subscription tags are enabled
     */
    public final static boolean SELECTABLE_TAGS_ENABLED = true;


    // GROUPS
    public final class Groups {
        /**
         * Boolean indicating whether or not options to use custom labels is visible in the admin tool
         */
        public final static boolean SHOW_CUSTOM_LABELS = false;

        /**
         * Group sectioning switch, set to false in this build alongside SHOW_CUSTOM_LABELS.
         */
        public final static boolean SECTIONING = false;

        /**
         * Nested two levels down, so readers reach it as
         * CompanySettings.Groups.CustomFields.DOWNLOADABLE_DATA_KEY.
         */
        public final class CustomFields {
            /**
             * Key of the custom field holding downloadable group data; empty if unused
             */
            public static final String DOWNLOADABLE_DATA_KEY = "";
        }
    }

    // PRIVATE GROUPS
    /**
     * Boolean indicating whether or not private groups (Own group creation and management) are enabled
     */
    public final static boolean PRIVATE_GROUPS_ENABLED = true;

    // PEER GROUPS
    /**
     * Boolean indicating whether or not peer groups, a local group form, are enabled
     */
    public final static boolean PEER_GROUPS_ENABLED = true;


    // PINBOARD
    /**
     * Boolean indicating whether or not the pinboard is enabled
     */
    public final static boolean PINBOARD_ENABLED = true;

    /**
     * Pinboard sub-options are kept apart from the top-level PINBOARD_ENABLED switch. With
     * ONLY_READABLE false, this flag does not limit entry creation to admins.
     */
    public final class Pinboard {
        /**
         * Boolean indicating whether only admins are able to create pinboard entries
         */
        public final static boolean ONLY_READABLE = false;
    }

    // SUGGESTIONS
    /**
     * Indicator for activating suggestions
     */
    public final static boolean SUGGESTIONS_ENABLED = true;
    /**
     * Declared static, unlike most nested holders here. For reading constants this makes no
     * difference, since both forms are reached through the class name.
     */
    public final static class Suggestions {

        /**
         * Indicator for enabling or disabling suggestion pin feature
         */
        public final static boolean PIN_ENABLED = false;
    }

    // NEWS
    /**
     * Indicator for enabling app news
     */
    public final static boolean NEWS_ENABLED = true;

    /**
     * Holds the news sub-option: CHECKOUT_ENABLED is false, so checkout is off even though
     * NEWS_ENABLED itself is true.
     */
    public final static class News {
        /**
         * Indicator for enabling or disabling checkout feature
         */
        public final static boolean CHECKOUT_ENABLED = false;

    }

    // MEDIA
    public final class Media {

        /**
         * If set to true, only media from the app is allowed
         */
        public final static boolean ONLY_FROM_APP = false;


        /**
         * Image limits nested under Media, read as CompanySettings.Media.Image.MAX_BITMAP_SIZE and
         * CompanySettings.Media.Image.IMAGE_QUALITY.
         */
        public final class Image {
            /**
             * Max image size
             */
            public final static int MAX_BITMAP_SIZE = 1920;

            /**
             * Max image quality
             */
            public final static int IMAGE_QUALITY = 100;

        }

    }

    // OPINIONS
    /**
     * Boolean indicating whether or not opinions are enabled
     */
    public final static boolean OPINIONS_ENABLED = true;

    /**
     * Boolean indicating whether or not opinions cannot be participated in without confirmation
     */
    public final static class Opinions {
        /**
         * Set to false, so this switch asks for no extra confirmation before joining an opinion.
         * The Lite class carries no copy of it.
         */
        public final static boolean DOUBLE_OPT_IN = false;
    }

    // DOCUMENTS
    /**
     * Boolean indicating whether or not the content is enabled
     */
    public final static boolean DOCUMENTS_ENABLED = true;

    // CUSTOM LINKS
    /**
     * Boolean indicating whether or not custom links are enabled
     */
    public final static boolean CUSTOM_LINKS_ENABLED = true;

    // PIN APP ON FOREGROUND
    /**
     * Boolean indicating whether or not the app should be kept on the foreground as long it is running
     */
    public final static boolean PIN_ON_FOREGROUND = false;

    // F O R M S
    /**
     * Boolean indicating whether or not forms are enabled
     */
    public final static boolean FORMS_ENABLED = false;

    // SITES
    /**
     * Boolean indicating whether or not sites are enabled
     */
    public final static boolean SITES_ENABLED = false;

    // APPLICATIONS
    /**
     * Boolean indicating whether or not applications are enabled
     */
    public final static boolean APPLICATIONS_ENABLED = false;

    // WHISTLEBLOWING
    /**
     * Boolean indicating whether or not whistleblowing is enabled
     */
    public final static boolean WHISTLEBLOWING_ENABLED = false;

    // USER SEARCH
    public final static String[] USER_SEARCH_FIELDS = {"n", "p", "d", "x"};
    /**
     * An empty array, so no field is listed for exclusion next to the four keys in
     * USER_SEARCH_FIELDS above.
     */
    public final static String[] EXCLUDED_USER_SEARCH_FIELDS = new String[0];

    // LITE
    public final class Lite {
        /**
         * Lite copies of the top-level module switches. SHOW_AS_EMPLOYEES and SHOW_STAFF_DIRECTORY
         * exist only here. TYPING_ENABLED, DONE_MARKS_ENABLED and MESSAGE_FORWARDING_ENABLED have
         * no Lite copy.
         */
        public final static boolean DEVICE_LOCK_MANDATORY = false;

        public final static boolean CHATS_ENABLED = true;

        public final static boolean ONE_ONE_ONE_GROUPS_ENABLED = true;

        public final static boolean SELECTABLE_TAGS_ENABLED = true;

        /**
         * Exists only in Lite, with no top-level counterpart; set to false.
         */
        public static final boolean SHOW_AS_EMPLOYEES = false;

        /**
         * The one Lite switch whose value differs from the top level: private groups are off here,
         * while PRIVATE_GROUPS_ENABLED outside Lite is true.
         */
        public final static boolean PRIVATE_GROUPS_ENABLED = false;

        /**
         * Peer groups stay on in Lite, as at the top level, even though private groups are off
         * here.
         */
        public final static boolean PEER_GROUPS_ENABLED = true;

        public final static boolean PINBOARD_ENABLED = true;

        public final static boolean SUGGESTIONS_ENABLED = true;

        public final static boolean NEWS_ENABLED = true;

        /**
         * Boolean indicating whether or not opinions are enabled
         */
        public final static boolean OPINIONS_ENABLED = true;

        /**
         * Boolean indicating whether or not the content is enabled
         */
        public final static boolean DOCUMENTS_ENABLED = true;

        /**
         * Boolean indicating whether or not custom links are enabled
         */
        public final static boolean CUSTOM_LINKS_ENABLED = true;

        /**
         * Boolean indicating whether or not the app should be kept on the foreground as long it is running
         */
        public final static boolean PIN_ON_FOREGROUND = false;

        /**
         * Boolean indicating whether or not forms are enabled
         */
        public final static boolean FORMS_ENABLED = false;

        /**
         * Boolean indicating whether or not staff directory is enabled
         */
        public final static boolean SHOW_STAFF_DIRECTORY = false;

        /**
         * Boolean indicating whether or not sites are enabled
         */
        public final static boolean SITES_ENABLED = false;

        /**
         * Boolean indicating whether or not applications are enabled
         */
        public final static boolean APPLICATIONS_ENABLED = false;

        /**
         * Boolean indicating whether or not whistleblowing is enabled
         */
        public final static boolean WHISTLEBLOWING_ENABLED = false;
    }
}
