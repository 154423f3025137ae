/*
 * Defines the short string keys, message type codes and a few numeric constants that describe the
 * fields of map-shaped messages and stored objects. Nothing is computed and no state is kept:
 * every member is a public static final constant with a literal value, grouped by nested classes.
 * Messages holds the common keys plus, per feature area, one class per message kind, usually a
 * TYPE code and the keys that kind carries. The later sibling classes (Group, User, Tag,
 * CommMessage, News, Opinion, Form, Media and others) hold keys for the fields of the objects
 * themselves. Many keys in the two halves share values on purpose or by chance, so the comments
 * below point out where values line up.
 */
package team.uplink.app.mqtt.util;

/**
 * Used only as a namespace. The nested classes are inner classes, not static ones, but their
 * fields are reached through the class name alone, as in MessageUtils.Messages.Chat.Burp.TYPE,
 * because constant static fields need no enclosing instance. Each field here is a compile-time
 * constant, so Java copies its value into every class that reads it. Changing a value therefore
 * means recompiling those readers, or they keep the old value. A static member that is not a
 * constant may be rejected in an inner class at older language levels.
 */
public class MessageUtils {

    // message keywords
    public class Messages {
        /**
         * The value "ty" is shared by Suggestion.Create.TY, Tag.TYPE, CommMessage.TYPE, News.TYPE,
         * Suggestion.TYPE and Link.TYPE. In any single map, all of them name the same entry, so
         * writing two of them into one map keeps only the last value.
         */
        public static final String TYPE_KEY = "ty";

        /**
         * These common keys are single characters and differ from each other and from TYPE_KEY.
         * Other classes reuse some of the same letters with other meanings: for example ID here is
         * "d" while MessageWrapper.ID is "i". Always take a key from the class that matches the
         * map being read or written.
         */
        public static final String STATUS_CODE = "s";
        public static final String TOPIC = "p";
        public static final String ID = "d";
        public static final String TIMESTAMP = "t";
        public static final String USER_ID = "u";
        public static final String CLIENT_ID = "c";
        public static final String MESSAGE = "m";

        /**
         * A lone slash character, kept among the keys; no other constant in this document has this
         * value.
         */
        public static final String SLASH = "/";

        /**
         * The five message type codes have the same values as the TYPE fields of
         * CommMessage.TextMessage, ImageMessage, VideoMessage, DataMessage and AdminMessage. "i",
         * "v" and "f" also appear in Media.MediaType. Changing one side alone would make these
         * pairs disagree.
         */
        public static final String MESSAGE_TYPE_TEXT = "t";
        public static final String MESSAGE_TYPE_IMAGE = "i";
        public static final String MESSAGE_TYPE_VIDEO = "v";
        public static final String MESSAGE_TYPE_FILE = "f";
        public static final String MESSAGE_TYPE_ADMIN = "a";

        /**
         * A long literal whose value is beyond the int range, so the L suffix is required; without
         * it the literal would not compile.
         */
        public static final long DEFAULT_FUTURE_TIMESTAMP = 4102358400000000L;

        /**
         * Keys and type codes for media requests. SignedUrl uses type codes that start with "m_s"
         * or equal "m_p", and Rename uses codes that start with "m_r". No other TYPE constant in
         * this document begins with these prefixes.
         */
        public class Media {
            public class SignedUrl {
                public static final String ID = "i";
                public static final String NAME = "n";
                public static final String URL = "u";
                public static final String SRC = "s";
                public static final String TOPIC = "t";
                public static final String CONTENT_TYPE = "c";
                public static final String REQUEST_METHOD = "r";

                /**
                 * SignedUrl has four type codes while Rename has three; there is no Rename
                 * counterpart for PRIVATE_TYPE.
                 */
                public static final String PUBLIC_IMAGE_TYPE = "m_sp";
                public static final String USER_IMAGE_TYPE = "m_su";
                public static final String GROUP_IMAGE_TYPE = "m_sg";
                public static final String PRIVATE_TYPE = "m_p";
            }

            public class Rename {
                public static final String ID = "i";
                public static final String NAME = "n";

                public static final String PUBLIC_IMAGE_TYPE = "m_rp";
                public static final String USER_IMAGE_TYPE = "m_ru";
                public static final String GROUP_IMAGE_TYPE = "m_rg";
            }

            /**
             * Inside Messages.Media and the classes nested in it, the plain name Object resolves
             * to this class and not to java.lang.Object. Code added there that means the root
             * class must write java.lang.Object in full.
             */
            public class Object {
                public class BaseMedia {
                    /**
                     * These keys are one-letter values unique within BaseMedia. TYPE "t" here is a
                     * field key, not the "ty" type key.
                     */
                    public static final String HASH = "h";
                    public static final String TYPE = "t";
                    public static final String SOURCE = "s";
                    public static final String PREVIEW = "p";
                }
            }
        }
        /**
         * Each Misc class carries a TYPE code. Login and Connect use longer codes that still start
         * with "u_", the same prefix as the User message codes, and differ from all of them.
         */
        public class Misc {
            public class GetToken {
                public static final String TYPE = "l_t";
                public static final String TOKEN = "t";
            }

            public class Login {
                public static final String TYPE = "u_login";
            }

            public class Connect {
                public static final String TYPE = "u_connect";
            }

            public class BrokerSecret {
                public static final String TYPE = "b_s";
                public static final String KEY = "k";
            }

            /**
             * TOKEN "t" and DATA_MESSAGE_FLAG "m" are the only keys next to the TYPE code; they
             * match the letters of the common TIMESTAMP and MESSAGE keys but sit in separate maps
             * only if callers put them there.
             */
            public class FCMToken {
                public static final String TYPE = "m_t";
                public static final String TOKEN = "t";
                public static final String DATA_MESSAGE_FLAG = "m";
            }
        }

        /**
         * Get uses TAG "g", the same value as the top-level Data.TAG. Create and Delete instead
         * carry the tag under "x" and the item under "i". So a tag read back under a Get key will
         * not be found in a Create or Delete map.
         */
        public class Data {
            public class Get {
                public static final String TYPE = "f_g";
                public static final String TAG = "g";
                public static final String FILES = "f";
                public static final String USER = "t";
            }

            public class Create {
                public static final String TYPE = "f_c";
                public static final String DATA = "i";
                public static final String TAG = "x";
                public static final String CREATOR = "c";
            }

            public class Delete {
                public static final String TYPE = "f_d";
                public static final String DATA = "i";
                public static final String TAG = "x";
            }
        }

        /**
         * Create, Update, Get and Delete use TAG "g", and Create and Update use TITLE "t" and TEXT
         * "x". These match the top-level Site.TAG, TITLE and TEXT keys. GetAll.SITES and Get.SITE
         * are also "x", the same letter as TEXT.
         */
        public class Site {
            public class GetAll {
                public static final String TYPE = "rlb_s_a";
                public static final String TC_ID = "i";
                public static final String SITES = "x";
            }

            public class Get {
                public static final String TYPE = "rlb_s_g";
                public static final String TAG = "g";
                public static final String TC_ID = "i";
                public static final String SITE = "x";
            }

            public class Create {
                public static final String TYPE = "rlb_s_c";
                public static final String TAG = "g";
                public static final String TITLE = "t";
                public static final String TEXT = "x";
            }

            public class Update {
                public static final String TYPE = "rlb_s_u";
                public static final String TAG = "g";
                public static final String TITLE = "t";
                public static final String TEXT = "x";
            }

            public class Delete {
                public static final String TYPE = "rlb_s_d";
                public static final String TAG = "g";
            }
        }

        /**
         * Form message codes start with "ft_" for form templates and "fr_" for form requests.
         * AllRequests.TIMESTAMP is "c", not the common "t", and equals
         * Form.Request.LAST_CHANGE_BY.
         */
        public class Form {
            public class AllForms {
                public static final String TYPE = "ft_a";
                public static final String FORMS = "f";
            }

            public class MyForms {
                public static final String TYPE = "ft_g";
                public static final String FORMS = "f";
            }

            public class AllRequests {
                public static final String TYPE = "fr_a";
                public static final String FORM_ID = "i";
                public static final String REQUESTS = "r";
                public static final String STATE = "s";
                public static final String IS_SICK_REPORT = "x";
                public static final String TIMESTAMP = "c";
            }

            public class MyRequests {
                public static final String TYPE = "fr_m";
                public static final String REQUESTS = "r";
                public static final String IS_SICK_REPORT = "x";
            }

            /**
             * FORM_ID "i" and REQUEST_ID "r" equal Form.Request.FORM_ID and Form.Request.ID, so a
             * created request can carry the same keys as a stored request.
             */
            public class CreateRequest {
                public static final String TYPE = "fr_c";
                public static final String VALUES = "v";
                public static final String FORM_ID = "i";
                public static final String USER_ID = "u";
                public static final String REQUEST_ID = "r";
            }

            /**
             * ID "r" matches Form.Request.ID and DeleteRequest.ID. STATE "s" matches
             * Form.Request.STATE, while NEW_STATE uses "x", the same letter as
             * Form.Request.IS_SICK_REPORT.
             */
            public class UpdateRequest {
                public static final String TYPE = "fr_u";
                public static final String ID = "r";
                public static final String STATE = "s";
                public static final String EXPIRES = "e";
                public static final String NEW_STATE = "x";
                public static final String REASON = "y";
            }

            public class DeleteRequest {
                public static final String TYPE = "fr_d";
                public static final String ID = "r";
            }
        }

        /**
         * Get.TIMESTAMP "y" and Create/Update keys TITLE, TEXT, TOPIC, STATE and TAGS equal the
         * top-level Application keys. Get.TAGS is "t", not the "g" used by Create and Update, so
         * tags sent and tags returned use different keys.
         */
        public class Application {
            public class Get {
                public static final String TYPE = "a_r";
                public static final String TIMESTAMP = "y";
                public static final String APPLICATIONS = "a";
                public static final String STATE = "z";
                public static final String TAGS = "t";
                public static final String FILTERED = "f";
            }

            public class Create {
                public static final String TYPE = "a_c";
                public static final String TITLE = "t";
                public static final String TEXT = "x";
                public static final String TOPIC = "p";
                public static final String APPLICATION = "a";
                public static final String STATE = "z";
                public static final String TAGS = "g";
            }

            public class Update {
                public static final String TYPE = "a_u";
                public static final String TITLE = "t";
                public static final String TEXT = "x";
                public static final String TOPIC = "p";
                public static final String APPLICATION = "a";
                public static final String STATE = "z";
                public static final String TAGS = "g";
            }

            public class Delete {
                public static final String TYPE = "a_d";
                public static final String TOPIC = "p";
            }

            /**
             * CreateState.TEXT "t" and DeleteState.STATE "i" equal Application.State.TEXT and
             * Application.State.ID, so a state's text and id travel under the same letters as in
             * the stored state map.
             */
            public class CreateState {
                public static final String TYPE = "a_b";
                public static final String STATE = "z";
                public static final String TEXT = "t";
            }

            public class DeleteState {
                public static final String TYPE = "a_e";
                public static final String STATE = "i";
            }

            public class UpdateState {
                public static final String TYPE = "a_v";
                public static final String TOPIC = "p";
                public static final String STATE = "z";
            }

            public class GetStates {
                public static final String TYPE = "a_s";
                public static final String STATES = "z";
            }
        }

        /**
         * Every IV key in this group is "i". In Create, SUGGESTION_ID and IV are both "i", and TY
         * equals Messages.TYPE_KEY, so each pair names a single map entry.
         */
        public class Suggestion {
            public class SendMessage {
                public static final String TYPE = "s_m";
                public static final String TEXT = "x";
                public static final String TOKEN = "t";
                public static final String SUGGESTION_ID = "s";
                public static final String IV = "i";
            }

            public class GetMessages {
                public static final String TYPE = "s_x";
                public static final String TOKEN = "t";
                public static final String SUGGESTION_ID = "s";
                public static final String MESSAGES = "m";
                /**
                 * Holds "x", the same value as TEXT in SendMessage and Create.
                 */
                public static final String TIMESTMAP = "x";
                public static final String IV = "i";
            }

            public class Create {
                public static final String TYPE = "s_c";
                public static final String SUGGESTION_ID = "i";
                public static final String TEXT = "x";
                public static final String TOKEN = "t";
                public static final String IV = "i";
                public static final String TITLE = "z";
                public static final String TY = "ty";
            }

            public class Get {
                public static final String TYPE = "s_g";
                public static final String SUGGESTIONS = "s";
                public static final String TOKEN ="t";
                public static final String IV = "i";
            }

            /**
             * The four keys are distinct single letters; none of them is the TYPE code or the
             * common keys used alongside it.
             */
            public class GetToken {
                public static final String TYPE = "s_t";
                public static final String SUGGESTION_ID_HASH = "p";
                public static final String AUTH_HASH = "a";
                public static final String COMPANY = "c";
                public static final String SALT = "s";
            }
        }

        /**
         * Codes in this group start with "p_". CreateNote keys NOTE_ID, EXPIRATION_TIMESTAMP,
         * MESSAGE, USER_ID and PINBOARD_ID equal those of Pinboard.Note. PUBLISH_TIMESTAMP "t"
         * equals Pinboard.Note.TIMESTAMP.
         */
        public class Pinboard {

            public class Mine {
                public static final String TYPE = "p_g";
                public static final String PINBOARDS = "p";
            }

            public class AllocateNotes {
                public static final String TYPE = "p_a";
                public static final String PINBOARD_ID = "i";
                public static final String TIMESTAMP = "t";
                public static final String NOTES = "n";
            }

            public class CreateNote {
                public static final String TYPE = "p_n";

                public static final String PINBOARD_ID = "x";
                public static final String NOTE_ID = "i";
                public static final String PUBLISH_TIMESTAMP = "t";
                public static final String EXPIRATION_TIMESTAMP = "e";
                public static final String MESSAGE = "m";
                public static final String USER_ID = "u";
            }

            public class UpdateNote {
                public static final String TYPE = "p_v";

                public static final String NOTE_ID = "i";
                public static final String EXPIRATION_TIMESTAMP = "e";
                public static final String MESSAGE = "m";
                /**
                 * Equals Pinboard.Note.DONE_MARK and CommMessage.DONE_MARKS, both "q".
                 */
                public static final String DONE_MARK = "q";
            }

            public class DeleteNote {
                public static final String TYPE = "p_e";
                public static final String NOTE_ID = "i";
            }


            /**
             * Create and Update carry ID "i", TITLE "t" and TAGS "g", the same values as the
             * top-level Pinboard keys. Their type codes still start with "p_" like the non-admin
             * ones.
             */
            public class Admin {

                public class Create {
                    public static final String TYPE = "p_c";
                    public static final String ID = "i";
                    public static final String TITLE = "t";
                    public static final String TAGS = "g";
                }

                public class Delete {
                    public static final String TYPE = "p_d";
                    public static final String ID = "i";
                }

                public class Update {
                    public static final String TYPE = "p_u";
                    public static final String ID = "i";
                    public static final String TITLE = "t";
                    public static final String TAGS = "g";
                }
            }
        }

        /**
         * Most codes start with "o_"; Published uses "d_o", which shares its prefix with the
         * News.NewsType values. In Query, OFFSET and OPINIONS are both "o". In Vote, OPTION and
         * POLL_OPTIONS are both "o". Each pair therefore names one entry of a map.
         */
        public class Opinion {

            public class Query {
                public static final String TYPE = "o_q";
                public static final String QUERY = "q";
                public static final String OFFSET = "o";
                public static final String TIMESTAMP = "t";
                public static final String OPINIONS = "o";
            }

            public class Specific {
                public static final String TYPE = "o_t";
                public static final String OPINIONS = "o";
                public static final String TOPICS = "p";
            }

            public class Get {
                public static final String TYPE = "o_r";
                public static final String OPINIONS = "o";
                public static final String TIMESTAMP = "t";
                public static final String TAGS = "g";
                public static final String IS_ADMIN = "a";
            }

            public class Results {
                public static final String TYPE = "o_s";
                public static final String TOPICS = "p";
                public static final String RESULT = "r";
                public static final String POLL_OPTIONS = "o";
            }

            public class Published {
                public static final String TYPE = "d_o";
            }

            public class Vote {
                public static final String TYPE = "o_v";
                public static final String TOPIC = "p";
                public static final String OPTION = "o";
                public static final String POLL_OPTIONS = "o";
            }

            public class Mine {
                public static final String TYPE = "o_x";
                public static final String OPINIONS = "o";
                public static final String TIMESTAMP = "t";
            }

            public class AlreadyVoted {
                public static final String TYPE = "o_m";
                public static final String TOPIC = "p";
                public static final String OPTION = "v";
            }

            public class Eavesdropper {
                public static final String TYPE = "o_e";
                public static final String TOPIC = "p";
                public static final String COUNT = "c";
            }

            public class Admin {
                public class Delete {
                    public static final String TYPE = "o_d";
                    public static final String TOPIC = "p";
                }
            }
        }

        /**
         * Get.TIMESTAMP is "y", matching the top-level News.TIMESTAMP, while Query.TIMESTAMP is
         * "t". Like, Read and Eavesdropper all put their count under "c", which the top-level News
         * class uses for COMMENTS.
         */
        public class News {
            public class Query {
                public static final String TYPE = "n_q";
                public static final String QUERY = "q";
                public static final String OFFSET = "o";
                public static final String TIMESTAMP = "t";
                public static final String NEWS = "n";
                public static final String TAGS = "g";
            }

            public class Specific {
                public static final String TYPE = "n_s";
                public static final String NEWS = "n";
                public static final String TOPICS = "p";
            }

            public class Get {
                public static final String TYPE = "n_r";
                public static final String NEWS = "n";
                public static final String TIMESTAMP = "y";
                public static final String TAGS = "t";
                public static final String IS_ADMIN = "a";
            }

            public class GetLikes {
                public static final String TYPE = "n_k";
                public static final String TOPICS = "t";
            }

            public class Like {
                public static final String TYPE = "n_l";
                public static final String TOPIC = "p";
                public static final String LIKE = "l";
                public static final String COUNT = "c";
            }

            public class GetConfirmed {
                public static final String TYPE = "n_o";
                public static final String CONFIRMED_TOPICS = "p";
                public static final String CHECKOUT_TOPICS = "c";
            }

            public class Confirm {
                public static final String TYPE = "n_b";
                public static final String TOPIC = "p";
                public static final String CONFIRM = "c";
            }

            public class Read {
                public static final String TYPE = "n_x";
                public static final String TOPIC = "p";
                public static final String COUNT = "c";
            }

            public class Eavesdropper {
                public static final String TYPE = "n_e";
                public static final String TOPIC = "p";
                public static final String COUNT = "c";
            }

            /**
             * Delete and Update both carry the news topic under "p", the same as News.TOPIC.
             */
            public class Admin {
                public class Delete {
                    public static final String TYPE = "n_d";
                    public static final String TOPIC = "p";

                }

                public class Update {
                    public static final String TYPE = "n_u";
                    public static final String NEWS = "n";
                    public static final String TOPIC = "p";
                }
            }
        }

        /**
         * The only int in Chat. As a compile-time constant, its value 50 is copied into each class
         * that reads it.
         */
        public class Chat {
            public static final int CHUNK_SIZE = 50;
            public class Allocator {
                public static final String TYPE = "m_a";
                public static final String TOPIC = "p";
                public static final String MESSAGES = "m";
                public static final String IS_MESSAGES_SINCE = "x";
                public static final String TIMESTAMP = "t";
            }

            /**
             * Rebelch, Burp, Reburp and Belch share TIMESTAMP "t", CLIENT_ID "c" and TOPIC "p",
             * the same values as MessageWrapper. Burp adds REQUEST_TIMESTAMP "z" and Reburp adds
             * COUNT "d".
             */
            public class Rebelch {
                public static final String TYPE = "c_s";
                public static final String TOPIC = "p";
                public static final String CLIENT_ID = "c";
                public static final String MESSAGES = "m";
                public static final String TIMESTAMP = "t";
            }

            /**
             * PEER_GROUP_ID "j" equals Group.PeerGroup.ID, and TIMESTAMP here is "x", the letter
             * CommMessage uses for its send time.
             */
            public class MessagesAcrossPeer {
                public static final String TYPE = "m_c";
                public static final String TIMESTAMP = "x";
                public static final String PEER_GROUP_ID = "j";
                public static final String MESSAGES = "m";
            }

            public class Burp {
                public static final String TIMESTAMP = "t";
                public static final String CLIENT_ID = "c";
                public static final String TOPIC = "p";
                public static final String REQUEST_TIMESTAMP = "z";
                public static final String TYPE = "c_b";
            }

            public class Reburp {
                public static final String TIMESTAMP = "t";
                public static final String CLIENT_ID = "c";
                public static final String TOPIC = "p";
                public static final String TYPE = "c_r";
                public static final String COUNT = "d";
            }

            public class Belch {
                public static final String TIMESTAMP = "t";
                public static final String CLIENT_ID = "c";
                public static final String TOPIC = "p";
                public static final String TYPE = "c_c";
            }

            public class Typing {
                public static final String TYPE = "c_t";
                public static final String USER_ID = "u";
            }

            /**
             * The keys line up with CommMessage: TIMESTAMP "a" with UPDATE_TIMESTAMP, TEXT,
             * EMPHASIZE, REACTIONS with REACTIONS, FAVORIZE "y" with FAVORITES, and DONE_MARK "q"
             * with DONE_MARKS. REACTION and REACTIONS are both "r", so they share one map entry.
             */
            public class UpdateMessage {
                public static final String TYPE = "m_u";
                public static final String TIMESTAMP = "a";
                public static final String TEXT = "t";
                public static final String EMPHASIZE = "e";
                public static final String REACTIONS = "r";
                public static final String FAVORIZE = "y";
                public static final String REACTION = "r";
                public static final String REACTION_BOOL  = "s";
                public static final String DONE_MARK = "q";
            }

            public class DeleteMessage {
                public static final String TYPE = "m_g";
                public static final String MESSAGE_ID = "i";
            }

            public class ForwardMessage {
                public static final String TYPE = "m_f";
                public static final String MESSAGE_ID = "i";
                public static final String TOPIC_FROM = "f";
                public static final String TOPIC_TO = "p";
            }

            public class GetMessage {
                public static final String TYPE = "m_m";
                public static final String MESSAGE = "m";
                public static final String MESSAGE_ID = "i";
            }

            /**
             * TOPIC, USERS, MESSAGE and TEXT are four distinct letters. MESSAGE is "m" and TEXT is
             * "t", as in CommMessage.
             */
            public class Broadcast {
                public static final String TYPE = "m_bc";
                public static final String TOPIC = "p";
                public static final String USERS = "u";
                public static final String MESSAGE = "m";
                public static final String TEXT = "t";
            }

            /**
             * The two admin notices use "m_d" and "m_e", which differ from the other "m_" chat
             * codes.
             */
            public class Admin {
                public class MessageDeleted {
                    public static final String TYPE = "m_d";
                    public static final String TOPIC = "p";
                }

                public class MessagesDeleted {
                    public static final String TYPE = "m_e";
                    public static final String IDS = "i";
                }
            }
        }

        /**
         * Most Group message classes carry only a TYPE code. RemoveMe.MEMBER is "m", the same
         * value as the top-level Group.MEMBERS and Group.PeerGroup.ADMINS.
         */
        public class Group {
            public class RemoveMe {
                public static final String TYPE = "g_s";
                public static final String MEMBER = "m";
            }

            public class Get {
                public static final String TYPE = "g_g";
                public static final String GROUPS = "g";
            }

            public class Delete {
                public static final String TYPE = "g_e";
            }

            public class Create {
                public static final String TYPE = "g_b";
            }

            public class Update {
                public static final String TYPE = "g_v";
            }

            public class PeerGroup {
                public class Image {
                    public static final String TYPE = "r_q";
                    public static final String TOPIC = "p";
                }

                /**
                 * The final modifier stops this class from being subclassed. The codes inside
                 * start with "g_" and differ from every other Group code.
                 */
                public final class Admin {
                    public class Delete {
                        public static final String TYPE = "g_f";
                    }

                    public class Create {
                        public static final String TYPE = "g_p";
                    }

                    public class CreateAdmin {
                        public static final String TYPE = "g_o";
                    }

                    public class UpdateAdmin {
                        public static final String TYPE = "g_x";
                    }

                    public class Update {
                        public static final String TYPE = "g_w";
                    }
                }
            }

            /**
             * Declared with the same modifiers as the PeerGroup admin class; the order of final
             * and public makes no difference. Its codes differ from those of PeerGroup.Admin.
             */
            final public class Admin {
                public class Delete {
                    public static final String TYPE = "g_d";
                }

                public class Update {
                    public static final String TYPE = "g_u";
                }

                public class Create {
                    public static final String TYPE = "g_c";
                }
            }

            /**
             * Group.Image uses "r_g", User.Image uses "r_p" and PeerGroup.Image uses "r_q". Group
             * and user images carry their id under "u", while the peer group image uses TOPIC "p".
             */
            public class Image {
                public static final String TYPE = "r_g";
                public static final String ID = "u";
            }

            public class AdminPeerGroups {
                public static final String TYPE = "g_h";
            }
        }

        /**
         * These field keys equal the top-level User keys letter for letter, except that user id
         * and last-active appear as USER_ID and LAST_ACTIVE_TIMESTAMP there. The top-level class
         * also adds PASSWORD, SURNAME and FORENAME.
         */
        public class User {
            public static final String USER_ID = "i";

            public static final String ROLE = "r";
            public static final String DEPARTMENT = "d";
            public static final String DISPLAY_NAME = "n";
            public static final String TAGS = "t";
            public static final String SITE = "x";
            public static final String STATE = "y";
            public static final String POSITION = "p";
            public static final String PHONE_NUMBER = "h";
            public static final String MAIL_ADDRESS = "m";
            public static final String DATE_OF_BIRTH = "b";
            public static final String GENDER = "g";
            public static final String CUSTOM_FIELDS = "z";
            public static final String LAST_ACTIVE_TIMESTAMP = "a";

            public class Image {
                public static final String TYPE = "r_p";
                public static final String ID = "u";
            }

            public class Update {
                /**
                 * Holds "u_u", the same value as User.Admin.Update.TYPE. A switch on type strings
                 * cannot list both as separate case labels, because duplicate constant labels do
                 * not compile.
                 */
                public static final String TYPE = "u_u";
                public static final String STATE = "y";
            }

            public class Profile {
                public static final String TYPE = "u_x";
                public static final String DEPARTMENT = "d";
            }

            public class GetUsers {
                public static final String TYPE = "u_g";
                public static final String TAG = "t";
                public static final String USERS = "u";
            }

            /**
             * ID "i" equals Messages.User.USER_ID. OLD_PASSWORD and PASSWORD are "o" and "p".
             */
            public class ChangePassword {
                public static final String TYPE = "u_p";
                public static final String ID = "i";
                public static final String OLD_PASSWORD = "o";
                public static final String PASSWORD = "p";
            }

            public class ReportUser {
                public static final String TYPE = "u_r";
                public static final String USER_ID = "i";
                public static final String CRIME = "c";
                public static final String TOPIC = "p";
            }

            public class Resubscribe {
                public static final String TYPE = "u_z";
            }

            public class Admin {
                public class Update {
                    public static final String TYPE = "u_u";
                    public static final String USER_ID = "i";
                    public static final String USER = "u";
                    public static final String STATE = "y";
                }

                public class Delete {
                    public static final String TYPE = "u_d";
                    public static final String USER_ID = "i";
                    public static final String DELETE_ALL_MESSAGES = "a";


                }

                public class Create {
                    public static final String TYPE = "u_c";
                    public static final String USER = "u";
                }
            }

            /**
             * FEATURES, LINKS, TIME, SYSTEM, CUSTOM and TOPICS have the same values as
             * User.ConfigFlag. FLAG_KEY is "f", like FEATURES, so both name the same entry in one
             * map.
             */
            public class Config {
                public static final String TYPE = "u_o";

                public static final String KEY = "k";
                public static final String VALUE = "v";

                public static final String FEATURES = "f";
                public static final String LINKS = "l";
                public static final String TIME = "t";
                public static final String FLAG_KEY = "f";
                public static final String SYSTEM = "s";
                public static final String CUSTOM = "c";
                public static final String TOPICS = "p";
            }
        }

        /**
         * TAGS and the Admin Update/Create TAG keys are all "t". Admin Added and Removed,
         * RequestMine and GetAll carry only a type code.
         */
        public class Tag {
            public static final String TAGS = "t";

            public class Admin {
                public class Update {
                    public static final String TYPE = "t_u";
                    public static final String TAG = "t";
                }

                public class Create {
                    public static final String TYPE = "t_c";
                    public static final String TAG = "t";
                }

                public class Delete {
                    public static final String TYPE = "t_d";
                    public static final String TAG_ID = "i";
                }

                public class Added {
                    public static final String TYPE = "t_a";
                }

                public class Removed {
                    public static final String TYPE = "t_s";
                }
            }

            public class RequestMine {
                public static final String TYPE = "t_r";
            }

            public class GetAll {
                public static final String TYPE = "t_g";
            }

            public class Add {
                public static final String TYPE = "t_b";
                public static final String TAGS = "t";
            }

            public class Remove {
                public static final String TYPE = "t_t";
                public static final String TAGS = "t";
            }
        }

        /**
         * Unlike the string keys, these status codes are ints and are compared with ==. All eight
         * values are distinct.
         */
        public class StatusCode {

            public static final int OK = 42;
            public static final int INVALID_PARAMS = 44;
            public static final int UNKNOWN_ERROR = 65;
            public static final int NOT_EXISTING = 69;
            public static final int WRONG_FORMAT = 72;
            public static final int NOT_AVAILABLE = 88;
            public static final int FORBIDDEN = 403;
            public static final int TRANSACTION_FAIL = 1248;
        }
    }

    /**
     * Being private, this class can be named only from code inside MessageUtils. Its four values
     * rise from 0 to 3 in the order listed.
     */
    private class MessageStatus {
        //TODO implement statuses
        public static final int SIGNED = 0;
        public static final int SEALED = 1; // Upload complete successfully
        public static final int DELIVERED = 2; // Server confirmed the message was sent
        public static final int READ = 3; // Recipient confirmed that the message is read
    }

    //************Group********************

    public class Group {
        /**
         * TYPE here is the field key "x", not the "ty" type key. MEMBERS "m" is also the value of
         * PeerGroup.ADMINS below and of Messages.Group.RemoveMe.MEMBER.
         */
        public static final String IMAGE = "i";
        public static final String DOWNLOADABLE = "d";
        public static final String MEMBERS = "m";
        public static final String OWNER = "o";
        public static final String FIXED_MEMBERS = "f";
        public static final String TYPE = "x";
        public static final String LATEST_MESSAGE = "l";
        public static final String TAG_DOMAIN = "g";
        public static final String USER_DOMAIN = "h";
        public static final String TAG = "z";
        public static final String TITLE = "t";
        public static final String CUSTOM_FIELDS = "c";
        public static final String TOPIC = "p";



        /**
         * ID "j" matches Messages.Chat.MessagesAcrossPeer.PEER_GROUP_ID. ADMINS shares "m" with
         * the enclosing Group.MEMBERS.
         */
        public class PeerGroup {
            public static final String ID = "j";
            public static final String ADMINS = "m";
        }
    }

    //************End**Group********************

    //************User-formatter********************
    public class User {
        /**
         * POSITION and PASSWORD are both "p", so in one map they name the same entry. The other
         * keys equal Messages.User letter for letter.
         */
        public static final String ID = "i";
        public static final String ROLE = "r";
        public static final String DEPARTMENT = "d";
        public static final String DISPLAY_NAME = "n";
        public static final String TAGS = "t";
        public static final String SITE = "x";
        public static final String STATE = "y";
        public static final String POSITION = "p";
        public static final String PHONE_NUMBER = "h";
        public static final String MAIL_ADDRESS = "m";
        public static final String DATE_OF_BIRTH = "b";
        public static final String GENDER = "g";
        public static final String CUSTOM_FIELDS = "z";
        public static final String LAST_ACTIVE = "a";
        public static final String PASSWORD = "p";
        public static final String SURNAME = "s";
        public static final String FORENAME = "f";

        // map keys for the config
        public class ConfigFlag {
            /**
             * These six values equal the matching keys in Messages.User.Config.
             */
            public static final String FEATURES = "f";
            public static final String LINKS = "l";
            public static final String TOPICS = "p";
            public static final String SYSTEM = "s";
            public static final String CUSTOM = "c";
            public static final String TIME = "t";
        }

    }

    //************End-user-formatter********************

    //************Tag********************
    public class Tag {
        /**
         * TYPE uses "ty", the same as Messages.TYPE_KEY. The TagType letters below are distinct
         * single letters.
         */
        public static final String TAG_ID = "i";
        public static final String TAG_NAME = "t";
        public static final String TYPE = "ty";
        public static final String PARENT = "p";

        public class TagType {
            public static final String SELECTABLE = "s";
            public static final String HIDDEN = "h";
            public static final String INVISIBLE = "i";
            public static final String SYSTEM = "x";
            public static final String DEFAULT = "d";
        }
    }

    //************End-Tag********************

    //************Message-WrapperList********************
    public class MessageWrapper {
        /**
         * TIMESTAMP, CLIENT_ID and TOPIC match the chat Burp, Reburp, Belch and Rebelch keys.
         * DISPLAY_NAME "b" equals Pinboard.Note.DISPLAY_NAME.
         */
        public static final String ID = "i";
        public static final String USER_ID = "u";
        public static final String DISPLAY_NAME = "b";
        public static final String CLIENT_ID = "c";
        public static final String TIMESTAMP = "t";
        public static final String TOPIC = "p";
        public static final String MESSAGE = "m";

    }

    //************End-MessageWrapperList********************

    //************Chat history entry********************
    //TODO add iv here

    public class CommMessage {

        /**
         * TEXT is "t", the same letter as TextMessage.TYPE, but it is a key while that is a value
         * stored under the "ty" TYPE key.
         */
        public static final String TEXT = "t";
        public static final String TYPE = "ty";
        public static final String TIMESTAMP = "x"; //Sending time of Message
        public static final String FORWARDED = "f"; // Map with Forwarded Message
        public static final String EMPHASIZE = "e"; // Emphasize Message Text
        public static final String REACTIONS  = "r"; // Add Reactions to Messages
        public static final String QUOTED = "z"; // Quoted Message Id
        public static final String FAVORITES = "y"; // Favorite a Message
        public static final String SENDER_ID = "s"; // The User ID of the sender
        public static final String UPDATE_TIMESTAMP = "a"; // Last update Time of a Message
        public static final String DONE_MARKS = "q"; // @-Mark Message for certain users

        /**
         * The TYPE values of TextMessage, ImageMessage, VideoMessage, DataMessage and AdminMessage
         * equal Messages.MESSAGE_TYPE_TEXT, IMAGE, VIDEO, FILE and ADMIN. MediaMessage has no TYPE
         * and only shares MEDIA "m" with the image and video classes.
         */
        public class TextMessage {
            public static final String TYPE = "t";
        }

        public class MediaMessage {
            public static final String MEDIA = "m";
        }

        public class ImageMessage {
            public static final String TYPE = "i";
            public static final String MEDIA = "m";
        }

        public class VideoMessage {
            public static final String TYPE = "v";
            public static final String MEDIA = "m";
        }

        //TODO implement forwarded message

        public class DataMessage {
            /**
             * DATA is "m", the same key that the image and video messages use for MEDIA.
             */
            public static final String TYPE = "f";
            public static final String DATA = "m";
        }

        /**
         * ADMIN_MESSAGE_TYPE "y" equals the enclosing FAVORITES key. The three AdminMessageType
         * values start with "g_" and match Group message codes in form only; none equals any of
         * them.
         */
        public class AdminMessage {
            public static final String TYPE = "a";
            public static final String ADMIN_MESSAGE_TYPE = "y";
            public static final String OBJECT_ID = "o";

            public class AdminMessageType {
                public static final String GROUP_TITLE_CHANGE = "g_t";
                public static final String GROUP_USER_ADD = "g_a";
                public static final String GROUP_USER_REMOVE = "g_r";
            }
        }

        /**
         * The three reaction values are distinct single letters.
         */
        public class Reaction {
            public static final String THUMB = "t";
            public static final String LOVE = "l";
            public static final String CHECK = "c";
        }

        /**
         * USER_ID "u" and TIMESTAMP "t" reuse the letters of the common USER_ID and TIMESTAMP
         * keys.
         */
        public class DoneMark {
            public static final String USER_ID = "u";
            public static final String TIMESTAMP = "t";
        }
    }

    //************End-chat history entry********************


    public class Event {

        /**
         * The six event keys are distinct single letters. PollEvent adds OPINION "z", which
         * differs from all of them.
         */
        public static final String EVENT_TYPE = "e";
        public static final String ID = "i";
        public static final String TIME = "t";
        public static final String OWNER = "o";
        public static final String TEXT = "x";
        public static final String GAME_ID = "g";

        public class PollEvent {
            public static final String OPINION = "z";
        }
    }

    //************News********************

    public class News {

        /**
         * All keys in News are distinct. OPINIONS "op" and CONFIRMATION_STATE "cs" are the only
         * two-letter ones apart from TYPE "ty".
         */
        public static final String TOPIC = "p";
        public static final String TITLE = "t";
        public static final String TEXT = "x";
        public static final String ATTACHMENTS = "f";
        public static final String OPINIONS = "op"; // optional stored opinions
        public static final String TAGS = "g";
        public static final String TIMESTAMP = "y";
        public static final String READ = "r"; // number of people who have read this news
        public static final String LIKES = "l"; // number of people who have liked this news
        public static final String CREATOR = "s";
        public static final String CREATOR_NAME = "d";
        public static final String BOARD_ACTIVE = "b";
        public static final String STICKY = "k";
        public static final String TYPE = "ty";
        public static final String DOMAIN = "n";
        public static final String MEDIA = "m";
        public static final String IS_PUSH = "u";
        public static final String COMMENTS = "c";
        public static final String CONFIRMATION_TYPE = "o";
        public static final String CONFIRMATION_STATE = "cs";

        /**
         * ConfirmationType values are "n", "r" and "c"; CONFIRMATION_TYPE "o" is a separate key.
         */
        public class ConfirmationType {
            public static final String NONE = "n";
            public static final String REGISTER = "r";
            public static final String CONFIRMATION = "c";
        }

        public class NewsType {
            /**
             * These three values share the "d_n" start; Messages.Opinion.Published.TYPE "d_o"
             * differs from all of them.
             */
            public static final String NEWS = "d_n";
            public static final String PDF = "d_np";
            public static final String LINK = "d_nl";
        }

    }

    //************End-news********************

    //************TagCollection********************

    public class Site {
        /**
         * TAG, TITLE and TEXT match the Messages.Site request keys. LINK_ID "i" equals
         * Messages.Site.GetAll.TC_ID and Get.TC_ID.
         */
        public static final String TAG = "g";
        public static final String TITLE = "t";
        public static final String TEXT = "x";
        public static final String LINK_ID = "i";
    }

    //************End-TagCollection********************

    //************Opinion********************

    public class Opinion {

        /**
         * DOMAIN and POLL_OPTIONS are both "o", so they name the same entry in one map. PollOption
         * keys are distinct within that class.
         */
        public static final String TITLE = "t";
        public static final String TEXT = "x";
        public static final String VOTE = "v";
        public static final String MEDIA = "m";
        public static final String TAGS = "g";
        public static final String BOARD_ACTIVE = "b";
        public static final String CREATOR = "n";
        public static final String CREATOR_NAME = "d";
        public static final String DOMAIN = "o";
        public static final String POLL_OPTIONS = "o";
        public static final String POLL_TYPE = "q";
        public static final String TOPIC = "p";
        public static final String IS_PUSH = "u";
        public static final String PUBLISH_TIMESTAMP = "y";
        public static final String EXPIRATION_TIMESTAMP = "e";
        public static final String COMMENT_COUNT = "c";
        public static final String ANONYMOUS = "a";

        public class PollOption {
            public static final String TEXT = "t";
            public static final String VOTE = "v";
            public static final String ID = "i";
        }
    }

    //************End-Opinion********************

    public class Link {
        /**
         * TYPE "ty" equals Messages.TYPE_KEY. The six Type values below are distinct single
         * letters.
         */
        public static final String PARAM = "p";
        public static final String TAGS = "g";
        public static final String TYPE = "ty";
        public static final String ID = "i";
        public static final String TITLE = "t";

        public class Type {
            public static final String NEWS = "n";
            public static final String PINBOARD = "p";
            public static final String CHAT = "c";
            public static final String DATA = "d";
            public static final String TAG_COLLECTION = "t";
            public static final String NEWS_CATEGORY = "x";
        }
    }

    //************Application********************

    public class Application {
        /**
         * TITLE, TEXT, TOPIC, STATE and TAGS equal Messages.Application.Create keys. DOMAIN "a"
         * equals Create.APPLICATION.
         */
        public static final String TITLE = "t";
        public static final String TEXT = "x";
        public static final String TOPIC = "p";
        public static final String DOMAIN = "a";
        public static final String CREATOR = "s";
        public static final String STATE = "z";
        public static final String TAGS = "g";
        public static final String TIMESTAMP = "y";
        public static final String CREATOR_NAME = "d";

        public class State {
            public static final String TEXT = "t";
            public static final String ID = "i";
        }
    }

    //************End-Application********************

    //************Suggestion********************

    public class Suggestion {
        /**
         * TYPE "ty" equals Messages.TYPE_KEY. The three State values are distinct letters.
         */
        public static final String TITLE = "t";
        public static final String TEXT = "x";
        public static final String TOPIC = "p";
        public static final String DOMAIN = "s";
        public static final String TIMESTAMP = "y";
        public static final String STATE = "z";
        public static final String TYPE = "ty";

        public class State {
            public static final String OPEN = "o";
            public static final String PENDING = "p";
            public static final String CLOSED = "c";
        }
    }

    //************End-Suggestion********************

    //************Pinboard********************
    public class Pinboard {
        public static final String ID = "i";
        public static final String TAGS = "g"; // should only include valid device tags
        public static final String TITLE = "t";

        public class Note {
            public static final String ID = "i";
            public static final String USER_ID = "u";
            public static final String DISPLAY_NAME = "b";
            public static final String TIMESTAMP = "t";
            public static final String EXPIRATION_TIMESTAMP = "e";
            public static final String MESSAGE = "m";
            public static final String DONE_MARK = "q";
            public static final String PINBOARD_ID = "x";
        }
    }
    //************End-pinboard********************

    //************Form********************

    public class Form {

        /**
         * ID "i" and VALUES "v" equal Request.FORM_ID and Request.VALUES. TITLE "t" equals
         * Request.LAST_CHANGE_TIMESTAMP, but the two keys live in different maps only if callers
         * keep them apart.
         */
        public static final String ID = "i";
        public static final String  TITLE = "t";
        public static final String VALUES = "v";
        public static final String TAG = "g";
        public static final String FORMAT = "f";
        public static final String PEER_GROUP = "p";
        public static final String INFO = "x";

        /**
         * ID "r", FORM_ID "i", STATE "s" and IS_SICK_REPORT "x" match the keys in
         * Messages.Form.CreateRequest, UpdateRequest and AllRequests. DISCHARGE_DATE is the only
         * full word among these keys.
         */
        public class Request {
            public static final String ID = "r";
            public static final String LAST_CHANGE_BY = "c";
            public static final String LAST_CHANGE_TIMESTAMP = "t";
            public static final String FORM_ID = "i";
            public static final String REQUESTER = "q";
            public static final String DISCHARGE_DATE = "discharge_date"; // do not change this !
            public static final String VALUES = "v";
            public static final String STATE = "s";
            public static final String IS_SICK_REPORT = "x";
        }

        /**
         * DEPENDENCY_OPTION, IS_DEPENDENT and MULTI_OPTIONS use two letters; the rest use one.
         * MULTIPLE is the key "m", while Type.MULTIPLE is the value "x".
         */
        public class Value {
            public static final String NAME = "n";
            public static final String TYPE = "t";
            public static final String REQUIRED = "r";
            public static final String MULTIPLE = "m";
            public static final String MULTIPLE_VALUES = "v";
            public static final String DEPENDENTS = "d";
            public static final String DEPENDENCY_OPTION = "do";
            public static final String IS_DEPENDENT = "id";
            public static final String MULTI_OPTIONS = "mo";
            public static final String POSITION = "p";

            /**
             * The seven type values are distinct single letters.
             */
            public class Type {
                public static final String DATE = "d";
                public static final String TIME = "t";
                public static final String STRING = "s";
                public static final String BOOLEAN = "b";
                public static final String INTEGER = "i";
                public static final String MULTIPLE = "x";
                public static final String MULTI_OPTION = "m";
            }
        }
    }
    //************End-Form********************

    //************Data********************

    public class Data {

        /**
         * TAG "g" equals Messages.Data.Get.TAG, while the Create and Delete messages use "x" for
         * the tag.
         */
        public static final String ID = "i";
        public static final String LAST_EDITED = "t";
        public static final String TAG = "g";

    }

    //************End-Data********************

    //************Media********************

    public class Media {

        public class RequestMethod {
            /**
             * These are digit strings, not ints, so they must be compared with equals, not with
             * numeric operators.
             */
            public static final String GET = "0";
            public static final String PUT = "1";
            public static final String DELETE = "2";
        }

        public class MediaType {
            /**
             * These values equal Messages.MESSAGE_TYPE_IMAGE, VIDEO and FILE and the matching
             * CommMessage TYPE values.
             */
            public static final String IMAGE = "i";
            public static final String VIDEO = "v";
            public static final String FILE = "f";
        }
    }

    //************End-Media********************



}
