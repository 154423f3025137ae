/*
 * Keeps the app's local SQLite copy of users and their types, groups and memberships, peer-group
 * details, opinions with their poll options and votes, pinboards and custom links, and turns
 * stored rows back into model objects. Each insert compiles one of the INSERT OR REPLACE
 * statements that createInsert builds at class load, binds values by position inside a
 * transaction, and commits only if every row executes. Each read builds SQL text, runs rawQuery,
 * maps cursor rows to objects, and then runs follow-up queries for members, tags, poll options or
 * votes once the cursor is closed. One instance, reached through getInstance, holds the
 * DatabaseHelper, and most methods synchronize on it, so nested calls such as getGroups into
 * getUsersFromGroup re-enter a lock their caller already holds. Work on tags, messages, news,
 * applications and data timestamps is handed to the static DbTagsManager, DbChatsManager,
 * DbNewsManager, DbApplicationsManager and DbDataManager helpers.
 */
package team.uplink.app.model.manager.db;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.CustomLink;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.CustomLinkType;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.enums.TagType;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.objects.enums.UserType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.GroupIf;
import team.uplink.app.mqtt.objects.MultipleChoiceOpinionIf;
import team.uplink.app.mqtt.objects.OpinionIf;
import team.uplink.app.mqtt.objects.PeerGroupIf;
import team.uplink.app.mqtt.objects.PinboardIf;
import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;

/**
 * Table and column names come from the nested table classes below. The exceptions are tags,
 * tags_matching and comm_msg and their columns, which appear as string literals in the SQL text
 * and must keep matching the names those tables really use.
 */
public class DbManager {

    /**
     * The one shared instance. getInstance creates it on the first call and returns the same
     * object on every later call, so all callers work through the same DatabaseHelper and
     * synchronize on the same object.
     */
    private static DbManager mDbManager;
    /**
     * Opens the database. Every insert asks it for getWritableDatabase to compile its statement.
     * Reads and deletes use getDb.
     */
    private final DatabaseHelper mDbHelper;

    /**
     * Private, so getInstance is the only place that creates the object. The helper is fetched
     * once here and kept for the life of the process.
     */
    private DbManager() {
        mDbHelper = DatabaseHelper.getInstance();
    }

    /**
     * Returns the cached instance and builds it on the first call. The null check and the
     * assignment are plain field access with no lock of their own.
     */
    public static DbManager getInstance() {
        if (mDbManager == null) {
            mDbManager = new DbManager();
        }
        return mDbManager;
    }

    /**
     * Builds a parameterised upsert whose bind positions follow the order of the columns array,
     * not the order in the table definition. For table votes with columns votes_topic and
     * votes_option the result is INSERT OR REPLACE INTO votes (votes_topic ,votes_option) VALUES(
     * ? , ?). Because of OR REPLACE, a row with an existing primary key is deleted and written
     * again in full, so any position the caller leaves unbound is stored as NULL and the earlier
     * value is lost.
     */
    static String createInsert(String tableName, String[] columns) {
        // Rejects a null table, a null column array and an empty array. With no columns there
        // would be nothing for the trimming steps below to remove. The exception carries no
        // message.
        if (tableName == null || columns == null || columns.length == 0) {
            throw new IllegalArgumentException();
        }

        StringBuilder s = new StringBuilder();
        s.append("INSERT OR REPLACE INTO ");
        s.append(tableName);
        s.append(" (");

        for (String column :
                columns) {
            s.append(column);
            s.append(" ,");
        }

        // Each column name was followed by a space and a comma, so the last two characters are
        // removed before the column list is closed.
        int length = s.length();
        s.delete(length - 2, length);
        s.append(") VALUES( ");

        // Appends one placeholder for each column, which keeps the number of question marks equal
        // to the number of names. The loop only counts.
        for (String column :
                columns) {
            s.append(" ? ,");
        }

        // Removes the space and comma left after the last placeholder, the same way as for the
        // column list.
        length = s.length();
        s.delete(length - 2, length);
        s.append(')');

        return s.toString();
    }

    /**
     * Turns any value into a quoted SQL string literal. Android's DatabaseUtils.sqlEscapeString
     * puts single quotes around the text and doubles any single quote inside it, so O'Brien
     * becomes 'O''Brien'. String.valueOf turns a null argument into the text null, which is then
     * quoted like any other word instead of becoming SQL NULL.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Clears the data tables through deleteAllDataTables, then clears the group last-visited and
     * message tables. Only rows are removed; the tables and their schemas stay, so later inserts
     * need no re-creation.
     */
    public synchronized void deleteAllTables() {
        deleteAllDataTables();
        deleteGroupLastVisitedTable();
        DbChatsManager.deleteMessagesTables();
    }

    /**
     * Empties each data table. The tag, message, news, application and data-timestamp tables are
     * handed to their static managers; the user, type, group, membership, peer-detail, opinion,
     * poll-option, vote, pinboard and custom-link tables are cleared here. SQLiteDatabase.delete
     * with a null where clause removes every row but keeps the table. The calls are not wrapped in
     * a transaction, so an exception partway through leaves the earlier tables already empty.
     */
    public synchronized void deleteAllDataTables() {
        DbTagsManager.deleteTagsTable();
        DbTagsManager.deleteTagMatchingTable();
        DbTagsManager.deleteMyTagsTable();
        deleteUsersTable();
        deleteUsersTypeTable();
        deleteGroupsTable();
        deletePeerGroupDetailsTable();
        deleteGroupLastVisitedTable();
        deleteGroupUserAssocTable();
        DbChatsManager.deleteMessagesTables();
        DbChatsManager.deleteMessageTokenTable();
        DbNewsManager.deleteNewsTable();
        deleteOpinionsTable();
        deletePollOptionsTable();
        deleteVotesTable();
        deletePinboardsTable();
        DbChatsManager.deleteBurpOffersTable();
        DbChatsManager.deleteDeletedMessageIdsTable();
        DbApplicationsManager.deleteApplicationsTable();
        DbApplicationsManager.deleteApplicationStatesTable();
        DbDataManager.deleteDataLastUpdatedTable();
        deleteCustomLinksTable();
    }

    // Users

    public static final class UsersTable {
        /**
         * The user_ prefix keeps these names apart from the userstype, tags and group columns when
         * the queries join those tables. That is what lets getColumnIndex find each value by name
         * in one joined row.
         */
        public static final String TABLE_NAME = "users";
        public static final String ID = "user_id";
        public static final String DISPLAY_NAME = "user_display_name";
        public static final String POSITION = "user_position";
        public static final String DEPARTMENT = "user_department";
        public static final String SITE = "user_site";
        public static final String IMG_TIMESTAMP = "user_img_timestamp";
        public static final String ROLE = "user_role";
        public static final String FORENAME = "user_forename";
        public static final String SURNAME = "user_surname";
        public static final String CUSTOM_FIELDS = "user_custom_fields";
        public static final String STATE = "user_state";
        public static final String PHONE = "user_phone";
        public static final String MAIL = "user_mail";

        /**
         * The user id is the primary key, so a second insert with the same id replaces the whole
         * row. Department and site hold tag ids, which the read queries join against the tags
         * table under the aliases d and s.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        ID + " text primary key, " +
                        DISPLAY_NAME + " text, " +
                        POSITION + " text, " +
                        DEPARTMENT + " integer, " +
                        SITE + " integer, " +
                        IMG_TIMESTAMP + " integer, " +
                        ROLE + " integer, " +
                        FORENAME + " text, " +
                        SURNAME + " text, " +
                        CUSTOM_FIELDS + " text, " +
                        STATE + " integer, " +
                        PHONE + " text, " +
                        MAIL + " text);";
    }

    /**
     * Bind positions used by every user writer: 1 id, 2 display name, 3 position, 4 department, 5
     * site, 6 image timestamp, 7 role, 8 forename, 9 surname, 10 custom fields, 11 state, 12
     * phone, 13 mail.
     */
    static final String INSERT_USERS_QUERY = createInsert(UsersTable.TABLE_NAME,
            new String[]{UsersTable.ID, UsersTable.DISPLAY_NAME, UsersTable.POSITION, UsersTable.DEPARTMENT,
                    UsersTable.SITE, UsersTable.IMG_TIMESTAMP, UsersTable.ROLE,
                    UsersTable.FORENAME, UsersTable.SURNAME, UsersTable.CUSTOM_FIELDS, UsersTable.STATE, UsersTable.PHONE, UsersTable.MAIL});

    // Users Type

    public static final class UsersTypeTable {
        public static final String TABLE_NAME = "userstype";
        public static final String USER_ID = "userstype_id";
        public static final String USER_TYPE = "userstype_type";

        /**
         * The key is type plus user id, so one user may hold several type rows. The user queries
         * left-join this table, and each extra type row gives that user one more result row.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        USER_ID + " text not null, " +
                        USER_TYPE + " integer not null, " +
                        "PRIMARY KEY (" + USER_TYPE + "," + USER_ID + "));";
    }

    /**
     * Bind positions: 1 user id, 2 type value.
     */
    private static final String INSERT_USERS_TYPE_QUERY = createInsert(UsersTypeTable.TABLE_NAME,
            new String[]{UsersTypeTable.USER_ID, UsersTypeTable.USER_TYPE});

    // Groups Users Association

    public static final class GroupsUsersTable {
        public static final String TABLE_NAME = "gu_matching";
        public static final String GROUP_TOPIC = "gu_group_topic";
        public static final String USER_ID = "gu_user_id";

        /**
         * Links a group topic to a member id. The composite key turns a repeated insert of the
         * same pair into a replacement rather than a duplicate, so the membership writers can be
         * run again over the same lists.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        GROUP_TOPIC + " text not null, " +
                        USER_ID + " text not null, " +
                        "PRIMARY KEY (" + USER_ID + "," + GROUP_TOPIC + "));";
    }

    /**
     * Bind positions: 1 group topic, 2 user id. For peer groups the topic column holds the peer
     * group id, because getPeerGroups and getAdminPeerGroup read members back under that id.
     */
    static final String INSERT_GROUPS_USERS_QUERY = createInsert(GroupsUsersTable.TABLE_NAME,
            new String[]{GroupsUsersTable.GROUP_TOPIC, GroupsUsersTable.USER_ID});

    // Groups

    public static final class GroupsTable {
        public static final String TABLE_NAME = "groups";
        public static final String TOPIC = "group_topic";
        public static final String TITLE = "group_title";
        public static final String OWNER_NAME = "group_owner";
        public static final String LAST_MESSAGE_TIMESTAMP = "group_lm_timestamp";
        public static final String LAST_MESSAGE = "group_last_message";
        public static final String LAST_MESSAGE_USERNAME = "group_last_message_username";
        public static final String MESSAGE_COUNT = "group_msg_count";
        public static final String GROUP_TYPE = "group_type";
        public static final String TAG = "group_tag";
        public static final String IMG_TIMESTAMP = "group_img_timestamp";
        public static final String PEER_GROUP_ID = "group_pg_id";
        public static final String FIXED_MEMBERS = "group_fixed_members";
        public static final String MUTED = "group_muted";
        public static final String CUSTOM_FIELDS = "group_custom_fields";

        /**
         * One row per group topic. Every writer in this class stores the owner id in the owner
         * column, and the readers hand that value on as ownerName. Muted is written as 0 or 1.
         * Custom fields are JSON text. Fixed members are JSON text from the received objects, or
         * the string the model group already holds.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        TOPIC + " text primary key, " +
                        TITLE + " text, " +
                        OWNER_NAME + " text, " +
                        LAST_MESSAGE_TIMESTAMP + " integer, " +
                        LAST_MESSAGE + " text, " +
                        LAST_MESSAGE_USERNAME + " text, " +
                        MESSAGE_COUNT + " integer, " +
                        GROUP_TYPE + " integer, " +
                        TAG + " text, " +
                        IMG_TIMESTAMP + " integer, " +
                        PEER_GROUP_ID + " text, " +
                        FIXED_MEMBERS + " text, " +
                        MUTED + " integer, " +
                        CUSTOM_FIELDS + " text);";
    }

    /**
     * Bind positions, which differ from the table definition order: 1 topic, 2 title, 3 owner, 4
     * group type, 5 tag id, 6 last message, 7 last message username, 8 last message timestamp, 9
     * message count, 10 image timestamp, 11 peer group id, 12 fixed members, 13 muted, 14 custom
     * fields.
     */
    static final String INSERT_GROUPS_QUERY = createInsert(GroupsTable.TABLE_NAME,
            new String[]{GroupsTable.TOPIC, GroupsTable.TITLE, GroupsTable.OWNER_NAME,
                    GroupsTable.GROUP_TYPE, GroupsTable.TAG, GroupsTable.LAST_MESSAGE, GroupsTable.LAST_MESSAGE_USERNAME,
                    GroupsTable.LAST_MESSAGE_TIMESTAMP, GroupsTable.MESSAGE_COUNT, GroupsTable.IMG_TIMESTAMP,
                    GroupsTable.PEER_GROUP_ID, GroupsTable.FIXED_MEMBERS, GroupsTable.MUTED, GroupsTable.CUSTOM_FIELDS});

    // Group Last Visited

    public static final class GroupLastVisitedTable {
        public static final String TABLE_NAME = "group_last_visited";
        public static final String TOPIC = "glv_topic";
        public static final String LAST_VISITED = "glv_last_visited";

        /**
         * One last-visited time per topic. The topic key lets insertGroupLastVisited overwrite the
         * previous time instead of adding a row, and the value must not be NULL.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        TOPIC + " text primary key, " +
                        LAST_VISITED + " integer not null);";
    }

    /**
     * Bind positions: 1 topic, 2 last-visited time.
     */
    static final String INSERT_GROUP_LAST_VISITED = createInsert(GroupLastVisitedTable.TABLE_NAME,
            new String[]{GroupLastVisitedTable.TOPIC, GroupLastVisitedTable.LAST_VISITED});

    // Peer Group Admin details

    public static final class PeerGroupDetailsTable {
        public static final String TABLE_NAME = "peer_groups_details";
        public static final String TOPIC = "pgd_topic";
        public static final String ID = "pgd_id";
        public static final String OWNER = "pgd_owner";
        public static final String LAST_MESSAGE = "pgd_last_message";
        public static final String LAST_MESSAGE_USERNAME = "pgd_last_message_username";
        public static final String LAST_MESSAGE_TIMESTAMP = "pgd_lm_timestamp";
        public static final String MESSAGE_COUNT = "pgd_msg_count";

        /**
         * One row per sub-group topic. The id column holds the peer group id that topic belongs
         * to, so several rows share one id. Owner is the member who owns that topic. Id and owner
         * must not be NULL.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        TOPIC + " text primary key, " +
                        ID + " text not null, " +
                        LAST_MESSAGE_TIMESTAMP + " integer, " +
                        LAST_MESSAGE + " text, " +
                        LAST_MESSAGE_USERNAME + " text, " +
                        MESSAGE_COUNT + " integer, " +
                        OWNER + " text not null);";
    }

    /**
     * Bind positions, with the peer group id first: 1 id, 2 topic, 3 owner, 4 last message, 5 last
     * message username, 6 last message timestamp, 7 message count.
     */
    static final String INSERT_PEER_GROUP_ADMIN_DETAILS = createInsert(PeerGroupDetailsTable.TABLE_NAME,
            new String[]{PeerGroupDetailsTable.ID, PeerGroupDetailsTable.TOPIC, PeerGroupDetailsTable.OWNER,
                    PeerGroupDetailsTable.LAST_MESSAGE, PeerGroupDetailsTable.LAST_MESSAGE_USERNAME, PeerGroupDetailsTable.LAST_MESSAGE_TIMESTAMP,
                    PeerGroupDetailsTable.MESSAGE_COUNT});

    // Opinions

    public static final class OpinionsTable {
        public static final String TABLE_NAME = "opinions";
        public static final String TOPIC = "opinions_topic";
        public static final String TITLE = "opinions_title";
        public static final String TEXT = "opinions_text";
        public static final String POLL_TYPE = "opinions_poll_type";
        public static final String MEDIA_TYPE = "opinions_media_type";
        public static final String MEDIA_SOURCE = "opinions_media_src";
        public static final String MEDIA_PREVIEW = "opinions_media_preview";
        public static final String CREATOR = "opinions_creator";
        public static final String CREATOR_NAME = "opinions_creator_name";
        public static final String TIMESTAMP = "opinions_timestamp";
        public static final String COMMENTS_COUNT = "opinions_comments_count";
        public static final String IS_PUSH = "opinions_push";
        public static final String BOARD_ACTIVE = "opinions_board_active";
        public static final String ANONYMOUS = "opinions_anonymous";

        /**
         * One row per opinion topic. Poll type and media type are declared as text, but the
         * writers bind enum values as longs and the readers use getInt. The preview is a blob.
         * Push, board-active and anonymous are stored as 0 or 1, and a reader treats any value
         * other than 1 as false.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        TOPIC + " text primary key, " +
                        TITLE + " text, " +
                        TEXT + " text, " +
                        POLL_TYPE + " text, " +
                        MEDIA_TYPE + " text, " +
                        MEDIA_SOURCE + " text, " +
                        MEDIA_PREVIEW + " blob, " +
                        TIMESTAMP + " integer, " +
                        CREATOR + " text, " +
                        CREATOR_NAME + " text, " +
                        COMMENTS_COUNT + " integer, " +
                        IS_PUSH + " integer, " +
                        BOARD_ACTIVE + " integer, " +
                        ANONYMOUS + " integer);";
    }

    /**
     * Bind positions: 1 topic, 2 title, 3 text, 4 poll type, 5 media type, 6 media source, 7 media
     * preview, 8 creator, 9 creator name, 10 timestamp, 11 comments count, 12 push flag, 13
     * board-active flag, 14 anonymous flag.
     */
    static final String INSERT_OPINIONS_QUERY = createInsert(OpinionsTable.TABLE_NAME,
            new String[]{OpinionsTable.TOPIC, OpinionsTable.TITLE, OpinionsTable.TEXT,
                    OpinionsTable.POLL_TYPE, OpinionsTable.MEDIA_TYPE, OpinionsTable.MEDIA_SOURCE,
                    OpinionsTable.MEDIA_PREVIEW, OpinionsTable.CREATOR, OpinionsTable.CREATOR_NAME,
                    OpinionsTable.TIMESTAMP, OpinionsTable.COMMENTS_COUNT,
                    OpinionsTable.IS_PUSH, OpinionsTable.BOARD_ACTIVE, OpinionsTable.ANONYMOUS});

    // Poll Options

    public static final class PollOptionsTable {
        public static final String TABLE_NAME = "poll_options";
        public static final String ID = "poll_options_id";
        public static final String TOPIC = "poll_options_topic";
        public static final String TEXT = "poll_options_text";
        public static final String VOTES = "poll_options_votes";

        /**
         * Options are keyed by option id within a topic. Inserting an option with the same id and
         * topic again replaces its text and vote count instead of adding a second row.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        TOPIC + " text not null, " +
                        ID + " integer not null, " +
                        TEXT + " text, " +
                        VOTES + " integer, " +
                        "PRIMARY KEY (" + ID + "," + TOPIC + "));";
    }

    /**
     * Bind positions: 1 topic, 2 option id, 3 text, 4 vote count.
     */
    static final String INSERT_POLL_OPTIONS_QUERY = createInsert(PollOptionsTable.TABLE_NAME,
            new String[]{PollOptionsTable.TOPIC, PollOptionsTable.ID, PollOptionsTable.TEXT,
                    PollOptionsTable.VOTES});

    // Votes

    public static final class VotesTable {
        public static final String TABLE_NAME = "votes";
        public static final String TOPIC = "votes_topic";
        public static final String OPTION = "votes_option";

        /**
         * The key is topic plus option, so one topic can hold several vote rows. That is how a
         * multiple-choice opinion stores more than one chosen option.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        TOPIC + " text not null, " +
                        OPTION + " integer not null, " +
                        "PRIMARY KEY (" + TOPIC + "," + OPTION + "));";
    }

    /**
     * Bind positions: 1 topic, 2 chosen option.
     */
    static final String INSERT_VOTES_QUERY = createInsert(VotesTable.TABLE_NAME,
            new String[]{VotesTable.TOPIC, VotesTable.OPTION});

    // Pinboards

    public static final class PinboardsTable {
        public static final String TABLE_NAME = "pinboards";
        public static final String ID = "pinboards_id";
        public static final String TITLE = "pinboards_title";

        /**
         * Holds only pinboard id and title. A pinboard's tags are kept in tags_matching with the
         * pinboard id in the topic position.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        ID + " text primary key, " +
                        TITLE + " text);";
    }

    /**
     * Bind positions: 1 id, 2 title.
     */
    static final String INSERT_PINBOARDS_QUERY = createInsert(PinboardsTable.TABLE_NAME,
            new String[]{PinboardsTable.ID, PinboardsTable.TITLE});

    // Notes

    public static final class NotesTable {
        public static final String TABLE_NAME = "notes";
        public static final String ID = "notes_note_id";
        public static final String MESSAGE_ID = "notes_msg_id";
        public static final String MESSAGE_TEXT = "notes_msg_text";
        public static final String MESSAGE_TYPE = "notes_msg_type";
        public static final String TIMESTAMP = "notes_timestamp";
        public static final String EXPIRATION_TIMESTAMP = "notes_exp_timestamp";
        public static final String PINBOARD_ID = "notes_pinboard_id";
        public static final String USER_ID = "notes_user_id";
        public static final String USER_DISPLAY_NAME = "notes_user_display_name";

        /**
         * One row per note id, with its message id, text and type, creation and expiration
         * timestamps, pinboard id, and author id and display name.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        ID + " text primary key, " +
                        MESSAGE_ID + " text, " +
                        MESSAGE_TEXT + " text, " +
                        MESSAGE_TYPE + " text, " +
                        TIMESTAMP + " integer, " +
                        EXPIRATION_TIMESTAMP + " integer, " +
                        PINBOARD_ID + " text, " +
                        USER_ID + " text, " +
                        USER_DISPLAY_NAME + " text);";
    }

    /**
     * Bind positions: 1 note id, 2 message id, 3 message text, 4 message type, 5 timestamp, 6
     * expiration timestamp, 7 pinboard id, 8 user id, 9 user display name.
     */
    static final String INSERT_NOTES_QUERY = createInsert(NotesTable.TABLE_NAME,
            new String[]{NotesTable.ID, NotesTable.MESSAGE_ID, NotesTable.MESSAGE_TEXT,
                    NotesTable.MESSAGE_TYPE, NotesTable.TIMESTAMP, NotesTable.EXPIRATION_TIMESTAMP,
                    NotesTable.PINBOARD_ID, NotesTable.USER_ID, NotesTable.USER_DISPLAY_NAME});

    // Custom Links

    public static final class CustomLinksTable {
        public static final String TABLE_NAME = "custom_links";
        public static final String TYPE = "custom_links_type";
        public static final String TITLE = "custom_links_title";
        public static final String PARAM = "custom_links_params";
        public static final String TAGS = "custom_links_tags";
        public static final String ID = "custom_links_id";

        /**
         * The key is type plus title, so two links may share a title if their types differ.
         * getCustomLink looks up by title alone and returns whichever matching row the cursor
         * gives first.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        TYPE + " integer, " +
                        TITLE + " text, " +
                        PARAM + " text, " +
                        TAGS + " text, " +
                        ID + " text, " +
                        "primary key (" + TYPE + ", " + TITLE + "));";
    }

    /**
     * Bind positions: 1 type, 2 title, 3 param, 4 tags, 5 id.
     */
    static final String INSERT_CUSTOM_LINKS = createInsert(CustomLinksTable.TABLE_NAME,
            new String[]{CustomLinksTable.TYPE, CustomLinksTable.TITLE, CustomLinksTable.PARAM,
                    CustomLinksTable.TAGS, CustomLinksTable.ID});

    // Suggestions

    public static final class SuggestionsTable {
        public static final String TABLE_NAME = "suggestions";
        public static final String TOPIC = "suggestions_topic";
        public static final String TITLE = "suggestions_title";
        public static final String TEXT = "suggestions_text";
        public static final String TIMESTAMP = "suggestions_timestamp";
        public static final String STATE = "suggestions_state";

        /**
         * One row per suggestion topic, with title, text, timestamp and a state stored as text.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        TOPIC + " text primary key, " +
                        TITLE + " text, " +
                        TEXT + " text, " +
                        TIMESTAMP + " integer, " +
                        STATE + " text);";
    }

    /**
     * Bind positions: 1 topic, 2 title, 3 text, 4 timestamp, 5 state.
     */
    static final String INSERT_SUGGESTIONS_QUERY = createInsert(SuggestionsTable.TABLE_NAME,
            new String[]{SuggestionsTable.TOPIC, SuggestionsTable.TITLE, SuggestionsTable.TEXT,
                    SuggestionsTable.TIMESTAMP, SuggestionsTable.STATE});

    // Application States

    static final String INSERT_APPLICATIONS_STATES_QUERY = createInsert("appplication_states",
            new String[]{"appplication_states_id", "appplication_states_text"});

    // USERS

    public synchronized void insertUsersIf(List<UserIf> users) {

        // Writes every received user in one transaction, using a statement compiled once and
        // reused for each row. Id and name go straight to bindString, which throws
        // IllegalArgumentException on null, so both must be present. If any row throws,
        // setTransactionSuccessful is never reached and endTransaction in the finally block rolls
        // back every user of the batch.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_USERS_QUERY);
        db.beginTransaction();

        try {
            for (UserIf user : users) {
                // Clears the previous row's values before binding. All thirteen positions are
                // bound below, so no value from the user before can reach this row.
                stmt.clearBindings();

                stmt.bindString(1, user.getId());
                stmt.bindString(2, user.getName());
                // Position, forename, surname, custom fields, phone and mail are stored as empty
                // text when missing. Department, site and role are stored as NULL. As a result
                // getUsers returns an empty string rather than null for phone and mail, while a
                // missing department or site comes back as a null tag.
                if (user.getPosition() == null) {
                    stmt.bindString(3, "");
                } else {
                    stmt.bindString(3, user.getPosition());
                }
                if (user.getDepartment() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, user.getDepartment());
                }
                if (user.getSite() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, user.getSite());
                }
                // The image timestamp is bound with no null branch, so it is always stored as a
                // number.
                stmt.bindLong(6, user.getImageTimestamp());
                if (user.getRole() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, user.getRole().getValue());
                }
                if (user.getForename() == null) {
                    stmt.bindString(8, "");
                } else {
                    stmt.bindString(8, user.getForename());
                }
                if (user.getSurname() == null) {
                    stmt.bindString(9, "");
                } else {
                    stmt.bindString(9, user.getSurname());
                }
                // Custom fields are stored as the text produced by toString. getUsers parses that
                // text back with JsonParser, and reads an empty string as no custom fields.
                if (user.getCustomFieldsJson() == null) {
                    stmt.bindString(10, "");
                } else {
                    stmt.bindString(10, user.getCustomFieldsJson().toString());
                }
                // A missing state is stored as AVAILABLE, the same default getUsers applies to a
                // NULL state column, so both paths give the same result.
                if (user.getState() == null) {
                    stmt.bindLong(11, UserState.AVAILABLE.getValue());
                } else {
                    stmt.bindLong(11, user.getState().getValue());
                }
                if (user.getPhone() == null) {
                    stmt.bindString(12, "");
                } else {
                    stmt.bindString(12, user.getPhone());
                }
                if (user.getMail() == null) {
                    stmt.bindString(13, "");
                } else {
                    stmt.bindString(13, user.getMail());
                }

                stmt.execute();
            }

            // Marks the batch for commit only once every row has executed. endTransaction below
            // then commits, or rolls back if an exception skipped this line.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Runs after endTransaction and releases the compiled statement whether the batch
            // committed or not.
            stmt.close();
        }
    }

    /**
     * Same upsert for model User objects. Department and site are stored as the ids of their Tag
     * objects. Position 10 is never bound here, so after clearBindings the custom-fields column is
     * written as NULL. Because INSERT OR REPLACE rewrites the whole row, any custom fields stored
     * earlier for that user are replaced by NULL and getUsers then returns null for them.
     */
    public synchronized void insertUsers(List<User> users) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_USERS_QUERY);
        db.beginTransaction();

        try {
            for (User user : users) {
                // Resets all thirteen positions, so the custom-fields position, which this loop
                // never binds, executes as NULL instead of holding a value left from earlier use.
                stmt.clearBindings();

                stmt.bindString(1, user.getId());
                stmt.bindString(2, user.getName());
                if (user.getPosition() == null) {
                    stmt.bindString(3, "");
                } else {
                    stmt.bindString(3, user.getPosition());
                }
                if (user.getDepartment() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, user.getDepartment().getId());
                }
                if (user.getSite() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, user.getSite().getId());
                }
                stmt.bindLong(6, user.getImageTimestamp());
                if (user.getRole() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, user.getRole().getValue());
                }
                if (user.getForename() == null) {
                    stmt.bindString(8, "");
                } else {
                    stmt.bindString(8, user.getForename());
                }
                if (user.getSurname() == null) {
                    stmt.bindString(9, "");
                } else {
                    stmt.bindString(9, user.getSurname());
                }
                if (user.getState() == null) {
                    stmt.bindLong(11, UserState.AVAILABLE.getValue());
                } else {
                    stmt.bindLong(11, user.getState().getValue());
                }
                if (user.getPhone() == null) {
                    stmt.bindString(12, "");
                } else {
                    stmt.bindString(12, user.getPhone());
                }
                if (user.getMail() == null) {
                    stmt.bindString(13, "");
                } else {
                    stmt.bindString(13, user.getMail());
                }

                stmt.execute();
                // Logs each user's display name at info level after its row has executed, before
                // the transaction commits.
                Log.i("insertUsers", user.getName());
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Upserts one User in its own transaction with the same bindings as insertUsers. That includes
     * the NULL custom-fields column, so the whole existing row for the id is replaced and any
     * stored custom fields are lost.
     */
    public synchronized void insertUser(User user) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_USERS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();

            stmt.bindString(1, user.getId());
            stmt.bindString(2, user.getName());
            if (user.getPosition() == null) {
                stmt.bindString(3, "");
            } else {
                stmt.bindString(3, user.getPosition());
            }
            if (user.getDepartment() == null) {
                stmt.bindNull(4);
            } else {
                stmt.bindString(4, user.getDepartment().getId());
            }
            if (user.getSite() == null) {
                stmt.bindNull(5);
            } else {
                stmt.bindString(5, user.getSite().getId());
            }
            stmt.bindLong(6, user.getImageTimestamp());
            if (user.getRole() == null) {
                stmt.bindNull(7);
            } else {
                stmt.bindLong(7, user.getRole().getValue());
            }
            if (user.getForename() == null) {
                stmt.bindString(8, "");
            } else {
                stmt.bindString(8, user.getForename());
            }
            if (user.getSurname() == null) {
                stmt.bindString(9, "");
            } else {
                stmt.bindString(9, user.getSurname());
            }
            if (user.getState() == null) {
                stmt.bindLong(11, UserState.AVAILABLE.getValue());
            } else {
                stmt.bindLong(11, user.getState().getValue());
            }
            if (user.getPhone() == null) {
                stmt.bindString(12, "");
            } else {
                stmt.bindString(12, user.getPhone());
            }
            if (user.getMail() == null) {
                stmt.bindString(13, "");
            } else {
                stmt.bindString(13, user.getMail());
            }

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Upserts the user exactly as insertUser(User) does, then records its type. The type is
     * written by insertUserType in a second transaction after the first has ended, so if that
     * second step throws, the user row is already committed without the new type.
     */
    public synchronized void insertUser(User user, UserType type) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_USERS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();

            stmt.bindString(1, user.getId());
            stmt.bindString(2, user.getName());
            if (user.getPosition() == null) {
                stmt.bindString(3, "");
            } else {
                stmt.bindString(3, user.getPosition());
            }
            if (user.getDepartment() == null) {
                stmt.bindNull(4);
            } else {
                stmt.bindString(4, user.getDepartment().getId());
            }
            if (user.getSite() == null) {
                stmt.bindNull(5);
            } else {
                stmt.bindString(5, user.getSite().getId());
            }
            stmt.bindLong(6, user.getImageTimestamp());
            if (user.getRole() == null) {
                stmt.bindNull(7);
            } else {
                stmt.bindLong(7, user.getRole().getValue());
            }
            if (user.getForename() == null) {
                stmt.bindString(8, "");
            } else {
                stmt.bindString(8, user.getForename());
            }
            if (user.getSurname() == null) {
                stmt.bindString(9, "");
            } else {
                stmt.bindString(9, user.getSurname());
            }
            if (user.getState() == null) {
                stmt.bindLong(11, UserState.AVAILABLE.getValue());
            } else {
                stmt.bindLong(11, user.getState().getValue());
            }
            if (user.getPhone() == null) {
                stmt.bindString(12, "");
            } else {
                stmt.bindString(12, user.getPhone());
            }
            if (user.getMail() == null) {
                stmt.bindString(13, "");
            } else {
                stmt.bindString(13, user.getMail());
            }

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }

        // Called outside the first try block, after the user transaction has closed.
        // insertUserType synchronizes on the same instance, a lock this thread already holds and
        // may re-enter.
        insertUserType(user.getId(), type);
    }

    /**
     * Upserts one received user with all thirteen positions bound. Unlike insertUsersIf, it
     * serialises the custom fields with Gson's toJson instead of toString. Id and name must be
     * non-null for bindString, and the row is written in its own transaction.
     */
    public synchronized void insertUserIf(UserIf user) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_USERS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();

            stmt.bindString(1, user.getId());
            stmt.bindString(2, user.getName());
            if (user.getPosition() == null) {
                stmt.bindString(3, "");
            } else {
                stmt.bindString(3, user.getPosition());
            }
            if (user.getDepartment() == null) {
                stmt.bindNull(4);
            } else {
                stmt.bindString(4, user.getDepartment());
            }
            if (user.getSite() == null) {
                stmt.bindNull(5);
            } else {
                stmt.bindString(5, user.getSite());
            }
            stmt.bindLong(6, user.getImageTimestamp());
            if (user.getRole() == null) {
                stmt.bindNull(7);
            } else {
                stmt.bindLong(7, user.getRole().getValue());
            }
            if (user.getForename() == null) {
                stmt.bindString(8, "");
            } else {
                stmt.bindString(8, user.getForename());
            }
            if (user.getSurname() == null) {
                stmt.bindString(9, "");
            } else {
                stmt.bindString(9, user.getSurname());
            }
            if (user.getCustomFieldsJson() == null) {
                stmt.bindString(10, "");
            } else {
                // A new Gson with default settings turns the custom fields into JSON text, which
                // getUsers later parses with JsonParser.
                stmt.bindString(10, new GsonBuilder().create().toJson(user.getCustomFieldsJson()));
            }
            if (user.getState() == null) {
                stmt.bindLong(11, UserState.AVAILABLE.getValue());
            } else {
                stmt.bindLong(11, user.getState().getValue());
            }
            if (user.getPhone() == null) {
                stmt.bindString(12, "");
            } else {
                stmt.bindString(12, user.getPhone());
            }
            if (user.getMail() == null) {
                stmt.bindString(13, "");
            } else {
                stmt.bindString(13, user.getMail());
            }

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Get the users from the query passed in input
     */
    private synchronized List<User> getUsers(String queryString) {
        // Shared mapper for the user queries below. The query must select the users columns,
        // userstype_type, and the department and site tag columns aliased with the d_ and s_
        // prefixes, because each value is found by column name. Rows are mapped in cursor order,
        // so the query's ORDER BY decides the list order. An empty result gives an empty list.
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor users = db.rawQuery(queryString, null);
        List<User> usersList = new ArrayList<>();

        try {
            if (users.moveToFirst()) {
                do {
                    String id = users.getString(users.getColumnIndex(UsersTable.ID));
                    String name = users.getString(users.getColumnIndex(UsersTable.DISPLAY_NAME));
                    String forename = users.getString(users.getColumnIndex(UsersTable.FORENAME));
                    String surname = users.getString(users.getColumnIndex(UsersTable.SURNAME));
                    String position = users.getString(users.getColumnIndex(UsersTable.POSITION));
                    Tag department = null;
                    // A NULL d_tags_id means the left join found no department tag, so the user
                    // keeps a null department instead of a Tag built from empty columns. The site
                    // test below works the same way.
                    if (!users.isNull(users.getColumnIndex("d_tags_id"))) {
                        department = new Tag(
                                users.getString(users.getColumnIndex("d_tags_id")),
                                users.getString(users.getColumnIndex("d_tags_name")),
                                users.getString(users.getColumnIndex("d_tags_parent")),
                                TagType.fromInteger(users.getInt(users.getColumnIndex("d_tags_tag_type")))
                        );
                    }
                    Tag site = null;
                    if (!users.isNull(users.getColumnIndex("s_tags_id"))) {
                        site = new Tag(
                                users.getString(users.getColumnIndex("s_tags_id")),
                                users.getString(users.getColumnIndex("s_tags_name")),
                                users.getString(users.getColumnIndex("s_tags_parent")),
                                TagType.fromInteger(users.getInt(users.getColumnIndex("s_tags_tag_type")))
                        );
                    }
                    // Users with no userstype row come back as USER, because the left join gives
                    // them a NULL type.
                    UserType type = UserType.USER;
                    if (!users.isNull(users.getColumnIndex(UsersTypeTable.USER_TYPE))) {
                        type = UserType.fromInteger(users.getInt(users.getColumnIndex(UsersTypeTable.USER_TYPE)));
                    }
                    long imgTimestamp = users.getLong(users.getColumnIndex(UsersTable.IMG_TIMESTAMP));
                    UserRole role = UserRole.fromInteger(users.getInt(users.getColumnIndex(UsersTable.ROLE)));
                    UserState state = UserState.AVAILABLE;
                    if (!users.isNull(users.getColumnIndex(UsersTable.STATE))) {
                        state = UserState.fromInteger(users.getInt(users.getColumnIndex(UsersTable.STATE)));
                    }

                    // Custom fields stay null when the column is NULL or holds empty text, which
                    // is what the model-object writers produce. Text that is not valid JSON
                    // becomes an empty object, so one bad value does not abort the whole list.
                    JsonObject customFieldJson = null;
                    if (!users.isNull(users.getColumnIndex(UsersTable.CUSTOM_FIELDS))) {
                        String jsonText = users.getString(users.getColumnIndex(UsersTable.CUSTOM_FIELDS));
                        if (jsonText != null && jsonText.length() != 0) {
                            try {
                                customFieldJson = new JsonParser().parse(jsonText).getAsJsonObject();
                            } catch (JsonSyntaxException e) {
                                customFieldJson = new JsonObject();
                            }
                        }
                    }

                    // Phone and mail stay null only when the column is NULL. The writers store a
                    // missing value as empty text, so for users written here these usually come
                    // back as empty strings.
                    String phone = null;
                    if (!users.isNull(users.getColumnIndex(UsersTable.PHONE))) {
                        phone = users.getString(users.getColumnIndex(UsersTable.PHONE));
                    }
                    String mail = null;
                    if (!users.isNull(users.getColumnIndex(UsersTable.MAIL))) {
                        mail = users.getString(users.getColumnIndex(UsersTable.MAIL));
                    }

                    User user = new User(id, name, position, department, site, type, imgTimestamp, role, forename, surname, state, customFieldJson, phone, mail);

                    usersList.add(user);
                } while (users.moveToNext());
            }
        } finally {
            // Closes the cursor even if mapping a row throws. The list is returned only after this
            // close.
            users.close();
        }

        return usersList;
    }

    /**
     * Get users given their role
     *
     * @param userRole user role
     */
    public synchronized List<User> getUsers(UserRole userRole) {
        // Filters on the stored role value, which the writers bind from UserRole.getValue. Users
        // whose role is NULL never match the equality test. The list is sorted case-insensitively
        // by surname, then forename, then display name.
        StringBuilder userQuery = new StringBuilder();

        //TODO: it would be nice if this "SELECT a,b,c,d..." of user could be shared with getUsers(User)
        userQuery.append("SELECT user_id")
                .append(", user_display_name")
                .append(", user_forename")
                .append(", user_surname")
                .append(", user_position")
                .append(", user_department")
                .append(", user_site")
                .append(", user_state")
                .append(", user_phone")
                .append(", user_mail")
                .append(", user_custom_fields")
                .append(", userstype_id")
                .append(", userstype_type")
                .append(", user_img_timestamp")
                .append(", user_role")
                .append(", d.tags_id as d_tags_id")
                .append(", d.tags_name as d_tags_name")
                .append(", d.tags_parent as d_tags_parent")
                .append(", d.tags_tag_type as d_tags_tag_type")
                .append(", s.tags_id as s_tags_id")
                .append(", s.tags_name as s_tags_name")
                .append(", s.tags_parent as s_tags_parent")
                .append(", s.tags_tag_type as s_tags_tag_type")
                .append(" FROM ").append(UsersTable.TABLE_NAME)
                .append(" LEFT OUTER JOIN ").append(UsersTypeTable.TABLE_NAME)
                .append(" ON (").append(UsersTypeTable.USER_ID).append(" = ").append(UsersTable.ID).append(")")
                .append(" LEFT OUTER JOIN ").append("tags")
                .append(" AS d").append(" ON (d_").append("tags_id").append(" = ").append(UsersTable.DEPARTMENT).append(")")
                .append(" LEFT OUTER JOIN ").append("tags")
                .append(" AS s").append(" ON (s_").append("tags_id").append(" = ").append(UsersTable.SITE).append(")")
                .append(" WHERE ").append(UsersTable.ROLE)
                .append(" = ").append(userRole.getValue())
                .append(" ORDER BY ").append(UsersTable.SURNAME).append(" COLLATE NOCASE ASC, ")
                .append(UsersTable.FORENAME).append(" COLLATE NOCASE ASC, ")
                .append(UsersTable.DISPLAY_NAME).append(" COLLATE NOCASE ASC;");

        return getUsers(userQuery.toString());
    }

    /**
     * Get users given their type
     */
    public synchronized List<User> getUsers(UserType userType) {
        // Picks one of two joins. For BLOCKED a matching userstype row is required; for any other
        // type, users with no type row at all are also accepted.
        StringBuilder userQuery = new StringBuilder();

        //TODO: it would be nice if this "SELECT a,b,c,d..." of user could be shared with getUsers()
        if (userType == UserType.BLOCKED) {
            // The INNER JOIN drops users without a userstype row, and the WHERE keeps only the
            // blocked type value. A blocked user with a second type row appears once per matching
            // row.
            userQuery.append("SELECT ")
                    .append(UsersTable.ID)
                    .append(", ").append(UsersTable.DISPLAY_NAME)
                    .append(", ").append(UsersTable.FORENAME)
                    .append(", ").append(UsersTable.SURNAME)
                    .append(", ").append(UsersTable.POSITION)
                    .append(", ").append(UsersTable.DEPARTMENT)
                    .append(", ").append(UsersTable.STATE)
                    .append(", ").append(UsersTable.PHONE)
                    .append(", ").append(UsersTable.MAIL)
                    .append(", ").append(UsersTable.CUSTOM_FIELDS)
                    .append(", ").append(UsersTable.SITE)
                    .append(", ").append(UsersTypeTable.USER_ID)
                    .append(", ").append(UsersTypeTable.USER_TYPE)
                    .append(", ").append(UsersTable.IMG_TIMESTAMP)
                    .append(", ").append(UsersTable.ROLE)
                    .append(", d.").append("tags_id").append(" as d_").append("tags_id")
                    .append(", d.").append("tags_name").append(" as d_").append("tags_name")
                    .append(", d.").append("tags_parent").append(" as d_").append("tags_parent")
                    .append(", d.").append("tags_tag_type").append(" as d_").append("tags_tag_type")
                    .append(", s.").append("tags_id").append(" as s_").append("tags_id")
                    .append(", s.").append("tags_name").append(" as s_").append("tags_name")
                    .append(", s.").append("tags_parent").append(" as s_").append("tags_parent")
                    .append(", s.").append("tags_tag_type").append(" as s_").append("tags_tag_type")
                    .append(" FROM ").append(UsersTable.TABLE_NAME)
                    .append(" INNER JOIN ").append(UsersTypeTable.TABLE_NAME)
                    .append(" ON (").append(UsersTypeTable.USER_ID).append(" = ").append(UsersTable.ID).append(")")
                    .append(" LEFT OUTER JOIN ").append("tags")
                    .append(" AS d").append(" ON (d_").append("tags_id").append(" = ").append(UsersTable.DEPARTMENT).append(")")
                    .append(" LEFT OUTER JOIN ").append("tags")
                    .append(" AS s").append(" ON (s_").append("tags_id").append(" = ").append(UsersTable.SITE).append(")")
                    .append(" WHERE ").append(UsersTypeTable.USER_TYPE)
                    .append(" = ").append(userType.getValue())
                    .append(" ORDER BY ").append(UsersTable.SURNAME).append(" COLLATE NOCASE ASC, ")
                    .append(UsersTable.FORENAME).append(" COLLATE NOCASE ASC, ")
                    .append(UsersTable.DISPLAY_NAME).append(" COLLATE NOCASE ASC;");
        } else {
            // The LEFT OUTER JOIN keeps users with no type row, and the IS NULL test lets them
            // through next to rows of the requested type. So a user never given a type is returned
            // for USER and also for any other non-blocked type asked for. This matches
            // getUsers(String), which reads a missing type as USER.
            userQuery.append("SELECT ")
                    .append(UsersTable.ID)
                    .append(", ").append(UsersTable.DISPLAY_NAME)
                    .append(", ").append(UsersTable.FORENAME)
                    .append(", ").append(UsersTable.SURNAME)
                    .append(", ").append(UsersTable.POSITION)
                    .append(", ").append(UsersTable.DEPARTMENT)
                    .append(", ").append(UsersTable.STATE)
                    .append(", ").append(UsersTable.PHONE)
                    .append(", ").append(UsersTable.MAIL)
                    .append(", ").append(UsersTable.CUSTOM_FIELDS)
                    .append(", ").append(UsersTable.SITE)
                    .append(", ").append(UsersTypeTable.USER_ID)
                    .append(", ").append(UsersTypeTable.USER_TYPE)
                    .append(", ").append(UsersTable.IMG_TIMESTAMP)
                    .append(", ").append(UsersTable.ROLE)
                    .append(", d.").append("tags_id").append(" as d_").append("tags_id")
                    .append(", d.").append("tags_name").append(" as d_").append("tags_name")
                    .append(", d.").append("tags_parent").append(" as d_").append("tags_parent")
                    .append(", d.").append("tags_tag_type").append(" as d_").append("tags_tag_type")
                    .append(", s.").append("tags_id").append(" as s_").append("tags_id")
                    .append(", s.").append("tags_name").append(" as s_").append("tags_name")
                    .append(", s.").append("tags_parent").append(" as s_").append("tags_parent")
                    .append(", s.").append("tags_tag_type").append(" as s_").append("tags_tag_type")
                    .append(" FROM ").append(UsersTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ").append(UsersTypeTable.TABLE_NAME)
                    .append(" ON (").append(UsersTypeTable.USER_ID).append(" = ").append(UsersTable.ID).append(")")
                    .append(" LEFT OUTER JOIN ").append("tags")
                    .append(" AS d").append(" ON (d_").append("tags_id").append(" = ").append(UsersTable.DEPARTMENT).append(")")
                    .append(" LEFT OUTER JOIN ").append("tags")
                    .append(" AS s").append(" ON (s_").append("tags_id").append(" = ").append(UsersTable.SITE).append(")")
                    .append(" WHERE ").append(UsersTypeTable.USER_TYPE)
                    .append(" is null OR ").append(UsersTypeTable.USER_TYPE)
                    .append(" = ").append(userType.getValue())
                    .append(" ORDER BY ").append(UsersTable.SURNAME).append(" COLLATE NOCASE ASC, ")
                    .append(UsersTable.FORENAME).append(" COLLATE NOCASE ASC, ")
                    .append(UsersTable.DISPLAY_NAME).append(" COLLATE NOCASE ASC;");
        }

        return getUsers(userQuery.toString());
    }

    /**
     * Get a list of users from the id list passed in input
     */
    public synchronized List<User> getUsers(List<String> userIds) {
        // Returns early for an empty id list, because the IN clause below needs at least one
        // value.
        int size = userIds.size();

        if (size == 0) {
            return new ArrayList<>();
        }

        StringBuilder query = new StringBuilder();

        //TODO: it would be nice if this "SELECT a,b,c,d..." of user could be shared with getUsers(User)
        query.append("SELECT ").append(UsersTable.ID)
                .append(", ").append(UsersTable.DISPLAY_NAME)
                .append(", ").append(UsersTable.FORENAME)
                .append(", ").append(UsersTable.SURNAME)
                .append(", ").append(UsersTable.POSITION)
                .append(", ").append(UsersTable.DEPARTMENT)
                .append(", ").append(UsersTable.SITE)
                .append(", ").append(UsersTable.STATE)
                .append(", ").append(UsersTable.PHONE)
                .append(", ").append(UsersTable.MAIL)
                .append(", ").append(UsersTable.CUSTOM_FIELDS)
                .append(", ").append(UsersTypeTable.USER_ID)
                .append(", ").append(UsersTypeTable.USER_TYPE)
                .append(", ").append(UsersTable.IMG_TIMESTAMP)
                .append(", ").append(UsersTable.ROLE)
                .append(", d.").append("tags_id").append(" as d_").append("tags_id")
                .append(", d.").append("tags_name").append(" as d_").append("tags_name")
                .append(", d.").append("tags_parent").append(" as d_").append("tags_parent")
                .append(", d.").append("tags_tag_type").append(" as d_").append("tags_tag_type")
                .append(", s.").append("tags_id").append(" as s_").append("tags_id")
                .append(", s.").append("tags_name").append(" as s_").append("tags_name")
                .append(", s.").append("tags_parent").append(" as s_").append("tags_parent")
                .append(", s.").append("tags_tag_type").append(" as s_").append("tags_tag_type")
                .append(" FROM ").append(UsersTable.TABLE_NAME)
                .append(" LEFT OUTER JOIN ").append(UsersTypeTable.TABLE_NAME)
                .append(" ON (").append(UsersTypeTable.USER_ID).append(" = ").append(UsersTable.ID).append(")")
                .append(" LEFT OUTER JOIN ").append("tags")
                .append(" AS d").append(" ON (d_").append("tags_id").append(" = ").append(UsersTable.DEPARTMENT).append(")")
                .append(" LEFT OUTER JOIN ").append("tags")
                .append(" AS s").append(" ON (s_").append("tags_id").append(" = ").append(UsersTable.SITE).append(")")
                .append(" WHERE ").append(UsersTable.ID)
                .append(" IN (");

        // Writes every id except the last followed by a comma, then the last with the closing
        // bracket. For ids a and b the clause becomes IN ('a', 'b'). Each id is quoted by
        // sqlLiteral. Ids with no stored user are simply missing from the result, and the result
        // is sorted by name, not by the input order.
        for (int i = 0; i < size - 1; i++) {
            query.append(sqlLiteral(userIds.get(i))).append(", ");
        }
        query.append(sqlLiteral(userIds.get(size - 1))).append(")");

        // Sorts case-insensitively by surname, then forename, then display name, the same order as
        // the other user lists. COLLATE NOCASE folds ASCII letters only.
        query.append(" ORDER BY ")
                .append(UsersTable.SURNAME).append(" COLLATE NOCASE ASC, ")
                .append(UsersTable.FORENAME).append(" COLLATE NOCASE ASC, ")
                .append(UsersTable.DISPLAY_NAME).append(" COLLATE NOCASE ASC;");

        return getUsers(query.toString());
    }

    /**
     * Get the user from the id passed in input
     */
    public synchronized Cursor getUsersCursor(String userId) {
        // Runs the single-user query and returns the open cursor without moving it. The caller
        // owns the cursor and must close it. A user with several type rows gives several rows.
        SQLiteDatabase db = mDbHelper.getDb();
        String queryString = "SELECT user_id" +
                ", user_display_name" +
                ", user_forename" +
                ", user_surname" +
                ", user_position" +
                ", user_department" +
                ", user_site" +
                ", user_state" +
                ", user_phone" +
                ", user_mail" +
                ", user_custom_fields" +
                ", userstype_id" +
                ", userstype_type" +
                ", user_img_timestamp" +
                ", user_role" +
                ", d.tags_id as d_tags_id" +
                ", d.tags_name as d_tags_name" +
                ", d.tags_parent as d_tags_parent" +
                ", d.tags_tag_type as d_tags_tag_type" +
                ", s.tags_id as s_tags_id" +
                ", s.tags_name as s_tags_name" +
                ", s.tags_parent as s_tags_parent" +
                ", s.tags_tag_type as s_tags_tag_type" +
                " FROM " + UsersTable.TABLE_NAME +
                " LEFT OUTER JOIN " + UsersTypeTable.TABLE_NAME +
                " ON (" + UsersTypeTable.USER_ID + " = " + UsersTable.ID + ")" +
                " LEFT OUTER JOIN " + "tags" +
                " AS d" + " ON (d_" + "tags_id" + " = " + UsersTable.DEPARTMENT + ")" +
                " LEFT OUTER JOIN " + "tags" +
                " AS s" + " ON (s_" + "tags_id" + " = " + UsersTable.SITE + ")" +
                " WHERE " + UsersTable.ID +
                " = " + sqlLiteral(userId) +
                " ORDER BY " + UsersTable.SURNAME + " COLLATE NOCASE ASC, " + UsersTable.FORENAME + " COLLATE NOCASE ASC" +
                ", " + UsersTable.DISPLAY_NAME + " COLLATE NOCASE ASC;";

        return db.rawQuery(queryString, null);
    }

    /**
     * Get the all users order by surname, forename and display name
     */
    public synchronized List<User> getUsers() {
        // Reads every stored user. The left joins keep users with no type, department or site, and
        // give them NULL in those columns.
        StringBuilder userQuery = new StringBuilder();

        //TODO: it would be nice if this "SELECT a,b,c,d..." of user could be shared with getUsers(User)
        userQuery.append("SELECT ").append(UsersTable.ID)
                .append(", ").append(UsersTable.DISPLAY_NAME)
                .append(", ").append(UsersTable.FORENAME)
                .append(", ").append(UsersTable.SURNAME)
                .append(", ").append(UsersTable.POSITION)
                .append(", ").append(UsersTable.DEPARTMENT)
                .append(", ").append(UsersTable.SITE)
                .append(", ").append(UsersTable.STATE)
                .append(", ").append(UsersTable.PHONE)
                .append(", ").append(UsersTable.MAIL)
                .append(", ").append(UsersTable.CUSTOM_FIELDS)
                .append(", ").append(UsersTypeTable.USER_ID)
                .append(", ").append(UsersTypeTable.USER_TYPE)
                .append(", ").append(UsersTable.IMG_TIMESTAMP)
                .append(", ").append(UsersTable.ROLE)
                .append(", d.").append("tags_id").append(" as d_").append("tags_id")
                .append(", d.").append("tags_name").append(" as d_").append("tags_name")
                .append(", d.").append("tags_parent").append(" as d_").append("tags_parent")
                .append(", d.").append("tags_tag_type").append(" as d_").append("tags_tag_type")
                .append(", s.").append("tags_id").append(" as s_").append("tags_id")
                .append(", s.").append("tags_name").append(" as s_").append("tags_name")
                .append(", s.").append("tags_parent").append(" as s_").append("tags_parent")
                .append(", s.").append("tags_tag_type").append(" as s_").append("tags_tag_type")
                .append(" FROM ").append(UsersTable.TABLE_NAME)
                .append(" LEFT OUTER JOIN ").append(UsersTypeTable.TABLE_NAME)
                .append(" ON (").append(UsersTypeTable.USER_ID).append(" = ").append(UsersTable.ID).append(")")
                .append(" LEFT OUTER JOIN ").append("tags")
                .append(" AS d").append(" ON (d_").append("tags_id").append(" = ").append(UsersTable.DEPARTMENT).append(")")
                .append(" LEFT OUTER JOIN ").append("tags")
                .append(" AS s").append(" ON (s_").append("tags_id").append(" = ").append(UsersTable.SITE).append(")")
                .append(" ORDER BY ").append(UsersTable.SURNAME).append(" COLLATE NOCASE ASC, ")
                .append(UsersTable.FORENAME).append(" COLLATE NOCASE ASC, ")
                .append(UsersTable.DISPLAY_NAME).append(" COLLATE NOCASE ASC;");

        return getUsers(userQuery.toString());
    }

    /**
     * Get the users with the specified offset:
     * offset offset to set into the sql query
     */
    public synchronized List<User> getUsers(int offset) {
        // Same query as getUsers() with LIMIT offset,50, which skips offset rows and returns at
        // most 50. Offset 100 gives the 101st to 150th users in surname order. An offset past the
        // end gives an empty list.
        String queryString1 = "SELECT user_id" +
                ", user_display_name" +
                ", user_forename" +
                ", user_surname" +
                ", user_position" +
                ", user_department" +
                ", user_site" +
                ", user_state" +
                ", user_phone" +
                ", user_mail" +
                ", user_custom_fields" +
                ", userstype_id" +
                ", userstype_type" +
                ", user_img_timestamp" +
                ", user_role" +
                ", d.tags_id as d_tags_id" +
                ", d.tags_name as d_tags_name" +
                ", d.tags_parent as d_tags_parent" +
                ", d.tags_tag_type as d_tags_tag_type" +
                ", s.tags_id as s_tags_id" +
                ", s.tags_name as s_tags_name" +
                ", s.tags_parent as s_tags_parent" +
                ", s.tags_tag_type as s_tags_tag_type" +
                " FROM users LEFT OUTER JOIN userstype ON (" + UsersTypeTable.USER_ID + " = " + UsersTable.ID + ")" +
                " LEFT OUTER JOIN tags AS d ON (d_" + "tags_id" + " = " + UsersTable.DEPARTMENT + ")" +
                " LEFT OUTER JOIN tags AS s ON (s_" + "tags_id" + " = " + UsersTable.SITE + ")" +
                " ORDER BY " + UsersTable.SURNAME + " COLLATE NOCASE ASC, " + UsersTable.FORENAME + " COLLATE NOCASE ASC" +
                ", " + UsersTable.DISPLAY_NAME + " COLLATE NOCASE ASC" +
                " LIMIT " + offset + ",50;";

        return getUsers(queryString1);
    }

    /**
     * Get users id given a group topic
     */
    private synchronized List<User> getUsersFromGroup(String topic) {
        // Starts from the membership table and inner-joins users, so a member id with no stored
        // user row is left out. The topic is matched exactly as a quoted literal. For peer groups
        // the callers pass the peer group id here in place of a topic.
        String queryString = "SELECT " + GroupsUsersTable.USER_ID +
                ", " + GroupsUsersTable.GROUP_TOPIC +
                ", " + UsersTable.ID +
                ", " + UsersTable.DISPLAY_NAME +
                ", " + UsersTable.FORENAME +
                ", " + UsersTable.SURNAME +
                ", " + UsersTable.POSITION +
                ", " + UsersTable.STATE +
                ", " + UsersTable.PHONE +
                ", " + UsersTable.MAIL +
                ", " + UsersTable.CUSTOM_FIELDS +
                ", " + UsersTable.DEPARTMENT +
                ", " + UsersTable.SITE +
                ", " + UsersTypeTable.USER_ID +
                ", " + UsersTypeTable.USER_TYPE +
                ", " + UsersTable.IMG_TIMESTAMP +
                ", " + UsersTable.ROLE +
                ", d.tags_id as d_tags_id" +
                ", d.tags_name as d_tags_name" +
                ", d.tags_parent as d_tags_parent" +
                ", d.tags_tag_type as d_tags_tag_type" +
                ", s.tags_id as s_tags_id" +
                ", s.tags_name as s_tags_name" +
                ", s.tags_parent as s_tags_parent" +
                ", s.tags_tag_type as s_tags_tag_type" +
                " FROM " + GroupsUsersTable.TABLE_NAME +
                " INNER JOIN " + UsersTable.TABLE_NAME +
                " ON (" + GroupsUsersTable.USER_ID + " = " + UsersTable.ID + ")" +
                " LEFT OUTER JOIN " + UsersTypeTable.TABLE_NAME +
                " ON (" + UsersTypeTable.USER_ID + " = " + UsersTable.ID + ")" +
                " LEFT OUTER JOIN " + "tags" +
                " AS d" + " ON (d_" + "tags_id" + " = " + UsersTable.DEPARTMENT + ")" +
                " LEFT OUTER JOIN " + "tags" +
                " AS s" + " ON (s_" + "tags_id" + " = " + UsersTable.SITE + ")" +
                " WHERE " + GroupsUsersTable.GROUP_TOPIC +
                " = " + sqlLiteral(topic) +
                " ORDER BY " + UsersTable.SURNAME + " COLLATE NOCASE ASC" +
                ", " + UsersTable.FORENAME + " COLLATE NOCASE ASC" +
                ", " + UsersTable.DISPLAY_NAME + " COLLATE NOCASE ASC;";
        return getUsers(queryString);
    }

    /**
     * Get user matching string.
     *
     * @param role   can be null, corresponds to UserRole.
     * @param search search string
     */
    public synchronized List<User> queryUsers(UserRole role, String search) {
        // Doubles single quotes so the search can sit inside the single-quoted LIKE patterns
        // below. For O'Neil the pattern becomes '%O''Neil%'. SQLite's LIKE ignores ASCII letter
        // case, so ann also finds Ann.
        if (search != null) {
            search = search.replace("'", "''");
        }

        StringBuilder query = new StringBuilder();

        // TODO: merge with getUsers()
        query.append("SELECT ").append(UsersTable.ID)
                .append(", ").append(UsersTable.DISPLAY_NAME)
                .append(", ").append(UsersTable.FORENAME)
                .append(", ").append(UsersTable.SURNAME)
                .append(", ").append(UsersTable.POSITION)
                .append(", ").append(UsersTable.DEPARTMENT)
                .append(", ").append(UsersTable.CUSTOM_FIELDS)
                .append(", ").append(UsersTable.STATE)
                .append(", ").append(UsersTable.PHONE)
                .append(", ").append(UsersTable.MAIL)
                .append(", ").append(UsersTable.SITE)
                .append(", ").append(UsersTypeTable.USER_ID)
                .append(", ").append(UsersTypeTable.USER_TYPE)
                .append(", ").append(UsersTable.IMG_TIMESTAMP)
                .append(", ").append(UsersTable.ROLE)
                .append(", d.").append("tags_id").append(" as d_").append("tags_id")
                .append(", d.").append("tags_name").append(" as d_").append("tags_name")
                .append(", d.").append("tags_parent").append(" as d_").append("tags_parent")
                .append(", d.").append("tags_tag_type").append(" as d_").append("tags_tag_type")
                .append(", s.").append("tags_id").append(" as s_").append("tags_id")
                .append(", s.").append("tags_name").append(" as s_").append("tags_name")
                .append(", s.").append("tags_parent").append(" as s_").append("tags_parent")
                .append(", s.").append("tags_tag_type").append(" as s_").append("tags_tag_type")
                .append(" FROM ").append(UsersTable.TABLE_NAME)
                .append(" LEFT OUTER JOIN ").append(UsersTypeTable.TABLE_NAME)
                .append(" ON (").append(UsersTypeTable.USER_ID).append(" = ").append(UsersTable.ID).append(")")
                .append(" LEFT OUTER JOIN ").append("tags")
                .append(" AS d").append(" ON (d_").append("tags_id").append(" = ").append(UsersTable.DEPARTMENT).append(")")
                .append(" LEFT OUTER JOIN ").append("tags")
                .append(" AS s").append(" ON (s_").append("tags_id").append(" = ").append(UsersTable.SITE).append(")")
                .append(" WHERE ");

        // With a single configured search field only the display name is matched. The check is on
        // the length of the array alone; its content is not read.
        if (CompanySettings.USER_SEARCH_FIELDS.length == 1) {
            query.append(UsersTable.DISPLAY_NAME)
                    .append(" LIKE \'%")
                    .append(search)
                    .append("%\' ");
        } else {
            // With several fields, the display name is always the first test, and the entries from
            // index 1 onwards add OR tests. The brackets make the role filter below apply to all
            // of them together. With fields n, p and the search ann the clause is
            // (user_display_name LIKE '%ann%'  OR user_position LIKE '%ann%' ).
            query.append("(")
                    .append(UsersTable.DISPLAY_NAME)
                    .append(" LIKE '%")
                    .append(search)
                    .append("%' ");

            // Starts at index 1. Entry 0 is not read, and the display-name test above takes its
            // place.
            for (int i = 1; i < CompanySettings.USER_SEARCH_FIELDS.length; i++) {
                query.append(" OR ");

                switch (CompanySettings.USER_SEARCH_FIELDS[i]) {
                    case "n": // name
                        query.append(UsersTable.DISPLAY_NAME);
                        break;
                    case "p": // position
                        query.append(UsersTable.POSITION);
                        break;
                    case "h": // phone
                        query.append(UsersTable.PHONE);
                        break;
                    case "m": // mail
                        query.append(UsersTable.MAIL);
                        break;
                    case "d": // department
                        // Department and site are matched by tag name through the d_ and s_
                        // aliases selected above, not by the stored tag id.
                        query.append("d_").append("tags_name");
                        break;
                    case "x": // sites
                        query.append("s_").append("tags_name");
                        break;
                    // Custom fields are matched against their raw JSON text, so the search can hit
                    // key names as well as values.
                    case "z": // custom
                        query.append(UsersTable.CUSTOM_FIELDS);
                        break;
                }

                query.append(" LIKE '%")
                        .append(search)
                        .append("%' ");
            }

            query.append(")");
        }

        // A null role searches all roles. Otherwise only users whose stored role equals the value
        // are kept. The AND comes after the bracketed OR group.
        if (role != null) {
            query.append(" AND ").append(UsersTable.ROLE)
                    .append(" = ")
                    .append(role.getValue());
        }

        // Sorts by display name only, case-insensitively, unlike the surname-first order of the
        // other user lists.
        query.append(" ORDER BY ").append(UsersTable.DISPLAY_NAME).append(" COLLATE NOCASE ASC;");

        return getUsers(query.toString());
    }

    /**
     * Builds a cursor in the shape Android search suggestions expect. The user id becomes _id, and
     * the display name fills both the intent data id column and the first text column, with the
     * position added as an extra column.
     */
    public synchronized Cursor queryUsersCursor(String search) {
        SQLiteDatabase db = mDbHelper.getDb();

        // Doubles double quotes, because the LIKE pattern below is enclosed in double quotes
        // rather than single ones.
        if (search != null) {
            search = search.replace("\"", "\"\"");
        }

        String queryString = "SELECT user_id as _id " +
                ", user_display_name as " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID +
                " , user_display_name as " + SearchManager.SUGGEST_COLUMN_TEXT_1 +
                " , user_position " +
                " FROM users" +
                " LEFT OUTER JOIN userstype " +
                " ON (userstype_id = user_id)" +
                " LEFT OUTER JOIN tags" +
                " AS d ON (d.tags_id = user_department)" +
                " LEFT OUTER JOIN tags" +
                " AS s ON (s.tags_id = user_site)" +
                " WHERE user_display_name LIKE \"%" + search +
                "%\" " +
                " ORDER BY user_display_name COLLATE NOCASE ASC;";

        // Returns null both when rawQuery gives no cursor and when the cursor has no rows, closing
        // the empty cursor first. A non-null result is already on its first row, and the caller
        // must close it.
        Cursor cursor = db.rawQuery(queryString, null);
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        return cursor;
    }

    /**
     * Get the user from the id passed in input
     */
    public synchronized User getUser(String id) {
        // Looks up one user by exact id with the same joins as the list queries and maps only the
        // first row, so extra rows from several type entries are ignored. Returns null when the id
        // is not stored.
        SQLiteDatabase db = mDbHelper.getDb();
        String queryString = "SELECT user_id" +
                ", user_display_name" +
                ", user_forename" +
                ", user_surname" +
                ", user_position" +
                ", user_department" +
                ", user_site" +
                ", user_state" +
                ", user_phone" +
                ", user_mail" +
                ", user_custom_fields" +
                ", userstype_id" +
                ", userstype_type" +
                ", user_img_timestamp" +
                ", user_role" +
                ", d.tags_id as d_tags_id" +
                ", d.tags_name as d_tags_name" +
                ", d.tags_parent as d_tags_parent" +
                ", d.tags_tag_type as d_tags_tag_type" +
                ", s.tags_id as s_tags_id" +
                ", s.tags_name as s_tags_name" +
                ", s.tags_parent as s_tags_parent" +
                ", s.tags_tag_type as s_tags_tag_type" +
                " FROM " + UsersTable.TABLE_NAME +
                " LEFT OUTER JOIN " + UsersTypeTable.TABLE_NAME +
                " ON (" + UsersTypeTable.USER_ID + " = " + UsersTable.ID + ")" +
                " LEFT OUTER JOIN " + "tags" +
                " AS d" + " ON (d_" + "tags_id" + " = " + UsersTable.DEPARTMENT + ")" +
                " LEFT OUTER JOIN " + "tags" +
                " AS s" + " ON (s_" + "tags_id" + " = " + UsersTable.SITE + ")" +
                " WHERE " + UsersTable.ID +
                " = " + sqlLiteral(id);

        User user = null;

        Cursor users = db.rawQuery(queryString, null);

        try {
            if (users.moveToFirst()) {
                // Replaces the argument with the stored id, which is equal to it because of the
                // exact match.
                id = users.getString(users.getColumnIndex(UsersTable.ID));
                String name = users.getString(users.getColumnIndex(UsersTable.DISPLAY_NAME));
                String forename = users.getString(users.getColumnIndex(UsersTable.FORENAME));
                String surname = users.getString(users.getColumnIndex(UsersTable.SURNAME));
                String position = users.getString(users.getColumnIndex(UsersTable.POSITION));
                Tag department = null;
                if (!users.isNull(users.getColumnIndex("d_tags_id"))) {
                    department = new Tag(
                            users.getString(users.getColumnIndex("d_tags_id")),
                            users.getString(users.getColumnIndex("d_tags_name")),
                            users.getString(users.getColumnIndex("d_tags_parent")),
                            TagType.fromInteger(users.getInt(users.getColumnIndex("d_tags_tag_type")))
                    );
                }
                Tag site = null;
                if (!users.isNull(users.getColumnIndex("s_tags_id"))) {
                    site = new Tag(
                            users.getString(users.getColumnIndex("s_tags_id")),
                            users.getString(users.getColumnIndex("s_tags_name")),
                            users.getString(users.getColumnIndex("s_tags_parent")),
                            TagType.fromInteger(users.getInt(users.getColumnIndex("s_tags_tag_type")))
                    );
                }
                UserType type = UserType.USER;
                if (!users.isNull(users.getColumnIndex(UsersTypeTable.USER_TYPE))) {
                    type = UserType.fromInteger(users.getInt(users.getColumnIndex(UsersTypeTable.USER_TYPE)));
                }
                long imgTimestamp = users.getLong(users.getColumnIndex(UsersTable.IMG_TIMESTAMP));
                UserRole role = UserRole.fromInteger(users.getInt(users.getColumnIndex(UsersTable.ROLE)));
                UserState state = UserState.AVAILABLE;
                if (!users.isNull(users.getColumnIndex(UsersTable.STATE))) {
                    state = UserState.fromInteger(users.getInt(users.getColumnIndex(UsersTable.STATE)));
                }
                String phone = null;
                if (!users.isNull(users.getColumnIndex(UsersTable.PHONE))) {
                    phone = users.getString(users.getColumnIndex(UsersTable.PHONE));
                }
                String mail = null;
                if (!users.isNull(users.getColumnIndex(UsersTable.MAIL))) {
                    mail = users.getString(users.getColumnIndex(UsersTable.MAIL));
                }

                // Custom fields are selected but not read here, and this constructor call takes no
                // custom-fields argument. getUsers with a one-element id list does read them for
                // the same user.
                user = new User(id, name, position, department, site, type, imgTimestamp, role, forename, surname, state, phone, mail);
            }
        } finally {
            users.close();
        }

        return user;
    }

    /**
     * Upserts one type row. Since the key is type plus id, giving a user a second type adds a row
     * rather than replacing the first; deleteUserType is what removes the old ones. The type's
     * value is read without a null check.
     */
    public synchronized void insertUserType(String id, UserType type) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_USERS_TYPE_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();
            stmt.bindString(1, id);
            stmt.bindLong(2, type.getValue());

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Deletes every type row of the user, after which the read queries treat the user as USER.
     */
    public synchronized void deleteUserType(String id) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(UsersTypeTable.TABLE_NAME, UsersTypeTable.USER_ID + " = " + sqlLiteral(id), null);
    }

    /**
     * Empties userstype. It is called from deleteAllDataTables, and no other path clears every
     * user's type at once.
     */
    private synchronized void deleteUsersTypeTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(UsersTypeTable.TABLE_NAME, null, null);
    }

    /**
     * Removes the user's row and all of its group memberships, matched by exact id. Its userstype
     * rows stay in place.
     */
    public synchronized void deleteUser(String id) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(UsersTable.TABLE_NAME, UsersTable.ID + " = " + sqlLiteral(id), null);
        db.delete(GroupsUsersTable.TABLE_NAME, GroupsUsersTable.USER_ID + " = " + sqlLiteral(id), null);
    }

    /**
     * Empties the users table. Memberships and type rows are cleared by their own deletes.
     */
    public synchronized void deleteUsersTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(UsersTable.TABLE_NAME, null, null);
    }

    /**
     * Deletes the user type entries of all users other than the logged in one
     */
    public synchronized void deleteAllOtherUsers() {
        // Keeps only the logged-in user's type rows, using the id from MyUserManager. The users
        // rows of everyone else stay, and once their type row is gone they read back as USER.
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(UsersTypeTable.TABLE_NAME,
                UsersTypeTable.USER_ID + " != " + sqlLiteral(MyUserManager.getInstance().getUserId()), null);
    }

    // GROUPS

    public synchronized void insertGroupIfUserAssoc(String groupId, List<String> userIds) {

        // Adds one membership row per id in a single transaction. Pairs already stored are
        // replaced, not duplicated. Memberships missing from the list stay, so removing a member
        // takes a separate delete call.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_GROUPS_USERS_QUERY);
        db.beginTransaction();

        try {
            for (String userId :
                    userIds) {
                stmt.clearBindings();
                stmt.bindString(1, groupId);
                stmt.bindString(2, userId);
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Same as above, but takes the member ids from User objects. Each id must be non-null for
     * bindString, or the whole batch rolls back.
     */
    public synchronized void insertGroupUserAssoc(String groupId, List<User> users) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_GROUPS_USERS_QUERY);
        db.beginTransaction();

        try {
            for (User user :
                    users) {
                stmt.clearBindings();
                stmt.bindString(1, groupId);
                stmt.bindString(2, user.getId());
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Writes the memberships of many received groups in one transaction. A group whose member list
     * is null adds nothing. No existing membership is removed here, and a failure on any pair
     * rolls back every group in the call.
     */
    public synchronized void insertGroupsIfUsersAssoc(List<GroupIf> groupsIf) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_GROUPS_USERS_QUERY);
        db.beginTransaction();

        try {
            for (GroupIf groupIf : groupsIf) {

                String groupId = groupIf.getTopic();
                List<String> users = groupIf.getMembers();
                if (users != null) {
                    for (String userId : users) {
                        stmt.clearBindings();
                        stmt.bindString(1, groupId);
                        stmt.bindString(2, userId);
                        stmt.execute();
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Same as insertGroupsIfUsersAssoc for model groups. Member ids are taken from the User
     * objects, and a null member list is skipped.
     */
    public synchronized void insertGroupsUsersAssoc(List<Group> groups) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_GROUPS_USERS_QUERY);
        db.beginTransaction();

        try {
            for (Group group : groups) {

                String groupId = group.getTopic();
                List<User> users = group.getMembers();
                if (users != null) {
                    for (User user : users) {
                        stmt.clearBindings();
                        stmt.bindString(1, groupId);
                        stmt.bindString(2, user.getId());
                        stmt.execute();
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Adds or replaces a single membership pair in its own transaction.
     */
    public synchronized void insertGroupUserAssoc(String groupId, String userId) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_GROUPS_USERS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();
            stmt.bindString(1, groupId);
            stmt.bindString(2, userId);
            stmt.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Removes every membership row of the group, matched by exact topic.
     */
    public synchronized void deleteGroupUserAssoc(String groupId) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(GroupsUsersTable.TABLE_NAME, GroupsUsersTable.GROUP_TOPIC +
                " = " + sqlLiteral(groupId), null);
    }

    /**
     * Removes one member from one group. Both values are matched exactly.
     */
    public synchronized void deleteGroupUserAssoc(String groupId, String userId) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(GroupsUsersTable.TABLE_NAME, GroupsUsersTable.GROUP_TOPIC +
                " = " + sqlLiteral(groupId) + " AND " + GroupsUsersTable.USER_ID + " = " + sqlLiteral(userId), null);
    }

    /**
     * Matches the topic with LIKE rather than equals, so the match ignores ASCII case, and any %
     * or _ in the topic acts as a wildcard. The id list must not be empty: with zero ids, get(size
     * - 1) is get(-1) and throws IndexOutOfBoundsException before the database is touched.
     */
    public synchronized void deleteGroupUsersAssoc(String groupId, List<String> userIds) {
        StringBuilder query = new StringBuilder();
        query.append(GroupsUsersTable.GROUP_TOPIC).append(" LIKE ").append(sqlLiteral(groupId)).append(" AND ")
                .append(GroupsUsersTable.USER_ID).append(" IN (");
        int size = userIds.size();
        for (int i = 0; i < size - 1; i++) {
            query.append(sqlLiteral(userIds.get(i))).append(", ");
        }
        query.append(sqlLiteral(userIds.get(size - 1))).append(");");

        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(GroupsUsersTable.TABLE_NAME, query.toString(), null);
    }

    /**
     * Empties the membership table. It is called from deleteAllDataTables.
     */
    private synchronized void deleteGroupUserAssocTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(GroupsUsersTable.TABLE_NAME, null, null);
    }

    /**
     * Upserts received groups in one transaction. Positions 6 to 8 and 11 (last message, its
     * username, its timestamp, and the peer group id) are not bound, so clearBindings leaves them
     * NULL. Because the whole row is replaced, values stored earlier in those four columns do not
     * survive this call.
     */
    public synchronized void insertGroupsIf(List<GroupIf> groupsIf) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_GROUPS_QUERY);
        db.beginTransaction();
        // One Gson instance is reused for the custom fields of all groups. Fixed members get a new
        // Gson for each group.
        Gson customFieldsGson = new GsonBuilder().create();

        try {
            for (GroupIf groupIf : groupsIf) {
                stmt.clearBindings();

                stmt.bindString(1, groupIf.getTopic());
                if (groupIf.getTitle() == null) {
                    stmt.bindString(2, "");
                } else {
                    stmt.bindString(2, groupIf.getTitle());
                }
                if (groupIf.getOwnerId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, groupIf.getOwnerId());
                }
                // The group type is dereferenced without a check, so every received group must
                // have one.
                stmt.bindLong(4, groupIf.getGroupType().getValue());
                if (groupIf.getTag() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, groupIf.getTag());
                }
                stmt.bindLong(9, groupIf.getMessageCount());
                stmt.bindLong(10, groupIf.getImageTimestamp());
                if (groupIf.getFixedMembers() == null) {
                    stmt.bindNull(12);
                } else {
                    // Fixed members from the received object are serialised to JSON text. The
                    // Group writers instead store getFixedMembers exactly as it is.
                    stmt.bindString(12, new Gson().toJson(groupIf.getFixedMembers()));
                }
                // Stores muted as 1 or 0. getGroups reads NULL or any value other than 1 as not
                // muted.
                stmt.bindLong(13, groupIf.isMuted() ? 1 : 0);
                if (groupIf.getCustomFields() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, customFieldsGson.toJson(groupIf.getCustomFields()));
                }

                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Same upsert for model groups. The tag is stored by the id of its Tag. Positions 6 to 8 and
     * 11 are again left NULL for every row, and one failing group rolls back the batch.
     */
    public synchronized void insertGroups(List<Group> groups) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_GROUPS_QUERY);
        db.beginTransaction();
        Gson customFieldsGson = new GsonBuilder().create();

        try {
            for (Group group : groups) {
                stmt.clearBindings();

                stmt.bindString(1, group.getTopic());
                if (group.getTitle() == null) {
                    stmt.bindString(2, "");
                } else {
                    stmt.bindString(2, group.getTitle());
                }
                if (group.getOwnerId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, group.getOwnerId());
                }
                stmt.bindLong(4, group.getGroupType().getValue());
                if (group.getTag() == null) {
                    stmt.bindNull(5);
                } else {
                    // Only getTag() is checked for null. A Tag with a null id makes bindString
                    // throw, which rolls back the whole batch.
                    stmt.bindString(5, group.getTag().getId());
                }
                stmt.bindLong(9, group.getMessageCount());
                stmt.bindLong(10, group.getImageTimestamp());
                if (group.getFixedMembers() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, group.getFixedMembers());
                }
                stmt.bindLong(13, group.isMuted() ? 1 : 0);
                if (group.getCustomFields() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, customFieldsGson.toJson(group.getCustomFields()));
                }

                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Upserts one received group, including its last-message fields. Position 11, the peer group
     * id, is left unbound, so a peer group written again through this method is stored with a NULL
     * peer group id and no longer appears in getAdminPeerGroups.
     */
    public synchronized void insertGroup(GroupIf groupIf) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_GROUPS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();

            stmt.bindString(1, groupIf.getTopic());
            if (groupIf.getTitle() == null) {
                stmt.bindString(2, "");
            } else {
                stmt.bindString(2, groupIf.getTitle());
            }
            if (groupIf.getOwnerId() == null) {
                stmt.bindNull(3);
            } else {
                stmt.bindString(3, groupIf.getOwnerId());
            }
            stmt.bindLong(4, groupIf.getGroupType().getValue());
            if (groupIf.getTag() == null) {
                stmt.bindNull(5);
            } else {
                stmt.bindString(5, groupIf.getTag());
            }
            // A missing last message is replaced with empty text on the passed object itself, so
            // the caller's GroupIf changes as a side effect. The username is handled the same way
            // just below.
            if (groupIf.getLastMessage() == null) {
                groupIf.setLastMessage("");
            }
            stmt.bindString(6, groupIf.getLastMessage());
            if (groupIf.getLastMessageUsername() == null) {
                groupIf.setLastMessageUsername("");
            }
            stmt.bindString(7, groupIf.getLastMessageUsername());
            stmt.bindLong(8, groupIf.getLastMessageTimestamp());
            stmt.bindLong(9, groupIf.getMessageCount());
            stmt.bindLong(10, groupIf.getImageTimestamp());
            if (groupIf.getFixedMembers() == null) {
                stmt.bindNull(12);
            } else {
                stmt.bindString(12, new Gson().toJson(groupIf.getFixedMembers()));
            }
            stmt.bindLong(13, groupIf.isMuted() ? 1 : 0);
            if (groupIf.getCustomFields() == null) {
                stmt.bindNull(14);
            } else {
                stmt.bindString(14, new Gson().toJson(groupIf.getCustomFields()));
            }

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Upserts one model group. A missing last message is stored as NULL. A missing username is
     * first set to empty text on the passed group and then bound. The peer group id is again left
     * NULL.
     */
    public synchronized void insertGroup(Group group) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_GROUPS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();

            stmt.bindString(1, group.getTopic());
            if (group.getTitle() == null) {
                stmt.bindString(2, "");
            } else {
                stmt.bindString(2, group.getTitle());
            }
            if (group.getOwnerId() == null) {
                stmt.bindNull(3);
            } else {
                stmt.bindString(3, group.getOwnerId());
            }
            stmt.bindLong(4, group.getGroupType().getValue());
            // Checks both the tag and its id, so a Tag without an id is stored as no tag instead
            // of throwing.
            if (group.getTag() == null || group.getTag().getId() == null) {
                stmt.bindNull(5);
            } else {
                stmt.bindString(5, group.getTag().getId());
            }
            if (group.getLastMessage() == null) {
                stmt.bindNull(6);
            } else {
                stmt.bindString(6, group.getLastMessage());
            }
            if (group.getLastMessageUsername() == null) {
                group.setLastMessageUsername("");
            }
            stmt.bindString(7, group.getLastMessageUsername());
            stmt.bindLong(8, group.getLastMessageTimestamp());
            stmt.bindLong(9, group.getMessageCount());
            stmt.bindLong(10, group.getImageTimestamp());
            if (group.getFixedMembers() == null) {
                stmt.bindNull(12);
            } else {
                stmt.bindString(12, group.getFixedMembers());
            }
            stmt.bindLong(13, group.isMuted() ? 1 : 0);
            if (group.getCustomFields() == null) {
                stmt.bindNull(14);
            } else {
                stmt.bindString(14, new Gson().toJson(group.getCustomFields()));
            }

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Get the groups from the query passed in input
     */
    private synchronized List<Group> getGroups(String queryString) {
        // Maps rows of groups left-joined to tags. The query must expose the group columns plus
        // tags_id, tags_name, tags_parent and tags_tag_type, which SELECT * over that join does.
        // Members are filled in once the group cursor is closed, with one getUsersFromGroup query
        // per group.
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor groups = db.rawQuery(queryString, null);
        List<Group> groupsList = new ArrayList<>();

        // One parser is reused for every row's custom fields.
        JsonParser customFieldJsonParser = new JsonParser();

        try {
            if (groups.moveToFirst()) {
                do {
                    String topic = groups.getString(groups.getColumnIndex(GroupsTable.TOPIC));
                    String title = groups.getString(groups.getColumnIndex(GroupsTable.TITLE));
                    String ownerName = groups.getString(groups.getColumnIndex(GroupsTable.OWNER_NAME));
                    GroupType type = GroupType.fromInteger(groups.getInt(groups.getColumnIndex(GroupsTable.GROUP_TYPE)));
                    Tag tag = null;
                    // Builds the tag only when the group stores a tag id. If that id has no row in
                    // tags, the joined columns are NULL and the Tag gets null fields.
                    if (!groups.isNull(groups.getColumnIndex(GroupsTable.TAG))) {
                        tag = new Tag(
                                groups.getString(groups.getColumnIndex("tags_id")),
                                groups.getString(groups.getColumnIndex("tags_name")),
                                groups.getString(groups.getColumnIndex("tags_parent")),
                                TagType.fromInteger(groups.getInt(groups.getColumnIndex("tags_tag_type")))
                        );
                    }
                    String lastMessage = groups.getString(groups.getColumnIndex(GroupsTable.LAST_MESSAGE));
                    String lastMessageUsername = groups.getString(groups.getColumnIndex(GroupsTable.LAST_MESSAGE_USERNAME));
                    long lastMessageTimestamp = groups.getLong(groups.getColumnIndex(GroupsTable.LAST_MESSAGE_TIMESTAMP));
                    int messageCount = groups.getInt(groups.getColumnIndex(GroupsTable.MESSAGE_COUNT));
                    long imgTimestamp = groups.getLong(groups.getColumnIndex(GroupsTable.IMG_TIMESTAMP));
                    String fixedMembers = groups.getString(groups.getColumnIndex(GroupsTable.FIXED_MEMBERS));
                    // NULL or any value other than 1 counts as not muted.
                    boolean isMuted = !groups.isNull(groups.getColumnIndex(GroupsTable.MUTED))
                            && groups.getInt(groups.getColumnIndex(GroupsTable.MUTED)) == 1;
                    // NULL custom fields become an empty object. Stored text is parsed and must be
                    // a JSON object, because getAsJsonObject is called on the parsed value.
                    JsonObject customFields = groups.isNull(groups.getColumnIndex(GroupsTable.CUSTOM_FIELDS))
                            ? new JsonObject()
                            : customFieldJsonParser.parse(groups.getString(
                            groups.getColumnIndex(GroupsTable.CUSTOM_FIELDS))).getAsJsonObject();

                    // Each group starts with an empty member list, which the loop below replaces.
                    Group group = new Group(topic, title, new ArrayList<User>(), ownerName, type, tag, lastMessage, lastMessageUsername,
                            lastMessageTimestamp, messageCount, imgTimestamp, fixedMembers, isMuted, customFields);

                    groupsList.add(group);
                } while (groups.moveToNext());
            }
        } finally {
            groups.close();
        }

        // Runs after the group cursor is closed, so this method holds at most one cursor open at a
        // time. The nested synchronized call re-enters the lock already held.
        for (Group group :
                groupsList) {
            List<User> users = getUsersFromGroup(group.getTopic());
            group.setMembers(users);
        }

        return groupsList;
    }

    /**
     * Same mapping as getGroups, used for admin peer groups. It also reads the peer group id and
     * leaves fixed members out. The query needs the same columns, and members are again loaded
     * after the cursor closes.
     */
    private synchronized List<PeerGroup> getPeerGroups(String queryString) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor groups = db.rawQuery(queryString, null);
        List<PeerGroup> groupsList = new ArrayList<>();

        JsonParser customFieldJsonParser = new JsonParser();

        try {
            if (groups.moveToFirst()) {
                do {
                    String topic = groups.getString(groups.getColumnIndex(GroupsTable.TOPIC));
                    String title = groups.getString(groups.getColumnIndex(GroupsTable.TITLE));
                    String ownerName = groups.getString(groups.getColumnIndex(GroupsTable.OWNER_NAME));
                    GroupType type = GroupType.fromInteger(groups.getInt(groups.getColumnIndex(GroupsTable.GROUP_TYPE)));
                    Tag tag = null;
                    if (!groups.isNull(groups.getColumnIndex(GroupsTable.TAG))) {
                        tag = new Tag(
                                groups.getString(groups.getColumnIndex("tags_id")),
                                groups.getString(groups.getColumnIndex("tags_name")),
                                groups.getString(groups.getColumnIndex("tags_parent")),
                                TagType.fromInteger(groups.getInt(groups.getColumnIndex("tags_tag_type")))
                        );
                    }
                    String lastMessage = groups.getString(groups.getColumnIndex(GroupsTable.LAST_MESSAGE));
                    String lastMessageUsername = groups.getString(groups.getColumnIndex(GroupsTable.LAST_MESSAGE_USERNAME));
                    long lastMessageTimestamp = groups.getLong(groups.getColumnIndex(GroupsTable.LAST_MESSAGE_TIMESTAMP));
                    int messageCount = groups.getInt(groups.getColumnIndex(GroupsTable.MESSAGE_COUNT));
                    long imgTimestamp = groups.getLong(groups.getColumnIndex(GroupsTable.IMG_TIMESTAMP));
                    String peerGroupId = groups.getString(groups.getColumnIndex(GroupsTable.PEER_GROUP_ID));
                    boolean isMuted = !groups.isNull(groups.getColumnIndex(GroupsTable.MUTED))
                            && groups.getInt(groups.getColumnIndex(GroupsTable.MUTED)) == 1;
                    JsonObject customFields = groups.isNull(groups.getColumnIndex(GroupsTable.CUSTOM_FIELDS)) ? new JsonObject()
                            : customFieldJsonParser.parse(groups.getString(groups.getColumnIndex(GroupsTable.CUSTOM_FIELDS))).getAsJsonObject();

                    PeerGroup group = new PeerGroup(peerGroupId, topic, title, new ArrayList<User>(), ownerName, type, tag,
                            lastMessage, lastMessageUsername, lastMessageTimestamp, messageCount, imgTimestamp, isMuted, customFields);

                    groupsList.add(group);
                } while (groups.moveToNext());
            }
        } finally {
            groups.close();
        }

        for (PeerGroup peerGroup :
                groupsList) {
            // Members are looked up under the peer group id, not the row's topic. This is the key
            // the membership code here expects for peer groups.
            List<User> users = getUsersFromGroup(peerGroup.getPeerGroupId());
            peerGroup.setMembers(users);
        }

        return groupsList;
    }

    /**
     * Set the total number of messages related to the group
     */
    public boolean updateGroupMessageCount(String topic, int messageCount) {
        // Overwrites the stored count, passing the topic as a bound selection argument rather than
        // a literal. Returns false when no group has that topic; nothing is created in that case.
        // Unlike its neighbours this method is not synchronized.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put(GroupsTable.MESSAGE_COUNT, messageCount);
        int rows = db.update(GroupsTable.TABLE_NAME, args, GroupsTable.TOPIC + "=?", new String[]{topic});
        return rows > 0;
    }

    /**
     * Get total number of messages untill now
     */
    public synchronized int getGroupNotificationSum() {
        // Adds up the message-count column of all groups in SQL and reads the single result
        // column. If the cursor has no first row, the result is 0.
        SQLiteDatabase db = mDbHelper.getDb();
        String QueryString = "SELECT SUM(" + GroupsTable.MESSAGE_COUNT + ") FROM " + GroupsTable.TABLE_NAME;
        Cursor sum = db.rawQuery(QueryString, null);

        try {
            if (sum.moveToFirst()) {

                return sum.getInt(0);
            }
        } finally {
            sum.close();
        }

        return 0;
    }

    /**
     * Get group message count for a given topic
     */
    public synchronized int getGroupMessagesCount(String groupTopic) {
        // Counts the stored chat messages of one topic directly in comm_msg. The result can differ
        // from the groups table's message count, which changes only when a writer sets it.
        SQLiteDatabase db = mDbHelper.getDb();
        String QueryString = "SELECT count(*) FROM comm_msg" +
                " WHERE comm_msg_topic = " + sqlLiteral(groupTopic);
        Cursor sum = db.rawQuery(QueryString, null);
        try {
            if (sum.moveToFirst()) {
                return sum.getInt(0);
            }
        } finally {
            sum.close();
        }
        return 0;
    }

    /**
     * Get the groups topics from the query passed in input
     */
    private synchronized ArrayList<String> getGroupTopics(String queryString) {
        // Reads only the topic column, keeping the query's order.
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor groups = db.rawQuery(queryString, null);
        ArrayList<String> groupsList = new ArrayList<>();

        try {
            if (groups.moveToFirst()) {
                do {
                    groupsList.add(groups.getString(groups.getColumnIndex(GroupsTable.TOPIC)));
                } while (groups.moveToNext());
            }
        } finally {
            groups.close();
        }

        return groupsList;
    }

    /**
     * Get the all groups
     */
    public synchronized List<Group> getGroups() {
        // All groups with their tags, newest last message first. Members are loaded per group by
        // the mapper.
        String groupsQuery = "SELECT * FROM " + GroupsTable.TABLE_NAME +
                " LEFT OUTER JOIN " + "tags" +
                " ON (" + "tags_id" + " = " + GroupsTable.TAG + ")" +
                " ORDER BY " + GroupsTable.LAST_MESSAGE_TIMESTAMP + " DESC";

        return getGroups(groupsQuery);
    }

    /**
     * Get the groups with the specified GroupType
     */
    public synchronized List<Group> getGroups(GroupType groupType) {
        // Keeps only groups whose stored type equals the enum's value, newest last message first.
        String groupsQuery = "SELECT * FROM " + GroupsTable.TABLE_NAME +
                " LEFT OUTER JOIN " + "tags" +
                " ON (" + "tags_id" + " = " + GroupsTable.TAG + ")" +
                " WHERE " + GroupsTable.GROUP_TYPE +
                " = " + groupType.getValue() + " ORDER BY " + GroupsTable.LAST_MESSAGE_TIMESTAMP + " DESC";

        return getGroups(groupsQuery);
    }

    /**
     * Admin peer groups are rows of PEER type that carry a peer group id. PEER rows written
     * without an id are excluded.
     */
    public synchronized List<PeerGroup> getAdminPeerGroups() {
        String groupsQuery = "SELECT * FROM " + GroupsTable.TABLE_NAME +
                " LEFT OUTER JOIN " + "tags" +
                " ON (" + "tags_id" + " = " + GroupsTable.TAG + ")" +
                " WHERE " + GroupsTable.GROUP_TYPE + " = " + GroupType.PEER.getValue() +
                " AND " + GroupsTable.PEER_GROUP_ID + " IS NOT NULL" +
                " ORDER BY " + GroupsTable.LAST_MESSAGE_TIMESTAMP + " DESC";

        return getPeerGroups(groupsQuery);
    }

    /**
     * Get the groups matching the passed query
     *
     * @param search search string
     */
    public synchronized List<Group> queryGroups(String search) {
        // Doubles single quotes for the single-quoted LIKE pattern. A search of Bob's becomes
        // '%Bob''s%' and matches any title containing it, ignoring ASCII case.
        if (search != null) {
            search = search.replace("'", "''");
        }

        String groupsQuery = "SELECT * FROM " + GroupsTable.TABLE_NAME +
                " LEFT OUTER JOIN " + "tags" +
                " ON (" + "tags_id" + " = " + GroupsTable.TAG + ")" +
                " WHERE " + GroupsTable.TITLE + " LIKE \'%" + search + "%\' " +
                " ORDER BY " + GroupsTable.LAST_MESSAGE_TIMESTAMP + " DESC";

        return getGroups(groupsQuery);
    }

    /**
     * Exact match on the stored tag id. The query has no ORDER BY, so the order is whatever SQLite
     * returns.
     */
    public synchronized List<Group> getGroupsWithTag(String tagId) {
        String query = "SELECT * FROM " + GroupsTable.TABLE_NAME +
                " LEFT OUTER JOIN " + "tags" +
                " ON (" + "tags_id" + " = " + GroupsTable.TAG + ")" +
                " WHERE " + GroupsTable.TAG +
                " = " + sqlLiteral(tagId);
        return getGroups(query);
    }

    /**
     * Get the all groups topics
     */
    public synchronized ArrayList<String> getGroupTopics() {
        // Runs the same join as getGroups() but reads only the topics, newest last message first.
        String groupsQuery = "SELECT * FROM " + GroupsTable.TABLE_NAME +
                " LEFT OUTER JOIN " + "tags" +
                " ON (" + "tags_id" + " = " + GroupsTable.TAG + ")" +
                " ORDER BY " + GroupsTable.LAST_MESSAGE_TIMESTAMP + " DESC";

        return getGroupTopics(groupsQuery);
    }

    /**
     * Same filter as getGroupsWithTag without the tags join, since only the topics are read.
     */
    public synchronized List<String> getGroupTopicsWithTag(String tagId) {
        String query = "SELECT * FROM " + GroupsTable.TABLE_NAME +
                " WHERE " + GroupsTable.TAG +
                " = " + sqlLiteral(tagId);
        return getGroupTopics(query);
    }

    /**
     * Get the group from the topic passed in input
     */
    public synchronized Group getGroup(String topic) {
        // Matches the topic with LIKE, so the lookup ignores ASCII case and treats % or _ in the
        // topic as wildcards. Only the first matching row is used.
        SQLiteDatabase db = mDbHelper.getDb();
        String queryString = "SELECT * FROM " + GroupsTable.TABLE_NAME +
                " LEFT OUTER JOIN " + "tags" +
                " ON (" + "tags_id" + " = " + GroupsTable.TAG + ")" +
                " WHERE " + GroupsTable.TOPIC + " LIKE " + sqlLiteral(topic);
        // Defaults that apply only while no row has been read. When nothing matches they are
        // thrown away, because the method returns null.
        long imgTimestamp = 0;
        GroupType type = null;
        Tag tag = null;
        int messageCount = 0;
        boolean isMuted = false;
        String ownerName = "";
        String lastMessage = "";
        String lastMessageUsername = "";
        long lastMessageTimestamp = -1;
        String title = null;
        String fixedMembers = null;
        JsonObject customFields = new JsonObject();

        Cursor group = db.rawQuery(queryString, null);

        try {
            if (group.moveToFirst()) {
                title = group.getString(group.getColumnIndex(GroupsTable.TITLE));
                ownerName = group.getString(group.getColumnIndex(GroupsTable.OWNER_NAME));
                type = GroupType.fromInteger(group.getInt(group.getColumnIndex(GroupsTable.GROUP_TYPE)));
                if (!group.isNull(group.getColumnIndex(GroupsTable.TAG))) {
                    tag = new Tag(
                            group.getString(group.getColumnIndex("tags_id")),
                            group.getString(group.getColumnIndex("tags_name")),
                            group.getString(group.getColumnIndex("tags_parent")),
                            TagType.fromInteger(group.getInt(group.getColumnIndex("tags_tag_type")))
                    );
                }
                lastMessage = group.getString(group.getColumnIndex(GroupsTable.LAST_MESSAGE));
                lastMessageUsername = group.getString(group.getColumnIndex(GroupsTable.LAST_MESSAGE_USERNAME));
                lastMessageTimestamp = group.getLong(group.getColumnIndex(GroupsTable.LAST_MESSAGE_TIMESTAMP));
                messageCount = group.getInt(group.getColumnIndex(GroupsTable.MESSAGE_COUNT));
                imgTimestamp = group.getLong(group.getColumnIndex(GroupsTable.IMG_TIMESTAMP));
                fixedMembers = group.getString(group.getColumnIndex(GroupsTable.FIXED_MEMBERS));
                isMuted = !group.isNull(group.getColumnIndex(GroupsTable.MUTED))
                        && group.getInt(group.getColumnIndex(GroupsTable.MUTED)) == 1;
                customFields = group.isNull(group.getColumnIndex(GroupsTable.CUSTOM_FIELDS))
                        ? new JsonObject() : new JsonParser().parse(
                        group.getString(group.getColumnIndex(GroupsTable.CUSTOM_FIELDS))).getAsJsonObject();
            }
        } finally {
            group.close();
        }

        // Every writer stores empty text rather than null for a missing title, so a null title
        // here means no row was found.
        if (title == null) {
            return null;
        }

        // Members are loaded with the passed topic by exact match, after the cursor is closed.
        List<User> users = getUsersFromGroup(topic);

        return new Group(topic, title, users, ownerName, type, tag, lastMessage,
                lastMessageUsername, lastMessageTimestamp, messageCount, imgTimestamp, fixedMembers, isMuted, customFields);
    }

    /**
     * Delete the specified group
     *
     * @param deleteFromDisk if true it means that all the messages realated to the group
     *                       will be deleted from the database.
     */
    public synchronized void deleteGroup(String topic, boolean deleteFromDisk) {

        // Reads the group before deleting it, because its tag decides below whether the tag
        // matchings must be cleared. Reading it after the delete would always give null.
        Group group = getGroup(topic);

        SQLiteDatabase db = mDbHelper.getDb();
        // The group row and its memberships are both matched with LIKE, the same way getGroup
        // matches the topic.
        db.delete(GroupsTable.TABLE_NAME, GroupsTable.TOPIC + " LIKE " + sqlLiteral(topic), null);
        db.delete(GroupsUsersTable.TABLE_NAME, GroupsUsersTable.GROUP_TOPIC + " LIKE " + sqlLiteral(topic), null);

        // Messages are deleted only on request. The topic's last-visited row is not removed by
        // this method.
        if (deleteFromDisk) {
            DbChatsManager.deleteMessages(topic);
        }

        if (group != null && group.getTag() != null) {
            // Tag matchings of the topic are cleared only when the group had a tag when it was
            // read above.
            DbTagsManager.deleteTagMatching(topic, null);
        }
    }

    public synchronized void deleteGroupsTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(GroupsTable.TABLE_NAME, null, null);
    }

    // Group Last Visited

    public synchronized void insertGroupLastVisited(String topic, long lastVisited) {

        // Stores or replaces the last-visited time of one topic in its own transaction.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_GROUP_LAST_VISITED);
        db.beginTransaction();

        try {
            stmt.clearBindings();
            stmt.bindString(1, topic);
            stmt.bindLong(2, lastVisited);

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Returns the stored time for the topic, or 0 when there is none.
     */
    public synchronized long getGroupLastVisited(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        String queryString = "SELECT * FROM " + GroupLastVisitedTable.TABLE_NAME +
                " WHERE " + GroupLastVisitedTable.TOPIC +
                " = " + sqlLiteral(topic) + ";";

        long lastVisited = 0;
        Cursor lastVisitedQuery = db.rawQuery(queryString, null);
        try {
            if (lastVisitedQuery.moveToFirst()) {
                lastVisited = lastVisitedQuery.getLong(lastVisitedQuery.getColumnIndex(GroupLastVisitedTable.LAST_VISITED));
            }
        } finally {

            lastVisitedQuery.close();
        }

        return lastVisited;
    }

    /**
     * Deletes only the given topic's row. The overload without an argument empties the whole
     * table.
     */
    public synchronized void deleteGroupLastVisitedTable(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(GroupLastVisitedTable.TABLE_NAME, GroupLastVisitedTable.TOPIC + " = " + sqlLiteral(topic), null);
    }

    private synchronized void deleteGroupLastVisitedTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(GroupLastVisitedTable.TABLE_NAME, null, null);
    }

    // Peer Groups Admin Details

    public synchronized void insertAdminPeerGroupIf(PeerGroupIf peerGroupIf) {
        // Writes a received admin peer group into the groups table, not the details table, with
        // the peer group id in position 11. Fixed members and custom fields (positions 12 and 14)
        // are left unbound and stored as NULL. A missing last message or username is set to empty
        // text on the passed object.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_GROUPS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();

            stmt.bindString(1, peerGroupIf.getTopic());
            if (peerGroupIf.getTitle() == null) {
                stmt.bindString(2, "");
            } else {
                stmt.bindString(2, peerGroupIf.getTitle());
            }
            if (peerGroupIf.getOwnerId() == null) {
                stmt.bindNull(3);
            } else {
                stmt.bindString(3, peerGroupIf.getOwnerId());
            }
            stmt.bindLong(4, peerGroupIf.getGroupType().getValue());
            if (peerGroupIf.getTag() == null) {
                stmt.bindNull(5);
            } else {
                stmt.bindString(5, peerGroupIf.getTag());
            }
            if (peerGroupIf.getLastMessage() == null) {
                peerGroupIf.setLastMessage("");
            }
            stmt.bindString(6, peerGroupIf.getLastMessage());
            if (peerGroupIf.getLastMessageUsername() == null) {
                peerGroupIf.setLastMessageUsername("");
            }
            stmt.bindString(7, peerGroupIf.getLastMessageUsername());
            stmt.bindLong(8, peerGroupIf.getLastMessageTimestamp());
            stmt.bindLong(9, peerGroupIf.getMessageCount());
            stmt.bindLong(10, peerGroupIf.getImageTimestamp());
            if (peerGroupIf.getPeerGroupId() == null) {
                stmt.bindNull(11);
            } else {
                stmt.bindString(11, peerGroupIf.getPeerGroupId());
            }
            stmt.bindLong(13, peerGroupIf.isMuted() ? 1 : 0);

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Same as insertAdminPeerGroupIf for a model PeerGroup. Like insertGroup(Group), it checks
     * both the tag and its id.
     */
    public synchronized void insertAdminPeerGroup(PeerGroup peerGroup) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_GROUPS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();

            stmt.bindString(1, peerGroup.getTopic());
            if (peerGroup.getTitle() == null) {
                stmt.bindString(2, "");
            } else {
                stmt.bindString(2, peerGroup.getTitle());
            }
            if (peerGroup.getOwnerId() == null) {
                stmt.bindNull(3);
            } else {
                stmt.bindString(3, peerGroup.getOwnerId());
            }
            stmt.bindLong(4, peerGroup.getGroupType().getValue());
            if (peerGroup.getTag() == null || peerGroup.getTag().getId() == null) {
                stmt.bindNull(5);
            } else {
                stmt.bindString(5, peerGroup.getTag().getId());
            }
            if (peerGroup.getLastMessage() == null) {
                peerGroup.setLastMessage("");
            }
            stmt.bindString(6, peerGroup.getLastMessage());
            if (peerGroup.getLastMessageUsername() == null) {
                peerGroup.setLastMessageUsername("");
            }
            stmt.bindString(7, peerGroup.getLastMessageUsername());
            stmt.bindLong(8, peerGroup.getLastMessageTimestamp());
            stmt.bindLong(9, peerGroup.getMessageCount());
            stmt.bindLong(10, peerGroup.getImageTimestamp());
            if (peerGroup.getPeerGroupId() == null) {
                stmt.bindNull(11);
            } else {
                stmt.bindString(11, peerGroup.getPeerGroupId());
            }
            stmt.bindLong(13, peerGroup.isMuted() ? 1 : 0);

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Finds the group row by peer group id and builds a PeerGroup that is given that id for both
     * its id and its topic argument; the stored topic is not read. Returns null when no row has
     * the id. Members come from the membership table under the same id.
     */
    public synchronized PeerGroup getAdminPeerGroup(String peerGroupId) {
        SQLiteDatabase db = mDbHelper.getDb();
        String queryString = "SELECT * FROM " + GroupsTable.TABLE_NAME +
                " LEFT OUTER JOIN " + "tags" +
                " ON (" + "tags_id" + " = " + GroupsTable.TAG + ")" +
                " WHERE " + GroupsTable.PEER_GROUP_ID + " = " + sqlLiteral(peerGroupId) + ";";
        long imgTimestamp = 0;
        GroupType type = null;
        Tag tag = null;
        int messageCount = 0;
        boolean isMuted = false;
        String ownerName = "";
        String lastMessage = "";
        String lastMessageUsername = "";
        long lastMessageTimestamp = -1;
        String title = null;
        JsonObject customFields = new JsonObject();

        Cursor group = db.rawQuery(queryString, null);

        try {
            if (group.moveToFirst()) {
                title = group.getString(group.getColumnIndex(GroupsTable.TITLE));
                ownerName = group.getString(group.getColumnIndex(GroupsTable.OWNER_NAME));
                type = GroupType.fromInteger(group.getInt(group.getColumnIndex(GroupsTable.GROUP_TYPE)));
                if (!group.isNull(group.getColumnIndex(GroupsTable.TAG))) {
                    tag = new Tag(
                            group.getString(group.getColumnIndex("tags_id")),
                            group.getString(group.getColumnIndex("tags_name")),
                            group.getString(group.getColumnIndex("tags_parent")),
                            TagType.fromInteger(group.getInt(group.getColumnIndex("tags_tag_type")))
                    );
                }
                lastMessage = group.getString(group.getColumnIndex(GroupsTable.LAST_MESSAGE));
                lastMessageUsername = group.getString(group.getColumnIndex(GroupsTable.LAST_MESSAGE_USERNAME));
                lastMessageTimestamp = group.getLong(group.getColumnIndex(GroupsTable.LAST_MESSAGE_TIMESTAMP));
                messageCount = group.getInt(group.getColumnIndex(GroupsTable.MESSAGE_COUNT));
                imgTimestamp = group.getLong(group.getColumnIndex(GroupsTable.IMG_TIMESTAMP));
                isMuted = !group.isNull(group.getColumnIndex(GroupsTable.MUTED))
                        && group.getInt(group.getColumnIndex(GroupsTable.MUTED)) == 1;
                customFields = group.isNull(group.getColumnIndex(GroupsTable.CUSTOM_FIELDS)) ?
                        new JsonObject() : new JsonParser().parse(
                        group.getString(group.getColumnIndex(GroupsTable.CUSTOM_FIELDS))).getAsJsonObject();
            }
        } finally {
            group.close();
        }

        if (title == null) {
            return null;
        }

        List<User> users = getUsersFromGroup(peerGroupId);

        return new PeerGroup(peerGroupId, peerGroupId, title, users, ownerName, type, tag,
                lastMessage, lastMessageUsername, lastMessageTimestamp, messageCount, imgTimestamp, isMuted, customFields);
    }

    /**
     * Resolves a sub-group topic to its peer group in two steps: the details table gives the peer
     * group id, and getAdminPeerGroup turns it into the group. Returns null when the topic has no
     * detail row or the id has no group row.
     */
    public synchronized PeerGroup getPeerGroupFromDetailTopic(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        String queryString = "SELECT * FROM " + PeerGroupDetailsTable.TABLE_NAME +
                " WHERE " + PeerGroupDetailsTable.TOPIC + " = " + sqlLiteral(topic) + ";";

        String peerGroupId = null;

        Cursor detail = db.rawQuery(queryString, null);
        try {
            if (detail.moveToFirst()) {
                peerGroupId = detail.getString(detail.getColumnIndex(PeerGroupDetailsTable.ID));
            }
        } finally {
            detail.close();
        }

        PeerGroup peerGroup = null;
        if (peerGroupId != null) {
            peerGroup = getAdminPeerGroup(peerGroupId);
        }

        return peerGroup;
    }

    /**
     * Does nothing unless the peer group is stored. For each detail topic owned by someone other
     * than the logged-in user, it deletes that topic's messages and tag matchings. Then it removes
     * the group rows and every detail row of the peer group. The logged-in user's own topics keep
     * their messages and tags.
     */
    public synchronized void deleteAdminPeerGroup(String peerGroupId) {
        PeerGroup peerGroup = getAdminPeerGroup(peerGroupId);
        if (peerGroup != null) {
            List<AdminPeerGroupDetail> details = getAdminPeerGroupDetails(peerGroupId);
            for (AdminPeerGroupDetail detail :
                    details) {
                if (!MyUserManager.getInstance().isMyUserId(detail.getOwnerId())) {
                    DbChatsManager.deleteMessages(detail.getTopic());
                    DbTagsManager.deleteTagMatching(detail.getTopic(), null);
                }
            }

            SQLiteDatabase db = mDbHelper.getDb();
            db.delete(GroupsTable.TABLE_NAME, GroupsTable.PEER_GROUP_ID + " = " + sqlLiteral(peerGroupId), null);
            db.delete(PeerGroupDetailsTable.TABLE_NAME, PeerGroupDetailsTable.ID +
                    " = " + sqlLiteral(peerGroupId), null);
        }
    }

    /**
     * Upserts the detail rows of one peer group in a single transaction. Rows are keyed by topic,
     * so a topic already filed under another peer group id moves to this one. Topic and owner id
     * must be non-null for bindString. Missing message fields are set to empty text on the passed
     * details.
     */
    public synchronized void insertAdminPeerGroupDetails(String peerGroupId, List<AdminPeerGroupDetail> details) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_PEER_GROUP_ADMIN_DETAILS);
        db.beginTransaction();

        try {
            for (AdminPeerGroupDetail detail :
                    details) {
                stmt.clearBindings();

                stmt.bindString(1, peerGroupId);
                stmt.bindString(2, detail.getTopic());
                stmt.bindString(3, detail.getOwnerId());
                if (detail.getLastMessage() == null) {
                    detail.setLastMessage("");
                }
                stmt.bindString(4, detail.getLastMessage());
                if (detail.getLastMessageUsername() == null) {
                    detail.setLastMessageUsername("");
                }
                stmt.bindString(5, detail.getLastMessageUsername());
                stmt.bindLong(6, detail.getLastMessageTimestamp());
                stmt.bindLong(7, detail.getMessageCount());

                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Single-row version of insertAdminPeerGroupDetails, with the same bindings and the same side
     * effects on the passed detail.
     */
    public synchronized void insertAdminPeerGroupDetail(String peerGroupId, AdminPeerGroupDetail detail) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_PEER_GROUP_ADMIN_DETAILS);
        db.beginTransaction();

        try {
            stmt.clearBindings();

            stmt.bindString(1, peerGroupId);
            stmt.bindString(2, detail.getTopic());
            stmt.bindString(3, detail.getOwnerId());
            if (detail.getLastMessage() == null) {
                detail.setLastMessage("");
            }
            stmt.bindString(4, detail.getLastMessage());
            if (detail.getLastMessageUsername() == null) {
                detail.setLastMessageUsername("");
            }
            stmt.bindString(5, detail.getLastMessageUsername());
            stmt.bindLong(6, detail.getLastMessageTimestamp());
            stmt.bindLong(7, detail.getMessageCount());

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * All detail rows of a peer group, in the order the table returns them. An unknown id gives an
     * empty list.
     */
    public synchronized List<AdminPeerGroupDetail> getAdminPeerGroupDetails(String peerGroupId) {
        SQLiteDatabase db = mDbHelper.getDb();
        String queryString = "SELECT * FROM " + PeerGroupDetailsTable.TABLE_NAME +
                " WHERE " + PeerGroupDetailsTable.ID + " = " + sqlLiteral(peerGroupId) + ";";

        List<AdminPeerGroupDetail> detailsList = new ArrayList<>();

        Cursor details = db.rawQuery(queryString, null);
        try {
            if (details.moveToFirst()) {
                do {
                    String topic = details.getString(details.getColumnIndex(PeerGroupDetailsTable.TOPIC));
                    String ownerId = details.getString(details.getColumnIndex(PeerGroupDetailsTable.OWNER));
                    String lastMessage = details.getString(details.getColumnIndex(PeerGroupDetailsTable.LAST_MESSAGE));
                    String lastMessageUsername = details.getString(details.getColumnIndex(PeerGroupDetailsTable.LAST_MESSAGE_USERNAME));
                    long lastMessageTimestamp = details.getLong(details.getColumnIndex(PeerGroupDetailsTable.LAST_MESSAGE_TIMESTAMP));
                    int messageCount = details.getInt(details.getColumnIndex(PeerGroupDetailsTable.MESSAGE_COUNT));

                    AdminPeerGroupDetail detail = new AdminPeerGroupDetail(topic, ownerId, lastMessage, lastMessageUsername,
                            lastMessageTimestamp, messageCount);
                    detailsList.add(detail);
                } while (details.moveToNext());
            }
        } finally {
            details.close();
        }

        return detailsList;
    }

    /**
     * Detail rows of one peer group owned by any of the given ids. The owner list must not be
     * empty, since get(size - 1) throws for size 0. For owners u1 and u2 the filter reads IN
     * ('u1', 'u2') AND pgd_id = the quoted id. Unlike its overload, this method is not
     * synchronized.
     */
    public List<AdminPeerGroupDetail> getAdminPeerGroupDetails(String peerGroupId, List<String> ownerIds) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ").append(PeerGroupDetailsTable.TABLE_NAME)
                .append(" WHERE ").append(PeerGroupDetailsTable.OWNER)
                .append(" IN (");

        int size = ownerIds.size();

        for (int i = 0; i < size - 1; i++) {
            query.append(sqlLiteral(ownerIds.get(i))).append(", ");
        }
        query.append(sqlLiteral(ownerIds.get(size - 1))).append(") AND ").append(PeerGroupDetailsTable.ID).append(" = ")
                .append(sqlLiteral(peerGroupId)).append(";");

        SQLiteDatabase db = mDbHelper.getDb();
        Cursor details = db.rawQuery(query.toString(), null);

        List<AdminPeerGroupDetail> detailsList = new ArrayList<>();

        try {
            if (details.moveToFirst()) {
                do {
                    String topic = details.getString(details.getColumnIndex(PeerGroupDetailsTable.TOPIC));
                    String ownerId = details.getString(details.getColumnIndex(PeerGroupDetailsTable.OWNER));
                    String lastMessage = details.getString(details.getColumnIndex(PeerGroupDetailsTable.LAST_MESSAGE));
                    String lastMessageUsername = details.getString(details.getColumnIndex(PeerGroupDetailsTable.LAST_MESSAGE_USERNAME));
                    long lastMessageTimestamp = details.getLong(details.getColumnIndex(PeerGroupDetailsTable.LAST_MESSAGE_TIMESTAMP));
                    int messageCount = details.getInt(details.getColumnIndex(PeerGroupDetailsTable.MESSAGE_COUNT));

                    AdminPeerGroupDetail detail = new AdminPeerGroupDetail(topic, ownerId, lastMessage, lastMessageUsername,
                            lastMessageTimestamp, messageCount);
                    detailsList.add(detail);
                } while (details.moveToNext());
            }
        } finally {
            details.close();
        }

        return detailsList;
    }

    /**
     * Looks up one detail row by topic, and the returned object takes its topic from the argument.
     * Returns null when no row matches.
     */
    public synchronized AdminPeerGroupDetail getAdminPeerGroupDetail(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        String queryString = "SELECT * FROM " + PeerGroupDetailsTable.TABLE_NAME +
                " WHERE " + PeerGroupDetailsTable.TOPIC + " = " + sqlLiteral(topic) + ";";

        AdminPeerGroupDetail detailsList = null;

        Cursor details = db.rawQuery(queryString, null);
        try {
            if (details.moveToFirst()) {
                String ownerId = details.getString(details.getColumnIndex(PeerGroupDetailsTable.OWNER));
                String lastMessage = details.getString(details.getColumnIndex(PeerGroupDetailsTable.LAST_MESSAGE));
                String lastMessageUsername = details.getString(details.getColumnIndex(PeerGroupDetailsTable.LAST_MESSAGE_USERNAME));
                long lastMessageTimestamp = details.getLong(details.getColumnIndex(PeerGroupDetailsTable.LAST_MESSAGE_TIMESTAMP));
                int messageCount = details.getInt(details.getColumnIndex(PeerGroupDetailsTable.MESSAGE_COUNT));

                detailsList = new AdminPeerGroupDetail(topic, ownerId, lastMessage, lastMessageUsername,
                        lastMessageTimestamp, messageCount);
            }
        } finally {
            details.close();
        }

        return detailsList;
    }

    /**
     * A peer group entry is a subgroup of a peer group and is owned by one of the members of that peer group
     */
    public synchronized List<PeerGroupEntry> getPeerGroupEntries(String peerGroupId) {
        // For each detail row of the peer group, combines the detail, the matching group row with
        // its tag, and the owning user. Rows are ordered newest last message first, then by the
        // owner's surname and forename. The left joins keep detail rows whose group or user is not
        // stored; those fields are then read from NULL columns.
        SQLiteDatabase db = mDbHelper.getDb();
        String queryString = "SELECT * FROM " + PeerGroupDetailsTable.TABLE_NAME +
                " LEFT OUTER JOIN " + UsersTable.TABLE_NAME +
                " ON (" + PeerGroupDetailsTable.OWNER + " = " + UsersTable.ID + ")" +
                " LEFT OUTER JOIN " + GroupsTable.TABLE_NAME +
                " ON (" + PeerGroupDetailsTable.TOPIC + " = " + GroupsTable.TOPIC + ")" +
                " LEFT OUTER JOIN " + "tags" +
                " ON (" + "tags_id" + " = " + GroupsTable.TAG + ")" +
                " WHERE " + PeerGroupDetailsTable.ID + " = " + sqlLiteral(peerGroupId) +
                " ORDER BY " + PeerGroupDetailsTable.LAST_MESSAGE_TIMESTAMP + " DESC" +
                ", " + UsersTable.SURNAME + " ASC, " + UsersTable.FORENAME + " ASC";

        List<PeerGroupEntry> detailsList = new ArrayList<>();

        JsonParser customFieldJsonParser = new JsonParser();

        Cursor details = db.rawQuery(queryString, null);
        try {
            if (details.moveToFirst()) {
                do {
                    String topic = details.getString(details.getColumnIndex(PeerGroupDetailsTable.TOPIC));
                    String ownerId = details.getString(details.getColumnIndex(PeerGroupDetailsTable.OWNER));

                    // SELECT * over the four joined tables exposes each column once under its own
                    // prefix. That is what allows group and user fields to be read by name from
                    // the same row.
                    String title = details.getString(details.getColumnIndex(GroupsTable.TITLE));
                    String ownerName = details.getString(details.getColumnIndex(GroupsTable.OWNER_NAME));
                    GroupType type = GroupType.fromInteger(details.getInt(details.getColumnIndex(GroupsTable.GROUP_TYPE)));
                    Tag tag = null;
                    if (!details.isNull(details.getColumnIndex(GroupsTable.TAG))) {
                        tag = new Tag(
                                details.getString(details.getColumnIndex("tags_id")),
                                details.getString(details.getColumnIndex("tags_name")),
                                details.getString(details.getColumnIndex("tags_parent")),
                                TagType.fromInteger(details.getInt(details.getColumnIndex("tags_tag_type")))
                        );
                    }
                    // Last-message fields are taken from the detail row, not the group row, so
                    // they reflect the detail table.
                    String lastMessage = details.getString(details.getColumnIndex(PeerGroupDetailsTable.LAST_MESSAGE));
                    String lastMessageUsername = details.getString(details.getColumnIndex(PeerGroupDetailsTable.LAST_MESSAGE_USERNAME));
                    long lastMessageTimestamp = details.getLong(details.getColumnIndex(PeerGroupDetailsTable.LAST_MESSAGE_TIMESTAMP));
                    int messageCount = details.getInt(details.getColumnIndex(PeerGroupDetailsTable.MESSAGE_COUNT));
                    long imgTimestamp = details.getLong(details.getColumnIndex(GroupsTable.IMG_TIMESTAMP));
                    JsonObject customFields = details.isNull(details.getColumnIndex(GroupsTable.CUSTOM_FIELDS)) ?
                            new JsonObject() : customFieldJsonParser.parse(details.getString(
                            details.getColumnIndex(GroupsTable.CUSTOM_FIELDS))).getAsJsonObject();

                    String userId = details.getString(details.getColumnIndex(UsersTable.ID));
                    String name = details.getString(details.getColumnIndex(UsersTable.DISPLAY_NAME));
                    String forename = details.getString(details.getColumnIndex(UsersTable.FORENAME));
                    String surname = details.getString(details.getColumnIndex(UsersTable.SURNAME));
                    String position = details.getString(details.getColumnIndex(UsersTable.POSITION));
                    long userImgTimestamp = details.getLong(details.getColumnIndex(UsersTable.IMG_TIMESTAMP));
                    UserRole role = UserRole.fromInteger(details.getInt(details.getColumnIndex(UsersTable.ROLE)));
                    UserState state = UserState.AVAILABLE;
                    if (!details.isNull(details.getColumnIndex(UsersTable.STATE))) {
                        state = UserState.fromInteger(details.getInt(details.getColumnIndex(UsersTable.STATE)));
                    }

                    String phone = null;
                    if (!details.isNull(details.getColumnIndex(UsersTable.PHONE))) {
                        phone = details.getString(details.getColumnIndex(UsersTable.PHONE));
                    }
                    String mail = null;
                    if (!details.isNull(details.getColumnIndex(UsersTable.MAIL))) {
                        mail = details.getString(details.getColumnIndex(UsersTable.MAIL));
                    }

                    // The entry's group has no members, no fixed members and muted set to false.
                    // The user has no department or site and type USER. The detail inside the
                    // entry holds only topic and owner.
                    PeerGroupEntry peerGroupEntry =
                            // TODO: add users to group
                            new PeerGroupEntry(new AdminPeerGroupDetail(topic, ownerId),
                                    new Group(topic, title, null, ownerName, type, tag, lastMessage,
                                            lastMessageUsername, lastMessageTimestamp, messageCount, imgTimestamp, null, false, customFields),
                                    new User(userId, name, position, null, null, UserType.USER, userImgTimestamp, role, forename, surname, state, phone, mail));

                    detailsList.add(peerGroupEntry);
                } while (details.moveToNext());
            }
        } finally {
            details.close();
        }

        return detailsList;
    }

    /**
     * The peer group id filed for a sub-group topic, or null when the topic has no detail row.
     */
    public synchronized String getPeerGroupId(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        String queryString = "SELECT * FROM " + PeerGroupDetailsTable.TABLE_NAME +
                " WHERE " + PeerGroupDetailsTable.TOPIC + " = " + sqlLiteral(topic) + ";";

        String peerGroupId = null;

        Cursor peerGroup = db.rawQuery(queryString, null);
        try {
            if (peerGroup.moveToFirst()) {
                peerGroupId = peerGroup.getString(peerGroup.getColumnIndex(PeerGroupDetailsTable.ID));
            }
        } finally {
            peerGroup.close();
        }

        return peerGroupId;
    }

    /**
     * The owner id stored for a topic in the details table, or null.
     */
    public synchronized String getPeerGroupOwner(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        String queryString = "SELECT * FROM " + PeerGroupDetailsTable.TABLE_NAME +
                " WHERE " + PeerGroupDetailsTable.TOPIC + " = " + sqlLiteral(topic) + ";";

        String peerGroupOwner = null;

        Cursor peerGroup = db.rawQuery(queryString, null);

        try {
            if (peerGroup.moveToFirst()) {
                peerGroupOwner = peerGroup.getString(peerGroup.getColumnIndex(PeerGroupDetailsTable.OWNER));
            }
        } finally {
            peerGroup.close();
        }

        return peerGroupOwner;
    }

    /**
     * Every sub-group topic filed under the peer group id, in table order.
     */
    public synchronized ArrayList<String> getPeerGroupTopics(String peerGroupId) {
        SQLiteDatabase db = mDbHelper.getDb();
        String queryString = "SELECT * FROM " + PeerGroupDetailsTable.TABLE_NAME +
                " WHERE " + PeerGroupDetailsTable.ID + " = " + sqlLiteral(peerGroupId);

        ArrayList<String> topics = new ArrayList<>();

        Cursor detail = db.rawQuery(queryString, null);
        try {
            if (detail.moveToFirst()) {
                do {
                    topics.add(detail.getString(detail.getColumnIndex(PeerGroupDetailsTable.TOPIC)));
                } while (detail.moveToNext());
            }
        } finally {
            detail.close();
        }

        return topics;
    }

    /**
     * Removes the detail row of one topic.
     */
    public synchronized void deletePeerGroupAdminDetail(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(PeerGroupDetailsTable.TABLE_NAME, PeerGroupDetailsTable.TOPIC + " = " + sqlLiteral(topic), null);
    }

    /**
     * Removes every detail row filed under the peer group id.
     */
    public synchronized void deletePeerGroupAdminDetails(String peerGroupId) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(PeerGroupDetailsTable.TABLE_NAME, PeerGroupDetailsTable.ID + " = " + sqlLiteral(peerGroupId), null);
    }

    /**
     * Empties the details table. It is called from deleteAllDataTables.
     */
    public synchronized void deletePeerGroupDetailsTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(PeerGroupDetailsTable.TABLE_NAME, null, null);
    }

    // MESSAGES

    /**
     * Generate a temporary message id by getting from the SharedPreferences the last one generated
     * and decrementing it by 1
     */
    static synchronized String getMessagesCount() {
        // Hands out decreasing values starting at -2: each call returns the stored value and saves
        // one less, so successive calls give -2, -3, -4. apply() updates the in-memory preferences
        // at once and writes them to disk later. Being static synchronized, the method locks on
        // the class, not on the instance.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
        long messagesCount = sp.getLong("msg_count", -2);

        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("msg_count", messagesCount - 1);
        editor.apply();

        return Long.toString(messagesCount);
    }

    /**
     * Counts upwards from 1 under its own preference key and returns the value before the
     * increment, so calls give 1, 2, 3 and so on.
     */
    private synchronized String getTempMediaMessagesCount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
        long messagesCount = sp.getLong("temp_media_msg_count", 1);

        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("temp_media_msg_count", messagesCount + 1);
        editor.apply();

        return Long.toString(messagesCount);
    }

    // OPINION

    public synchronized void insertOpinionsIf(List<BaseOpinionIf> opinions) {

        // Upserts all opinion rows in one transaction. Then, for each opinion, it writes tag
        // matchings, poll options and votes, each in a later transaction of its own; if one of
        // those fails, the opinion rows are already committed. Title, text, creator and creator
        // name go to bindString, which throws on null.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_OPINIONS_QUERY);
        db.beginTransaction();

        try {
            for (BaseOpinionIf opinion : opinions) {
                stmt.clearBindings();

                stmt.bindString(1, opinion.getTopic());
                stmt.bindString(2, opinion.getTitle());
                stmt.bindString(3, opinion.getText());
                stmt.bindLong(4, opinion.getPollType().getValue());
                // Media type, source and preview are bound together, or all three as NULL. The
                // readers build media only when the type column is not NULL. A null source or
                // preview makes binding throw.
                if (opinion.getMedia() != null) {
                    stmt.bindLong(5, opinion.getMedia().getType().getValue());
                    stmt.bindString(6, opinion.getMedia().getSrc());
                    stmt.bindBlob(7, opinion.getMedia().getPreview());
                } else {
                    stmt.bindNull(5);
                    stmt.bindNull(6);
                    stmt.bindNull(7);
                }
                stmt.bindString(8, opinion.getCreator());
                stmt.bindString(9, opinion.getCreatorName());
                stmt.bindLong(10, opinion.getPublishTimestamp());
                stmt.bindLong(11, opinion.getCommentsCount());
                stmt.bindLong(12, opinion.isPush() ? 1 : 0);
                stmt.bindLong(13, opinion.isBoardActive() ? 1 : 0);
                stmt.bindLong(14, opinion.isAnonymous() ? 1 : 0);

                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }

        for (BaseOpinionIf opinion : opinions) {
            insertOpinionTagIds(opinion);
            insertPollOptions(opinion);
            // A multiple-choice opinion is cast to the multiple-choice interface and stores a list
            // of votes. Every other poll type is cast to OpinionIf and stores a single vote. If
            // the poll type and the object's class do not agree, the cast throws
            // ClassCastException after the opinion rows are committed.
            if (opinion.getPollType() == PollType.MULTIPLE_CHOICE) {
                insertVotes(opinion.getTopic(), ((MultipleChoiceOpinionIf) opinion).getVote());
            } else {
                insertVote(opinion.getTopic(), ((OpinionIf) opinion).getVote());
            }
        }
    }

    /**
     * Same as insertOpinionsIf for model opinions. Their tags are Tag objects and are stored by
     * id.
     */
    public synchronized void insertOpinions(List<BaseOpinion> opinions) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_OPINIONS_QUERY);
        db.beginTransaction();

        try {
            for (BaseOpinion opinion : opinions) {
                stmt.clearBindings();

                stmt.bindString(1, opinion.getTopic());
                stmt.bindString(2, opinion.getTitle());
                stmt.bindString(3, opinion.getText());
                stmt.bindLong(4, opinion.getPollType().getValue());
                if (opinion.getMedia() != null) {
                    stmt.bindLong(5, opinion.getMedia().getType().getValue());
                    stmt.bindString(6, opinion.getMedia().getSrc());
                    stmt.bindBlob(7, opinion.getMedia().getPreview());
                } else {
                    stmt.bindNull(5);
                    stmt.bindNull(6);
                    stmt.bindNull(7);
                }
                stmt.bindString(8, opinion.getCreator());
                stmt.bindString(9, opinion.getCreatorName());
                stmt.bindLong(10, opinion.getPublishTimestamp());
                stmt.bindLong(11, opinion.getCommentsCount());
                stmt.bindLong(12, opinion.isPush() ? 1 : 0);
                stmt.bindLong(13, opinion.isBoardActive() ? 1 : 0);
                stmt.bindLong(14, opinion.isAnonymous() ? 1 : 0);

                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }

        for (BaseOpinion opinion : opinions) {
            insertOpinionTags(opinion);
            insertPollOptions(opinion);
            if (opinion.getPollType() == PollType.MULTIPLE_CHOICE) {
                insertVotes(opinion.getTopic(), ((MultipleChoiceOpinion) opinion).getVote());
            } else {
                insertVote(opinion.getTopic(), ((Opinion) opinion).getVote());
            }
        }
    }

    /**
     * Insert an interpoll into the Database
     */
    public synchronized void insertOpinionIf(BaseOpinionIf opinionIf) {

        // Upserts one received opinion, then its tag matchings, poll options, and vote or votes.
        // Each step runs in its own transaction, so an error in a later step leaves the opinion
        // row in place.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_OPINIONS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();

            stmt.clearBindings();
            stmt.bindString(1, opinionIf.getTopic());
            stmt.bindString(2, opinionIf.getTitle());
            stmt.bindString(3, opinionIf.getText());
            stmt.bindLong(4, opinionIf.getPollType().getValue());
            if (opinionIf.getMedia() != null) {
                stmt.bindLong(5, opinionIf.getMedia().getType().getValue());
                stmt.bindString(6, opinionIf.getMedia().getSrc());
                stmt.bindBlob(7, opinionIf.getMedia().getPreview());
            } else {
                stmt.bindNull(5);
                stmt.bindNull(6);
                stmt.bindNull(7);
            }
            stmt.bindString(8, opinionIf.getCreator());
            stmt.bindString(9, opinionIf.getCreatorName());
            stmt.bindLong(10, opinionIf.getPublishTimestamp());
            stmt.bindLong(11, opinionIf.getCommentsCount());
            stmt.bindLong(12, opinionIf.isPush() ? (long) 1 : (long) 0);
            stmt.bindLong(13, opinionIf.isBoardActive() ? (long) 1 : (long) 0);
            stmt.bindLong(14, opinionIf.isAnonymous() ? (long) 1 : (long) 0);

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }

        insertOpinionIfTags(opinionIf);
        insertPollOptions(opinionIf);
        if (opinionIf.getPollType() == PollType.MULTIPLE_CHOICE) {
            insertVotes(opinionIf.getTopic(), ((MultipleChoiceOpinionIf) opinionIf).getVote());
        } else {
            insertVote(opinionIf.getTopic(), ((OpinionIf) opinionIf).getVote());
        }
    }

    /**
     * Insert an interpoll into the Database
     */
    public synchronized void insertOpinion(BaseOpinion opinion) {

        // Upserts one model opinion, then its tags, poll options and votes, with the same
        // step-by-step transactions as insertOpinionIf.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_OPINIONS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();

            stmt.clearBindings();
            stmt.bindString(1, opinion.getTopic());
            stmt.bindString(2, opinion.getTitle());
            stmt.bindString(3, opinion.getText());
            stmt.bindLong(4, opinion.getPollType().getValue());
            if (opinion.getMedia() != null) {
                stmt.bindLong(5, opinion.getMedia().getType().getValue());
                stmt.bindString(6, opinion.getMedia().getSrc());
                stmt.bindBlob(7, opinion.getMedia().getPreview());
            } else {
                stmt.bindNull(5);
                stmt.bindNull(6);
                stmt.bindNull(7);
            }
            stmt.bindString(8, opinion.getCreator());
            stmt.bindString(9, opinion.getCreatorName());
            stmt.bindLong(10, opinion.getPublishTimestamp());
            stmt.bindLong(11, opinion.getCommentsCount());
            stmt.bindLong(12, opinion.isPush() ? (long) 1 : (long) 0);
            stmt.bindLong(13, opinion.isBoardActive() ? (long) 1 : (long) 0);
            stmt.bindLong(14, opinion.isAnonymous() ? (long) 1 : (long) 0);

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }

        insertOpinionTags(opinion);
        insertPollOptions(opinion);
        if (opinion.getPollType() == PollType.MULTIPLE_CHOICE) {
            insertVotes(opinion.getTopic(), ((MultipleChoiceOpinion) opinion).getVote());
        } else {
            insertVote(opinion.getTopic(), ((Opinion) opinion).getVote());
        }
    }

    /**
     * Get interpolls from the database from a given query
     */
    private synchronized ArrayList<BaseOpinion> getOpinions(String queryString) {
        // Turns a cursor of opinions, left-joined to users and then to votes, into opinion
        // objects. One opinion may span several rows, one per vote, and the loop relies on the
        // rows of one topic being next to each other. hasNext carries the cursor state between
        // passes: the multiple-choice branch moves the cursor itself while collecting votes, and
        // the other branch moves it once. Tags and poll options are loaded after the cursor
        // closes.
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery(queryString, null);
        ArrayList<BaseOpinion> opinionsList = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                ArrayList<Integer> votes;
                boolean hasNext = true;
                while (hasNext) {
                    String topic = cursor.getString(cursor.getColumnIndex(OpinionsTable.TOPIC));
                    // The poll type decides how many rows this opinion uses up.
                    PollType pollType = PollType.fromInteger(cursor.getInt(cursor.getColumnIndex(OpinionsTable.POLL_TYPE)));
                    if (pollType == PollType.MULTIPLE_CHOICE) {
                        String title = cursor.getString(cursor.getColumnIndex(OpinionsTable.TITLE));
                        String text = cursor.getString(cursor.getColumnIndex(OpinionsTable.TEXT));
                        BaseMedia media = null;
                        if (!cursor.isNull(cursor.getColumnIndex(OpinionsTable.MEDIA_TYPE))) {
                            media = new BaseMedia(
                                    MediaType.fromInteger(cursor.getInt(cursor.getColumnIndex(OpinionsTable.MEDIA_TYPE))),
                                    cursor.getString(cursor.getColumnIndex(OpinionsTable.MEDIA_SOURCE)),
                                    cursor.getBlob(cursor.getColumnIndex(OpinionsTable.MEDIA_PREVIEW)),
                                    null,
                                    null
                            );
                        }
                        String creator = cursor.getString(cursor.getColumnIndex(OpinionsTable.CREATOR));
                        String creatorName = cursor.getString(cursor.getColumnIndex(OpinionsTable.CREATOR_NAME));
                        long timestamp = cursor.getLong(cursor.getColumnIndex(OpinionsTable.TIMESTAMP));
                        int commentsCount = cursor.getInt(cursor.getColumnIndex(OpinionsTable.COMMENTS_COUNT));
                        boolean isPush = cursor.getInt(cursor.getColumnIndex(OpinionsTable.IS_PUSH)) == 1;
                        boolean isBoardActive = cursor.getInt(cursor.getColumnIndex(OpinionsTable.BOARD_ACTIVE)) == 1;
                        boolean isAnonymous = cursor.getInt(cursor.getColumnIndex(OpinionsTable.ANONYMOUS)) == 1;
                        // The image timestamp comes from the creator's joined users row.
                        long imgTimestamp = cursor.getLong(cursor.getColumnIndex(UsersTable.IMG_TIMESTAMP));
                        votes = new ArrayList<>();
                        // a multiple choice opinion spans one row per vote; the cursor stops on the next topic
                        boolean sameTopic;
                        // Example: rows t1 with option 0, t1 with option 2, then t2 give t1 the
                        // votes [0, 2] and leave the cursor on t2 with hasNext true. A NULL
                        // option, from an opinion with no votes, adds nothing. Topics are compared
                        // ignoring case.
                        do {
                            if (!cursor.isNull(cursor.getColumnIndex(VotesTable.OPTION))) {
                                votes.add(cursor.getInt(cursor.getColumnIndex(VotesTable.OPTION)));
                            }
                            hasNext = cursor.moveToNext();
                            sameTopic = hasNext && topic.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(OpinionsTable.TOPIC)));
                        } while (sameTopic);

                        // Tags and poll options start empty and are filled in by addTagsToOpinions
                        // and addOptionsToOpinions after the loop.
                        opinionsList.add(new MultipleChoiceOpinion(topic, title, text, pollType, new ArrayList<Tag>(),
                                media, new ArrayList<PollOption>(), creator, creatorName, timestamp, commentsCount,
                                isPush, isBoardActive, imgTimestamp, votes, MediaDownloadStatus.NOT_DOWNLOADED, isAnonymous));
                    } else {
                        String title = cursor.getString(cursor.getColumnIndex(OpinionsTable.TITLE));
                        String text = cursor.getString(cursor.getColumnIndex(OpinionsTable.TEXT));
                        BaseMedia media = null;
                        if (!cursor.isNull(cursor.getColumnIndex(OpinionsTable.MEDIA_TYPE))) {
                            media = new BaseMedia(
                                    MediaType.fromInteger(cursor.getInt(cursor.getColumnIndex(OpinionsTable.MEDIA_TYPE))),
                                    cursor.getString(cursor.getColumnIndex(OpinionsTable.MEDIA_SOURCE)),
                                    cursor.getBlob(cursor.getColumnIndex(OpinionsTable.MEDIA_PREVIEW)),
                                    null,
                                    null
                            );
                        }
                        String creator = cursor.getString(cursor.getColumnIndex(OpinionsTable.CREATOR));
                        String creatorName = cursor.getString(cursor.getColumnIndex(OpinionsTable.CREATOR_NAME));
                        long timestamp = cursor.getLong(cursor.getColumnIndex(OpinionsTable.TIMESTAMP));
                        int commentsCount = cursor.getInt(cursor.getColumnIndex(OpinionsTable.COMMENTS_COUNT));
                        boolean isPush = cursor.getInt(cursor.getColumnIndex(OpinionsTable.IS_PUSH)) == 1;
                        boolean isBoardActive = cursor.getInt(cursor.getColumnIndex(OpinionsTable.BOARD_ACTIVE)) == 1;
                        boolean isAnonymous = cursor.getInt(cursor.getColumnIndex(OpinionsTable.ANONYMOUS)) == 1;
                        long imgTimestamp = cursor.getLong(cursor.getColumnIndex(UsersTable.IMG_TIMESTAMP));
                        // -1 means no vote, the same value insertVote skips.
                        int vote = -1;
                        if (!cursor.isNull(cursor.getColumnIndex(VotesTable.OPTION))) {
                            vote = cursor.getInt(cursor.getColumnIndex(VotesTable.OPTION));
                        }

                        opinionsList.add(new Opinion(topic, title, text, pollType, new ArrayList<Tag>(),
                                media, new ArrayList<PollOption>(), creator, creatorName, timestamp, commentsCount,
                                isPush, isBoardActive, imgTimestamp, vote, MediaDownloadStatus.NOT_DOWNLOADED, isAnonymous));
                        // Moves past the one row this opinion uses. A false result ends the outer
                        // loop.
                        hasNext = cursor.moveToNext();
                    }
                }
            }
        } finally {
            cursor.close();
        }

        // Both helpers change the opinions in place and return the same list, which costs two
        // queries per opinion.
        opinionsList = addTagsToOpinions(opinionsList);
        opinionsList = addOptionsToOpinions(opinionsList);

        return opinionsList;
    }

    /**
     * Reads only the topic column. With a votes join in the query, a topic with several vote rows
     * appears once for each row.
     */
    private synchronized List<String> getOpinionTopics(String queryString) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor topics = db.rawQuery(queryString, null);
        List<String> topicsList = new ArrayList<>();

        try {
            if (topics.moveToFirst()) {
                do {
                    topicsList.add(topics.getString(topics.getColumnIndex(OpinionsTable.TOPIC)));
                } while (topics.moveToNext());
            }
        } finally {
            topics.close();
        }

        return topicsList;
    }

    /**
     * Get the latest 50 interpolls matching one of the tags passed in input
     */
    public synchronized List<BaseOpinion> getOpinionsFromTags(List<Tag> tags, int offset) {
        return getOpinionsFromTags(tags, offset, 50);
    }

    /**
     * Get the latest interpolls matching one of the tags passed in input
     * using the specified offset and count
     */
    private synchronized List<BaseOpinion> getOpinionsFromTags(List<Tag> tags, int offset, int count) {

        // A null or empty tag list returns an empty list before any SQL is built.
        if (tags == null || tags.size() <= 0) {
            return new ArrayList<>();
        }

        // Works in two passes. This query collects candidate topics across all the tags, and
        // getOpinionsWithTopics then applies the offset and count to the distinct opinions.
        StringBuilder queryString = new StringBuilder();

        //Populating query
        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT * FROM ");
        queryString.append("tags_matching");
        queryString.append(" INNER JOIN ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("tags_machting_topic");
        queryString.append(" = ");
        queryString.append(OpinionsTable.TOPIC);
        queryString.append(")");
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append("tags_machting_tag_id");
        queryString.append(" IN (");

        int length = tags.size();
        for (int i = 0; i < length - 1; i++) {
            queryString.append(sqlLiteral(tags.get(i).getId()));
            queryString.append(", ");
        }

        queryString.append(sqlLiteral(tags.get(length - 1).getId()));
        queryString.append(")");
        queryString.append(" ORDER BY ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" DESC LIMIT ");
        // An opinion carrying several of the tags appears once per tag, and offset is not applied
        // in this pass, so the window is widened to tags.size() times (count + offset) rows. With
        // 3 tags, offset 50 and count 50 the limit is 300; the second pass then takes opinions 51
        // to 100 by timestamp from the distinct topics found.
        queryString.append(tags.size() * count + (tags.size() * offset));
        queryString.append(" ");
        queryString.append(") AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");

        return getOpinionsWithTopics(getOpinionTopics(queryString.toString()), offset, count);
    }

    /**
     * Not synchronized itself; its callers hold the lock. Duplicate topics collapse in the IN
     * clause. LIMIT offset,count is applied to opinions before the votes join, so vote rows do not
     * use up the page.
     */
    private List<BaseOpinion> getOpinionsWithTopics(List<String> topics, int offset, int count) {
        if (topics == null || topics.size() <= 0) {
            return new ArrayList<>();
        }

        StringBuilder queryString = new StringBuilder();

        //Populating query
        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT * FROM ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append(OpinionsTable.TOPIC);
        queryString.append(" IN (");

        int length = topics.size();
        for (int i = 0; i < length - 1; i++) {
            queryString.append(sqlLiteral(topics.get(i)));
            queryString.append(", ");
        }

        queryString.append(sqlLiteral(topics.get(length - 1)));
        queryString.append(")");
        queryString.append(" ORDER BY ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" DESC LIMIT ");
        queryString.append(offset);
        queryString.append(",");
        queryString.append(count);
        queryString.append(" ");
        queryString.append(") AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");

        return getOpinions(queryString.toString());
    }

    /**
     * Get the latest 50 interpolls older than a specific timestamp
     * using the specified offset
     *
     * @param tag       tag
     * @param timestamp timestamp
     * @param offset    offset
     */
    public synchronized List<BaseOpinion> getOpinionsFromTag(String tag, long timestamp, int offset) {
        // Opinions of one tag strictly older than the timestamp, 50 per page after skipping
        // offset. A null tag returns an empty list.
        if (tag == null) {
            return new ArrayList<>();
        }

        StringBuilder queryString = new StringBuilder();

        //Populating query
        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT * FROM ");
        queryString.append("tags_matching");
        queryString.append(" INNER JOIN ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("tags_machting_topic");
        queryString.append(" = ");
        queryString.append(OpinionsTable.TOPIC);
        queryString.append(")");
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append("tags_machting_tag_id");
        queryString.append(" = ");
        queryString.append(sqlLiteral(tag) + " AND ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" < ");
        queryString.append(timestamp);
        queryString.append(" ORDER BY ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" DESC LIMIT ");
        queryString.append(offset);
        queryString.append(",50");
        queryString.append(") AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");

        return getOpinions(queryString.toString());
    }

    /**
     * Get all the interpolls matching a given tag
     */
    public synchronized List<BaseOpinion> getOpinionsFromTag(String tag) {
        // No LIMIT: every opinion of the tag, newest first, with all its vote rows.
        StringBuilder queryString = new StringBuilder();

        //Populating query
        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT * FROM ");
        queryString.append("tags_matching");
        queryString.append(" INNER JOIN ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("tags_machting_topic");
        queryString.append(" = ");
        queryString.append(OpinionsTable.TOPIC);
        queryString.append(")");
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append("tags_machting_tag_id");
        queryString.append(" = ");
        queryString.append(sqlLiteral(tag));
        queryString.append(" ORDER BY ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" DESC");
        queryString.append(") AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");

        return getOpinions(queryString.toString());
    }

    /**
     * Get the latest 50 interpolls matching a given tag using the specified offset
     */
    public synchronized List<BaseOpinion> getOpinionsFromTag(String tag, int offset) {
        return getOpinionsFromTag(tag, offset, 50);
    }

    /**
     * Get the latest interpolls matching a given tag using the specified offset and count
     */
    private synchronized List<BaseOpinion> getOpinionsFromTag(String tag, int offset, int count) {
        // LIMIT offset,count is applied to the tagged opinions inside the subquery, before the
        // votes join, so each page counts opinions, not vote rows.
        StringBuilder queryString = new StringBuilder();

        //Populating query
        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT * FROM ");
        queryString.append("tags_matching");
        queryString.append(" INNER JOIN ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("tags_machting_topic");
        queryString.append(" = ");
        queryString.append(OpinionsTable.TOPIC);
        queryString.append(")");
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append("tags_machting_tag_id");
        queryString.append(" = ");
        queryString.append(sqlLiteral(tag));
        queryString.append(" ORDER BY ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" DESC LIMIT ");
        queryString.append(offset);
        queryString.append(",");
        queryString.append(count);
        queryString.append(" )");
        queryString.append(" AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");
        return getOpinions(queryString.toString());
    }

    /**
     * Up to numMessages opinions of the tag strictly older than the timestamp, newest first.
     */
    public synchronized List<BaseOpinion> getOlderOpinionsFromTag(String tag, Long timestamp, int numMessages) {
        StringBuilder queryString = new StringBuilder();

        //Populating query
        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT * FROM ");
        queryString.append("tags_matching");
        queryString.append(" INNER JOIN ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("tags_machting_topic");
        queryString.append(" = ");
        queryString.append(OpinionsTable.TOPIC);
        queryString.append(")");
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append("tags_machting_tag_id");
        queryString.append(" = ");
        queryString.append(sqlLiteral(tag));
        queryString.append(" AND ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" < ");
        queryString.append(timestamp);
        queryString.append(" ORDER BY ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" DESC LIMIT ");
        queryString.append(numMessages);
        queryString.append(" )");
        queryString.append(" AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");
        return getOpinions(queryString.toString());
    }

    /**
     * Sorts ascending with the limit, which takes the numMessages opinions closest after the
     * timestamp, then reverses them to newest first. With newer timestamps 10, 20, 30, 40 and
     * numMessages 2 it selects 10 and 20 and returns 20, 10.
     */
    public synchronized List<BaseOpinion> getNewerOpinionsFromTag(String tag, Long timestamp, int numMessages) {
        StringBuilder queryString = new StringBuilder();

        //Populating query
        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT * FROM ");
        queryString.append("tags_matching");
        queryString.append(" INNER JOIN ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("tags_machting_topic");
        queryString.append(" = ");
        queryString.append(OpinionsTable.TOPIC);
        queryString.append(")");
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append("tags_machting_tag_id");
        queryString.append(" = ");
        queryString.append(sqlLiteral(tag));
        queryString.append(" AND ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" > ");
        queryString.append(timestamp);
        queryString.append(" ORDER BY ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" ASC LIMIT ");
        queryString.append(numMessages);
        queryString.append(" )");
        queryString.append(" AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");
        ArrayList<BaseOpinion> opinions = getOpinions(queryString.toString());
        Collections.reverse(opinions);
        return opinions;
    }

    /**
     * Get all the interpolls topics matching a given tag
     */
    public synchronized List<String> getOpinionTopicFromTag(String tag) {
        // Topics only, ordered by topic text descending, not by time. A topic can repeat once for
        // each of its vote rows.
        StringBuilder queryString = new StringBuilder();

        //Populating query
        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT " + OpinionsTable.TOPIC);
        queryString.append(" FROM ");
        queryString.append("tags_matching");
        queryString.append(" INNER JOIN ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("tags_machting_topic");
        queryString.append(" = ");
        queryString.append(OpinionsTable.TOPIC);
        queryString.append(")");
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append("tags_machting_tag_id");
        queryString.append(" = ");
        queryString.append(sqlLiteral(tag));
        queryString.append(" ORDER BY ");
        queryString.append("tags_machting_topic");
        queryString.append(" DESC");
        queryString.append(" )");
        queryString.append(" AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");
        return getOpinionTopics(queryString.toString());
    }

    /**
     * Get all the interpolls topics matching a given tag
     * using the specified offset
     */
    public synchronized List<String> getOpinionTopicFromTag(String tag, int offset) {
        // Same as the overload above, with LIMIT offset,50 applied to the tagged topics before the
        // votes join.
        StringBuilder queryString = new StringBuilder();

        //Populating query
        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT " + OpinionsTable.TOPIC);
        queryString.append(" FROM ");
        queryString.append("tags_matching");
        queryString.append(" INNER JOIN ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("tags_machting_topic");
        queryString.append(" = ");
        queryString.append(OpinionsTable.TOPIC);
        queryString.append(")");
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append("tags_machting_tag_id");
        queryString.append(" = ");
        queryString.append(sqlLiteral(tag));
        queryString.append(" ORDER BY ");
        queryString.append("tags_machting_topic");
        queryString.append(" DESC LIMIT ");
        queryString.append(offset);
        queryString.append(",50");
        queryString.append(" )");
        queryString.append(" AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");
        return getOpinionTopics(queryString.toString());
    }

    /**
     * Builds a window of topics, newest first, around one opinion: up to 20 newer topics, then the
     * given topic, then up to 20 older ones. olderTopics holds the result of getNewerOpinionTopics
     * and newerTopics the older ones. With newer times 60, 70 and older 40, 30 around 50, the
     * result is 70, 60, the topic, 40, 30. A null topic gives an empty list.
     */
    public List<String> getOpinionTopicsFromTagAroundTime(String tag, String topic, long timestamp) {
        if (topic == null) {
            return new ArrayList<>();
        } else {
            List<String> olderTopics = getNewerOpinionTopics(tag, timestamp, 20);
            olderTopics.add(topic);
            List<String> newerTopics = getOlderOpinionTopics(tag, timestamp, 20);
            if (newerTopics.size() > 0) {
                olderTopics.addAll(newerTopics);
            }
            return olderTopics;
        }
    }

    /**
     * Up to numMessages topics of the tag older than the timestamp, newest first.
     */
    private synchronized List<String> getOlderOpinionTopics(String tag, long timestamp, int numMessages) {
        StringBuilder queryString = new StringBuilder();

        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT * FROM ");
        queryString.append("tags_matching");
        queryString.append(" INNER JOIN ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("tags_machting_topic");
        queryString.append(" = ");
        queryString.append(OpinionsTable.TOPIC);
        queryString.append(")");
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append("tags_machting_tag_id");
        queryString.append(" = ");
        queryString.append(sqlLiteral(tag));
        queryString.append(" AND ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" < ");
        queryString.append(timestamp);
        queryString.append(" ORDER BY ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" DESC LIMIT ");
        queryString.append(numMessages);
        queryString.append(" )");
        queryString.append(" AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");

        return getOpinionTopics(queryString.toString());
    }

    /**
     * Takes the numMessages closest newer topics in ascending order and reverses them, so the list
     * ends with the topic just after the timestamp.
     */
    private synchronized List<String> getNewerOpinionTopics(String tag, long timestamp, int numMessages) {
        StringBuilder queryString = new StringBuilder();

        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT * FROM ");
        queryString.append("tags_matching");
        queryString.append(" INNER JOIN ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("tags_machting_topic");
        queryString.append(" = ");
        queryString.append(OpinionsTable.TOPIC);
        queryString.append(")");
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append("tags_machting_tag_id");
        queryString.append(" = ");
        queryString.append(sqlLiteral(tag));
        queryString.append(" AND ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" > ");
        queryString.append(timestamp);
        queryString.append(" ORDER BY ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" ASC LIMIT ");
        queryString.append(numMessages);
        queryString.append(" )");
        queryString.append(" AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");

        List<String> topics = getOpinionTopics(queryString.toString());
        Collections.reverse(topics);
        return topics;
    }

    /**
     * Get the interpolls specified in the topic paramether
     */
    public synchronized List<BaseOpinion> getOpinions(List<String> topics) {

        // An empty topic list gives an empty result without running a query.
        int size = topics.size();

        if (size == 0) {
            return new ArrayList<>();
        }

        StringBuilder queryString = new StringBuilder();

        //Populating query
        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT * FROM ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append(OpinionsTable.TOPIC);
        queryString.append(" IN (");

        // Quotes each topic with sqlLiteral and separates them with commas; the last topic closes
        // the IN list.
        for (int i = 0; i < size - 1; i++) {
            queryString.append(sqlLiteral(topics.get(i))).append(", ");
        }

        queryString.append(sqlLiteral(topics.get(size - 1))).append(")");
        queryString.append(" ORDER BY ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" DESC ");
        queryString.append(") AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");

        return getOpinions(queryString.toString());
    }

    /**
     * Get the latest 50 interpolls older than a specific timestamp
     * using the specified offset
     *
     * @param timestamp timestamp
     * @param offset    offset
     */
    public synchronized List<BaseOpinion> getOpinions(long timestamp, int offset) {
        // Opinions of any tag strictly older than the timestamp, 50 per page after skipping
        // offset.
        StringBuilder queryString = new StringBuilder();

        //Populating query
        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT * FROM ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" < ");
        queryString.append(timestamp);
        queryString.append(" ORDER BY ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" DESC LIMIT ");
        queryString.append(offset);
        queryString.append(",50");
        queryString.append(" ) AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");

        return getOpinions(queryString.toString());
    }

    /**
     * Get the latest 50 interpolls older than a specific timestamp
     */
    public synchronized List<BaseOpinion> getOpinions(long timestamp) {
        return getOpinions(timestamp, 0);
    }

    /**
     * Get all interpolls matching a query string
     *
     * @param search search string
     */
    public synchronized List<BaseOpinion> queryOpinions(String search) {

        // Doubles double quotes for the double-quoted patterns below. The raw search is kept for
        // queryPollOptions, which escapes it itself, so quotes are not doubled twice.
        String escapedSearch = search == null ? null : search.replace("\"", "\"\"");

        StringBuilder queryString = new StringBuilder();

        //Populating query
        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT * FROM ");
        queryString.append(OpinionsTable.TABLE_NAME);
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append(OpinionsTable.TITLE);
        queryString.append(" LIKE \"%");
        queryString.append(escapedSearch);
        queryString.append("%\" OR ");
        queryString.append(OpinionsTable.TEXT);
        queryString.append(" LIKE \"%");
        queryString.append(escapedSearch);
        queryString.append("%\" ORDER BY ");
        queryString.append(OpinionsTable.TIMESTAMP);
        queryString.append(" DESC ");
        queryString.append(") AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");

        // Merges two searches: opinions whose title or text matches, and opinions whose poll
        // options match.
        List<BaseOpinion> opinions = getOpinions(queryString.toString());
        List<String> topics = queryPollOptions(search);
        List<BaseOpinion> opinionsFromPollOpts = getOpinions(topics);

        // An opinion found through its options is added only for poll types other than OPEN and
        // YES_NO, and only if contains does not already find it; that check depends on
        // BaseOpinion's equals.
        for (BaseOpinion opinion : opinionsFromPollOpts) {
            // add opinion if it uses poll options.
            if (!opinions.contains(opinion)
                    && opinion.getPollType() != PollType.OPEN
                    && opinion.getPollType() != PollType.YES_NO) {
                opinions.add(opinion);
            }
        }

        // Sorts the merged list by BaseOpinion's natural ordering, which replaces the SQL order.
        Collections.sort(opinions);

        return opinions;
    }

    /**
     * Get the interpoll matching the passed topic
     */
    public synchronized BaseOpinion getOpinionWithTopic(String topic) {
        // Reads one opinion by exact topic, collecting all of its vote rows when it is multiple
        // choice. Returns null when the topic is not stored.
        SQLiteDatabase db = mDbHelper.getDb();
        StringBuilder queryString = new StringBuilder();

        //Populating query
        queryString.append("SELECT * FROM ( ");
        queryString.append("SELECT * FROM " + OpinionsTable.TABLE_NAME);
        queryString.append(" LEFT OUTER JOIN ");
        queryString.append(UsersTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append(OpinionsTable.CREATOR);
        queryString.append(" = ");
        queryString.append(UsersTable.ID);
        queryString.append(")");
        queryString.append(" WHERE ");
        queryString.append(OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(sqlLiteral(topic));
        queryString.append(" ");
        queryString.append(") AS opinion LEFT OUTER JOIN ");
        queryString.append(VotesTable.TABLE_NAME);
        queryString.append(" ON (");
        queryString.append("opinion." + OpinionsTable.TOPIC);
        queryString.append(" = ");
        queryString.append(VotesTable.TOPIC);
        queryString.append(")");

        Cursor cursor = db.rawQuery(queryString.toString(), null);
        BaseOpinion opinion = null;

        try {
            if (cursor.moveToFirst()) {
                ArrayList<Integer> votes;
                String title = cursor.getString(cursor.getColumnIndex(OpinionsTable.TITLE));
                String text = cursor.getString(cursor.getColumnIndex(OpinionsTable.TEXT));
                PollType pollType = PollType.fromInteger(cursor.getInt(cursor.getColumnIndex(OpinionsTable.POLL_TYPE)));
                BaseMedia media = null;
                if (!cursor.isNull(cursor.getColumnIndex(OpinionsTable.MEDIA_TYPE))) {
                    media = new BaseMedia(
                            MediaType.fromInteger(cursor.getInt(cursor.getColumnIndex(OpinionsTable.MEDIA_TYPE))),
                            cursor.getString(cursor.getColumnIndex(OpinionsTable.MEDIA_SOURCE)),
                            cursor.getBlob(cursor.getColumnIndex(OpinionsTable.MEDIA_PREVIEW)),
                            null,
                            null
                    );
                }
                String creator = cursor.getString(cursor.getColumnIndex(OpinionsTable.CREATOR));
                String creatorName = cursor.getString(cursor.getColumnIndex(OpinionsTable.CREATOR_NAME));
                long timestamp = cursor.getLong(cursor.getColumnIndex(OpinionsTable.TIMESTAMP));
                int commentsCount = cursor.getInt(cursor.getColumnIndex(OpinionsTable.COMMENTS_COUNT));
                boolean isPush = cursor.getInt(cursor.getColumnIndex(OpinionsTable.IS_PUSH)) == 1;
                boolean isBoardActive = cursor.getInt(cursor.getColumnIndex(OpinionsTable.BOARD_ACTIVE)) == 1;
                boolean isAnonymous = cursor.getInt(cursor.getColumnIndex(OpinionsTable.ANONYMOUS)) == 1;
                long imgTimestamp = cursor.getLong(cursor.getColumnIndex(UsersTable.IMG_TIMESTAMP));
                // For multiple choice, the loop walks the remaining rows, which all belong to this
                // topic because the subquery selected only it.
                if (pollType == PollType.MULTIPLE_CHOICE) {
                    votes = new ArrayList<>();
                    do {
                        if (!cursor.isNull(cursor.getColumnIndex(VotesTable.OPTION))) {
                            votes.add(cursor.getInt(cursor.getColumnIndex(VotesTable.OPTION)));
                        }
                    } while (cursor.moveToNext());

                    ArrayList<Tag> tags = DbTagsManager.getTagsFromTopic(topic, true);
                    List<PollOption> pollOptions = getPollOptions(topic);
                    opinion = new MultipleChoiceOpinion(topic, title, text, pollType, tags, media, pollOptions,
                            creator, creatorName, timestamp, commentsCount, isPush, isBoardActive, imgTimestamp,
                            votes, MediaDownloadStatus.NOT_DOWNLOADED, isAnonymous);
                } else {
                    int vote = -1;
                    if (!cursor.isNull(cursor.getColumnIndex(VotesTable.OPTION))) {
                        vote = cursor.getInt(cursor.getColumnIndex(VotesTable.OPTION));
                    }

                    ArrayList<Tag> tags = DbTagsManager.getTagsFromTopic(topic, true);
                    List<PollOption> pollOptions = getPollOptions(topic);
                    opinion = new Opinion(topic, title, text, pollType, tags, media, pollOptions,
                            creator, creatorName, timestamp, commentsCount, isPush,
                            isBoardActive, imgTimestamp, vote, MediaDownloadStatus.NOT_DOWNLOADED, isAnonymous);
                }
            }
        } finally {
            cursor.close();
        }

        // Reads tags and poll options again and sets them on the opinion, replacing the lists
        // passed to the constructor.
        if (opinion != null) {
            opinion.setTags(DbTagsManager.getTagsFromTopic(opinion.getTopic(), true));
            opinion.setPollOptions(getPollOptions(opinion.getTopic()));
        }

        return opinion;
    }

    /**
     * Populates a list of opinions passed in input with their correspondents info contained
     * in the tags matching table.
     *
     * @param opinions the list of opinions whose tags will be populated
     * @return the list of opinions passed in input with their correspondents info contained
     * in the tags matching table
     */
    private ArrayList<BaseOpinion> addTagsToOpinions(ArrayList<BaseOpinion> opinions) {
        // Loads each opinion's tags from tags_matching under its topic, one query per opinion.
        for (BaseOpinion opinion : opinions) {
            opinion.setTags(DbTagsManager.getTagsFromTopic(opinion.getTopic(), true));
        }
        return opinions;
    }

    /**
     * Populates a list of opinions passed in input with their correspondents info contained
     * in the poll options table.
     *
     * @param opinions the list of opinions whose poll options will be populated
     * @return the list of opinions passed in input with their correspondents info contained
     * in the poll options table.
     */
    private ArrayList<BaseOpinion> addOptionsToOpinions(ArrayList<BaseOpinion> opinions) {

        // Loads each opinion's poll options ordered by option id, one query per opinion.
        for (BaseOpinion opinion : opinions) {
            opinion.setPollOptions(getPollOptions(opinion.getTopic()));
        }
        return opinions;
    }

    /**
     * Removes the opinion row and its tag matchings. Its poll-option and vote rows are not touched
     * here.
     */
    public synchronized void deleteOpinion(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(OpinionsTable.TABLE_NAME, OpinionsTable.TOPIC + " = " + sqlLiteral(topic), null);

        DbTagsManager.deleteTagMatching(topic, null);
    }

    /**
     * Empties the opinions table and deletes the tag matchings whose topic starts with t/o. LIKE
     * makes that prefix test ignore ASCII case.
     */
    public synchronized void deleteOpinionsTable() {

        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(OpinionsTable.TABLE_NAME, null, null);
        db.delete("tags_matching", "tags_machting_topic LIKE 't/o%'", null);
    }

    /**
     * Passes on the received opinion's topic and tag id strings.
     */
    private void insertOpinionTagIds(BaseOpinionIf opinion) {
        insertOpinionTagIds(opinion.getTopic(), opinion.getTags());
    }

    /**
     * Writes one tags_matching row per tag id in one transaction, binding topic first and tag id
     * second as DbTagsManager's statement expects. A null id makes bindString throw and rolls back
     * all of them.
     */
    private void insertOpinionTagIds(String topic, List<String> tagIds) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);
        db.beginTransaction();

        try {
            for (String tagId :
                    tagIds) {
                stmt.clearBindings();
                stmt.bindString(1, topic);
                stmt.bindString(2, tagId);
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Fills in the Tags Matching table for a given opinion, with the opinion's
     * topic matching with its tags
     */
    private void insertOpinionIfTags(BaseOpinionIf opinion) {
        // Passes on the received opinion's topic and tag ids to the string-list writer below.
        insertOpinionIfTags(opinion.getTopic(), opinion.getTags());
    }

    /**
     * Fills in the Tags Matching table for a given opinion, with the opinion's
     * topic matching with its tags
     */
    private void insertOpinionTags(BaseOpinion opinion) {
        // Passes on the model opinion's topic and Tag list to the Tag writer below.
        insertOpinionTags(opinion.getTopic(), opinion.getTags());
    }

    /**
     * Same work as insertOpinionTagIds: topic first, then each tag id, in one transaction.
     */
    private void insertOpinionIfTags(String topic, List<String> tags) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);
        db.beginTransaction();

        try {
            for (String tag : tags) {
                stmt.clearBindings();
                stmt.bindString(1, topic);
                stmt.bindString(2, tag);
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Stores each Tag by its id. A null id makes bindString throw and rolls back the whole list.
     */
    private void insertOpinionTags(String topic, List<Tag> tags) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);
        db.beginTransaction();

        try {
            for (Tag tag : tags) {
                stmt.clearBindings();
                stmt.bindString(1, topic);
                stmt.bindString(2, tag.getId());
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Upserts the given options of one topic. Options already stored but absent from the list
     * stay. Text must be non-null for bindString.
     */
    public synchronized void insertPollOptions(String topic, List<PollOption> pollOptions) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_POLL_OPTIONS_QUERY);
        db.beginTransaction();

        try {
            for (PollOption option : pollOptions) {
                stmt.clearBindings();
                stmt.bindString(1, topic);
                stmt.bindLong(2, option.getId());
                stmt.bindString(3, option.getText());
                stmt.bindLong(4, option.getVotes());
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Upserts the options of many topics in one transaction, so a failure on any option rolls back
     * every topic in the call.
     */
    public synchronized void insertPollOptions(List<OpinionResult> opinionResults) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_POLL_OPTIONS_QUERY);
        db.beginTransaction();

        try {
            for (OpinionResult opinionResult :
                    opinionResults) {
                String topic = opinionResult.getTopic();
                List<PollOption> pollOptions = opinionResult.getPollOptions();

                for (PollOption option : pollOptions) {
                    stmt.clearBindings();
                    stmt.bindString(1, topic);
                    stmt.bindLong(2, option.getId());
                    stmt.bindString(3, option.getText());
                    stmt.bindLong(4, option.getVotes());
                    stmt.execute();
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Fills in the Poll Options table for a given interpoll
     */
    private synchronized void insertPollOptions(BaseOpinion opinion) {
        // Writes the model opinion's options under its topic.
        insertPollOptions(opinion.getTopic(), opinion.getPollOptions());
    }

    /**
     * Fills in the Poll Options table for a given interpoll
     */
    private synchronized void insertPollOptions(BaseOpinionIf opinion) {
        // Writes the received opinion's options under its topic.
        insertPollOptions(opinion.getTopic(), opinion.getPollOptions());
    }

    /**
     * Adds or replaces one option of a topic in its own transaction.
     */
    public synchronized void insertPollOption(String topic, PollOption pollOption) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_POLL_OPTIONS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();
            stmt.bindString(1, topic);
            stmt.bindLong(2, pollOption.getId());
            stmt.bindString(3, pollOption.getText());
            stmt.bindLong(4, pollOption.getVotes());

            stmt.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Get a single poll option of a given interpoll
     */
    public synchronized PollOption getPollOption(String topic, int pollOptionId) {

        // Matches the topic and option id exactly. LIMIT 1 gives at most one option, and the
        // method returns null when none exists.
        String queryString = "SELECT * " +
                "FROM " + PollOptionsTable.TABLE_NAME +
                " WHERE " + PollOptionsTable.TOPIC +
                " = " + sqlLiteral(topic) +
                " AND " + PollOptionsTable.ID +
                " = " + pollOptionId +
                " ORDER BY " + PollOptionsTable.ID + " COLLATE NOCASE ASC LIMIT 1;";

        PollOption option = null;

        SQLiteDatabase db = mDbHelper.getDb();

        Cursor c = db.rawQuery(queryString, null);
        try {
            if (c.moveToFirst()) {
                String text = c.getString(c.getColumnIndex(PollOptionsTable.TEXT));
                int votes = c.getInt(c.getColumnIndex(PollOptionsTable.VOTES));

                option = new PollOption(pollOptionId, text, votes);
            }
        } finally {
            c.close();
        }

        return option;
    }

    /**
     * Get the poll options of a given interpoll
     */
    private synchronized List<PollOption> getPollOptions(String topic) {

        // Options of a topic, ordered by id. An unknown topic gives an empty list.
        String queryString = "SELECT * " +
                "FROM " + PollOptionsTable.TABLE_NAME +
                " WHERE " + PollOptionsTable.TOPIC +
                " = " + sqlLiteral(topic) +
                " ORDER BY " + PollOptionsTable.ID + " COLLATE NOCASE ASC;";

        List<PollOption> pollOptionsList = new ArrayList<>();

        SQLiteDatabase db = mDbHelper.getDb();

        Cursor cursor = db.rawQuery(queryString, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(PollOptionsTable.ID));
                    String text = cursor.getString(cursor.getColumnIndex(PollOptionsTable.TEXT));
                    int votes = cursor.getInt(cursor.getColumnIndex(PollOptionsTable.VOTES));

                    PollOption pollOption = new PollOption(id, text, votes);
                    pollOptionsList.add(pollOption);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return pollOptionsList;
    }

    /**
     * Get the interpolls topics containing the specified poll option text (query)
     */
    private synchronized List<String> queryPollOptions(String query) {
        // Doubles double quotes for the double-quoted pattern and returns each matching topic
        // once, through DISTINCT.
        if (query != null) {
            query = query.replace("\"", "\"\"");
        }

        String queryString = "SELECT DISTINCT " +
                PollOptionsTable.TOPIC +
                " FROM " + PollOptionsTable.TABLE_NAME +
                " WHERE " + PollOptionsTable.TEXT +
                " LIKE " + "\"%" + query + "%\"" +
                " ORDER BY " + PollOptionsTable.ID + " COLLATE NOCASE ASC;";
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery(queryString, null);

        List<String> topicsList = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    topicsList.add(cursor.getString(cursor.getColumnIndex(PollOptionsTable.TOPIC)));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return topicsList;
    }

    /**
     * Removes every option row of the topic, matched exactly.
     */
    public synchronized void deletePollOptions(String topic) {

        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(PollOptionsTable.TABLE_NAME, PollOptionsTable.TOPIC + " = " + sqlLiteral(topic), null);
    }

    /**
     * Removes one option, matched by topic and option id.
     */
    public synchronized void deletePollOption(String topic, int pollOptionId) {

        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(PollOptionsTable.TABLE_NAME, PollOptionsTable.TOPIC + " = " + sqlLiteral(topic) +
                " AND " + PollOptionsTable.ID + " = " + pollOptionId, null);
    }

    /**
     * Empties the poll-options table. It is called from deleteAllDataTables.
     */
    private synchronized void deletePollOptionsTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(PollOptionsTable.TABLE_NAME, null, null);
    }

    /**
     * Records one chosen option. A negative option skips the insert but still commits an empty
     * transaction. Rows for other options of the same topic stay, since the key is topic plus
     * option.
     */
    public synchronized void insertVote(String topic, int option) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_VOTES_QUERY);
        db.beginTransaction();

        try {
            if (option >= 0) { // -1 means there is no vote
                stmt.clearBindings();
                stmt.bindString(1, topic);
                stmt.bindLong(2, option);
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Fills in the Votes table for a given message.
     */
    public void insertVotes(String topic, List<Integer> options) {

        // Adds one row per non-negative option in a single transaction. Unlike insertVote, it is
        // not synchronized.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_VOTES_QUERY);
        db.beginTransaction();

        try {
            for (int option : options) {
                if (option >= 0) { // -1 means there is no vote
                    stmt.clearBindings();
                    stmt.bindString(1, topic);
                    stmt.bindLong(2, option);
                    stmt.execute();
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Empties the votes table. It is called from deleteAllDataTables.
     */
    private synchronized void deleteVotesTable() {

        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(VotesTable.TABLE_NAME, null, null);
    }

    /**
     * Maps topic to option. When a topic has several vote rows, the last row read overwrites the
     * earlier ones in the map.
     */
    private synchronized HashMap<String, Integer> getVotes(String queryString) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery(queryString, null);
        HashMap<String, Integer> votes = new HashMap<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    votes.put(
                            cursor.getString(cursor.getColumnIndex(VotesTable.TOPIC)),
                            cursor.getInt(cursor.getColumnIndex(VotesTable.OPTION))
                    );
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return votes;
    }

    /**
     * Get the vote of a given interpoll
     */
    public synchronized int getVote(String topic) {
        // The option of the first vote row of the topic, or -1 when there is none.
        String queryString = "SELECT " + VotesTable.OPTION +
                " FROM " + VotesTable.TABLE_NAME +
                " WHERE " + VotesTable.TOPIC + " = " + sqlLiteral(topic) + ";";
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery(queryString, null);
        int option = -1;

        try {
            if (cursor.moveToFirst()) {
                option = cursor.getInt(cursor.getColumnIndex(VotesTable.OPTION));
            }
        } finally {
            cursor.close();
        }

        return option;
    }

    /**
     * Get the votes of the opinions passed in input
     */
    public synchronized HashMap<String, Integer> getVotes(List<Opinion> opinions) {
        // An empty list returns an empty map without a query. Otherwise one IN query covers every
        // topic, and topics with no vote are absent from the map.
        HashMap<String, Integer> votes = new HashMap<>();

        int length = opinions.size();
        if (length > 0) {
            StringBuilder queryString = new StringBuilder();

            queryString.append("SELECT * FROM ");
            queryString.append(VotesTable.TABLE_NAME);
            queryString.append(" WHERE ");
            queryString.append(VotesTable.TOPIC);
            queryString.append(" IN (");
            for (int i = 0; i < length - 1; i++) {
                queryString.append(sqlLiteral(opinions.get(i).getTopic()));
                queryString.append(", ");
            }
            queryString.append(sqlLiteral(opinions.get(length - 1).getTopic()));
            queryString.append((");"));

            votes = getVotes(queryString.toString());
        }

        return votes;
    }

    /**
     * Get the votes of the topics passed in input
     */
    public synchronized HashMap<String, Integer> getVotesFromTopics(List<String> topics) {
        // Same as getVotes for plain topic strings. An empty list returns an empty map.
        HashMap<String, Integer> votes = new HashMap<>();

        int length = topics.size();
        if (length > 0) {
            StringBuilder queryString = new StringBuilder();

            queryString.append("SELECT * FROM ");
            queryString.append(VotesTable.TABLE_NAME);
            queryString.append(" WHERE ");
            queryString.append(VotesTable.TOPIC);
            queryString.append(" IN (");
            for (int i = 0; i < length - 1; i++) {
                queryString.append(sqlLiteral(topics.get(i)));
                queryString.append(", ");
            }
            queryString.append(sqlLiteral(topics.get(length - 1)));
            queryString.append((");"));

            votes = getVotes(queryString.toString());
        }

        return votes;
    }

    // PINBOARDS

    /**
     * Fill in the Pinboards table starting from the given PinboardIf objects
     */
    public synchronized void insertPinboardsIf(List<PinboardIf> pinboardsIf) {

        // Upserts the pinboard rows in one transaction, then writes each pinboard's tag matchings
        // in its own later transaction under the pinboard id. Id and title must be non-null for
        // bindString.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_PINBOARDS_QUERY);
        db.beginTransaction();

        try {
            for (PinboardIf pinboard : pinboardsIf) {
                stmt.clearBindings();
                stmt.bindString(1, pinboard.getId());
                stmt.bindString(2, pinboard.getTitle());
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }

        for (PinboardIf pinboard : pinboardsIf) {
            insertPinboardIfTags(pinboard);
        }
    }

    /**
     * Fills in the Pinboards table for the given Pinboard objects
     */
    synchronized void insertPinboards(List<Pinboard> pinboards) {

        // Package-private version for model Pinboard objects, with the same two stages.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_PINBOARDS_QUERY);
        db.beginTransaction();

        try {
            for (Pinboard pinboard : pinboards) {
                stmt.clearBindings();
                stmt.bindString(1, pinboard.getId());
                stmt.bindString(2, pinboard.getTitle());
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }

        for (Pinboard pinboard : pinboards) {
            insertPinboardTags(pinboard);
        }
    }

    /**
     * Fill in the Pinboards table starting from a given PinboardIf object
     */
    public synchronized void insertPinboard(PinboardIf pinboardIf) {

        // Upserts one received pinboard, then its tag matchings in a second transaction.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_PINBOARDS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();
            stmt.bindString(1, pinboardIf.getId());
            stmt.bindString(2, pinboardIf.getTitle());

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }

        insertPinboardIfTags(pinboardIf);
    }

    /**
     * Fill in the Pinboards table starting from a given Pinboard object
     */
    public synchronized void insertPinboard(Pinboard pinboard) {

        // Upserts one model pinboard, then its tags stored by id.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_PINBOARDS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();
            stmt.bindString(1, pinboard.getId());
            stmt.bindString(2, pinboard.getTitle());

            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }

        insertPinboardTags(pinboard);
    }

    /**
     * Get all pinboards
     */
    public synchronized List<Pinboard> getPinboards() {

        // Reads all pinboards in table order with empty tag lists, then fills in the tags with one
        // query per pinboard.
        String queryString1 = "SELECT * FROM " + PinboardsTable.TABLE_NAME;

        SQLiteDatabase db = mDbHelper.getDb();

        Cursor cursor = db.rawQuery(queryString1, null);
        ArrayList<Pinboard> pinboardsList = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex(PinboardsTable.ID));
                    String title = cursor.getString(cursor.getColumnIndex(PinboardsTable.TITLE));

                    pinboardsList.add(new Pinboard(id, title, new ArrayList<Tag>()));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        pinboardsList = addTagsToPinboards(pinboardsList);

        return pinboardsList;
    }

    /**
     * Get the pinboard with the given id
     */
    public synchronized Pinboard getPinboard(String pinboardId) {

        // Looks up a pinboard by exact id. Returns null when it is missing; otherwise the pinboard
        // with its tags read under its id.
        String queryString = "SELECT * FROM " + PinboardsTable.TABLE_NAME +
                " WHERE " + PinboardsTable.ID + " = " + sqlLiteral(pinboardId) + ";";
        String title = null;

        Pinboard pinboard = null;

        SQLiteDatabase db = mDbHelper.getDb();

        Cursor pinboards = db.rawQuery(queryString, null);

        try {
            if (pinboards.moveToFirst()) {
                title = pinboards.getString(pinboards.getColumnIndex(PinboardsTable.TITLE));

                pinboard = new Pinboard(pinboardId, title, new ArrayList<Tag>());
            }
        } finally {
            pinboards.close();
        }

        if (pinboard != null) {
            pinboard.setTags(DbTagsManager.getTagsFromTopic(pinboard.getId(), true));
        }

        return pinboard;
    }

    /**
     * Removes the pinboard row and the tag matchings stored under its id.
     */
    public synchronized void deletePinboard(String pinboardId) {

        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(PinboardsTable.TABLE_NAME, PinboardsTable.ID +
                " = " + sqlLiteral(pinboardId), null);

        DbTagsManager.deleteTagMatching(pinboardId, null);
    }

    /**
     * Empties the pinboards table. Tag matchings are cleared by DbTagsManager when
     * deleteAllDataTables runs.
     */
    public synchronized void deletePinboardsTable() {

        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(PinboardsTable.TABLE_NAME, null, null);
    }

    /**
     * Passes on the received pinboard's id and tag ids.
     */
    private void insertPinboardTagIds(PinboardIf pinboard) {
        insertPinboardTagIds(pinboard.getId(), pinboard.getTags());
    }

    /**
     * Writes one tags_matching row per tag id under the pinboard id, in one transaction.
     */
    private void insertPinboardTagIds(String pinboardId, List<String> tags) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);
        db.beginTransaction();

        try {
            for (String tag : tags) {
                stmt.clearBindings();
                stmt.bindString(1, pinboardId);
                stmt.bindString(2, tag);
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Fills in the Tags Matching table for a given pinboard,
     * with the pinboard's tags id and pinboard id
     */
    private void insertPinboardIfTags(PinboardIf pinboard) {
        // Passes on the received pinboard's id and tag ids to the writer below.
        insertPinboardIfTags(pinboard.getId(), pinboard.getTags());
    }

    /**
     * Fills in the Tags Matching table for a given pinboard,
     * with the pinboard's tags id and pinboard id
     */
    private void insertPinboardTags(Pinboard pinboard) {
        // Passes on the model pinboard's id and Tag list to the writer below.
        insertPinboardTags(pinboard.getId(), pinboard.getTags());
    }

    /**
     * Same as insertPinboardTagIds: the pinboard id in the topic position, then each tag id.
     */
    private void insertPinboardIfTags(String pinboardId, List<String> tags) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);
        db.beginTransaction();

        try {
            for (String tag : tags) {
                stmt.clearBindings();
                stmt.bindString(1, pinboardId);
                stmt.bindString(2, tag);
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Stores each Tag of the pinboard by id. A null id rolls back the batch.
     */
    private void insertPinboardTags(String pinboardId, List<Tag> tags) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);
        db.beginTransaction();

        try {
            for (Tag tag : tags) {
                stmt.clearBindings();
                stmt.bindString(1, pinboardId);
                stmt.bindString(2, tag.getId());
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Populates a pinboard passed in input with its correspondent info contained
     * in the tags matching table.
     *
     * @param pinboard the pinboard whose tags will be populated
     * @return the pinboard passed in input with its correspondent info contained
     * in the tags matching table
     */
    private Pinboard addTagsToPinboard(Pinboard pinboard) {

        // Replaces the pinboard's tags with those stored under its id and returns the same object.
        pinboard.setTags(DbTagsManager.getTagsFromTopic(pinboard.getId(), true));
        return pinboard;
    }

    /**
     * Same than the previous function, but it addes the tags to all pinboards passed in inputs
     */
    private ArrayList<Pinboard> addTagsToPinboards(ArrayList<Pinboard> pinboards) {

        // Replaces each pinboard's tags with those stored under its id, one query per pinboard.
        for (Pinboard pinboard : pinboards) {
            pinboard.setTags(DbTagsManager.getTagsFromTopic(pinboard.getId(), true));
        }
        return pinboards;
    }

    //CUSTOM LINKS

    public synchronized void insertCustomLinks(List<CustomLink> customLinks) {

        // Upserts links in one transaction, keyed by type and title. A missing param is stored as
        // empty text, while missing tags and id are left unbound. The clearBindings at the start
        // of each row is what makes those NULL instead of the previous link's values.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_CUSTOM_LINKS);
        db.beginTransaction();

        try {
            for (CustomLink customLink :
                    customLinks) {
                stmt.clearBindings();
                // The type must be non-null; its enum value is the stored integer.
                stmt.bindLong(1, customLink.getType().getValue());
                stmt.bindString(2, customLink.getTitle());
                if (customLink.getParam() == null) {
                    stmt.bindString(3, "");
                } else {
                    stmt.bindString(3, customLink.getParam());
                }
                if (customLink.getTags() != null) {
                    stmt.bindString(4, customLink.getTags());
                }
                if (customLink.getId() != null) {
                    stmt.bindString(5, customLink.getId());
                }
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * All links, sorted by lowercased title. A NULL id or tags column gives null, and the param
     * column is read as stored.
     */
    public synchronized List<CustomLink> getCustomLinks() {

        String queryString = "SELECT * FROM " + CustomLinksTable.TABLE_NAME +
                " ORDER BY LOWER(" + CustomLinksTable.TITLE + ") ASC;";

        SQLiteDatabase db = mDbHelper.getDb();
        Cursor c = db.rawQuery(queryString, null);

        ArrayList<CustomLink> customLinks = new ArrayList<>();

        try {
            if (c.moveToFirst()) {
                do {
                    String id = null;
                    if (!c.isNull(c.getColumnIndex(CustomLinksTable.ID))) {
                        id = c.getString(c.getColumnIndex(CustomLinksTable.ID));
                    }
                    CustomLinkType type = CustomLinkType.fromInteger(c.getInt(c.getColumnIndex(CustomLinksTable.TYPE)));
                    String title = c.getString(c.getColumnIndex(CustomLinksTable.TITLE));
                    String tag = c.getString(c.getColumnIndex(CustomLinksTable.PARAM));
                    String tags = null;
                    if (!c.isNull(c.getColumnIndex(CustomLinksTable.TAGS))) {
                        tags = c.getString(c.getColumnIndex(CustomLinksTable.TAGS));
                    }
                    customLinks.add(new CustomLink(id, type, title, tag, tags));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return customLinks;
    }

    /**
     * Looks up by title alone. When the same title exists under two types, the first row returned
     * wins. Returns null when absent.
     */
    public synchronized CustomLink getCustomLink(String title) {
        SQLiteDatabase db = mDbHelper.getDb();

        String queryString = "SELECT * FROM " + CustomLinksTable.TABLE_NAME +
                " WHERE " + CustomLinksTable.TITLE +
                " = " + sqlLiteral(title) + ";";

        CustomLinkType type = null;
        String param = null;
        String tags = null;
        String id = null;

        Cursor customLink = db.rawQuery(queryString, null);

        CustomLink retrievedCustomLink = null;

        try {
            if (customLink.moveToFirst()) {
                if (!customLink.isNull(customLink.getColumnIndex(CustomLinksTable.ID))) {
                    id = customLink.getString(customLink.getColumnIndex(CustomLinksTable.ID));
                }
                type = CustomLinkType.fromInteger(customLink.getInt(customLink.getColumnIndex(CustomLinksTable.TYPE)));
                param = customLink.getString(customLink.getColumnIndex(CustomLinksTable.PARAM));
                if (!customLink.isNull(customLink.getColumnIndex(CustomLinksTable.TAGS))) {
                    tags = customLink.getString(customLink.getColumnIndex(CustomLinksTable.TAGS));
                }

                retrievedCustomLink = new CustomLink(
                        id,
                        type,
                        title,
                        param,
                        tags
                );
            }
        } finally {
            customLink.close();
        }

        return retrievedCustomLink;
    }

    /**
     * Empties the custom-links table. It is called from deleteAllDataTables.
     */
    public synchronized void deleteCustomLinksTable() {

        SQLiteDatabase db = mDbHelper.getDb();
        db.delete(CustomLinksTable.TABLE_NAME, null, null);
    }

    /**
     * Counts upwards from 1 under its own preference key and returns the value before the
     * increment, so the first call gives 1 and saves 2. The instance lock keeps two callers of
     * this method from reading the same value.
     */
    public synchronized long getNewMqttMessageId() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
        long mMessageIdCount = sp.getLong("message_id_count", 1);

        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("message_id_count", mMessageIdCount + 1);
        editor.apply();

        return mMessageIdCount;
    }

}
