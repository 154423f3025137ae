/*
 * Holds the string keys and a few numeric settings shared across the MQTT layer, grouped into
 * nested classes by feature so that a caller writes, for example, MqttUtils.Chat.Typing.TOPIC.
 * Most groups pair an INTENT value, used as the action that names a broadcast, with extra keys
 * such as ID, TOPIC, JSON or COUNT under which a payload value travels. The sender and the
 * receiver of a broadcast must use the same constant for both the action and each extra, so these
 * strings form a contract between components rather than display text. There is no logic; an enum
 * of connection states closes the file.
 */
package team.uplink.app.mqtt.util;

/**
 * No code here creates instances; every value is reached through static access on the outer class
 * or one of its nested groups.
 */
public class MqttUtils
{

    //notification constants
    public static final int MQTT_NOTIFICATION_ONGOING = 1;
    /**
     * The two notification codes differ (1 and 2), so code that branches on them can tell an
     * ongoing notification from an update; a new code must differ from both.
     */
    public static final int MQTT_NOTIFICATION_UPDATE = 2;


    //broadcast construction constants
    public static final String MQTT_STATUS_MSG = "STATUS_MSG";            //mqtt chat status
    /**
     * Extra keys for status and error broadcasts. A value put under one of these keys can only be
     * read back with the same key; a lookup with any other string finds nothing rather than
     * raising an error.
     */
    public static final String MQTT_STATUS_CODE = "STATUS_CODE";        //mqtt status code
    public static final String MQTT_ERROR_MESSAGE_ERROR = "ERROR_ERROR";        //mqtt error
    public static final String MQTT_ERROR_MESSAGE_TYPE = "ERROR_TYPE";        //mqtt error
    public static final String MQTT_MINION_RESPONSE_MESSAGE_TYPE = "MINION_TYPE";        //mqtt minion response

    public static String MQTT_CLEANED_SESSION_INTENT = "CLEANED_SESSION";

    //broadcast intent filtering constants
    public static final String MQTT_PUBLISH_MSG_INTENT = "SEND_MSG";
    public static final String MQTT_STATUS_INTENT = "STATUS";
    public static final String MQTT_ERROR_MESSAGE_INTENT = "ERROR_INTENT";
    public static final String MQTT_MINION_RESPONSE_MESSAGE_INTENT = "MINION_INTENT";

    //keep alive timeout
    public static final int KEEP_ALIVE_SECONDS = 60;
    /**
     * Held as a long, while the keep-alive above is an int counted in seconds; confirm the unit
     * where this delay is used before changing it.
     */
    public static final long SHOW_OFFLINE_DELAY = 1500;

    //ack for ping request intent
    public static final String PING_INTENT = "PING_INTENT";

    // subscribe topics
    public static final String SUBSCRIBE_TOPICS_INTENT = "SBSCRB_TOPICS";
    /**
     * Extra keys for a request sent under SUBSCRIBE_TOPICS_INTENT: one carries the topics and the
     * other the quality-of-service setting, so a handler has to read both with these exact keys.
     */
    public static final String SUBSCRIBE_TOPICS_KEY = "SBSCRB_TOPICS_KEY";
    public static final String SUBSCRIBE_QOS_KEY = "SBSCRB_QOS_KEY";

    // unsubscribe topics
    public static final String UNSUBSCRIBE_TOPICS_INTENT = "UNSBSCRB_TOPICS";
    /**
     * Unsubscribe needs only a topics key and no QoS key, because an MQTT unsubscribe carries no
     * quality-of-service level.
     */
    public static final String UNSUBSCRIBE_TOPICS_KEY = "UNSBSCRB_TOPICS_KEY";

    //mqtt broker events
    public static final String MQTT_PING_ACTION = "PING";
    /**
     * Action strings for broker-side events, kept apart from the broadcast actions above; their
     * values must still stay distinct from every other action in this file.
     */
    public static final String MQTT_SEND_UNDELIVERED_MESSAGES_ACTION = "SEND_UNDELIVERED_MESSAGES";

    // mqtt broker methods constants
    public static final String MQTT_PUBLISH_MSG = "SEND_MSG_MSG";
    /**
     * Extra keys for one publish request: body, topic, QoS and retained flag, the parts an MQTT
     * PUBLISH carries. Its action is MQTT_PUBLISH_MSG_INTENT, whose value SEND_MSG is also the
     * prefix of each key here.
     */
    public static final String MQTT_PUBLISH_MSG_TOPIC = "SEND_MSG_TOPIC";
    public static final String MQTT_PUBLISH_MSG_QOS = "SEND_MSG_QOS";
    public static final String MQTT_PUBLISH_MSG_IS_RETAINED = "SEND_MSG_RETAINED";

    /**
     * A second publish family that carries an ID key in place of QoS and retained flags; its
     * values all begin with SEND_COMMMSG, so none of them can equal a SEND_MSG key above.
     */
    public static final String PUBLISH_COMM_MSG = "SEND_COMMMSG_MSG";
    public static final String PUBLISH_COMM_MSG_TOPIC = "SEND_COMMMSG_TOPIC";
    public static final String PUBLISH_COMM_MSG_ID = "SEND_COMMMSG_ID";
    public static final String PUBLISH_COMM_MSG_INTENT = "SEND_COMMMSG";

    /**
     * Upper bound, in characters, for the MQTT client ID; an ID built from longer input has to
     * stay within 100 characters.
     */
    public static final int MAX_MQTT_CLIENTID_LENGTH = 100;
    /**
     * Result of saving a profile image: an action plus keys for name, type, id and a success flag,
     * so a receiver can tell a failed save from a completed one. The mixed "final static" and
     * "static final" order makes no difference in Java.
     */
    public final static String MQTT_PROFILE_IMAGE_SAVED_INTENT = "PROFILE_IMAGE_SAVED_INTENT";
    public final static String MQTT_PROFILE_IMAGE_SAVED_NAME = "PROFILE_IMAGE_SAVED_NAME";
    public static final String MQTT_PROFILE_IMAGE_SAVED_TYPE = "PROFILE_IMAGE_SAVED_TYPE";
    public final static String MQTT_PROFILE_IMAGE_SAVED_ID = "PROFILE_IMAGE_SAVED_ID";
    public final static String MQTT_PROFILE_IMAGE_SAVED_SUCCESS = "PROFILE_IMAGE_SAVED_SUCCESS";

    /**
     * Result of saving a public image: the action, the image id and the path it was saved under.
     */
    public final static String MQTT_PUBLIC_IMAGE_SAVED_INTENT = "PUBLIC_IMAGE_SAVED_INTENT";
    public final static String MQTT_PUBLIC_IMAGE_SAVED_ID = "PUBLIC_IMAGE_SAVED_ID";
    public final static String MQTT_PUBLIC_IMAGE_SAVED_PATH = "PUBLIC_IMAGE_SAVED_PATH";

    public static final String DISCONNECT_INTENT = "DISCONNECT";

    /**
     * These groups are inner (non-static) classes. Before Java 16 an inner class may declare a
     * static field only if it is a compile-time constant, as every field in these groups is; a
     * non-final or computed static field added here would not compile on such versions.
     */
    public class Application
    {
        /**
         * Create, Update and Delete each pair an action with a TOPIC key, while Get returns its
         * result as JSON under its own key instead of a topic.
         */
        public class Create
        {
            public static final String INTENT = "CREATE_APPLICATION_INTENT";
            public static final String TOPIC = "CREATE_APPLICATION_TOPIC";
        }

        public class Get
        {
            public static final String INTENT = "GET_APPLICATIONS_INTENT";
            public static final String JSON = "GET_APPLICATIONS_JSON";
        }

        public class Update
        {
            public static final String INTENT = "UPDATE_APPLICATION_INTENT";
            public static final String TOPIC = "UPDATE_APPLICATION_TOPIC";
        }

        public class Delete
        {
            public static final String INTENT = "DELETE_APPLICATION_INTENT";
            public static final String TOPIC = "DELETE_APPLICATION_TOPIC";
        }

        /**
         * Adds a STATE key beside TOPIC, so a receiver reads both extras to learn which
         * application changed and what its new state is.
         */
        public class UpdateState
        {
            public static final String INTENT = "UPDATE_APPLICATION_STATE_INTENT";
            public static final String TOPIC = "UPDATE_APPLICATION_STATE_TOPIC";
            public static final String STATE = "UPDATE_APPLICATION_STATE_STATE";
        }

    }

    /**
     * Chat groups sit one level deeper than the top-level keys, as in MqttUtils.Chat.Message.ID.
     */
    public class Chat {

        /**
         * Allocator carries a SIZE key next to its topic; a receiver reads both to handle one
         * allocation event.
         */
        public class Allocator
        {
            public static final String INTENT = "CHAT_ALLOCATOR_INTENT";
            public static final String TOPIC = "CHAT_ALLOCATOR_TOPIC";
            public static final String SIZE = "CHAT_ALLOCATOR_SIZE";
        }

        public class Message {
            public static final String INTENT = "MSG_REC";            //mqtt routable message intent
            public static final String ID = "MSG_REC_ID";                //mqtt routable message id
        }

        /**
         * Besides the message id, a status event carries the topic, the sender id and a show-media
         * key, so one broadcast holds everything a receiver needs to update that message.
         */
        public class MessageStatus
        {
            public static final String INTENT = "MSG_STATUS";            //mqtt routable message intent
            public static final String ID = "MSG_STATUS_ID";                //mqtt routable message id
            public static final String TOPIC = "MSG_STATUS_TOPIC";
            public static final String SENDER_ID = "MSG_STATUS_SENDER_ID";
            public static final String SHOW_MEDIA = "MSG_STATUS_SHOW_MEDIA";
        }

        /**
         * Typing events identify both the conversation topic and the user who is typing.
         */
        public class Typing
        {
            public static final String INTENT = "CHAT_TYPING";                //mqtt routable message intent
            public static final String TOPIC = "CHAT_TYPING_TOPIC";
            public static final String USER_ID = "CHAT_TYPING_USER_ID";
        }

        public class MarkAsRead
        {
            public static final String INTENT = "MARK_AS_READ_INTENT";            //mqtt routable message intent
        }

        /**
         * Both MessagesAcrossPeer and GetMessage return their results as JSON under a dedicated
         * key rather than as separate extras.
         */
        public class MessagesAcrossPeer
        {
            public static final String INTENT = "MESSAGES_ACROSS_PEER_INTENT";            //mqtt routable message intent
            public static final String JSON = "MESSAGES_ACROSS_PEER_JSON";
        }

        public class GetMessage
        {
            public static final String INTENT = "MESSAGE_GET_INTENT";            //mqtt routable message intent
            public static final String JSON = "MESSAGE_GET_JSON";
        }

        public class Forward
        {
            public static final String INTENT = "MESSAGE_FORWARDED";            //mqtt routable message intent
            public static final String ID = "MESSAGE_FORWARDED_ID";                //mqtt routable message id
        }

        /**
         * Broadcast carries a USERS key beside the topic for the set of recipients.
         */
        public class Broadcast
        {
            public static final String INTENT = "MESSAGES_BROADCAST_INTENT";            //mqtt routable message intent
            public static final String USERS = "MESSAGES_BROADCAST_USERS";
            public static final String TOPIC = "MESSAGES_BROADCAST_TOPIC";
        }

        /**
         * MessageUpdated carries the same id and topic pair as Admin.MessageDeleted below, with
         * distinct action strings so the two events can be told apart.
         */
        public class MessageUpdated
        {
            public static final String INTENT = "MESSAGE_UPDATED_INTENT";            //mqtt routable message intent
            public static final String ID = "MESSAGE_UPDATED_ID";                //mqtt routable message id
            public static final String TOPIC = "MESSAGE_UPDATED_TOPIC";
        }

        /**
         * Nested two levels, so the full path is MqttUtils.Chat.Admin.MessageDeleted.INTENT.
         */
        public class Admin
        {
            public class MessageDeleted
            {
                public static final String INTENT = "MESSAGE_DELETED_INTENT";            //mqtt routable message intent
                public static final String ID = "MESSAGE_DELETED_ID";                //mqtt routable message id
                public static final String TOPIC = "MESSAGE_DELETED_TOPIC";
            }
        }
    }

    public class Connection
    {
        /**
         * LoggedOut has only an action and carries no extras.
         */
        public class LoggedOut
        {
            public static final String INTENT = "LOGGED_OUT_INTENT";            //mqtt routable message intent
        }
    }

    /******** BROADCAST PARAMETER CONSTANTS ********/

    public class Data
    {
        /**
         * Get returns its data as JSON; Create and Delete instead carry individual ids and tag
         * keys.
         */
        public class Get
        {
            public static final String INTENT = "GET_DATA_INTENT";                //intent
            public static final String JSON = "GET_DATA_JSON";        //json response
        }

        /**
         * Create carries the id, tag, last-edited value and user id as separate extras under these
         * keys.
         */
        public class Create
        {
            public static final String INTENT = "CREATE_DATA_INTENT";                //intent
            public static final String ID = "CREATE_DATA_ID";
            public static final String TAG_ID = "CREATE_DATA_TAG";
            public static final String LAST_EDITED = "CREATE_DATA_LAST_EDITED";
            public static final String USER_ID = "CREATE_DATA_USER_ID";
        }

        public class Delete
        {
            public static final String INTENT = "DELETE_DATA_INTENT";                //intent
            public static final String ID = "DELETE_DATA_ID";
            public static final String TAG = "DELETE_DATA_TAG";
        }
    }

    public class Site
    {
        /**
         * The values of GetAll and Get differ only by the plural S in SITES_ versus SITE_, so a
         * mistyped literal would route to the other group without any error.
         */
        public class GetAll
        {
            public static final String INTENT = "SITES_INTENT";                //intent
            public static final String JSON = "SITES_JSON";        //json response
        }

        public class Get
        {
            public static final String INTENT = "SITE_INTENT";                //intent
            public static final String JSON = "SITE_JSON";        //json response
        }

        /**
         * Create, Update and Delete each pair an action with an ID key, whose string values end in
         * _JSON.
         */
        public class Create
        {
            public static final String INTENT = "CREATE_SITE_INTENT";                //intent
            public static final String ID = "CREATE_SITE_JSON";        //json response
        }

        public class Update
        {
            public static final String INTENT = "UPDATE_SITE_INTENT";                //intent
            public static final String ID = "UPDATE_SITE_JSON";        //json response
        }

        public class Delete
        {
            public static final String INTENT = "DELETE_SITE_INTENT";                //intent
            public static final String ID = "DELETE_SITE_JSON";        //json response
        }
    }

    public class Form
    {
        /**
         * Each list query below pairs an action with a JSON key for the result, in the same
         * pattern as Site.GetAll.
         */
        public class MyForms
        {
            public static final String INTENT = "MY_FORMS_INTENT";                //intent
            public static final String JSON = "MY_FORMS_JSON";        //json response
        }

        public class AllForms
        {
            public static final String INTENT = "ALL_FORMS_INTENT";                //intent
            public static final String JSON = "ALL_FORMS_JSON";        //json response
        }

        public class AllFormRequests
        {
            public static final String INTENT = "ALL_FORM_REQUESTS_INTENT";                //intent
            public static final String JSON = "ALL_FORM_REQUESTS_JSON";        //json response
        }

        public class MyFormRequests
        {
            public static final String INTENT = "MY_FORM_REQUESTS_INTENT";                //intent
            public static final String JSON = "MY_FORM_REQUESTS_JSON";        //json response
        }

        /**
         * Create and Delete carry only the request id; Update also carries NEW_STATE for the state
         * the request moves to.
         */
        public class CreateFormRequest
        {

            public static final String INTENT = "CREATE_FORM_REQUEST_INTENT";
            public static final String ID = "CREATE_FORM_REQUEST_ID";
        }

        public class UpdateFormRequest
        {
            public static final String INTENT = "UPDATE_FORM_REQUEST_INTENT";
            public static final String ID = "UPDATE_FORM_REQUEST_ID";
            public static final String NEW_STATE = "UPDATE_FORM_REQUEST_NEW_STATE";
        }

        public class DeleteFormRequest
        {
            public static final String INTENT = "DELETE_FORM_REQUEST_INTENT";
            public static final String ID = "DELETE_FORM_REQUEST_ID";
        }
    }

    public class Pinboard
    {
        /**
         * Admin events for pinboards; Delete adds a TITLE key beside the topic, matching the
         * Group.Delete layout.
         */
        public class Admin
        {
            public class Create
            {
                public static final String INTENT = "PINBOARD_CREATED_INTENT";
                public static final String TOPIC = "PINBOARD_CREATED_TOPIC";
            }

            public class Delete
            {
                public static final String INTENT = "PINBOARD_DELETED_INTENT";
                public static final String TOPIC = "PINBOARD_DELETED_TOPIC";
                public static final String TITLE = "PINBOARD_DELETED_TITLE";
            }

            public class Update
            {
                public static final String INTENT = "PINBOARD_UPDATED_INTENT";
                public static final String TOPIC = "PINBOARD_UPDATED_TOPIC";
            }
        }

        /**
         * AllocateNotes carries the pinboard id together with a JSON payload.
         */
        public class AllocateNotes
        {
            public static final String INTENT = "ALLOCATE_NOTES_INTENT";
            public static final String PINBOARD_ID = "ALLOCATE_NOTES_PINBOARD_ID";
            public static final String JSON = "ALLOCATE_NOTES_JSON";
        }

        public class Mine
        {
            public static final String INTENT = "MY_PINBOARDS_INTENT";
            public static final String JSON = "MY_PINBOARDS_JSON";
        }

        /**
         * CreateNote carries more than the other note events: id, topic, a RESPONSE key and the
         * user id.
         */
        public class CreateNote
        {
            public static final String INTENT = "CREATE_NOTE_INTENT";
            public static final String ID = "CREATE_NOTE_ID";
            public static final String TOPIC = "CREATE_NOTE_TOPIC";
            public static final String RESPONSE = "CREATE_NOTE_RESPONSE";
            public static final String USER_ID = "CREATE_NOTE_USER_ID";
        }

        /**
         * UpdateNote carries an id and topic, while DeleteNote carries only an id.
         */
        public class UpdateNote
        {
            public static final String INTENT = "UPDATE_NOTE_INTENT";
            public static final String ID = "UPDATE_NOTE_ID";
            public static final String TOPIC = "UPDATE_NOTE_TOPIC";
        }

        public class DeleteNote
        {
            public static final String INTENT = "DELETE_NOTE_INTENT";
            public static final String ID = "DELETE_NOTE_ID";
        }
    }

    public class Misc
    {
        /**
         * NotificationDefault carries a TYPE key, while EnterPin is an action with no extras.
         */
        public class NotificationDefault
        {
            public static final String INTENT = "DEFAULT_NOTIFICATION_INTENT";
            public static final String TYPE = "DEFAULT_NOTIFICATION_TYPE";
        }

        public class EnterPin
        {
            public static final String INTENT = "ENTER_PIN_INTENT";
        }

        public class Connect
        {
            /**
             * Unlike every other entry this value is lowercase; it is a TYPE value rather than an
             * extra key, so its exact spelling must match whatever it is compared against.
             */
            public static final String TYPE = "u_connect";
        }

        public class GetToken
        {
        }
    }

    public class Group
    {
        /**
         * Create and Update pair an action with TOPIC, Delete adds TITLE, and Get uses the plural
         * TOPICS key for several topics at once.
         */
        public class Create
        {
            public static final String INTENT = "GROUP_CREATE_INTENT";
            public static final String TOPIC = "GROUP_CREATE_TOPIC";
        }

        public class Delete
        {
            public static final String INTENT = "GROUP_DELETE_INTENT";
            public static final String TOPIC = "GROUP_DELETE_TOPIC";
            public static final String TITLE = "GROUP_DELETE_TITLE";
        }

        public class Update
        {
            public static final String INTENT = "GROUP_UPDATE_INTENT";
            public static final String TOPIC = "GROUP_UPDATE_TOPIC";
        }

        public class Get
        {
            public static final String INTENT = "GROUP_GET_INTENT";
            public static final String TOPICS = "GROUP_GET_TOPICS";
        }

        /**
         * RemovedUser carries the topic, a message id, the removed USERS and a SELF key, so a
         * receiver can handle the case where the current user is among those removed.
         */
        public class RemovedUser
        {
            public static final String INTENT = "GROUP_REMOVED_USER_INTENT";
            public static final String TOPIC = "GROUP_REMOVED_USER_TOPIC";
            public static final String MSG_ID = "GROUP_REMOVED_USER_MSG_ID";
            public static final String USERS = "GROUP_REMOVED_USER_USERS";
            public static final String SELF = "GROUP_REMOVED_USER_SELF";
        }

        /**
         * PeerGroup mirrors the Group layout one level deeper, with every value prefixed
         * PEER_GROUP_ so that none equals a plain group key.
         */
        public class PeerGroup
        {
            public class Create
            {
                public static final String INTENT = "PEER_GROUP_CREATE_INTENT";
                public static final String TOPIC = "PEER_GROUP_CREATE_TOPIC";
            }

            public class Delete
            {
                public static final String INTENT = "PEER_GROUP_DELETE_INTENT";
                public static final String TOPIC = "PEER_GROUP_DELETE_TOPIC";
                public static final String TITLE = "PEER_GROUP_DELETE_TITLE";
            }

            public class Update
            {
                public static final String INTENT = "PEER_GROUP_UPDATE_INTENT";
                public static final String TOPIC = "PEER_GROUP_UPDATE_TOPIC";
            }

            public class Get
            {
                public static final String INTENT = "PEER_GROUP_GET_INTENT";
                public static final String TOPICS = "PEER_GROUP_GET_TOPICS";
            }
        }
    }

    public class News
    {
        /**
         * Admin news events carry a topic only.
         */
        public class Admin
        {
            public class Update
            {
                public static final String INTENT = "NEWS_UPDATED_INTENT";
                public static final String TOPIC = "NEWS_UPDATED_TOPIC";
            }

            public class Delete
            {
                public static final String INTENT = "NEWS_DELETED_INTENT";
                public static final String TOPIC = "NEWS_DELETED_TOPIC";
            }
        }

        public class Get
        {
            public static final String INTENT = "GET_NEWS_INTENT";
        }

        /**
         * Read and Like both report a COUNT for a topic; Like also carries SELF alongside the
         * count.
         */
        public class Read
        {
            public static final String INTENT = "NEWS_READ_INTENT";
            public static final String TOPIC = "NEWS_READ_TOPIC";
            public static final String COUNT = "NEWS_READ_COUNT";
        }

        public class Like
        {
            public static final String INTENT = "NEWS_LIKE_INTENT";
            public static final String TOPIC = "NEWS_LIKE_TOPIC";
            public static final String COUNT = "NEWS_LIKE_COUNT";
            public static final String SELF = "NEWS_LIKE_SELF";
        }

        /**
         * Query and Specific return their results as JSON under their own keys.
         */
        public class Query
        {
            public static final String INTENT = "QUERY_NEWS_INTENT";
            public static final String JSON = "QUERY_NEWS_JSON";
        }

        public class Specific
        {
            public static final String INTENT = "SPECIFIC_NEWS_INTENT";
            public static final String JSON = "SPECIFIC_NEWS_JSON";
        }

        /**
         * GetLikes uses a plural TOPICS key, so one request can cover several news topics.
         */
        public class GetLikes
        {
            public static final String INTENT = "NEWS_LIKES_INTENT";
            public static final String TOPICS = "NEWS_LIKES_TOPICS";
        }

        /**
         * Eavesdropper reports a COUNT alongside its topic key.
         */
        public class Eavesdropper
        {
            public static final String INTENT = "NEWS_EAVESDROPPER_INTENT";
            public static final String TOPIC = "NEWS_EAVESDROPPER_ID";
            public static final String COUNT = "NEWS_EAVESDROPPER_COUNT";
        }

        public class Published
        {
            public static final String INTENT = "NEWS_PUBLISHED_INTENT";
            public static final String TOPIC = "NEWS_PUBLISHED_TOPIC";
        }

        /**
         * Confirm carries a CONFIRMED key beside the topic.
         */
        public class Confirm
        {
            public static final String INTENT = "NEWS_CONFIRM_INTENT";
            public static final String TOPIC = "NEWS_CONFIRM_TOPIC";
            public static final String CONFIRMED = "NEWS_CONFIRM_CONFIRMED";
        }
        /**
         * MediaDownloaded is keyed by topic alone.
         */
        public class MediaDownloaded
        {
            public static final String INTENT = "NEWS_MEDIA_DOWNLOADED_INTENT";
            public static final String TOPIC = "NEWS_MEDIA_DOWNLOADED_TOPIC";
        }
    }

    /**
     * Opinion groups follow the News layout: admin delete, JSON results for queries, and count or
     * topic extras for live events.
     */
    public class Opinion
    {
        public class Admin
        {
            public class Delete
            {
                public static final String INTENT = "OPINION_DELETED_INTENT";
                public static final String TOPIC = "OPINION_DELETED_TOPIC";
            }
        }

        public class Mine
        {
            public static final String INTENT = "MY_OPINIONS_INTENT";
            public static final String JSON = "MY_OPINIONS_JSON";
        }

        /**
         * AlreadyVoted carries the chosen OPTION with the topic, so the earlier vote can be shown.
         */
        public class AlreadyVoted
        {
            public static final String INTENT = "OPINION_ALREADY_VOTED_INTENT";
            public static final String TOPIC = "OPINION_ALREADY_VOTED_TOPIC";
            public static final String OPTION = "OPINION_ALREADY_VOTED_OPTION";
        }

        /**
         * Vote carries the topic, a message id and a JSON payload under three separate keys.
         */
        public class Vote
        {
            public static final String INTENT = "OPINION_VOTE_INTENT";
            public static final String TOPIC = "OPINION_VOTE_TOPIC";
            public static final String MESSAGE_ID = "OPINION_VOTE_MESSAGE_ID";
            public static final String JSON = "OPINION_VOTE_JSON";
        }

        /**
         * Get, Results, Specific and Query each pair an action with a JSON key for their result.
         */
        public class Get
        {
            public static final String INTENT = "GET_OPINIONS";
            public static final String JSON = "GET_OPINIONS_JSON";
        }

        public class Results
        {
            public static final String INTENT = "OPINION_RESULTS_INTENT";
            public static final String JSON = "OPINION_RESULTS_JSON";
        }

        public class Specific
        {
            public static final String INTENT = "SPECIFIC_OPINIONS_INTENT";
            public static final String JSON = "SPECIFIC_OPINIONS_JSON";
        }

        public class Query
        {
            public static final String INTENT = "QUERY_OPINIONS_INTENT";
            public static final String JSON = "QUERY_OPINIONS_JSON";
        }

        /**
         * Eavesdropper reports a COUNT beside the topic key.
         */
        public class Eavesdropper
        {
            public static final String INTENT = "OPINION_EAVESDROPPER_INTENT";
            public static final String TOPIC = "OPINION_EAVESDROPPER_TOPIC";
            public static final String COUNT = "OPINION_EAVESDROPPER_COUNT";
        }

        /**
         * Published is keyed by topic alone.
         */
        public class Published
        {
            public static final String INTENT = "OPINION_PUBLISHED_INTENT";
            public static final String TOPIC = "OPINION_PUBLISHED_ID";
        }

    }

    public class User
    {
        /**
         * Most profile keys begin with PROFILE_, but STATE and CUSTOM_FIELDS carry no prefix and
         * TAGS and LAST_ACTIVE_TIMESTAMP begin with PUBLIC_PROFILE_; keep each value distinct from
         * every other extra placed in the same payload.
         */
        public class Profile
        {
            public static final String INTENT = "PROFILE_INTENT";
            public static final String ID = "PROFILE_ID";
            public static final String USERNAME = "PROFILE_USERNAME";
            public static final String STATE = "STATE";
            public static final String MAIL_ADDRESS = "PROFILE_MAIL";
            public static final String PHONE_NUMBER = "PROFILE_PHONE";
            public static final String DATE_OF_BIRTH = "PROFILE_DOB";
            public static final String SITE = "PROFILE_SITE";
            public static final String POSITION = "PROFILE_POSITION";
            public static final String DEPARTMENT = "PROFILE_DEPARTMENT";
            public static final String GENDER = "PROFILE_GENDER";
            public static final String CUSTOM_FIELDS = "CUSTOM_FIELDS";
            public static final String TAGS = "PUBLIC_PROFILE_TAGS";
            public static final String LAST_ACTIVE_TIMESTAMP = "PUBLIC_PROFILE_LAST_ACTIVE";
        }

        /**
         * GetUsers returns its users under the USERS key.
         */
        public class GetUsers
        {
            public static final String INTENT = "GET_USERS_INTENT";
            public static final String USERS = "GET_USERS_USERS";
        }

        public class Resubscribe
        {
        }

        /**
         * Marking these groups final only bars subclassing; the constants are read exactly like
         * those in the non-final groups.
         */
        public final class Admin
        {
            public final class Create
            {
                public static final String INTENT = "CREATE_USER_ADMIN_INTENT";
                public static final String ID = "CREATE_USER_ADMIN_ID";
            }

            public final class Update
            {
                public static final String INTENT = "UPDATEUSER_ADMIN_INTENT";
                public static final String ID = "UPDATE_USER_ADMIN_ID";
            }

            public final class Delete
            {
                public static final String INTENT = "DELETE_USER_ADMIN_INTENT";
                public static final String ID = "DELETE_USER_ADMIN_ID";
            }
        }

        public class ChangePassword
        {
        }

        public class ReportUser
        {
        }
    }

    public class Tag
    {
        public class GetAll
        {
        }

        public class RequestMine
        {
        }
    }

    public class Suggestion
    {
        /**
         * Token carries a CALLER_TYPE key so a receiver can tell which caller asked for the token.
         */
        public class Token
        {
            public static final String INTENT = "SUGGESTIONS_TOKEN_INTENT";
            public static final String CALLER_TYPE = "SUGGESTIONS_TOKEN_CALLER_TYPE";
        }
        /**
         * Create carries the new suggestion's id, while Get returns its result as JSON.
         */
        public class Create
        {
            public static final String INTENT = "CREATE_SUGGESTIONS_INTENT";
            public static final String ID = "CREATE_SUGGESTIONS_ID";
        }

        public class Get
        {
            public static final String INTENT = "GET_SUGGESTIONS_INTENT";
            public static final String JSON = "GET_SUGGESTIONS_JSON";
        }
    }

    /**
     * This group shares its simple name with java.io.File, so a source file that imports both must
     * qualify one of them.
     */
    public class File
    {
        //file download progress
        public class DownloadProgress
        {
            /**
             * Download progress carries id, topic, file type and progress under separate keys, so
             * a receiver can update the right download from one broadcast.
             */
            public final static String INTENT = "FILE_DOWNLOAD_PROGRESS_INTENT";
            public final static String ID = "FILE_DOWNLOAD_PROGRESS_ID";                            //file download ID
            public final static String TOPIC = "FILE_DOWNLOAD_PROGRESS_TOPIC";
            public final static String TYPE = "FILE_DOWNLOAD_PROGRESS_TYPE";                            //file type
            public final static String PROGRESS = "FILE_DOWNLOAD_PROGRESS_PROGRESS";
        }

        //file upload progress notification
        public class UploadProgress
        {
            /**
             * Upload progress carries the progress and the upload id under their own keys.
             */
            public final static String INTENT = "FILE_UPLOAD_PROGRESS_INTENT";
            public final static String PROGRESS = "FILE_UPLOAD_PROGRESS_PROGRESS";
            public final static String ID = "FILE_UPLOAD_PROGRESS_ID";                            //file upload ID
        }

        //upload error notification
        public class UploadError
        {
            /**
             * Upload errors carry the topic and sender id, the same pair as Upload below apart
             * from the id.
             */
            public final static String INTENT = "FILE_UPLOAD_ERROR_INTENT";
            public final static String TOPIC = "FILE_UPLOAD_ERROR_TOPIC";
            public final static String SENDER_ID = "FILE_UPLOAD_ERROR_SENDER_ID";
        }

        //file uploaded
        public class Upload
        {
            /**
             * A finished upload carries its id, topic and sender id.
             */
            public final static String INTENT = "FILE_UPLOADED_INTENT";
            public final static String ID = "FILE_UPLOADED_ID";
            public final static String TOPIC = "FILE_UPLOADED_TOPIC";
            public final static String SENDER_ID = "FILE_UPLOADED_SENDER_ID";
        }

        //file is stored
        public class Stored
        {
            /**
             * Stored and StoredError both pair a topic with a SRC key, with distinct action
             * strings that tell success from failure.
             */
            public final static String TOPIC = "FILE_STORED_TOPIC";
            public final static String SRC = "FILE_STORED_SRC";
            public final static String INTENT = "FILE_STORED_INTENT";
        }

        public class StoredError
        {
            public final static String TOPIC = "FILE_STORED_ERROR_TOPIC";
            public final static String SRC = "FILE_STORED_ERROR_SRC";
            public final static String INTENT = "FILE_STORED_ERROR_INTENT";
        }
    }

    /**
     * ordinal() and values() follow declaration order, so inserting a constant in the middle
     * shifts the ordinal of every constant after it.
     */
    public enum ConnectionStatus {
        INITIAL,                            // initial state
        CONNECTING,                            // attempting to connect
        CONNECTED,                            // connected
        NOTCONNECTED_WAITINGFORINTERNET,    // can't connect because the phone
        //     does not have Internet access
        NOTCONNECTED_USERDISCONNECT,        // user has explicitly disconnected
        NOTCONNECTED_DATADISABLED,            // can't connect because the user
        //      has disabled data access
        NOTCONNECTED_UNKNOWNREASON,         // failed to connect for some reason
        /**
         * Last in declaration order; adding new states after it leaves the ordinals of all earlier
         * constants unchanged.
         */
        NOTCONNECTED_WAITING_FOR_LOGIN

    }
}
