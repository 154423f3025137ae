/*
 * Owns the app's single SQLite database file through a lazily created singleton that opens it
 * writable once and keeps that handle. onConfigure turns on foreign keys, onCreate builds the full
 * current schema for a new file, and onUpgrade moves an existing file forward from its stored
 * version by falling through every later case. existsColumnInTable lets most upgrade steps skip
 * columns that are already present. Because the constructor opens the database, the first
 * getInstance call is the one that runs any create or upgrade work.
 */
package team.uplink.app.model.manager.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.messages.UserMessagesManager;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "uplink.sqlite";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * the stored one is lower; raising it needs a matching step in onUpgrade and the same DDL in
     * onCreate.
     */
    private static final int DATABASE_VERSION = 28;
    /**
     * Shared by every caller in the process; only written inside the synchronized getInstance.
     */
    private static DatabaseHelper mDbHelper;
    /**
     * Opened once here and then reused through getDb; opening it is what runs onConfigure,
     * onCreate or onUpgrade, on whichever thread first calls getInstance.
     */
    private final SQLiteDatabase mDb;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        mDb = getWritableDatabase();
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two helpers over the same
     * file; the context comes from MyApplication, so that must be set before the first call.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(MyApplication.Companion.getContext());
        }

        return mDbHelper;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite leaves foreign keys off per connection unless asked, and onConfigure runs on
        // every open before create or upgrade, so without this the ON DELETE CASCADE clauses below
        // would never remove payload rows.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists, so every table and column here must match what
        // the onUpgrade chain produces from any older version.
        db.execSQL("create table tags (tags_id text primary key, tags_name text not null, tags_parent text, tags_tag_type integer);");
        db.execSQL("create table my_tags (my_tags_tag_id text, PRIMARY KEY (my_tags_tag_id));");
        db.execSQL("create table tags_matching (tags_machting_tag_id text not null, tags_machting_topic text not null, PRIMARY KEY (tags_machting_topic,tags_machting_tag_id));");

        db.execSQL("create table users (user_id text primary key, user_display_name text, user_position text, user_department integer, user_site integer, user_img_timestamp integer, user_role integer, user_forename text, user_surname text, user_custom_fields text, user_state integer, user_phone text, user_mail text);");
        db.execSQL("create table userstype (userstype_id text not null, userstype_type integer not null, PRIMARY KEY (userstype_type,userstype_id));");
        // The primary key leads with userstype_type, so lookups by userstype_id alone could not
        // use it without this index; gu_topic_idx does the same for gu_matching, whose key leads
        // with the user id.
        db.execSQL("CREATE INDEX ut_id_idx ON userstype (userstype_id);");

        db.execSQL("create table groups (group_topic text primary key, group_title text, group_owner text, group_lm_timestamp integer, group_last_message text, group_last_message_username text, group_msg_count integer, group_type integer, group_tag text, group_img_timestamp integer, group_pg_id text, group_fixed_members text, group_muted integer, group_custom_fields text);");
        db.execSQL("create table group_last_visited (glv_topic text primary key, glv_last_visited integer not null);");
        db.execSQL("create table gu_matching (gu_group_topic text not null, gu_user_id text not null, PRIMARY KEY (gu_user_id,gu_group_topic));");
        db.execSQL("CREATE INDEX gu_topic_idx ON gu_matching (gu_group_topic);");

        db.execSQL("create table peer_groups_details (pgd_topic text primary key, pgd_id text not null, pgd_lm_timestamp integer, pgd_last_message text, pgd_last_message_username text, pgd_msg_count integer, pgd_owner text not null);");
        db.execSQL("CREATE INDEX pgd_id_idx ON peer_groups_details (pgd_id);");
        db.execSQL("CREATE INDEX pgd_owner_idx ON peer_groups_details (pgd_owner);");

        db.execSQL("create table comm_msg (comm_msg_id text primary key, comm_msg_client_id text, comm_msg_user_id text, comm_msg_user_display_name text, comm_msg_topic text, comm_msg_timestamp integer, comm_msg_type integer, comm_msg_text text, comm_msg_status integer, comm_msg_update_timestamp integer, comm_msg_done_marks text, comm_msg_forwarded text, comm_msg_quoted text, comm_msg_emphasize integer, comm_msg_favorites text, comm_msg_reactions text);");
        // Each payload table is keyed by the message id and cascades from comm_msg, so deleting a
        // comm_msg row also deletes its text, image, video, data or a_c row.
        db.execSQL("create table text_messages (text_message_message text, text_message_message_id text, PRIMARY KEY (text_message_message_id), FOREIGN KEY(text_message_message_id) REFERENCES comm_msg(comm_msg_id) ON DELETE CASCADE );");
        db.execSQL("create table image_messages (image_message_message text, image_message_src integer, image_message_preview blob, image_message_msg_id text, image_message_download_status integer, image_message_name text, image_message_hash text, PRIMARY KEY (image_message_msg_id), FOREIGN KEY(image_message_msg_id) REFERENCES comm_msg(comm_msg_id) ON DELETE CASCADE );");
        db.execSQL("create table video_messages (video_message_message text, video_message_src integer, video_message_preview blob, video_message_msg_id text, video_message__download_status integer, video_message__name text, video_message_hash text, PRIMARY KEY (video_message_msg_id), FOREIGN KEY(video_message_msg_id) REFERENCES comm_msg(comm_msg_id) ON DELETE CASCADE );");
        // This table's key and download-status columns carry the video_message_ names, so queries
        // against data_messages must use those exact column names.
        db.execSQL("create table data_messages (data_message_message text, data_message_src integer, video_message_msg_id text, video_message__download_status integer, data_message_hash text, PRIMARY KEY (video_message_msg_id), FOREIGN KEY(video_message_msg_id) REFERENCES comm_msg(comm_msg_id) ON DELETE CASCADE );");
        db.execSQL("create table a_c_messages (a_c_m_message text, a_c_m_msg_id text, a_c_m_msg_type integer, a_c_m_object_id text, PRIMARY KEY (a_c_m_msg_id), FOREIGN KEY(a_c_m_msg_id) REFERENCES comm_msg(comm_msg_id) ON DELETE CASCADE );");
        // The key includes the client id, so two offers with the same topic and timestamp from
        // different clients are stored as separate rows.
        db.execSQL("create table burp_offers (burp_offers_topic text not null, burp_offers_timestamp integer not null, burp_offers_count integer, burp_offers_client_id text not null, burp_offers_user_id text, PRIMARY KEY (burp_offers_topic,burp_offers_timestamp,burp_offers_client_id));");
        db.execSQL("create table deleted_msg_ids (deleted_msg_ids_id text, PRIMARY KEY (deleted_msg_ids_id));");
        db.execSQL("create table message_tokens (message_token_message_id text primary key, message_token_id integer, message_token_status integer);");

        db.execSQL("create table news (news_topic text primary key, news_title text, news_text text, news_media_type text, news_media_src text, news_media_preview blob, news_timestamp integer, news_creator text, news_creator_name text, news_type integer, news_read_count integer, news_comments_count integer, news_likes_count integer, news_push integer, news_board_active integer, news_like integer, news_confirm_type integer, news_confirmed integer, news_sticky integer, news_media_download_status integer, news_attachments text, news_opinions text, news_confirm_state integer);");
        db.execSQL("create table opinions (opinions_topic text primary key, opinions_title text, opinions_text text, opinions_poll_type text, opinions_media_type text, opinions_media_src text, opinions_media_preview blob, opinions_timestamp integer, opinions_creator text, opinions_creator_name text, opinions_comments_count integer, opinions_push integer, opinions_board_active integer, opinions_anonymous integer);");
        db.execSQL("create table poll_options (poll_options_topic text not null, poll_options_id integer not null, poll_options_text text, poll_options_votes integer, PRIMARY KEY (poll_options_id,poll_options_topic));");
        db.execSQL("create table votes (votes_topic text not null, votes_option integer not null, PRIMARY KEY (votes_topic,votes_option));");

        db.execSQL("create table pinboards (pinboards_id text primary key, pinboards_title text);");
        db.execSQL("create table notes (notes_note_id text primary key, notes_msg_id text, notes_msg_text text, notes_msg_type text, notes_timestamp integer, notes_exp_timestamp integer, notes_pinboard_id text, notes_user_id text, notes_user_display_name text);");

        db.execSQL("create table suggestions (suggestions_topic text primary key, suggestions_title text, suggestions_text text, suggestions_timestamp integer, suggestions_state text);");

        db.execSQL("create table applications (applications_topic text primary key, applications_title text, applications_text text, applications_timestamp integer, applications_creator text, applications_creator_name text, applications_state text);");
        db.execSQL("create table appplication_states (appplication_states_id text primary key, appplication_states_text text not null);");

        db.execSQL("create table data_last_updated (dlu_path text primary key, dlu_update_timestamp integer not null);");

        db.execSQL("create table custom_links (custom_links_type integer, custom_links_title text, custom_links_params text, custom_links_tags text, custom_links_id text, primary key (custom_links_type, custom_links_title));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No case ends with break until 28, so each step falls into the next; for example
        // oldVersion 20 runs the steps for 20 through 27 in order, and newVersion is never read,
        // so an upgrade always goes to the latest schema.
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE users ADD COLUMN user_forename TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE users ADD COLUMN user_surname TEXT DEFAULT ''");
                // The two name columns start as empty strings for existing users, so after 500 ms
                // a one-shot task refetches users if the app is in the foreground, then cancels
                // the timer so its thread ends.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (MyApplication.Companion.isInForeground()) {
                            UserMessagesManager.getUsers(null, null);
                        }
                        timer.cancel();
                    }
                }, 500);
            case 2:
                // Fresh installs get these indexes from onCreate; here they are added only for
                // files coming from version 2 or lower.
                db.execSQL("CREATE INDEX ut_id_idx ON userstype (userstype_id);");
                db.execSQL("CREATE INDEX gu_topic_idx ON gu_matching (gu_group_topic);");
            case 3:
                // ALTER TABLE ADD COLUMN fails on a column that already exists, so this and the
                // later checks let a step be skipped when the column is already there.
                if (!existsColumnInTable(db, "groups", "group_pg_id")) {
                    db.execSQL("ALTER TABLE groups ADD COLUMN group_pg_id TEXT");
                }
                db.execSQL("create table peer_groups_details (pgd_topic text primary key, pgd_id text not null, pgd_lm_timestamp integer, pgd_last_message text, pgd_last_message_username text, pgd_msg_count integer, pgd_owner text not null);");
                db.execSQL("CREATE INDEX pgd_id_idx ON peer_groups_details (pgd_id);");
                db.execSQL("CREATE INDEX pgd_owner_idx ON peer_groups_details (pgd_owner);");
            case 4:
                // Only entered when the file starts at version 3; the presence of pgd_lm_timestamp
                // alone is taken to mean all four columns exist, so they must always be added
                // together.
                if (oldVersion == 3) {
                    if (!existsColumnInTable(db, "peer_groups_details", "pgd_lm_timestamp")) {
                        db.execSQL("ALTER TABLE peer_groups_details ADD COLUMN pgd_lm_timestamp integer");
                        db.execSQL("ALTER TABLE peer_groups_details ADD COLUMN pgd_last_message text");
                        db.execSQL("ALTER TABLE peer_groups_details ADD COLUMN pgd_last_message_username text");
                        db.execSQL("ALTER TABLE peer_groups_details ADD COLUMN pgd_msg_count integer");
                    }
                }
            case 5:
                // As above, one checked column stands for the pair, so comm_msg_done_marks is
                // assumed present whenever comm_msg_update_timestamp is.
                if (!existsColumnInTable(db, "comm_msg", "comm_msg_update_timestamp")) {
                    db.execSQL("ALTER TABLE comm_msg ADD COLUMN comm_msg_update_timestamp integer");
                    db.execSQL("ALTER TABLE comm_msg ADD COLUMN comm_msg_done_marks text");
                }
            case 6:
                // group_muted is assumed present whenever group_fixed_members is, since only the
                // first is checked.
                if (!existsColumnInTable(db, "groups", "group_fixed_members")) {
                    db.execSQL("ALTER TABLE groups ADD COLUMN group_fixed_members text");
                    db.execSQL("ALTER TABLE groups ADD COLUMN group_muted integer");
                }
            case 7:
                // Each of the three news columns is checked on its own, so a file that already has
                // some of them gets only the missing ones.
                if (!existsColumnInTable(db, "news", "news_confirm_type")) {
                    db.execSQL("ALTER TABLE news ADD COLUMN news_confirm_type integer");
                }

                if (!existsColumnInTable(db, "news", "news_confirmed")) {
                    db.execSQL("ALTER TABLE news ADD COLUMN news_confirmed integer");
                }

                if (!existsColumnInTable(db, "news", "news_sticky")) {
                    db.execSQL("ALTER TABLE news ADD COLUMN news_sticky integer");
                }

            case 8:
                // Plain CREATE TABLE throws if the table already exists, so this step relies on
                // files at version 8 or lower not having these tables.
                db.execSQL("create table applications (applications_topic text primary key, applications_title text, applications_text text, applications_timestamp integer, applications_creator text, applications_creator_name text, applications_state text);");
                db.execSQL("create table appplication_states (appplication_states_id text primary key, appplication_states_text text not null);");
            // Version 9 has no step of its own and runs the version 10 step directly.
            case 9:
            case 10:
                if (!existsColumnInTable(db, "news", "news_media_download_status")) {
                    db.execSQL("ALTER TABLE news ADD COLUMN news_media_download_status integer");
                }
            case 11:
                if (!existsColumnInTable(db, "tags", "tags_tag_type")) {
                    // DEFAULT 0 gives existing tag rows type 0 rather than null.
                    db.execSQL("ALTER TABLE tags ADD COLUMN tags_tag_type INTEGER DEFAULT 0");
                }
            case 12:
                // Same plain create as in onCreate; this table is where DbDataManager keeps its
                // per-path timestamps.
                db.execSQL("create table data_last_updated (dlu_path text primary key, dlu_update_timestamp integer not null);");
            case 13:
                if (!existsColumnInTable(db, "comm_msg", "comm_msg_forwarded")) {
                    db.execSQL("ALTER TABLE comm_msg ADD COLUMN comm_msg_forwarded text");
                }

                if (!existsColumnInTable(db, "groups", "group_custom_fields")) {
                    db.execSQL("ALTER TABLE groups ADD COLUMN group_custom_fields text");
                }
            case 14:
                if (!existsColumnInTable(db, "news", "news_attachments")) {
                    db.execSQL("ALTER TABLE news ADD COLUMN news_attachments text");
                }
            case 15:
                if (!existsColumnInTable(db, "users", "user_custom_fields")) {
                    db.execSQL("ALTER TABLE users ADD COLUMN user_custom_fields text");
                }
            case 16:
                // Created with the tags and id columns already present, so for files coming from
                // 16 or lower the checks in cases 17 and 18 find them and add nothing.
                db.execSQL("create table custom_links (custom_links_type integer, custom_links_title text, custom_links_params text, custom_links_tags text, custom_links_id text, primary key (custom_links_type, custom_links_title));");
            case 17:
                if (!existsColumnInTable(db, "custom_links", "custom_links_tags")) {
                    db.execSQL("ALTER TABLE custom_links ADD COLUMN custom_links_tags text");
                }
            case 18:
                if (!existsColumnInTable(db, "custom_links", "custom_links_id")) {
                    db.execSQL("ALTER TABLE custom_links ADD COLUMN custom_links_id text");
                }
            case 19:
                // rebuild the votes table, keeping only topic and option
                db.execSQL("ALTER TABLE votes RENAME TO votesTemp");
                db.execSQL("create table votes (votes_topic text not null, votes_option integer not null, PRIMARY KEY (votes_topic,votes_option));");

                db.execSQL("INSERT INTO votes (votes_topic, votes_option) SELECT votes_topic, votes_option FROM votesTemp");

                db.execSQL("DROP TABLE votesTemp");
            case 20:
                if (!existsColumnInTable(db, "comm_msg", "comm_msg_quoted")) {
                    db.execSQL("ALTER TABLE comm_msg ADD COLUMN comm_msg_quoted text");
                }

                if (!existsColumnInTable(db, "users", "user_state")) {
                    db.execSQL("ALTER TABLE users ADD COLUMN user_state integer");
                }
            case 21:
                if (!existsColumnInTable(db, "news", "news_opinions")) {
                    db.execSQL("ALTER TABLE news ADD COLUMN news_opinions text");
                }

                if (!existsColumnInTable(db, "opinions", "opinions_anonymous")) {
                    // DEFAULT 1 makes every existing opinion read as anonymous.
                    db.execSQL("ALTER TABLE opinions ADD COLUMN opinions_anonymous INTEGER DEFAULT 1");
                }
            case 22:
                if (!existsColumnInTable(db, "comm_msg", "comm_msg_reactions")) {
                    db.execSQL("ALTER TABLE comm_msg ADD COLUMN comm_msg_reactions text");
                }
            // Version 23 has no step of its own and shares the version 24 step.
            case 23:
            case 24:
                if (!existsColumnInTable(db, "users", "user_phone")) {
                    db.execSQL("ALTER TABLE users ADD COLUMN user_phone text");
                }

                if (!existsColumnInTable(db, "users", "user_mail")) {
                    db.execSQL("ALTER TABLE users ADD COLUMN user_mail text");
                }
            case 25:
                if (!existsColumnInTable(db, "comm_msg", "comm_msg_emphasize")) {
                    // DEFAULT 0 gives existing messages an emphasize value of 0 instead of null.
                    db.execSQL("ALTER TABLE comm_msg ADD COLUMN comm_msg_emphasize integer DEFAULT 0");
                }

                if (!existsColumnInTable(db, "comm_msg", "comm_msg_favorites")) {
                    db.execSQL("ALTER TABLE comm_msg ADD COLUMN comm_msg_favorites text");
                }
            case 26:
                if (!existsColumnInTable(db, "news", "news_confirm_state")) {
                    // DEFAULT 0 gives existing news rows a confirm state of 0.
                    db.execSQL("ALTER TABLE news ADD COLUMN news_confirm_state integer DEFAULT 0");
                }
            case 27:
                if (!existsColumnInTable(db, "image_messages", "image_message_hash")) {
                    db.execSQL("ALTER TABLE image_messages ADD COLUMN image_message_hash text");
                }

                if (!existsColumnInTable(db, "video_messages", "video_message_hash")) {
                    db.execSQL("ALTER TABLE video_messages ADD COLUMN video_message_hash text");
                }

                if (!existsColumnInTable(db, "data_messages", "data_message_hash")) {
                    db.execSQL("ALTER TABLE data_messages ADD COLUMN data_message_hash text");
                }
            // Current version, so nothing is left to do; the step for any newer version belongs
            // above this case.
            case 28:
                break;
        }
    }

    /**
     * Returns the handle opened in the constructor, the same object on every call.
     */
    SQLiteDatabase getDb() {
        return mDb;
    }

    /**
     * Reads the column names of an empty result; returns false both when the column is missing and
     * when the query throws, for example on a missing table, so a caller would then try ALTER
     * TABLE on that table; tableName is pasted into the SQL unquoted.
     */
    private boolean existsColumnInTable(SQLiteDatabase checkDB, String tableName, String columnToCheck) {
        Cursor cursor = null;
        try {
            // Query no rows, only the column layout
            String query = "SELECT * FROM " + tableName + " LIMIT 0";
            cursor = checkDB.rawQuery(query, null);

            // getColumnIndex() gives us the index (0 to ...) of the column
            // otherwise returns -1 if no such column
            int columnIndex = cursor.getColumnIndex(columnToCheck);
            // The result is true exactly when getColumnIndex found the name, since -1 means not
            // found.
            if (columnIndex != -1) {
                return true;
            } else {
                return false;
            }

        } catch (Exception Exp) {
            // Something went wrong. Missing the database? The table?
            return false;
        } finally {
            // cursor stays null when rawQuery itself threw, so the null check stops close from
            // throwing inside finally.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
