/*
 * Defines the fixed set of message kinds. Each kind has a numeric code and, for most, a short
 * string code that Gson writes and reads through its SerializedName annotation. Two static lookups
 * turn incoming codes back into constants: fromInteger for numbers and fromString for strings.
 * Both return UNKNOWN when nothing matches. A kind's number, its annotation and its case in each
 * lookup are kept by hand in four places, so adding or renaming a kind means updating all of them.
 * The static getValue reduces a kind to a one-letter content code, while the instance getValue
 * returns the number.
 */
package team.uplink.app.mqtt.objects.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Declaration order groups constants by domain but does not follow the numbers: TOKEN (800) comes
 * after DATA (1000), so ordinal() and compareTo do not track the codes. Use getValue() whenever
 * the number matters.
 */
public enum MessageType {
    //tag
    @SerializedName("t_r") MY_TAGS(0),
    @SerializedName("t_g") ALL_TAGS(1),
    @SerializedName("t_b") ADD_TAGS(2),
    @SerializedName("t_t") REMOVE_TAGS(3),
    /**
     * Numbers within a block are not contiguous: tag codes run 0 to 3 and then jump to 50, so
     * fromInteger(4) through fromInteger(49) all return UNKNOWN.
     */
    @SerializedName("t_c") TAG_CREATED(50),
    @SerializedName("t_u") TAG_UPDATED(51),
    @SerializedName("t_d") TAG_DELETED(52),
    @SerializedName("t_a") ADDED_TO_TAG(53),
    @SerializedName("t_s") REMOVED_FROM_TAG(54),

    //user
    @SerializedName("u_p") CHANGE_PASSWORD(100),
    @SerializedName("u_g") USERS(101),
    @SerializedName("u_r") REPORT_USER(102),
    @SerializedName("u_x") USER_PROFILE(103),
    @SerializedName("u_z") RESUBSCRIBE(104),
    /**
     * The string prefix does not always match the block: USER_IMAGE uses "r_p" and GROUP_IMAGE
     * below uses "r_g". A constant's domain therefore cannot be inferred from its prefix.
     */
    @SerializedName("r_p") USER_IMAGE(105),
    @SerializedName("u_o") USER_CONFIG(106),
    /**
     * As with 50 in the tag block, the user block has a second run starting at 150, so 107 to 149
     * return UNKNOWN from fromInteger.
     */
    @SerializedName("u_c") USER_CREATED_ADMIN(150),
    @SerializedName("u_u") USER_UPDATED_ADMIN(151),
    @SerializedName("u_d") USER_DELETED_ADMIN(152),

    //group
    @SerializedName("g_b") CREATE_GROUP(200),
    @SerializedName("g_e") DELETE_GROUP(201),
    @SerializedName("g_g") GROUPS(202),
    @SerializedName("g_s") REMOVE_ME_FROM_GROUP(203),
    @SerializedName("g_v") UPDATE_GROUP(204),
    @SerializedName("r_g") GROUP_IMAGE(205),
    @SerializedName("g_h") ADMIN_PEER_GROUPS(206),
    @SerializedName("r_q") PEER_GROUP_IMAGE(207),
    /**
     * The group block's second run covers 250 to 257, and fromInteger lists each value as its own
     * case, so 208 to 249 fall to UNKNOWN.
     */
    @SerializedName("g_c") CREATE_GROUP_ADMIN(250),
    @SerializedName("g_d") DELETE_GROUP_ADMIN(251),
    @SerializedName("g_u") UPDATE_GROUP_ADMIN(252),
    @SerializedName("g_p") CREATE_PEER_GROUP(253),
    @SerializedName("g_o") CREATE_PEER_GROUP_ADMIN(254),
    @SerializedName("g_f") DELETE_PEER_GROUP_ADMIN(255),
    @SerializedName("g_w") UPDATE_PEER_GROUP(256),
    @SerializedName("g_x") UPDATE_PEER_GROUP_ADMIN(257),

    //messages
    @SerializedName("m_a") CHAT_ALLOCATOR(300),
    /**
     * TEXT, IMAGE, VIDEO and FILE have one-letter codes, the same letters the static getValue
     * returns for them.
     */
    @SerializedName("t") TEXT(301),
    @SerializedName("i") IMAGE(302),
    @SerializedName("v") VIDEO(303),
    @SerializedName("f") FILE(304),
    @SerializedName("a") ADMIN(305),
    @SerializedName("c_b") BURP(320),
    @SerializedName("c_r") REBURP(321),
    @SerializedName("c_c") BELCH(322),
    @SerializedName("c_s") REBELCH(323),
    @SerializedName("c_t") TYPING(324),
    @SerializedName("m_u") MESSAGE_UPDATED(325),
    @SerializedName("m_c") MESSAGES_ACROSS_PEER(326),
    @SerializedName("m_f") MESSAGE_FORWARDED(327),
    /**
     * Codes vary in length: "m_bc" and "d_np" are longer than the usual letter, underscore, letter
     * form. fromString matches only the exact whole string.
     */
    @SerializedName("m_bc") MESSAGE_BROADCAST(328),
    @SerializedName("m_g") MESSAGE_DELETED_USER(329),
    @SerializedName("m_m") MESSAGE_GET(330),
    /**
     * The deletion pair opens a second run at 350, after the 320 to 330 run, so 331 to 349 give
     * UNKNOWN.
     */
    @SerializedName("m_d") MESSAGE_DELETED(350),
    @SerializedName("m_e") MESSAGES_DELETED(351),

    //news
    @SerializedName("n_x") NEWS_READ(400),
    @SerializedName("n_l") NEWS_LIKE(401),
    @SerializedName("n_r") GET_NEWS(402),
    @SerializedName("n_q") QUERY_NEWS(403),
    @SerializedName("n_s") SPECIFIC_NEWS(405),
    @SerializedName("n_k") NEWS_LIKES(406),
    @SerializedName("d_n") NEWS_TEXT(407),
    @SerializedName("d_np") NEWS_PDF(408),
    @SerializedName("d_nl") NEWS_LINK(409),
    @SerializedName("n_e") NEWS_EAVESDROPPER(410),
    @SerializedName("n_d") NEWS_DELETE(411),
    @SerializedName("n_u") NEWS_UPDATE(412),
    @SerializedName("n_b") NEWS_CONFIRM(413),
    @SerializedName("n_o") NEWS_CONFIRMED(414),
    /**
     * ATTACHMENT has no annotation, so under Gson's default enum handling it is written as its
     * constant name. fromString has no case for it, so a string lookup never returns it; only
     * fromInteger(415) or a direct reference does.
     */
    ATTACHMENT(415),

    //opinion
    @SerializedName("o_x") MY_OPINIONS(500),
    @SerializedName("o_v") OPINION_VOTE(501),
    @SerializedName("o_r") OPINIONS(502),
    @SerializedName("o_s") OPINION_RESULTS(503),
    @SerializedName("o_t") SPECIFIC_OPINIONS(504),
    @SerializedName("o_q") QUERY_OPINIONS(505),
    @SerializedName("d_o") OPINION(506),
    @SerializedName("o_e") OPINION_EAVESDROPPER(507),
    @SerializedName("o_m") ALREADY_VOTED(508),
    /**
     * OPINION_DELETE stands alone at 550, so fromInteger for 509 through 549 returns UNKNOWN.
     */
    @SerializedName("o_d") OPINION_DELETE(550),

    //note
    @SerializedName("p_a") ALLOCATE_NOTES(600),
    @SerializedName("p_g") MY_PINBOARDS(601),
    @SerializedName("p_n") CREATE_NOTE(602),
    @SerializedName("p_v") UPDATE_NOTE(603),
    @SerializedName("p_e") DELETE_NOTE(604),
    @SerializedName("p_c") CREATE_PINBOARD(605),
    @SerializedName("p_d") DELETE_PINBOARD(606),
    @SerializedName("p_u") UPDATE_PINBOARD(607),

    //suggestions
    @SerializedName("s_g") MY_SUGGESTIONS(700),
    @SerializedName("s_c") CREATE_SUGGESTION(701),
    @SerializedName("s_m") SUGGESTION_MESSAGE(702),
    @SerializedName("s_x") SUGGESTION_MESSAGES(703),
    @SerializedName("s_t") SUGGESTIONS_TOKEN(704),

    //applications
    @SerializedName("a_r") APPLICATIONS(900),
    @SerializedName("a_c") CREATE_APPLICATION(901),
    @SerializedName("a_u") UPDATE_APPLICATION(902),
    @SerializedName("a_d") DELETE_APPLICATION(903),
    @SerializedName("a_b") CREATE_APPLICATION_STATE(904),
    @SerializedName("a_e") DELETE_APPLICATION_STATE(905),
    @SerializedName("a_v") UPDATE_APPLICATION_STATE(906),
    @SerializedName("a_s") GET_APPLICATION_STATES(907),

    //data
    @SerializedName("f_g") DATA(1000),
    @SerializedName("f_c") CREATE_DATA(1001),
    @SerializedName("f_d") DELETE_DATA(1002),

    //info
    @SerializedName("l_t") TOKEN(800),
    @SerializedName("b_s") BROKER_SECRET(801),
    @SerializedName("m_t") FCM_TOKEN(802),

    //form requests and template
    @SerializedName("ft_g") MY_FORMS(1100),
    @SerializedName("fr_m") MY_FORM_REQUESTS(1101),
    @SerializedName("fr_c") CREATE_FORM_REQUEST(1102),
    @SerializedName("fr_u") UPDATE_FORM_REQUEST(1103),
    @SerializedName("fr_d") DELETE_FORM_REQUEST(1104),
    @SerializedName("ft_a") ALL_FORMS(1105),
    @SerializedName("fr_a") ALL_FORM_REQUESTS(1106),

    //sites
    @SerializedName("rlb_s_a") GET_SITES(1200),
    @SerializedName("rlb_s_g") GET_SITE(1201),
    @SerializedName("rlb_s_c") CREATE_SITE(1202),
    @SerializedName("rlb_s_u") UPDATE_SITE(1203),
    @SerializedName("rlb_s_d") DELETE_SITE(1204),

    //connect
    CONNECT(9998),

    /**
     * UNKNOWN is the result both lookups give for anything they do not recognise. Like ATTACHMENT
     * and CONNECT, it has no annotation.
     */
    UNKNOWN(9999);

    /**
     * The numeric code, assigned once by the constructor. The shown code has no setter, so it
     * stays fixed for the life of the constant.
     */
    private int mValue;

    MessageType(int value) {
        mValue = value;
    }

    /**
     * Maps a number back to its constant through one explicit case per value, so the result
     * depends on these cases and not on mValue. If a constant's number is changed in its
     * declaration but not here, it no longer round-trips. Any unlisted number, including negative
     * or very large ones, returns UNKNOWN instead of throwing. Example: fromInteger(302) returns
     * IMAGE, and IMAGE.getValue() gives 302 again.
     */
    public static MessageType fromInteger(int type){
        switch (type){
            //tag
            case 0: return MY_TAGS;
            case 1: return ALL_TAGS;
            case 2: return ADD_TAGS;
            case 3: return REMOVE_TAGS;
            case 50: return TAG_CREATED;
            case 51: return TAG_UPDATED;
            case 52: return TAG_DELETED;
            case 53: return ADDED_TO_TAG;
            case 54: return REMOVED_FROM_TAG;

            //user
            case 100: return CHANGE_PASSWORD;
            case 101: return USERS;
            case 102: return REPORT_USER;
            case 103: return USER_PROFILE;
            case 104: return RESUBSCRIBE;
            case 105: return USER_IMAGE;
            case 106: return USER_CONFIG;
            case 150: return USER_CREATED_ADMIN;
            case 151: return USER_UPDATED_ADMIN;
            case 152: return USER_DELETED_ADMIN;

            //groups
            case 200: return CREATE_GROUP;
            case 201: return DELETE_GROUP;
            case 202: return GROUPS;
            case 203: return REMOVE_ME_FROM_GROUP;
            case 204: return UPDATE_GROUP;
            case 205: return GROUP_IMAGE;
            case 206: return ADMIN_PEER_GROUPS;
            case 207: return PEER_GROUP_IMAGE;
            case 250: return CREATE_GROUP_ADMIN;
            case 251: return DELETE_GROUP_ADMIN;
            case 252: return UPDATE_GROUP_ADMIN;
            case 253: return CREATE_PEER_GROUP;
            case 254: return CREATE_PEER_GROUP_ADMIN;
            case 255: return DELETE_PEER_GROUP_ADMIN;
            case 256: return UPDATE_PEER_GROUP;
            case 257: return UPDATE_PEER_GROUP_ADMIN;

            //messages
            case 300: return CHAT_ALLOCATOR;
            case 301: return TEXT;
            case 302: return IMAGE;
            case 303: return VIDEO;
            case 304: return FILE;
            case 305: return ADMIN;
            case 320: return BURP;
            case 321: return REBURP;
            case 322: return BELCH;
            case 323: return REBELCH;
            case 324: return TYPING;
            case 325: return MESSAGE_UPDATED;
            case 326: return MESSAGES_ACROSS_PEER;
            case 327: return MESSAGE_FORWARDED;
            case 328: return MESSAGE_BROADCAST;
            case 329: return MESSAGE_DELETED_USER;
            case 330: return MESSAGE_GET;
            case 350: return MESSAGE_DELETED;
            case 351: return MESSAGES_DELETED;

            //news
            case 400: return NEWS_READ;
            case 401: return NEWS_LIKE;
            case 402: return GET_NEWS;
            case 403: return QUERY_NEWS;
            // No constant has 404, so the news block skips from 403 to 405 and fromInteger(404)
            // falls through to UNKNOWN.
            case 405: return SPECIFIC_NEWS;
            case 406: return NEWS_LIKES;
            case 407: return NEWS_TEXT;
            case 408: return NEWS_PDF;
            case 409: return NEWS_LINK;
            case 410: return NEWS_EAVESDROPPER;
            case 411: return NEWS_DELETE;
            case 412: return NEWS_UPDATE;
            case 413: return NEWS_CONFIRM;
            case 414: return NEWS_CONFIRMED;
            case 415: return ATTACHMENT;

            //opinions
            case 500: return MY_OPINIONS;
            case 501: return OPINION_VOTE;
            case 502: return OPINIONS;
            case 503: return OPINION_RESULTS;
            case 504: return SPECIFIC_OPINIONS;
            case 505: return QUERY_OPINIONS;
            case 506: return OPINION;
            case 507: return OPINION_EAVESDROPPER;
            case 508: return ALREADY_VOTED;
            case 550: return OPINION_DELETE;

            //notes
            case 600: return ALLOCATE_NOTES;
            case 601: return MY_PINBOARDS;
            case 602: return CREATE_NOTE;
            case 603: return UPDATE_NOTE;
            case 604: return DELETE_NOTE;
            case 605: return CREATE_PINBOARD;
            case 606: return DELETE_PINBOARD;
            case 607: return UPDATE_PINBOARD;

            //suggestions
            case 700: return MY_SUGGESTIONS;
            case 701: return CREATE_SUGGESTION;
            case 702: return SUGGESTION_MESSAGE;
            case 703: return SUGGESTION_MESSAGES;
            case 704: return SUGGESTIONS_TOKEN;

            //info
            case 800: return TOKEN;
            case 801: return BROKER_SECRET;
            case 802: return FCM_TOKEN;

            //connect
            case 9998: return CONNECT;

            //uplink apps
            case 900: return APPLICATIONS;
            // Cases are not ordered by number: the connect case at 9998 comes before this 900
            // block. A switch matches on value, so case order never changes the result.
            case 901: return CREATE_APPLICATION;
            case 902: return UPDATE_APPLICATION;
            case 903: return DELETE_APPLICATION;
            case 904: return CREATE_APPLICATION_STATE;
            case 905: return DELETE_APPLICATION_STATE;
            case 906: return UPDATE_APPLICATION_STATE;
            case 907: return GET_APPLICATION_STATES;

            //data
            case 1000: return DATA;
            case 1001: return CREATE_DATA;
            case 1002: return DELETE_DATA;

            //form requests and templates
            case 1100: return MY_FORMS;
            case 1101: return MY_FORM_REQUESTS;
            case 1102: return CREATE_FORM_REQUEST;
            case 1103: return UPDATE_FORM_REQUEST;
            case 1104: return DELETE_FORM_REQUEST;
            case 1105: return ALL_FORMS;
            case 1106: return ALL_FORM_REQUESTS;

            //sites
            case 1200: return GET_SITES;
            case 1201: return GET_SITE;
            case 1202: return CREATE_SITE;
            case 1203: return UPDATE_SITE;
            case 1204: return DELETE_SITE;

            // This default also catches 9999, so UNKNOWN round-trips through its own number
            // without needing a case.
            default: return UNKNOWN;
        }
    }

    /**
     * Maps a string code to its constant. The cases mirror the SerializedName values with two
     * exceptions: "u_connect" maps to CONNECT although CONNECT has no annotation, and ATTACHMENT
     * has no string at all. Matching is exact and case-sensitive, so "T" or " t" gives UNKNOWN.
     */
    public static MessageType fromString(String messageType){
        // A null code skips the switch, which would otherwise throw NullPointerException on a null
        // String, and falls through to the UNKNOWN return below.
        if(messageType != null) {
            switch (messageType) {
                //tag
                case "t_r": return MY_TAGS;
                case "t_g": return ALL_TAGS;
                case "t_b": return ADD_TAGS;
                case "t_t": return REMOVE_TAGS;
                case "t_c": return TAG_CREATED;
                case "t_u": return TAG_UPDATED;
                case "t_d": return TAG_DELETED;
                case "t_a": return ADDED_TO_TAG;
                case "t_s": return REMOVED_FROM_TAG;

                //user
                case "u_p": return CHANGE_PASSWORD;
                case "u_g": return USERS;
                case "u_r": return REPORT_USER;
                case "u_x": return USER_PROFILE;
                case "u_z": return RESUBSCRIBE;
                case "r_p": return USER_IMAGE;
                case "u_o": return USER_CONFIG;
                case "u_c": return USER_CREATED_ADMIN;
                case "u_u": return USER_UPDATED_ADMIN;
                case "u_d": return USER_DELETED_ADMIN;

                //groups
                case "g_b": return CREATE_GROUP;
                case "g_e": return DELETE_GROUP;
                case "g_g": return GROUPS;
                case "g_s": return REMOVE_ME_FROM_GROUP;
                case "g_v": return UPDATE_GROUP;
                case "r_g": return GROUP_IMAGE;
                case "g_h": return ADMIN_PEER_GROUPS;
                case "r_q": return PEER_GROUP_IMAGE;
                case "g_c": return CREATE_GROUP_ADMIN;
                case "g_d": return DELETE_GROUP_ADMIN;
                case "g_u": return UPDATE_GROUP_ADMIN;
                case "g_p": return CREATE_PEER_GROUP;
                case "g_o": return CREATE_PEER_GROUP_ADMIN;
                case "g_f": return DELETE_PEER_GROUP_ADMIN;
                case "g_w": return UPDATE_PEER_GROUP;
                case "g_x": return UPDATE_PEER_GROUP_ADMIN;

                //messages
                case "m_a": return CHAT_ALLOCATOR;
                // Single-letter codes sit beside longer ones: "t" gives TEXT, while "t_r" is a
                // separate case giving MY_TAGS.
                case "t": return TEXT;
                case "i": return IMAGE;
                case "v": return VIDEO;
                case "f": return FILE;
                case "a": return ADMIN;
                case "c_b": return BURP;
                case "c_r": return REBURP;
                case "c_c": return BELCH;
                case "c_s": return REBELCH;
                case "c_t": return TYPING;
                case "m_u": return MESSAGE_UPDATED;
                case "m_c": return MESSAGES_ACROSS_PEER;
                case "m_f": return MESSAGE_FORWARDED;
                case "m_bc": return MESSAGE_BROADCAST;
                case "m_g": return MESSAGE_DELETED_USER;
                case "m_m": return MESSAGE_GET;
                case "m_d": return MESSAGE_DELETED;
                case "m_e": return MESSAGES_DELETED;

                //news
                case "n_x": return NEWS_READ;
                case "n_l": return NEWS_LIKE;
                case "n_r": return GET_NEWS;
                case "n_q": return QUERY_NEWS;
                case "n_s": return SPECIFIC_NEWS;
                case "n_k": return NEWS_LIKES;
                case "d_n": return NEWS_TEXT;
                case "d_np": return NEWS_PDF;
                case "d_nl": return NEWS_LINK;
                case "n_e": return NEWS_EAVESDROPPER;
                case "n_d": return NEWS_DELETE;
                case "n_u": return NEWS_UPDATE;
                case "n_b": return NEWS_CONFIRM;
                case "n_o": return NEWS_CONFIRMED;

                //opinions
                case "o_x": return MY_OPINIONS;
                case "o_v": return OPINION_VOTE;
                case "o_r": return OPINIONS;
                case "o_s": return OPINION_RESULTS;
                case "o_t": return SPECIFIC_OPINIONS;
                case "o_q": return QUERY_OPINIONS;
                case "d_o": return OPINION;
                case "o_e": return OPINION_EAVESDROPPER;
                case "o_m": return ALREADY_VOTED;
                case "o_d": return OPINION_DELETE;

                //note
                case "p_a": return ALLOCATE_NOTES;
                case "p_g": return MY_PINBOARDS;
                case "p_n": return CREATE_NOTE;
                case "p_v": return UPDATE_NOTE;
                case "p_e": return DELETE_NOTE;
                case "p_c": return CREATE_PINBOARD;
                case "p_d": return DELETE_PINBOARD;
                case "p_u": return UPDATE_PINBOARD;

                //suggestions
                case "s_g": return MY_SUGGESTIONS;
                case "s_c": return CREATE_SUGGESTION;
                case "s_m": return SUGGESTION_MESSAGE;
                case "s_x": return SUGGESTION_MESSAGES;
                case "s_t": return SUGGESTIONS_TOKEN;

                //info
                case "l_t": return TOKEN;
                case "b_s": return BROKER_SECRET;
                case "m_t": return FCM_TOKEN;

                //connect
                case "u_connect": return CONNECT;

                //uplink apps
                case "a_r": return APPLICATIONS;
                case "a_c": return CREATE_APPLICATION;
                case "a_u": return UPDATE_APPLICATION;
                case "a_d": return DELETE_APPLICATION;
                case "a_b": return CREATE_APPLICATION_STATE;
                case "a_e": return DELETE_APPLICATION_STATE;
                case "a_v": return UPDATE_APPLICATION_STATE;
                case "a_s": return GET_APPLICATION_STATES;

                //data
                case "f_g": return DATA;
                case "f_c": return CREATE_DATA;
                case "f_d": return DELETE_DATA;

                //form requests and templates
                case "ft_g": return MY_FORMS;
                case "fr_m": return MY_FORM_REQUESTS;
                case "fr_c": return CREATE_FORM_REQUEST;
                case "fr_u": return UPDATE_FORM_REQUEST;
                case "fr_d": return DELETE_FORM_REQUEST;
                case "ft_a": return ALL_FORMS;
                case "fr_a": return ALL_FORM_REQUESTS;

                //sites
                case "rlb_s_a": return GET_SITES;
                case "rlb_s_g": return GET_SITE;
                case "rlb_s_c": return CREATE_SITE;
                case "rlb_s_u": return UPDATE_SITE;
                case "rlb_s_d": return DELETE_SITE;
            }
        }
        // Reached both for null and for any string that matched no case above; for example,
        // fromString("x") returns UNKNOWN.
        return UNKNOWN;
    }

    /**
     * Reduces a kind to a one-letter content code: IMAGE gives "i", VIDEO "v" and FILE "f". Every
     * other constant, TEXT and UNKNOWN included, gives "t". A null argument throws
     * NullPointerException, because switching on a null enum reference does.
     */
    public static String getValue(MessageType messageType)
    {
        switch (messageType){
            case IMAGE: return "i";
            case VIDEO: return "v";
            case FILE: return "f";
            // This default also covers non-content kinds such as TYPING or GROUPS, which return
            // "t" just as TEXT does.
            default: return "t";
        }
    }

    /**
     * Returns the number given in the declaration. Every constant round-trips through fromInteger,
     * UNKNOWN through its default branch; for instance, TAG_CREATED.getValue() is 50 and
     * fromInteger(50) is TAG_CREATED.
     */
    public int getValue() {
        return mValue;
    }
}
