/*
 * Persists chat messages in SQLite: each message gets a base row in the comm_msg table with the
 * fields all types share, plus one row in a per-type detail table (text, image, video, data or
 * admin) keyed by the same id. Writes bind the base row inside a transaction and then route by
 * MessageType to the matching detail insert, which runs in its own transaction. Reads first run a
 * query that selects only message ids, filtered by topic, time, type or blocked senders;
 * getMessagesWithIds then loads each type through an inner join with its detail table, merges the
 * results and sorts them. Lists and reaction objects are stored as Gson JSON text and parsed back
 * on read. Burp offers, consumed deleted-message ids and message tokens live in three further
 * tables, each handled by its own small methods. Static synchronized methods lock on the class and
 * instance ones on the object, and every connection comes from the DatabaseHelper singleton.
 */
package team.uplink.app.model.manager.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.model.manager.GroupsManager;
import team.uplink.app.model.objects.BurpOffer;
import team.uplink.app.model.objects.ChatReactions;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.MessageToken;
import team.uplink.app.model.objects.enums.UserType;
import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;

/**
 * Class to use for saving/retrieving conversations from database.
 */
public class DbChatsManager {

    /**
     * Turns any value into a quoted SQL string literal so it can be spliced into query text.
     * String.valueOf maps null to the four letters null, and sqlEscapeString doubles every single
     * quote and wraps the result in single quotes, so it's becomes 'it''s'. Every topic, message
     * id and user id that this class puts into a WHERE clause or an IN list goes through here.
     */
    private static String sqlString(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Answers whether no delivered message from the same client on the same topic lies near the
     * given time. The window is open at both ends and reaches 100000 on each side of timestamp.
     * For timestamp 5000000 the query keeps rows whose timestamp is above 4900000 and below
     * 5100000. Only rows with DELIVERED status count, so a nearby matching row in any other status
     * still leaves the result true.
     */
    public static boolean isUnique(String topic, String clientId, long timestamp) {

        int unique = MessageStatus.DELIVERED.getValue();

        // time_min is used below as the exclusive upper bound of the window and time_max as the
        // exclusive lower bound.
        final long time_min = timestamp + 100000;
        final long time_max = timestamp - 100000;

        // The status value is spliced in between single quotes. SQLite applies the status column's
        // integer affinity to that text literal before comparing, so it still matches the stored
        // number.
        String selectQuery = "SELECT " + CommMessagesTable.ID
                + " FROM " + CommMessagesTable.TABLE_NAME
                + " WHERE " + CommMessagesTable.TOPIC + " = " + sqlString(topic)
                + " AND " + CommMessagesTable.CLIENT_ID + " = " + sqlString(clientId)
                + " AND " + CommMessagesTable.STATUS + " = '" + unique + "'"
                + " AND " + CommMessagesTable.TIMESTAMP + " < " + time_min
                + " AND " + CommMessagesTable.TIMESTAMP + " > " + time_max;

        // The connection comes from the shared DatabaseHelper singleton. Reads in this class use
        // getDb, while the insert paths ask for getWritableDatabase.
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            // moveToFirst is false only when the query returned no row, which is the unique case.
            // The cursor is closed in finally even when the move throws.
            return ! cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    // Comm messages table
    static final String INSERT_COMM_MESSAGES_QUERY = DbManager.createInsert(CommMessagesTable.TABLE_NAME,
                    new String[] { CommMessagesTable.ID,
                                   CommMessagesTable.CLIENT_ID,
                                   CommMessagesTable.USER_ID,
                                   CommMessagesTable.USER_DISPLAY_NAME,
                                   CommMessagesTable.TOPIC,
                                   CommMessagesTable.TIMESTAMP,
                                   CommMessagesTable.TYPE,
                                   CommMessagesTable.TEXT,
                                   CommMessagesTable.STATUS,
                                   CommMessagesTable.UPDATE_TIMESTAMP,
                                   CommMessagesTable.DONE_MARKS,
                                   CommMessagesTable.FORWARDED,
                                   CommMessagesTable.QUOTED,
                                   CommMessagesTable.REACTIONS,
                                   CommMessagesTable.EMPHASIZE,
                                   CommMessagesTable.FAVORITES});

    // Text messages table
    static final String INSERT_TEXT_MESSAGES_QUERY = DbManager.createInsert(TextMessagesTable.TABLE_NAME,
                    new String[] { TextMessagesTable.MESSAGE,
                                   TextMessagesTable.MESSAGE_ID });

    // Admin comm messages table
    static final String INSERT_ADMIN_COMM_MESSAGES_QUERY = DbManager.createInsert(AdminCommMessagesTable.TABLE_NAME,
                    new String[] { AdminCommMessagesTable.MESSAGE,
                                   AdminCommMessagesTable.MESSAGE_ID,
                                   AdminCommMessagesTable.MESSAGE_TYPE,
                                   AdminCommMessagesTable.OBJECT_ID });

    // Image messages table
    static final String INSERT_IMAGE_MESSAGES_QUERY = DbManager.createInsert(ImageMessagesTable.TABLE_NAME,
                    new String[] { ImageMessagesTable.MESSAGE,
                                   ImageMessagesTable.SRC,
                                   ImageMessagesTable.PREVIEW,
                                   ImageMessagesTable.DOWNLOAD_STATUS,
                                   ImageMessagesTable.IMAGE_NAME,
                                   ImageMessagesTable.MESSAGE_ID,
                                   ImageMessagesTable.FILE_HASH });

    // Video messages table
    static final String INSERT_VIDEO_MESSAGES_QUERY = DbManager.createInsert(VideoMessagesTable.TABLE_NAME,
                    new String[] { VideoMessagesTable.MESSAGE,
                                   VideoMessagesTable.SRC,
                                   VideoMessagesTable.PREVIEW,
                                   VideoMessagesTable.DOWNLOAD_STATUS,
                                   VideoMessagesTable.VIDEO_NAME,
                                   VideoMessagesTable.MESSAGE_ID,
                                   VideoMessagesTable.FILE_HASH });

    // Data messages table
    static final String INSERT_DATA_MESSAGES_QUERY = DbManager.createInsert(DataMessagesTable.TABLE_NAME,
                    new String[] { DataMessagesTable.MESSAGE,
                                   DataMessagesTable.SRC,
                                   VideoMessagesTable.DOWNLOAD_STATUS,
                                   VideoMessagesTable.MESSAGE_ID,
                                   DataMessagesTable.FILE_HASH });

    // Burp offers table
    static final String INSERT_BURP_OFFERS_QUERY = DbManager.createInsert(BurpOffersTable.TABLE_NAME,
                    new String[] { BurpOffersTable.TOPIC,
                                   BurpOffersTable.TIMESTAMP,
                                   BurpOffersTable.COUNT,
                                   BurpOffersTable.CLIENT_ID,
                                   BurpOffersTable.USER_ID });

    // Deleted message ids table
    static final String INSERT_DELETED_MESSAGE_ID_QUERY = DbManager.createInsert(DeletedMessageIdsTable.TABLE_NAME,
                    new String[] { DeletedMessageIdsTable.ID });

    // Message tokens table
    static final String INSERT_MESSAGE_TOKEN_QUERY = DbManager.createInsert(MessageTokenTable.TABLE_NAME,
                    new String[] { MessageTokenTable.MESSAGE_ID,
                                   MessageTokenTable.TOKEN_ID,
                                   MessageTokenTable.STATUS });


    /**
     * Stores a batch of messages and returns their ids in input order. All base rows are written
     * first, in one transaction, and only after that commits are the detail rows written, one
     * transaction per type. A null or empty list returns an empty list without opening the
     * database. If the base transaction throws, endTransaction rolls every base row back and the
     * exception reaches the caller, so no id list is returned.
     */
    public static synchronized ArrayList<String> insertMessages(List<CommMessage> messages) {

        ArrayList<String> inserted_ids = new ArrayList<>();

        if (messages == null || messages.size() <= 0) {
            return inserted_ids;
        }

        Gson gson = new Gson();
        // One compiled statement is reused for every row. Its sixteen positions follow the column
        // order given to INSERT_COMM_MESSAGES_QUERY, so reordering that array means renumbering
        // every bind call here, in insertMessage and in updateMessage.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_COMM_MESSAGES_QUERY);

        // Without this transaction each execute would commit on its own. Grouping the rows lets
        // them commit together or not at all.
        db.beginTransaction();

        // Messages are sorted by type into these lists while the base rows are written, so each
        // detail table later gets a single batched insert instead of one transaction per message.
        List<TextMessage> text_messages = new ArrayList<>();
        List<MediaMessage> image_messages = new ArrayList<>();
        List<MediaMessage> video_messages = new ArrayList<>();
        List<MediaMessage> data_messages = new ArrayList<>();
        List<AdminCommMessage> admin_comm_messages = new ArrayList<>();

        try {
            for (CommMessage message : messages) {
                // The id is recorded before its row is written. When a later row throws, the whole
                // call fails rather than returning a partial list.
                inserted_ids.add(message.getId());
                // clearBindings drops the previous row's values so nothing leaks from one message
                // to the next. All sixteen positions are then bound again below.
                statement.clearBindings();
                statement.bindString(1, message.getId());
                statement.bindString(2, message.getClientId());
                statement.bindString(3, message.getUserId());
                statement.bindString(4, message.getDisplayName());
                statement.bindString(5, message.getTopic());
                statement.bindLong(6, message.getTimestamp());
                statement.bindLong(7, message.getType().getValue());
                // TODO: ensure that the column is not null...
                if (message.getText() == null) {
                    message.setText("");
                }
                statement.bindString(8, message.getText());
                // TODO: ensure that the column is not null...
                if (message.getStatus() == null) {
                    // A missing status likewise becomes DELIVERED on the message object. That
                    // value also decides whether isUnique will later count this row, since
                    // isUnique matches only DELIVERED rows.
                    message.setStatus(MessageStatus.DELIVERED);
                }
                statement.bindLong(9, message.getStatus().getValue());
                statement.bindLong(10, message.getUpdateTimestamp());
                // Done marks are stored as a Gson JSON array, and an absent or empty list is
                // stored as NULL. The list readers turn NULL back into an empty list, while
                // getCommMessage leaves it null.
                if (message.getDoneMarks() == null || message.getDoneMarks().size() == 0) {
                    statement.bindNull(11);
                } else {
                    String done_marks = gson.toJson(message.getDoneMarks());
                    statement.bindString(11, done_marks);
                }

                // An empty forwarded-from string is stored as NULL rather than as empty text, so
                // it reads back as null.
                if (message.getForwardedFrom() == null || message.getForwardedFrom().length() == 0) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, message.getForwardedFrom());
                }

                if (message.getForwardedFrom() == null || message.getForwardedFrom().length() == 0) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, message.getForwardedFrom());
                }

                // Likewise an empty quoted-message id becomes NULL. Readers check isNull on this
                // column and then leave the quoted id null.
                if (message.getQuotedMessageId() == null || message.getQuotedMessageId().length() == 0) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, message.getQuotedMessageId());
                }

                // Reactions are serialised as one JSON object and read back with
                // ChatReactions.class.
                if (message.getReactions() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, gson.toJson(message.getReactions()));
                }

                // The flag is stored as 1 or 0. Readers treat only 1 as true, and a NULL column as
                // false.
                statement.bindLong(15, message.isEmphasize() ? 1 : 0);

                // Favorites are a JSON array of strings. NULL reads back as an empty list.
                if (message.getFavorites() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, gson.toJson(message.getFavorites()));
                }

                statement.execute();

                // Which detail row is written depends on the type. A type without a case here gets
                // only its base row, and the joined readers, which use INNER JOIN on a detail
                // table, will then not return it.
                switch (message.getType()) {
                    case TEXT:
                        // Each cast assumes the object's class matches its declared type. A TEXT
                        // message that is not a TextMessage throws ClassCastException here while
                        // the transaction is still open, so endTransaction in finally rolls back
                        // the whole batch.
                        text_messages.add((TextMessage) message);
                        break;
                    case IMAGE:
                        image_messages.add((MediaMessage) message);
                        break;
                    case VIDEO:
                        video_messages.add((MediaMessage) message);
                        break;
                    case FILE:
                        data_messages.add((MediaMessage) message);
                        break;
                    case ADMIN:
                        admin_comm_messages.add((AdminCommMessage) message);
                        break;
                }
            }

            // Marks the batch for commit. Without this call, endTransaction in finally would roll
            // back every row.
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits or rolls back depending on the flag above, and the compiled
            // statement is released either way.
            db.endTransaction();
            statement.close();
        }

        // The detail inserts run after the base commit, and each opens its own transaction. A
        // failure here leaves committed base rows without detail rows, and those messages then
        // drop out of every joined read and of getMessagesWithIds.
        if (text_messages.size() > 0) {
            insertTextMessages(text_messages);
        }

        if (image_messages.size() > 0) {
            insertImageMessages(image_messages);
        }

        if (video_messages.size() > 0) {
            insertVideoMessages(video_messages);
        }

        if (data_messages.size() > 0) {
            insertDataMessages(data_messages);
        }

        if (admin_comm_messages.size() > 0) {
            insertAdminCommMessages(admin_comm_messages);
        }

        return inserted_ids;
    }

    /**
     * Stores one message: first its base row, then its detail row. It then updates the group's
     * latest message and returns the id the message was stored under. Unlike insertMessages, this
     * path also notifies GroupsManager.
     */
    public static synchronized String insertMessage(CommMessage message) {

        // An id of -1 is replaced by DbManager.getMessagesCount() before anything is bound. An id
        // such as 42 stays. An id that is not a number makes parseLong throw, and the empty catch
        // keeps that id unchanged.
        try {
            long id = Long.parseLong(message.getId());
            if (id == -1) {
                message.setId(DbManager.getMessagesCount());
            }
        } catch (NumberFormatException e) {
        }

        Gson gson = new Gson();
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_COMM_MESSAGES_QUERY);

        // The base row gets its own transaction, and the detail row below is written in a separate
        // one, so the two writes do not commit as a unit.
        db.beginTransaction();
        try {
            statement.clearBindings();
            // Positions 1 to 16 mirror the column array of INSERT_COMM_MESSAGES_QUERY exactly as
            // in insertMessages, including the same NULL encodings for empty optional fields.
            statement.bindString(1, message.getId());
            statement.bindString(2, message.getClientId());
            statement.bindString(3, message.getUserId());
            statement.bindString(4, message.getDisplayName());
            statement.bindString(5, message.getTopic());
            statement.bindLong(6, message.getTimestamp());
            statement.bindLong(7, message.getType().getValue());
            // TODO: ensure that the column is not null...
            if (message.getText() == null) {
                message.setText("");
            }
            statement.bindString(8, message.getText());
            // TODO: ensure that the column is not null...
            if (message.getStatus() == null) {
                message.setStatus(MessageStatus.DELIVERED);
            }
            statement.bindLong(9, message.getStatus().getValue());
            statement.bindLong(10, message.getUpdateTimestamp());
            if (message.getDoneMarks() == null || message.getDoneMarks().size() == 0) {
                statement.bindNull(11);
            } else {
                String done_marks = gson.toJson(message.getDoneMarks());
                statement.bindString(11, done_marks);
            }

            if (message.getForwardedFrom() == null || message.getForwardedFrom().length() == 0) {
                statement.bindNull(12);
            } else {
                statement.bindString(12, message.getForwardedFrom());
            }

            if (message.getQuotedMessageId() == null || message.getQuotedMessageId().length() == 0) {
                statement.bindNull(13);
            } else {
                statement.bindString(13, message.getQuotedMessageId());
            }

            if (message.getReactions() == null) {
                statement.bindNull(14);
            } else {
                statement.bindString(14, gson.toJson(message.getReactions()));
            }

            statement.bindLong(15, message.isEmphasize() ? 1 : 0);

            if (message.getFavorites() == null) {
                statement.bindNull(16);
            } else {
                statement.bindString(16, gson.toJson(message.getFavorites()));
            }

            statement.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }

        // The detail row is written only after the base row has committed. A type without a case
        // leaves just the base row.
        switch (message.getType()) {
            case TEXT:
                insertTextMessage((TextMessage) message);
                break;
            case IMAGE:
                insertImageMessage((MediaMessage) message);
                break;
            case VIDEO:
                insertVideoMessage((MediaMessage) message);
                break;
            case FILE:
                insertDataMessage((MediaMessage) message);
                break;
            case ADMIN:
                insertAdminCommMessage((AdminCommMessage) message);
                break;
        }

        // The group's latest message is set only after both rows are stored. It receives the
        // message with any defaults and any newly assigned id already applied.
        GroupsManager.getInstance().setLatestMessage(message);

        return message.getId();
    }

    /**
     * Writes a message again through the same insert statement and the same detail inserts;
     * whether an existing row with this id is replaced or rejected is decided by the statement
     * DbManager.createInsert builds. No null defaults are applied here, so text and status must
     * already be set: a null text makes bindString throw, and a null status throws on getValue.
     * GroupsManager is not notified.
     */
    public static synchronized String updateMessage(CommMessage message) {

        Gson gson = new Gson();
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_COMM_MESSAGES_QUERY);

        db.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, message.getId());
            statement.bindString(2, message.getClientId());
            statement.bindString(3, message.getUserId());
            statement.bindString(4, message.getDisplayName());
            statement.bindString(5, message.getTopic());
            statement.bindLong(6, message.getTimestamp());
            statement.bindLong(7, message.getType().getValue());
            statement.bindString(8, message.getText());
            statement.bindLong(9, message.getStatus().getValue());
            statement.bindLong(10, message.getUpdateTimestamp());
            if (message.getDoneMarks() == null || message.getDoneMarks().size() == 0) {
                statement.bindNull(11);
            } else {
                String done_marks = gson.toJson(message.getDoneMarks());
                statement.bindString(11, done_marks);
            }

            if (message.getForwardedFrom() == null || message.getForwardedFrom().length() == 0) {
                statement.bindNull(12);
            } else {
                statement.bindString(12, message.getForwardedFrom());
            }

            if (message.getQuotedMessageId() == null || message.getQuotedMessageId().length() == 0) {
                statement.bindNull(13);
            } else {
                statement.bindString(13, message.getQuotedMessageId());
            }

            if (message.getReactions() == null) {
                statement.bindNull(14);
            } else {
                statement.bindString(14, gson.toJson(message.getReactions()));
            }

            statement.bindLong(15, message.isEmphasize() ? 1 : 0);

            if (message.getFavorites() == null) {
                statement.bindNull(16);
            } else {
                statement.bindString(16, gson.toJson(message.getFavorites()));
            }

            statement.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }

        // The detail row is rewritten through the same insert helpers used for new messages, so it
        // follows their null defaults for captions and download status.
        switch (message.getType()) {
            case TEXT:
                insertTextMessage((TextMessage) message);
                break;
            case IMAGE:
                insertImageMessage((MediaMessage) message);
                break;
            case VIDEO:
                insertVideoMessage((MediaMessage) message);
                break;
            case FILE:
                insertDataMessage((MediaMessage) message);
                break;
            case ADMIN:
                insertAdminCommMessage((AdminCommMessage) message);
                break;
        }

        return message.getId();
    }

    /**
     * Loads full messages for a list of ids. Each detail getter runs one joined query restricted
     * to the ids, and because it inner-joins its own detail table it returns only the ids of its
     * type. Ids with no detail row in any table are dropped. For an empty id list every getter
     * returns an empty list without querying, so the result is empty.
     */
    private static synchronized List<CommMessage> getMessagesWithIds(List<String> ids) {

        List<CommMessage> messages = new ArrayList<>();

        List<TextMessage> text_messages = getTextMessages(ids);
        List<MediaMessage> image_messages = getImageMessages(ids);
        List<MediaMessage> video_messages = getVideoMessages(ids);
        List<MediaMessage> data_messages = getDataMessages(ids);
        List<AdminCommMessage> admin_messages = getAdminCommMessages(ids);

        if (text_messages != null &&
                text_messages.size() > 0) {
            messages.addAll(text_messages);
        }

        if (image_messages != null &&
                image_messages.size() > 0) {
            messages.addAll(image_messages);
        }

        if (video_messages != null &&
                video_messages.size() > 0) {
            messages.addAll(video_messages);
        }

        if (data_messages != null &&
                data_messages.size() > 0) {
            messages.addAll(data_messages);
        }

        if (admin_messages != null &&
                admin_messages.size() > 0) {
            messages.addAll(admin_messages);
        }

        // Each typed list arrives timestamp-descending from its own query, but concatenation
        // groups the messages by type. This sort, using CommMessage's own ordering, replaces both
        // orders and decides the order every caller sees.
        Collections.sort(messages);

        return messages;
    }

    /**
     * Runs a query that must return a column named CommMessagesTable.ID, collects the ids and
     * hands them to getMessagesWithIds. The query decides which messages are loaded and how many;
     * their final order comes from the sort there.
     */
    private static synchronized List<CommMessage> getMessages(String query) {

        List<String> ids = new ArrayList<>();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    // getColumnIndex returns -1 when the query lacks the id column, and getString
                    // then throws. Every query passed to this method therefore selects that
                    // column.
                    String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
                    ids.add(id);
                } while (cursor.moveToNext());
            }

        } finally {
            cursor.close();
        }

        return getMessagesWithIds(ids);
    }

    /**
     * Fetches every message of one topic with no LIMIT, newest first in SQL. Each message is
     * joined to users by sender id and to userstype by that same user id, so the sender's type can
     * be checked. deleteMessages uses this with blocked senders included.
     */
    private static synchronized List<CommMessage> getMessagesFromTopic(String topic, boolean shouldShowBlockedUsers) {
        StringBuilder query = new StringBuilder();
        // users and userstype are joined by literal names, which must match those tables' schemas,
        // including user_id, userstype_id and userstype_type.
        query.append("SELECT ")
             .append(CommMessagesTable.ID)
             .append(" FROM ")
             .append(CommMessagesTable.TABLE_NAME)
             .append(" LEFT OUTER JOIN ")
             .append("users")
                .append(" ON (")
                .append(CommMessagesTable.USER_ID)
                .append(" = ")
                .append("user_id")
                .append(")")
             .append(" LEFT OUTER JOIN ")
             .append("userstype")
                .append(" ON (")
                .append("userstype_id")
                .append(" = ")
                .append("user_id")
                .append(")")
             .append(" WHERE ").append(CommMessagesTable.TOPIC)
             .append(" = ").append(sqlString(topic));
        // Both branches end with ORDER BY, so the timestamp clause appended after them completes
        // the query either way.
        if (shouldShowBlockedUsers) {
            query.append(" ORDER BY ");
        } else {
            // Hides blocked senders. A row is kept when userstype_type is NULL, which is the case
            // when the sender has no users row or no userstype row, or when the type differs from
            // BLOCKED. A sender with no userstype row is shown, and one marked BLOCKED is not.
            query.append(" AND (")
                    .append("userstype_type")
                    .append(" IS NULL OR ")
                    .append("userstype_type")
                    .append(" != ")
                    .append(UserType.BLOCKED.getValue())
                    .append(")")
                    .append(" ORDER BY ");
        }
        query.append(CommMessagesTable.TIMESTAMP)
             .append(" DESC;");

        return getMessages(query.toString());
    }

    /**
     * Returns a page of up to 50 messages of one topic, newest first, always hiding blocked
     * senders. limit is the offset of the page, not its size.
     */
    public static synchronized List<CommMessage> getMessagesFromTopic(String topic, int limit) {

        // In SQLite, LIMIT a,b skips a rows and returns up to b. So limit 0 gives the 50 newest
        // rows, and limit 100 gives the 101st to the 150th newest.
        String query = "SELECT " + CommMessagesTable.ID
                + " FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " LEFT OUTER JOIN " + "userstype"
                + " ON (" + "userstype_id"
                + " = " + "user_id" + ")"
                + " WHERE " + CommMessagesTable.TOPIC + " = " + sqlString(topic)
                + " AND (" + "userstype_type"
                    + " IS NULL OR " + "userstype_type"
                    + " != " + UserType.BLOCKED.getValue() + ")"         // Don't fetch blocked users
                + " ORDER BY "
                + CommMessagesTable.TIMESTAMP + " DESC LIMIT "
                + limit + ",50;";

        return getMessages(query);
    }

    /**
     * Same page of up to 50 rows at offset limit, with the blocked-sender filter added only when
     * shouldShowBlockedUsers is false.
     */
    public static synchronized List<CommMessage> getMessagesFromTopic(String topic, int limit, boolean shouldShowBlockedUsers) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ")
                .append(CommMessagesTable.ID)
                .append(" FROM ")
                .append(CommMessagesTable.TABLE_NAME)
                .append(" LEFT OUTER JOIN ")
                .append("users")
                .append(" ON (")
                .append(CommMessagesTable.USER_ID)
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" LEFT OUTER JOIN ")
                .append("userstype")
                .append(" ON (")
                .append("userstype_id")
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" WHERE ").append(CommMessagesTable.TOPIC)
                .append(" = ").append(sqlString(topic));
        if (shouldShowBlockedUsers) {
            query.append(" ORDER BY ");
        } else {
            query.append(" AND (")
                    .append("userstype_type")
                    .append(" IS NULL OR ")
                    .append("userstype_type")
                    .append(" != ")
                    .append(UserType.BLOCKED.getValue())
                    .append(")")
                    .append(" ORDER BY ");
        }
        query.append(CommMessagesTable.TIMESTAMP)
             .append(" DESC LIMIT ")
             .append(limit)
             .append(",50;");

        return getMessages(query.toString());
    }

    /**
     * Pages through messages of several topics at once: 50 rows at offset limit, newest first
     * across all the topics together rather than per topic.
     */
    public static synchronized List<CommMessage> getMessagesFromTopics(List<String> topic, int limit, boolean shouldShowBlockedUsers) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ")
                .append(CommMessagesTable.ID)
                .append(" FROM ")
                .append(CommMessagesTable.TABLE_NAME)
                .append(" LEFT OUTER JOIN ")
                .append("users")
                .append(" ON (")
                .append(CommMessagesTable.USER_ID)
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" LEFT OUTER JOIN ")
                .append("userstype")
                .append(" ON (")
                .append("userstype_id")
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" WHERE ").append(CommMessagesTable.TOPIC);
        // The topic list must hold at least one entry, since for an empty list topic.get(-1) below
        // throws IndexOutOfBoundsException. Each entry is escaped and all but the last are
        // followed by a comma, so topics a and b give IN ('a', 'b').
        int s = topic.size();
        query.append(" IN (");
        for (int i = 0; i < (s-1); i++) {
            query.append(sqlString(topic.get(i))).append(", ");
        }
        query.append(sqlString(topic.get(s-1))).append(")");

        if (shouldShowBlockedUsers) {
            query.append(" ORDER BY ");
        } else {
            query.append(" AND (")
                    .append("userstype_type")
                    .append(" IS NULL OR ")
                    .append("userstype_type")
                    .append(" != ")
                    .append(UserType.BLOCKED.getValue())
                    .append(")")
                    .append(" ORDER BY ");
        }
        query.append(CommMessagesTable.TIMESTAMP)
             .append(" DESC LIMIT ")
             .append(limit)
             .append(",50;");

        return getMessages(query.toString());
    }

    /**
     * Returns messages of one topic strictly older than time. With a positive limit, ORDER BY ...
     * DESC LIMIT picks the newest limit such rows. With limit 0 or less, the clause stays a plain
     * ORDER BY, ascending by default, and every older row is returned. Blocked senders are not
     * filtered here even though userstype is joined.
     */
    public static synchronized List<CommMessage> getMessages(String topic, long time, int limit) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ")
                .append(CommMessagesTable.ID)
                .append(" FROM ")
                .append(CommMessagesTable.TABLE_NAME)
                .append(" LEFT OUTER JOIN ")
                .append("users")
                .append(" ON (")
                .append(CommMessagesTable.USER_ID)
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" LEFT OUTER JOIN ")
                .append("userstype")
                .append(" ON (")
                .append("userstype_id")
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" WHERE ").append(CommMessagesTable.TOPIC)
                .append(" = ").append(sqlString(topic))
                .append(" AND ")
                .append(CommMessagesTable.TIMESTAMP)
                .append(" < ")
                .append(time)
                .append(" ORDER BY ")
                .append(CommMessagesTable.TIMESTAMP);
        // For time 1000 and limit 20, this picks the 20 rows with the largest timestamps below
        // 1000.
        if (limit > 0) {
            query.append(" DESC LIMIT ").append(limit);
        }
        query.append(";");

        return getMessages(query.toString());
    }

    /**
     * Returns every message of one topic whose timestamp lies in the half-open range from min_time
     * up to but excluding max_time. For 100 and 200 that keeps timestamps 100 through 199. No
     * limit and no blocked-sender filter apply.
     */
    public static synchronized List<CommMessage> getMessagesUntil(String topic, long max_time, long min_time) {

        String query = "SELECT " + CommMessagesTable.ID
                + " FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " LEFT OUTER JOIN " + "userstype"
                + " ON (" + "userstype_id"
                + " = " + "user_id" + ")"
                + " WHERE " + CommMessagesTable.TOPIC + " = " + sqlString(topic)
                + " AND " + CommMessagesTable.TIMESTAMP + " < " + max_time
                + " AND " + CommMessagesTable.TIMESTAMP + " >= " + min_time
                + " ORDER BY " + CommMessagesTable.TIMESTAMP + " DESC;";

        return getMessages(query);
    }

    /**
     * Returns up to unique_num of the newest non-admin messages of a topic that are older than
     * time. As an instance method it locks on the object, while the static methods lock on the
     * class.
     */
    public synchronized List<CommMessage> getBurpMessages(String topic, long time, int unique_num) {

        String query = "SELECT " + CommMessagesTable.ID
                + " FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " LEFT OUTER JOIN " + "userstype"
                + " ON (" + "userstype_id"
                + " = " + "user_id" + ")"
                + " WHERE " + CommMessagesTable.TOPIC + " = " + sqlString(topic)
                + " AND " + CommMessagesTable.TYPE + " != " + MessageType.ADMIN.getValue()
                + " AND " + CommMessagesTable.TIMESTAMP + " < " + time
                + " ORDER BY " + CommMessagesTable.TIMESTAMP + " DESC LIMIT " + unique_num + ";";
        return getMessages(query);
    }

    /**
     * Searches text across all topics for the query anywhere in it, excluding admin messages. The
     * percent signs are added before escaping, so the whole pattern becomes one quoted literal. A
     * % or _ inside the search text still acts as a LIKE wildcard, and SQLite's LIKE ignores case
     * for ASCII letters by default.
     */
    public static synchronized List<CommMessage> queryMessages(String query) {

        // The search text is escaped as a SQL literal
        String query_string = "SELECT " + CommMessagesTable.ID
                + " FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " LEFT OUTER JOIN " + "userstype"
                + " ON (" + "userstype_id"
                + " = " + "user_id" + ")"
                + " WHERE " + CommMessagesTable.TEXT + " LIKE " + DatabaseUtils.sqlEscapeString("%" + query + "%") + " "
                + " AND " + CommMessagesTable.TYPE + " != " + MessageType.ADMIN.getValue()
                + " ORDER BY " + CommMessagesTable.TIMESTAMP + " DESC;";

        return getMessages(query_string);
    }

    /**
     * Finds messages in the given status that also have a token row whose token id is -1. The
     * EXISTS subquery matches each token's message id to the base row's id. The rows are then
     * loaded and re-sorted by getMessagesWithIds.
     */
    public static synchronized List<CommMessage> getMessagesWithStatus(MessageStatus status) {

        String selectQuery = "SELECT " + CommMessagesTable.ID
                + " FROM " + CommMessagesTable.TABLE_NAME + ""
                + " WHERE " + CommMessagesTable.STATUS
                + " = '" + status.getValue()
                + "' AND EXISTS (SELECT * FROM  "
                + MessageTokenTable.TABLE_NAME + " WHERE "
                + MessageTokenTable.MESSAGE_ID + " = "
                + CommMessagesTable.ID + " AND "
                + MessageTokenTable.TOKEN_ID + " = -1)"
                + " ORDER BY " + CommMessagesTable.TIMESTAMP + " ASC;";

        return getMessages(selectQuery);
    }

    /**
     * Returns one message with this id if it is in the given status and has a token row with id
     * -1, otherwise null. The first query reads only the type. The typed getter then loads the row
     * again by id alone, joined to its detail table.
     */
    public static synchronized CommMessage getMessageWithStatus(MessageStatus status, String id) {

        String selectQuery = "SELECT " + CommMessagesTable.TYPE
                + " FROM " + CommMessagesTable.TABLE_NAME + ""
                + " WHERE " + CommMessagesTable.STATUS
                + " = '" + status.getValue()
                + "' AND " + CommMessagesTable.ID + " = " + sqlString(id)
                + " AND EXISTS (SELECT * FROM  "
                + MessageTokenTable.TABLE_NAME + " WHERE "
                + MessageTokenTable.MESSAGE_ID + " = "
                + CommMessagesTable.ID + " AND "
                + MessageTokenTable.TOKEN_ID + " = -1)"
                + " ORDER BY " + CommMessagesTable.TIMESTAMP + " ASC;";

        CommMessage message = null;

        MessageType type = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {
                int type_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.TYPE));
                type = MessageType.fromInteger(type_int);
            }
        } finally {
            cursor.close();
        }

        // type stays null when no row matched, and then null is returned without a second query. A
        // type with no case below also leaves the result null.
        if (type != null) {
            switch (type) {
                case TEXT:
                    message = getTextMessage(id);
                    break;
                case IMAGE:
                    message = getImageMessage(id);
                    break;
                case VIDEO:
                    message = getVideoMessage(id);
                    break;
                case FILE:
                    message = getDataMessage(id);
                    break;
                case ADMIN:
                    message = getAdminCommMessage(id);
                    break;
            }
        }

        return message;
    }

    /**
     * Loads one message by id in two steps: it reads the type from the base row, then calls the
     * getter for that type, which inner-joins the matching detail table. The result is null when
     * the id is absent or when the detail row is missing.
     */
    public static synchronized CommMessage getMessage(String id) {

        String selectQuery = "SELECT " + CommMessagesTable.TYPE
                + " FROM " + CommMessagesTable.TABLE_NAME
                + " WHERE " + CommMessagesTable.ID + " = " + sqlString(id);

        CommMessage message = null;

        MessageType type = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {
                int type_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.TYPE));
                type = MessageType.fromInteger(type_int);
            }
        } finally {
            cursor.close();
        }

        if (type != null) {
            switch (type) {
                case TEXT:
                    message = getTextMessage(id);
                    break;
                case IMAGE:
                    message = getImageMessage(id);
                    break;
                case VIDEO:
                    message = getVideoMessage(id);
                    break;
                case FILE:
                    message = getDataMessage(id);
                    break;
                case ADMIN:
                    message = getAdminCommMessage(id);
                    break;
            }
        }

        return message;
    }

    /**
     * Builds a plain CommMessage, not a typed subclass, from the first row of a query supplied by
     * the caller. The query must expose every base column plus user_img_timestamp, which is not a
     * base column, so it has to join the table that supplies it, as the other readers join users.
     * Unlike the typed readers, NULL done marks stay null here instead of becoming an empty list.
     */
    private synchronized CommMessage getCommMessage(String selectQuery) {

        Gson gson = new Gson();

        CommMessage message = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor.moveToFirst()) {

                String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
                String client_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
                String user_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
                String user_display_name = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
                String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
                long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
                int type_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.TYPE));
                MessageType type = MessageType.fromInteger(type_int);
                String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
                int status_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS));
                MessageStatus status = MessageStatus.fromInteger(status_int);
                long user_display_image_timestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                long update_timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
                List<DoneMark> done_marks = null;
                String done_mark_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
                if (done_mark_string != null) {
                    // A TypeToken is needed because List<DoneMark> loses its element type at
                    // runtime. Without it, Gson would build a list of generic maps instead of
                    // DoneMark objects.
                    Type type_ = new TypeToken<List<DoneMark>>() {
                    }.getType();
                    done_marks = gson.fromJson(done_mark_string, type_);
                }

                String forwarded_from = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
                String quoted_message_id = null;
                // The quoted id is read only when the column holds a value, so NULL, which the
                // writers store for an empty id, stays null.
                if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED))) {
                    quoted_message_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));
                }
                ChatReactions reactions = null;
                String reactions_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.REACTIONS));
                if (reactions_string != null) {
                    reactions = gson.fromJson(reactions_string, ChatReactions.class);
                }
                boolean emphasize = false;
                if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE))) {
                    emphasize = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE)) == 1;
                }

                List<String> favorites_list = new ArrayList<>();
                String favorites_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FAVORITES));
                if(favorites_string != null){
                    Type type_ = new TypeToken<List<String>>() {}.getType();
                    favorites_list = gson.fromJson(favorites_string, type_);
                }

                message = new CommMessage(type, id, client_id, user_id,
                                          user_display_name, topic, timestamp,
                                          text, status, user_display_image_timestamp,
                                          update_timestamp, done_marks,
                                          forwarded_from, quoted_message_id,
                                          reactions, emphasize, favorites_list);
            }
        } finally {
            cursor.close();
        }

        return message;
    }

    /**
     * True when a base row with this id exists; detail rows are not checked.
     */
    public static boolean messageIdExists(String id) {

        String query = "SELECT " + CommMessagesTable.ID
                + " FROM " + CommMessagesTable.TABLE_NAME
                + " WHERE " + CommMessagesTable.ID + " = " + sqlString(id);

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the largest message timestamp across all topics, or -1 when the table is empty. With
     * rows at 10 and 30, the single row sorted first is 30.
     */
    public static long getLatestMessageTimestamp() {

        StringBuilder query = new StringBuilder();
        query.append("SELECT ")
             .append(CommMessagesTable.TIMESTAMP)
             .append(" FROM ")
             .append(CommMessagesTable.TABLE_NAME)
             .append(" ORDER BY ")
             .append(CommMessagesTable.TIMESTAMP)
             .append(" DESC LIMIT 1;");

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(query.toString(), null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
            }
        }  finally {
            cursor.close();
        }

        return -1L;
    }

    /**
     * Works like getMessage(id), but the type lookup also requires the topic to match, so an id
     * stored under another topic yields null. For ADMIN, the detail fetch uses the id alone,
     * because the topic was already checked by the lookup.
     */
    public synchronized CommMessage getMessage(String id, String topic) {

        CommMessage message = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        String query = "SELECT " + CommMessagesTable.TYPE
                + " FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " WHERE " + CommMessagesTable.ID + " = "
                + sqlString(id) + " AND " + CommMessagesTable.TOPIC + " = " + sqlString(topic);

        MessageType type = null;

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                int type_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.TYPE));
                type = MessageType.fromInteger(type_int);
            }
        } finally {
            cursor.close();
        }

        if (type != null) {
            switch (type) {
                case TEXT:
                    message = getTextMessage(id, topic);
                    break;
                case IMAGE:
                    message = getImageMessage(id, topic);
                    break;
                case VIDEO:
                    message = getVideoMessage(id, topic);
                    break;
                case FILE:
                    message = getDataMessage(id, topic);
                    break;
                case ADMIN:
                    message = getAdminCommMessage(id);
                    break;
            }
        }

        return message;
    }

    /**
     * Deletes the base row and reports whether one was removed. The detail rows go with it only
     * through their ON DELETE CASCADE foreign keys, which SQLite enforces only while foreign-key
     * support is switched on for the connection.
     */
    public static synchronized boolean deleteMessage(String id) {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        int deleted = db.delete(CommMessagesTable.TABLE_NAME,
                               CommMessagesTable.ID + " = " + sqlString(id),
                               null);
        return deleted > 0;
    }

    /**
     * Deletes every message of a topic, blocked senders included. The ids come from the loaded
     * messages, so only messages that have a detail row are listed. Their base rows are then
     * removed with one IN delete.
     */
    public static synchronized void deleteMessages(String topic) {

        List<CommMessage> messages = getMessagesFromTopic(topic, true);
        // An empty topic returns early, which also keeps the IN list below from calling
        // messages.get(-1).
        if (messages.size() <= 0) {
            return;
        }

        // For ids x and y the clause becomes comm_msg_id IN ('x', 'y'). The column name is put in
        // front when the clause is passed to delete.
        StringBuilder ids = new StringBuilder();
        int s = messages.size();
        ids.append(" IN (");
        for (int i = 0; i < (s-1); i++) {
            ids.append(sqlString(messages.get(i).getId())).append(", ");
        }
        ids.append(sqlString(messages.get(s-1).getId())).append(")");

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(CommMessagesTable.TABLE_NAME,
                  CommMessagesTable.ID + ids.toString(), null);
    }

    /**
     * Removes base rows by sender id across all topics.
     */
    public static synchronized void deleteMessagesOfUser(String user_id) {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(CommMessagesTable.TABLE_NAME,
                  CommMessagesTable.USER_ID + " = " + sqlString(user_id),
                  null);
    }

    /**
     * Removes base rows strictly older than time, across all topics. A row stamped exactly at time
     * stays.
     */
    public static void deleteMessagesOlderThan(long time) {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(CommMessagesTable.TABLE_NAME,
                  CommMessagesTable.TIMESTAMP + " < " + time,
                  null);
    }

    // Database "clean" method.
    static synchronized void deleteMessagesTables() {
        // Empties the base table, every detail table and the message tokens. Burp offers and
        // deleted ids are left alone here; deleteBurpOffersTable and deleteDeletedMessageIdsTable
        // clear those.
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        // Delete comm messages
        db.delete(CommMessagesTable.TABLE_NAME,null, null);

        // Delete text messages
        deleteTextMessagesTable();

        // Delete image messages
        deleteImageMessagesTable();

        // Delete video messages
        deleteVideoMessagesTable();

        // Delete data messages
        deleteDataMessagesTable();

        // Delete admin comm messages
        deleteAdminCommMessagesTable();

        // Delete message tokens
        deleteMessageTokenTable();
    }

    /*========================================================
                    Text Messages methods
    ========================================================*/

    private static synchronized void insertTextMessages(List<TextMessage> messages) {

        // Writes text detail rows for a batch in one transaction, two columns per row: the text
        // and the message id. The texts are never null when called from insertMessages, which
        // already replaced a null text with an empty string.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_TEXT_MESSAGES_QUERY);

        db.beginTransaction();
        try {
            for (TextMessage message : messages) {
                statement.clearBindings();
                statement.bindString(1, message.getText());
                statement.bindString(2, message.getId());
                statement.execute();
            }

            // All text rows of the batch commit together, or none do if any execute throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    private static synchronized void insertTextMessage(TextMessage message) {

        // Single-row version used by insertMessage and updateMessage. A null text makes bindString
        // throw, which insertMessage prevents and updateMessage leaves to the caller.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_TEXT_MESSAGES_QUERY);

        db.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, message.getText());
            statement.bindString(2, message.getId());
            statement.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Turns every row of a joined text query into a TextMessage. The text comes from the base
     * row's text column, not from the text table. NULL done marks and NULL favorites become empty
     * lists, while a NULL quoted id or NULL reactions stay null.
     */
    private static synchronized List<TextMessage> getTextMessages(String query) {

        List<TextMessage> messages = new ArrayList<>();
        Gson gson = new Gson();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                // The two TypeTokens are built once per query and reused for every row.
                Type done_marks_type = new TypeToken<List<DoneMark>>() { }.getType();
                Type favorites_type = new TypeToken<List<String>>() { }.getType();
                do {
                    String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
                    String client_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
                    String user_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
                    String user_display_name = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
                    String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
                    String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
                    int status_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS));
                    MessageStatus status = MessageStatus.fromInteger(status_int);
                    long user_display_image_timestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    long update_timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
                    List<DoneMark> done_marks = new ArrayList<>();
                    String done_mark_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
                    if (done_mark_string != null) {
                        done_marks = gson.fromJson(done_mark_string, done_marks_type);
                    }

                    List<String> favorites_list = new ArrayList<>();
                    String favorites_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FAVORITES));
                    if(favorites_string != null){
                        favorites_list = gson.fromJson(favorites_string, favorites_type);
                    }

                    String forwarded_from =  cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
                    String quoted_message_id = null;
                    if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED))) {
                        quoted_message_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));
                    }

                    ChatReactions reactions = null;
                    String reactions_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.REACTIONS));
                    if (reactions_string != null) {
                        reactions = gson.fromJson(reactions_string, ChatReactions.class);
                    }
                    boolean emphasize = false;
                    if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE))) {
                        emphasize = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE)) == 1;
                    }

                    TextMessage message = new TextMessage(id, client_id, user_id,
                                                          user_display_name, topic,
                                                          timestamp, text, status,
                                                          user_display_image_timestamp,
                                                          update_timestamp, done_marks,
                                                          forwarded_from, quoted_message_id,
                                                          reactions, emphasize, favorites_list);

                    messages.add(message);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return messages;
    }

    /**
     * Builds one query for all the ids. It inner-joins the text table, so only text messages come
     * back, and left-joins users, so a message whose sender has no users row is still returned.
     * The column names differ across these tables, so SELECT * yields distinct names that
     * getColumnIndex can find.
     */
    private static synchronized List<TextMessage> getTextMessages(List<String> ids) {

        int s = ids.size();
        if (s > 0) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ")
                 .append(CommMessagesTable.TABLE_NAME)
                .append(" LEFT OUTER JOIN ")
                .append("users")
                .append(" ON (")
                .append(CommMessagesTable.USER_ID)
                .append(" = ")
                .append("user_id")
                .append(")")
                 .append(" INNER JOIN ")
                 .append(TextMessagesTable.TABLE_NAME)
                 .append(" ON (")
                 .append(CommMessagesTable.ID)
                 .append(" = ")
                 .append(TextMessagesTable.MESSAGE_ID)
                 .append(") WHERE ")
                 .append(CommMessagesTable.ID)
                 .append(" IN (");
            // All ids but the last are followed by a comma. s is at least 1 in this branch, so
            // ids.get(s-1) exists.
            for (int i = 0; i < (s-1); i++) {
                query.append(sqlString(ids.get(i))).append(", ");
            }
            query.append(sqlString(ids.get(s-1))).append(") ")
                    .append("ORDER BY ")
                    .append(CommMessagesTable.TIMESTAMP)
                    .append(" DESC;");

            return getTextMessages(query.toString());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Same join as above, then a page of up to 50 rows at offset limit, newest first.
     */
    private synchronized List<TextMessage> getTextMessages(List<String> ids, int limit) {

        int s = ids.size();
        if (s > 0) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ")
                    .append(CommMessagesTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ")
                    .append("users")
                    .append(" ON (")
                    .append(CommMessagesTable.USER_ID)
                    .append(" = ")
                    .append("user_id")
                    .append(")")
                    .append(" INNER JOIN ")
                    .append(TextMessagesTable.TABLE_NAME)
                    .append(" ON (")
                    .append(CommMessagesTable.ID)
                    .append(" = ")
                    .append(TextMessagesTable.MESSAGE_ID)
                    .append(") WHERE ")
                    .append(CommMessagesTable.ID)
                    .append(" IN (");
            for (int i = 0; i < (s-1); i++) {
                query.append(sqlString(ids.get(i))).append(", ");
            }
            query.append(sqlString(ids.get(s-1))).append(") ")
                    .append("ORDER BY ")
                    .append(CommMessagesTable.TIMESTAMP)
                    .append(" DESC LIMIT ")
                    .append(limit)
                    .append(",50;");

            return getTextMessages(query.toString());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Reads only the first row, and returns null when the query matches nothing.
     */
    private static synchronized TextMessage getTextMessageWithStatement(String query) {

        TextMessage message = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                message = extractTextMessage(cursor);
            }
        } finally {
            cursor.close();
        }

        return message;
    }

    /**
     * Loads one text message by id. Returns null when the id is absent or has no text row.
     */
    private static synchronized TextMessage getTextMessage(String id) {

        String selectQuery = "SELECT * FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " INNER JOIN " + TextMessagesTable.TABLE_NAME
                + " ON (" + CommMessagesTable.ID
                + " = " + TextMessagesTable.MESSAGE_ID + ")"
                + " WHERE " + CommMessagesTable.ID
                + " = " + sqlString(id);

        return getTextMessageWithStatement(selectQuery);
    }

    /**
     * Like the id-only lookup, but the topic must match as well.
     */
    private synchronized TextMessage getTextMessage(String id, String topic) {

        String selectQuery = "SELECT * FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " INNER JOIN " + TextMessagesTable.TABLE_NAME
                + " ON (" + CommMessagesTable.ID
                + " = " + TextMessagesTable.MESSAGE_ID + ")"
                + " WHERE " + CommMessagesTable.ID
                + " = " + sqlString(id) + " AND "
                + CommMessagesTable.TOPIC + " = " + sqlString(topic);

        return getTextMessageWithStatement(selectQuery);
    }

    /**
     * Removes all text rows without touching the base table.
     */
    private static synchronized void deleteTextMessagesTable() {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(TextMessagesTable.TABLE_NAME, null, null);
    }

    /*========================================================
                    Image Messages methods
    ========================================================*/

    private static synchronized void insertImageMessages(List<MediaMessage> messages) {

        // Writes image detail rows for a batch in one transaction. Source, preview and hash are
        // bound only when present; clearBindings left those positions unbound, and SQLite treats
        // an unbound parameter as NULL. The media name is bound unconditionally, so it must not be
        // null on this path.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_IMAGE_MESSAGES_QUERY);

        db.beginTransaction();
        try {
            for (MediaMessage message : messages) {
                statement.clearBindings();
                // TODO: ensure that the column is not null...
                if (message.getText() == null) {
                    // A null caption becomes an empty string, set on the message itself.
                    message.setText("");
                }
                statement.bindString(1, message.getText());
                if (message.getMediaSrc() != null) {
                    statement.bindString(2, message.getMediaSrc());
                }

                if (message.getMediaPreview() != null) {
                    statement.bindBlob(3, message.getMediaPreview());
                }

                // TODO: ensure that the column is not null...
                if (message.getDownloadStatus() == null) {
                    // A missing download status becomes NOT_DOWNLOADED on the message object
                    // before it is stored, so the caller sees that value afterwards.
                    message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }
                statement.bindLong(4, message.getDownloadStatus().getValue());

                statement.bindString(5, message.getMediaName());
                statement.bindString(6, message.getId());

                if (message.getMediaHash() != null) {
                    statement.bindString(7, message.getMediaHash());
                }

                statement.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Single-image version. Unlike the batch, it also accepts a null media name and leaves that
     * column NULL.
     */
    private static synchronized void insertImageMessage(MediaMessage message) {

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_IMAGE_MESSAGES_QUERY);

        db.beginTransaction();
        try {
            statement.clearBindings();
            // TODO: ensure that the column is not null...
            if (message.getText() == null) {
                message.setText("");
            }
            statement.bindString(1, message.getText());

            if (message.getMediaSrc() != null) {
                statement.bindString(2, message.getMediaSrc());
            }

            if (message.getMediaPreview() != null) {
                statement.bindBlob(3, message.getMediaPreview());
            }

            if (message.getDownloadStatus() == null) {
                message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
            }
            statement.bindLong(4, message.getDownloadStatus().getValue());
            if (message.getMediaName() != null) {
                statement.bindString(5, message.getMediaName());
            }
            statement.bindString(6, message.getId());
            if (message.getMediaHash() != null) {
                statement.bindString(7, message.getMediaHash());
            }

            statement.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Turns every row of a joined image query into a MediaMessage of type IMAGE. The caption is
     * read from the image table's message column rather than from the base text.
     */
    private static synchronized List<MediaMessage> getImageMessages(String query) {

        List<MediaMessage> messages = new ArrayList<>();
        Gson gson = new Gson();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                Type done_marks_type = new TypeToken<List<DoneMark>>() { }.getType();
                Type favorites_type = new TypeToken<List<String>>() { }.getType();
                do {
                    String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
                    String client_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
                    String user_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
                    String user_display_name = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
                    String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
                    String text = cursor.getString(cursor.getColumnIndex(ImageMessagesTable.MESSAGE));
                    String src = cursor.getString(cursor.getColumnIndex(ImageMessagesTable.SRC));
                    // The preview blob is passed on as read, whereas extractImageMessage turns a
                    // NULL preview into an empty array.
                    byte[] preview = cursor.getBlob(cursor.getColumnIndex(ImageMessagesTable.PREVIEW));
                    int download_status_int = cursor.getInt(cursor.getColumnIndex(ImageMessagesTable.DOWNLOAD_STATUS));
                    // The stored integer is mapped back through MediaDownloadStatus.fromInteger,
                    // the counterpart of the getValue used on insert.
                    MediaDownloadStatus download_status = MediaDownloadStatus.fromInteger(download_status_int);
                    String image_name = cursor.getString(cursor.getColumnIndex(ImageMessagesTable.IMAGE_NAME));
                    String hash = cursor.getString(cursor.getColumnIndex(ImageMessagesTable.FILE_HASH));
                    int status_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS));
                    MessageStatus status = MessageStatus.fromInteger(status_int);
                    long user_display_image_timestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    long update_timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
                    List<DoneMark> done_marks = new ArrayList<>();
                    String done_mark_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
                    if (done_mark_string != null) {
                        done_marks = gson.fromJson(done_mark_string, done_marks_type);
                    }

                    String forwarded_from =  cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
                    String quoted_message_id = null;
                    if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED))) {
                        quoted_message_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));
                    }
                    ChatReactions reactions = null;
                    String reactions_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.REACTIONS));
                    if (reactions_string != null) {
                        Gson gson_ = new Gson();
                        reactions = gson_.fromJson(reactions_string, ChatReactions.class);
                    }
                    boolean emphasize = false;
                    if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE))) {
                        emphasize = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE)) == 1;
                    }

                    List<String> favorites_list = new ArrayList<>();
                    String favorites_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FAVORITES));
                    if(favorites_string != null){
                        favorites_list = gson.fromJson(favorites_string, favorites_type);
                    }

                    MediaMessage message = new MediaMessage(MessageType.IMAGE, id, client_id, user_id,
                                                            user_display_name, topic, timestamp,
                                                            text, src, preview, download_status,
                                                            image_name, hash, status,
                                                            user_display_image_timestamp,
                                                            update_timestamp, done_marks,
                                                            forwarded_from, quoted_message_id,
                                                            reactions, emphasize, favorites_list);

                    messages.add(message);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();

        }

        return messages;
    }

    /**
     * Inner-joins the image table, so only image messages among the ids come back.
     */
    private static synchronized List<MediaMessage> getImageMessages(List<String> ids) {

        int s = ids.size();
        if (s > 0) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ")
                    .append(CommMessagesTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ")
                    .append("users")
                        .append(" ON (")
                        .append(CommMessagesTable.USER_ID)
                        .append(" = ")
                        .append("user_id")
                    .append(")")
                    .append(" INNER JOIN ")
                    .append(ImageMessagesTable.TABLE_NAME)
                    .append(" ON (")
                    .append(CommMessagesTable.ID)
                    .append(" = ")
                    .append(ImageMessagesTable.MESSAGE_ID)
                    .append(") WHERE ")
                    .append(CommMessagesTable.ID)
                    .append(" IN (");
            for (int i = 0; i < (s-1); i++) {
                query.append(sqlString(ids.get(i))).append(", ");
            }
            query.append(sqlString(ids.get(s-1))).append(") ")
                    .append("ORDER BY ")
                    .append(CommMessagesTable.TIMESTAMP)
                    .append(" DESC;");

            return getImageMessages(query.toString());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Page of up to 50 image rows at offset limit, newest first.
     */
    private static synchronized List<MediaMessage> getImageMessages(List<String> ids, int limit) {

        int s = ids.size();
        if (s > 0) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ")
                    .append(CommMessagesTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ")
                    .append("users")
                    .append(" ON (")
                    .append(CommMessagesTable.USER_ID)
                    .append(" = ")
                    .append("user_id")
                    .append(")")
                    .append(" INNER JOIN ")
                    .append(ImageMessagesTable.TABLE_NAME)
                    .append(" ON (")
                    .append(CommMessagesTable.ID)
                    .append(" = ")
                    .append(ImageMessagesTable.MESSAGE_ID)
                    .append(") WHERE ")
                    .append(CommMessagesTable.ID)
                    .append(" IN (");
            for (int i = 0; i < (s-1); i++) {
                query.append(sqlString(ids.get(i))).append(", ");
            }
            query.append(sqlString(ids.get(s-1))).append(") ")
                    .append("ORDER BY ")
                    .append(CommMessagesTable.TIMESTAMP)
                    .append(" DESC LIMIT ")
                    .append(limit)
                    .append(",50;");

            return getImageMessages(query.toString());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Reads the first row only, through extractImageMessage, and returns null when nothing
     * matches.
     */
    private static synchronized MediaMessage getImageMessageWithStatement(String query) {

        MediaMessage message = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                message = extractImageMessage(cursor);
            }
        } finally {
            cursor.close();
        }

        return message;
    }

    /**
     * Loads one image message by id; null when there is no image row for it.
     */
    private static synchronized MediaMessage getImageMessage(String id) {

        String selectQuery = "SELECT * FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " INNER JOIN " + ImageMessagesTable.TABLE_NAME
                + " ON (" + CommMessagesTable.ID
                + " = " + ImageMessagesTable.MESSAGE_ID + ")"
                + " WHERE " + CommMessagesTable.ID
                + " = " + sqlString(id);

        return getImageMessageWithStatement(selectQuery);
    }

    /**
     * Adds a topic match to the id lookup.
     */
    private synchronized MediaMessage getImageMessage(String id, String topic) {

        String selectQuery = "SELECT * FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " INNER JOIN " + ImageMessagesTable.TABLE_NAME
                + " ON (" + CommMessagesTable.ID
                + " = " + ImageMessagesTable.MESSAGE_ID + ")"
                + " WHERE " + CommMessagesTable.ID
                + " = " + sqlString(id) + " AND "
                + CommMessagesTable.TOPIC + " = " + sqlString(topic);

        return getImageMessageWithStatement(selectQuery);
    }

    /**
     * Removes all image rows without touching the base table.
     */
    private static synchronized void deleteImageMessagesTable() {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(ImageMessagesTable.TABLE_NAME, null, null);
    }

    /*========================================================
                    Video Messages methods
    ========================================================*/

    private static synchronized void insertVideoMessages(List<MediaMessage> messages) {

        // Batch insert for video detail rows. The binding rules are the same as for images, and
        // the media name is required.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_VIDEO_MESSAGES_QUERY);

        db.beginTransaction();
        try {
            for (MediaMessage message : messages) {
                statement.clearBindings();
                // TODO: ensure that the column is not null...
                if (message.getText() == null) {
                    message.setText("");
                }
                statement.bindString(1, message.getText());
                if (message.getMediaSrc() != null) {
                    statement.bindString(2, message.getMediaSrc());
                }

                if (message.getMediaPreview() != null) {
                    statement.bindBlob(3, message.getMediaPreview());
                }

                // TODO: ensure that the column is not null...
                if (message.getDownloadStatus() == null) {
                    message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }
                statement.bindLong(4, message.getDownloadStatus().getValue());

                statement.bindString(5, message.getMediaName());
                statement.bindString(6, message.getId());

                if (message.getMediaHash() != null) {
                    statement.bindString(7, message.getMediaHash());
                }

                statement.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Single-video version. The media name is bound unconditionally here, so it must not be null.
     */
    private static synchronized void insertVideoMessage(MediaMessage message) {

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_VIDEO_MESSAGES_QUERY);

        db.beginTransaction();
        try {
            statement.clearBindings();
            // TODO: ensure that the column is not null...
            if (message.getText() == null) {
                message.setText("");
            }
            statement.bindString(1, message.getText());

            if (message.getMediaSrc() != null) {
                statement.bindString(2, message.getMediaSrc());
            }

            if (message.getMediaPreview() != null) {
                statement.bindBlob(3, message.getMediaPreview());
            }

            if (message.getDownloadStatus() == null) {
                message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
            }
            statement.bindLong(4, message.getDownloadStatus().getValue());
            statement.bindString(5, message.getMediaName());
            statement.bindString(6, message.getId());
            if (message.getMediaHash() != null) {
                statement.bindString(7, message.getMediaHash());
            }

            statement.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Turns joined video rows into MediaMessages of type VIDEO. The caption comes from the base
     * text column.
     */
    private static synchronized List<MediaMessage> getVideoMessages(String query) {

        List<MediaMessage> messages = new ArrayList<>();
        Gson gson = new Gson();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                Type done_marks_type = new TypeToken<List<DoneMark>>() { }.getType();
                Type favorites_type = new TypeToken<List<String>>() { }.getType();
                do {
                    String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
                    String client_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
                    String user_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
                    String user_display_name = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
                    String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
                    String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
                    String src = cursor.getString(cursor.getColumnIndex(VideoMessagesTable.SRC));

                    byte[] preview;
                    // A NULL preview becomes an empty array, so every returned video message
                    // carries a non-null preview.
                    if (cursor.isNull(cursor.getColumnIndex(VideoMessagesTable.PREVIEW))) {
                        preview = new byte[0];
                    } else {
                        preview = cursor.getBlob(cursor.getColumnIndex(VideoMessagesTable.PREVIEW));
                    }

                    int download_status_int = cursor.getInt(cursor.getColumnIndex(VideoMessagesTable.DOWNLOAD_STATUS));
                    MediaDownloadStatus download_status = MediaDownloadStatus.fromInteger(download_status_int);
                    String video_name = cursor.getString(cursor.getColumnIndex(VideoMessagesTable.VIDEO_NAME));
                    String hash = cursor.getString(cursor.getColumnIndex(VideoMessagesTable.FILE_HASH));
                    int status_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS));
                    MessageStatus status = MessageStatus.fromInteger(status_int);
                    long user_display_image_timestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    long update_timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
                    List<DoneMark> done_marks = new ArrayList<>();
                    String done_mark_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
                    if (done_mark_string != null) {
                        done_marks = gson.fromJson(done_mark_string, done_marks_type);
                    }

                    String forwarded_from =  cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
                    String quoted_message_id = null;
                    if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED))) {
                        quoted_message_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));
                    }

                    ChatReactions reactions = null;
                    String reactions_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.REACTIONS));
                    if (reactions_string != null) {
                        Gson gson_ = new Gson();
                        reactions = gson_.fromJson(reactions_string, ChatReactions.class);
                    }

                    boolean emphasize = false;
                    if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE))) {
                        emphasize = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE)) == 1;
                    }

                    List<String> favorites_list = new ArrayList<>();
                    String favorites_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FAVORITES));
                    if(favorites_string != null){
                        favorites_list = gson.fromJson(favorites_string, favorites_type);
                    }

                    MediaMessage message = new MediaMessage(MessageType.VIDEO, id,
                            client_id, user_id, user_display_name, topic, timestamp,
                            text, src, preview, download_status, video_name, hash, status,
                            user_display_image_timestamp, update_timestamp, done_marks,
                            forwarded_from, quoted_message_id, reactions, emphasize, favorites_list);

                    messages.add(message);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return messages;
    }

    /**
     * Inner-joins the video table, so only video messages among the ids come back.
     */
    private static synchronized List<MediaMessage> getVideoMessages(List<String> ids) {

        int s = ids.size();
        if (s > 0) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ")
                    .append(CommMessagesTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ")
                    .append("users")
                    .append(" ON (")
                    .append(CommMessagesTable.USER_ID)
                    .append(" = ")
                    .append("user_id")
                    .append(")")
                    .append(" INNER JOIN ")
                    .append(VideoMessagesTable.TABLE_NAME)
                    .append(" ON (")
                    .append(CommMessagesTable.ID)
                    .append(" = ")
                    .append(VideoMessagesTable.MESSAGE_ID)
                    .append(") WHERE ")
                    .append(CommMessagesTable.ID)
                    .append(" IN (");
            for (int i = 0; i < (s-1); i++) {
                query.append(sqlString(ids.get(i))).append(", ");
            }
            query.append(sqlString(ids.get(s-1))).append(") ")
                    .append("ORDER BY ")
                    .append(CommMessagesTable.TIMESTAMP)
                    .append(" DESC;");

            return getVideoMessages(query.toString());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Page of up to 50 video rows at offset limit, newest first.
     */
    private synchronized List<MediaMessage> getVideoMessages(List<String> ids, int limit) {

        int s = ids.size();
        if (s > 0) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ")
                    .append(CommMessagesTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ")
                    .append("users")
                    .append(" ON (")
                    .append(CommMessagesTable.USER_ID)
                    .append(" = ")
                    .append("user_id")
                    .append(")")
                    .append(" INNER JOIN ")
                    .append(VideoMessagesTable.TABLE_NAME)
                    .append(" ON (")
                    .append(CommMessagesTable.ID)
                    .append(" = ")
                    .append(VideoMessagesTable.MESSAGE_ID)
                    .append(") WHERE ")
                    .append(CommMessagesTable.ID)
                    .append(" IN (");
            for (int i = 0; i < (s-1); i++) {
                query.append(sqlString(ids.get(i))).append(", ");
            }
            query.append(sqlString(ids.get(s-1))).append(") ")
                    .append("ORDER BY ")
                    .append(CommMessagesTable.TIMESTAMP)
                    .append(" DESC LIMIT ")
                    .append(limit)
                    .append(",50;");

            return getVideoMessages(query.toString());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * First row only, through extractVideoMessage; null when nothing matches.
     */
    private static synchronized MediaMessage getVideoMessageWithStatement(String query) {

        MediaMessage message = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                message = extractVideoMessage(cursor);
            }
        } finally {
            cursor.close();
        }

        return message;
    }

    /**
     * Loads one video message by id; null when there is no video row for it.
     */
    private static synchronized MediaMessage getVideoMessage(String id) {

        String selectQuery = "SELECT * FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " INNER JOIN " + VideoMessagesTable.TABLE_NAME
                + " ON (" + CommMessagesTable.ID
                + " = " + VideoMessagesTable.MESSAGE_ID + ")"
                + " WHERE " + CommMessagesTable.ID
                + " = " + sqlString(id);

        return getVideoMessageWithStatement(selectQuery);
    }

    /**
     * Adds a topic match to the id lookup.
     */
    private synchronized MediaMessage getVideoMessage(String id, String topic) {

        String selectQuery = "SELECT * FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " INNER JOIN " + VideoMessagesTable.TABLE_NAME
                + " ON (" + CommMessagesTable.ID
                + " = " + VideoMessagesTable.MESSAGE_ID + ")"
                + " WHERE " + CommMessagesTable.ID
                + " = " + sqlString(id) + " AND "
                + CommMessagesTable.TOPIC + " = " + sqlString(topic);

        return getVideoMessageWithStatement(selectQuery);
    }

    /**
     * Removes all video rows without touching the base table.
     */
    private static synchronized void deleteVideoMessagesTable() {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(VideoMessagesTable.TABLE_NAME, null, null);
    }

    /*========================================================
                    Admin Comm Messages methods
    ========================================================*/

    private static synchronized void insertAdminCommMessages(List<AdminCommMessage> messages) {

        // Writes admin detail rows: text, message id, admin message type and object id. The text
        // must not be null. insertMessage and insertMessages replace a null text beforehand, but a
        // path that skips that step would throw in bindString.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_ADMIN_COMM_MESSAGES_QUERY);

        db.beginTransaction();
        try {
            for (AdminCommMessage message : messages) {
                statement.clearBindings();
                statement.bindString(1, message.getText());
                statement.bindString(2, message.getId());
                // A missing admin type or object id is stored as NULL.
                if (message.getAdminMessageType() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, message.getAdminMessageType().getValue());
                }

                if (message.getObjectId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, message.getObjectId());
                }

                statement.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    private static synchronized void insertAdminCommMessage(AdminCommMessage message) {

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_ADMIN_COMM_MESSAGES_QUERY);

        db.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, message.getText());
            statement.bindString(2, message.getId());
            if (message.getAdminMessageType() == null) {
                statement.bindNull(3);
            } else {
                statement.bindLong(3, message.getAdminMessageType().getValue());
            }
            if (message.getObjectId() == null) {
                statement.bindNull(4);
            } else {
                statement.bindString(4, message.getObjectId());
            }

            statement.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Turns joined admin rows into AdminCommMessage objects. Forwarding, quoting, reactions,
     * emphasis and favorites are not read for this type.
     */
    private static synchronized List<AdminCommMessage> getAdminCommMessages(String query) {

        List<AdminCommMessage> messages = new ArrayList<>();
        Gson gson = new Gson();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                Type done_marks_type = new TypeToken<List<DoneMark>>() { }.getType();
                do {
                    String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
                    String client_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
                    String user_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
                    String user_display_name = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
                    String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
                    String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
                    int status_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS));
                    MessageStatus status = MessageStatus.fromInteger(status_int);
                    long user_display_image_timestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    // The admin type is read with getInt and mapped through
                    // AdminMessageType.fromInteger.
                    int type_int = cursor.getInt(cursor.getColumnIndex(AdminCommMessagesTable.MESSAGE_TYPE));
                    AdminMessageType type = AdminMessageType.fromInteger(type_int);
                    String object_id = cursor.getString(cursor.getColumnIndex(AdminCommMessagesTable.OBJECT_ID));
                    long update_timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
                    List<DoneMark> done_marks = new ArrayList<>();
                    String done_mark_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
                    if (done_mark_string != null) {
                        done_marks = gson.fromJson(done_mark_string, done_marks_type);
                    }

                    AdminCommMessage message = new AdminCommMessage(id, client_id, user_id,
                                                                    user_display_name, topic,
                                                                    timestamp, text, status,
                                                                    user_display_image_timestamp,
                                                                    type, object_id,
                                                                    update_timestamp, done_marks);

                    messages.add(message);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return messages;
    }

    /**
     * Inner-joins the admin table, so only admin messages among the ids come back.
     */
    private static synchronized List<AdminCommMessage> getAdminCommMessages(List<String> ids) {

        int s = ids.size();
        if (s > 0) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ")
                    .append(CommMessagesTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ")
                    .append("users")
                    .append(" ON (")
                    .append(CommMessagesTable.USER_ID)
                    .append(" = ")
                    .append("user_id")
                    .append(")")
                    .append(" INNER JOIN ")
                    .append(AdminCommMessagesTable.TABLE_NAME)
                    .append(" ON (")
                    .append(CommMessagesTable.ID)
                    .append(" = ")
                    .append(AdminCommMessagesTable.MESSAGE_ID)
                    .append(") WHERE ")
                    .append(CommMessagesTable.ID)
                    .append(" IN (");
            for (int i = 0; i < (s-1); i++) {
                query.append(sqlString(ids.get(i))).append(", ");
            }
            query.append(sqlString(ids.get(s-1))).append(") ")
                    .append("ORDER BY ")
                    .append(CommMessagesTable.TIMESTAMP)
                    .append(" DESC;");

            return getAdminCommMessages(query.toString());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Page of up to 50 admin rows at offset limit, newest first.
     */
    private static synchronized List<AdminCommMessage> getAdminCommMessages(List<String> ids, int limit) {

        int s = ids.size();
        if (s > 0) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ")
                    .append(CommMessagesTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ")
                    .append("users")
                    .append(" ON (")
                    .append(CommMessagesTable.USER_ID)
                    .append(" = ")
                    .append("user_id")
                    .append(")")
                    .append(" INNER JOIN ")
                    .append(AdminCommMessagesTable.TABLE_NAME)
                    .append(" ON (")
                    .append(CommMessagesTable.ID)
                    .append(" = ")
                    .append(AdminCommMessagesTable.MESSAGE_ID)
                    .append(") WHERE ")
                    .append(CommMessagesTable.ID)
                    .append(" IN (");
            for (int i = 0; i < (s-1); i++) {
                query.append(sqlString(ids.get(i))).append(", ");
            }
            query.append(sqlString(ids.get(s-1))).append(") ")
                    .append("ORDER BY ")
                    .append(CommMessagesTable.TIMESTAMP)
                    .append(" DESC LIMIT ")
                    .append(limit)
                    .append(",50;");

            return getAdminCommMessages(query.toString());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * First row only, through extractAdminCommMessage; null when nothing matches.
     */
    private static synchronized AdminCommMessage getAdminCommMessageWithStatement(String query) {

        AdminCommMessage message = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                message = extractAdminCommMessage(cursor);
            }
        } finally {
            cursor.close();
        }

        return message;
    }

    /**
     * Loads one admin message by id. Both getMessage variants use this lookup for the ADMIN type.
     */
    private static synchronized AdminCommMessage getAdminCommMessage(String id) {

        String selectQuery = "SELECT * FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " INNER JOIN " + AdminCommMessagesTable.TABLE_NAME
                + " ON (" + CommMessagesTable.ID
                + " = " + AdminCommMessagesTable.MESSAGE_ID + ")"
                + " WHERE " + CommMessagesTable.ID
                + " = " + sqlString(id);

        return getAdminCommMessageWithStatement(selectQuery);
    }

    /**
     * Adds a topic match to the id lookup.
     */
    private synchronized AdminCommMessage getAdminCommMessage(String id, String topic) {

        String selectQuery = "SELECT * FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " INNER JOIN " + AdminCommMessagesTable.TABLE_NAME
                + " ON (" + CommMessagesTable.ID
                + " = " + AdminCommMessagesTable.MESSAGE_ID + ")"
                + " WHERE " + CommMessagesTable.ID
                + " = " + sqlString(id) + " AND "
                + CommMessagesTable.TOPIC + " = " + sqlString(topic);

        return getAdminCommMessageWithStatement(selectQuery);
    }

    /**
     * Removes all admin rows without touching the base table.
     */
    private static synchronized void deleteAdminCommMessagesTable() {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(AdminCommMessagesTable.TABLE_NAME, null, null);
    }

    /*========================================================
                    Data messages methods
    ========================================================*/

    private static synchronized void insertDataMessages(List<MediaMessage> messages) {

        // Writes data detail rows with five columns: text, source, download status, message id and
        // hash. Source and hash stay NULL when absent. This type has no preview column and no name
        // column.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_DATA_MESSAGES_QUERY);

        db.beginTransaction();
        try {
            for (MediaMessage message : messages) {
                statement.clearBindings();
                // TODO: ensure that the column is not null...
                if (message.getText() == null) {
                    message.setText("");
                }
                statement.bindString(1, message.getText());
                if (message.getMediaSrc() != null) {
                    statement.bindString(2, message.getMediaSrc());
                }
                // TODO: ensure that the column is not null...
                if (message.getDownloadStatus() == null) {
                    message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }
                // Position 3 is the download status here, because the data insert has no preview
                // column before it.
                statement.bindLong(3, message.getDownloadStatus().getValue());
                statement.bindString(4, message.getId());

                if (message.getMediaHash() != null) {
                    statement.bindString(5, message.getMediaHash());
                }

                statement.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    private static synchronized void insertDataMessage(MediaMessage message) {

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_DATA_MESSAGES_QUERY);

        db.beginTransaction();
        try {
            statement.clearBindings();
            // TODO: ensure that the column is not null...
            if (message.getText() == null) {
                message.setText("");
            }
            statement.bindString(1, message.getText());
            if (message.getMediaSrc() != null) {
                statement.bindString(2, message.getMediaSrc());
            }
            // TODO: ensure that the column is not null...
            if (message.getDownloadStatus() == null) {
                message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
            }
            statement.bindLong(3, message.getDownloadStatus().getValue());

            statement.bindString(4, message.getId());
            if (message.getMediaHash() != null) {
                statement.bindString(5, message.getMediaHash());
            }

            statement.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Turns joined data rows into MediaMessages of type FILE. With no name or preview column to
     * read, the source is passed as both source and media name, and the preview is an empty array.
     */
    private static synchronized List<MediaMessage> getDataMessagesWithStatement(String query) {

        List<MediaMessage> messages = new ArrayList<>();
        Gson gson = new Gson();

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                Type done_marks_type = new TypeToken<List<DoneMark>>() { }.getType();
                Type favorites_type = new TypeToken<List<String>>() { }.getType();
                do {
                    String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
                    String client_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
                    String user_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
                    String user_display_name = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
                    String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
                    String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
                    String src = cursor.getString(cursor.getColumnIndex(DataMessagesTable.SRC));
                    int download_status_int = cursor.getInt(cursor.getColumnIndex(DataMessagesTable.DOWNLOAD_STATUS));
                    MediaDownloadStatus download_status = MediaDownloadStatus.fromInteger(download_status_int);
                    String hash = cursor.getString(cursor.getColumnIndex(DataMessagesTable.FILE_HASH));
                    int status_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS));
                    MessageStatus status = MessageStatus.fromInteger(status_int);
                    long user_display_image_timestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    long update_timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
                    List<DoneMark> done_marks = new ArrayList<>();
                    String done_mark_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
                    if (done_mark_string != null) {
                        done_marks = gson.fromJson(done_mark_string, done_marks_type);
                    }
                    String forwarded_from =  cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
                    String quoted_message_id = null;
                    if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED))) {
                        quoted_message_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));
                    }
                    ChatReactions reactions = null;
                    String reactions_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.REACTIONS));
                    if (reactions_string != null) {
                        Gson gson_ = new Gson();
                        reactions = gson_.fromJson(reactions_string, ChatReactions.class);
                    }
                    boolean emphasize = false;
                    if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE))) {
                        emphasize = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE)) == 1;
                    }

                    List<String> favorites_list = new ArrayList<>();
                    String favorites_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FAVORITES));
                    if(favorites_string != null){
                        favorites_list = gson.fromJson(favorites_string, favorites_type);
                    }

                    MediaMessage message = new MediaMessage(MessageType.FILE, id, client_id, user_id,
                                                            user_display_name, topic, timestamp, text,
                                                            src, new byte[0], download_status, src, hash, status,
                                                            user_display_image_timestamp, update_timestamp,
                                                            done_marks, forwarded_from, quoted_message_id,
                                                            reactions, emphasize, favorites_list);

                    messages.add(message);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return messages;
    }

    /**
     * Inner-joins the data table, so only file messages among the ids come back.
     */
    private static synchronized List<MediaMessage> getDataMessages(List<String> ids) {

        int s = ids.size();
        if (s > 0) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ")
                    .append(CommMessagesTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ")
                    .append("users")
                    .append(" ON (")
                    .append(CommMessagesTable.USER_ID)
                    .append(" = ")
                    .append("user_id")
                    .append(")")
                    .append(" INNER JOIN ")
                    .append(DataMessagesTable.TABLE_NAME)
                    .append(" ON (")
                    .append(CommMessagesTable.ID)
                    .append(" = ")
                    .append(DataMessagesTable.MESSAGE_ID)
                    .append(") WHERE ")
                    .append(CommMessagesTable.ID)
                    .append(" IN (");
            for (int i = 0; i < (s-1); i++) {
                query.append(sqlString(ids.get(i))).append(", ");
            }
            query.append(sqlString(ids.get(s-1))).append(") ")
                    .append("ORDER BY ")
                    .append(CommMessagesTable.TIMESTAMP)
                    .append(" DESC;");

            return getDataMessagesWithStatement(query.toString());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Page of up to 50 data rows at offset limit, newest first.
     */
    private static synchronized List<MediaMessage> getDataMessages(List<String> ids, int limit) {

        int s = ids.size();
        if (s > 0) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ")
                    .append(CommMessagesTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ")
                    .append("users")
                    .append(" ON (")
                    .append(CommMessagesTable.USER_ID)
                    .append(" = ")
                    .append("user_id")
                    .append(")")
                    .append(" INNER JOIN ")
                    .append(DataMessagesTable.TABLE_NAME)
                    .append(" ON (")
                    .append(CommMessagesTable.ID)
                    .append(" = ")
                    .append(DataMessagesTable.MESSAGE_ID)
                    .append(") WHERE ")
                    .append(CommMessagesTable.ID)
                    .append(" IN (");
            for (int i = 0; i < (s-1); i++) {
                query.append(sqlString(ids.get(i))).append(", ");
            }
            query.append(sqlString(ids.get(s-1))).append(") ")
                    .append("ORDER BY ")
                    .append(CommMessagesTable.TIMESTAMP)
                    .append(" DESC LIMIT ")
                    .append(limit)
                    .append(",50;");

            return getDataMessagesWithStatement(query.toString());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * First row only, through extractDataMessage; null when nothing matches.
     */
    private static synchronized MediaMessage getDataMessageWithStatement(String query) {

        MediaMessage message = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                message = extractDataMessage(cursor);
            }
        } finally {
            cursor.close();
        }

        return message;
    }

    /**
     * Loads one file message by id; null when there is no data row for it.
     */
    private static synchronized MediaMessage getDataMessage(String id) {

        String selectQuery = "SELECT * FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " INNER JOIN " + DataMessagesTable.TABLE_NAME
                + " ON (" + CommMessagesTable.ID
                + " = " + DataMessagesTable.MESSAGE_ID + ")"
                + " WHERE " + CommMessagesTable.ID
                + " = " + sqlString(id);

        return getDataMessageWithStatement(selectQuery);
    }

    /**
     * Adds a topic match to the id lookup.
     */
    private synchronized MediaMessage getDataMessage(String id, String topic) {

        String selectQuery = "SELECT * FROM " + CommMessagesTable.TABLE_NAME
                + " LEFT OUTER JOIN " + "users"
                + " ON (" + CommMessagesTable.USER_ID
                + " = " + "user_id" + ")"
                + " INNER JOIN " + DataMessagesTable.TABLE_NAME
                + " ON (" + CommMessagesTable.ID
                + " = " + DataMessagesTable.MESSAGE_ID + ")"
                + " WHERE " + CommMessagesTable.ID
                + " = " + sqlString(id) + " AND "
                + CommMessagesTable.TOPIC + " = " + sqlString(topic);

        return getDataMessageWithStatement(selectQuery);
    }

    /**
     * Removes all data rows without touching the base table.
     */
    private static synchronized void deleteDataMessagesTable() {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(DataMessagesTable.TABLE_NAME, null, null);
    }

    /*========================================================
                    Burp offers methods
    ========================================================*/

    public synchronized void insertBurpOffer(String topic, long timestamp, int count, String client_id, String user_id) {

        // Records one offer for a topic and timestamp. The table's key is topic, timestamp and
        // client id together, so a second offer for the same triple meets the primary key; how
        // that is resolved depends on the statement DbManager.createInsert builds. topic,
        // client_id and user_id must not be null, since bindString rejects null.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_BURP_OFFERS_QUERY);

        db.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, topic);
            statement.bindLong(2, timestamp);
            statement.bindLong(3, count);
            statement.bindString(4, client_id);
            statement.bindString(5, user_id);

            statement.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Deletes all offers for a topic at exactly this timestamp, whichever client made them.
     */
    public synchronized void deleteBurpOffers(String topic, long timestamp) {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(BurpOffersTable.TABLE_NAME, BurpOffersTable.TOPIC
                + " = " + sqlString(topic) + " AND " + BurpOffersTable.TIMESTAMP
                + " = " + timestamp, null);
    }

    /**
     * Empties the offers table. deleteMessagesTables does not call this.
     */
    static synchronized void deleteBurpOffersTable() {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(BurpOffersTable.TABLE_NAME, null, null);
    }

    /**
     * Returns the offers stored for a topic at exactly this timestamp, at most one per client id
     * given the key. The topic and timestamp are copied from the arguments rather than read from
     * the row.
     */
    public synchronized List<BurpOffer> getBurpOffers(String topic, long timestamp) {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        String query = "SELECT * FROM " + BurpOffersTable.TABLE_NAME
                + " WHERE " + BurpOffersTable.TOPIC + " = " + sqlString(topic)
                + " AND " + BurpOffersTable.TIMESTAMP + " = " + timestamp;

        List<BurpOffer> offers = new ArrayList<>();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int count = cursor.getInt(cursor.getColumnIndex(BurpOffersTable.COUNT));
                    String client_id = cursor.getString(cursor.getColumnIndex(BurpOffersTable.CLIENT_ID));
                    String user_id = cursor.getString(cursor.getColumnIndex(BurpOffersTable.USER_ID));
                    BurpOffer offer = new BurpOffer(topic, timestamp, count, client_id, user_id);
                    offers.add(offer);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return offers;
    }

    /*========================================================
                    Deleted messages ID methods
    ========================================================*/

    public static synchronized void insertDeletedMessageId(String id) {

        // Remembers a message id in the deleted-ids table. The id is the primary key, so each id
        // is held at most once.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_DELETED_MESSAGE_ID_QUERY);

        db.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, id);

            statement.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Checks and consumes in one call: when the id is stored, it is removed and true is returned,
     * so the next call for the same id returns false until insertDeletedMessageId stores it again.
     */
    public static synchronized boolean isMessageIdDeleted(String deleted_id) {

        String query = "SELECT * FROM " + DeletedMessageIdsTable.TABLE_NAME
                + " WHERE " + DeletedMessageIdsTable.ID
                + " = " + sqlString(deleted_id) + ";";

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        boolean contains;
        try {
            contains = cursor.moveToFirst();
        } finally {
            cursor.close();
        }

        // For an id m1 stored once, the first call finds it, deletes it and returns true; the
        // second call finds nothing, deletes nothing and returns false.
        if (contains) {
            db.delete(DeletedMessageIdsTable.TABLE_NAME,
                      DeletedMessageIdsTable.ID
                    + " = " + sqlString(deleted_id), null);
        }

        return contains;
    }

    static synchronized void deleteDeletedMessageIdsTable() {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(DeletedMessageIdsTable.TABLE_NAME, null, null);
    }

    /*========================================================
                    Message Tokens methods
    ========================================================*/

    public static synchronized void insertMessageToken(MessageToken token) {

        // Stores the token for a message. The message id is the primary key, so the table holds
        // one token per message. The status must not be null, since getValue is called on it.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_MESSAGE_TOKEN_QUERY);

        db.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, token.getMessageId());
            statement.bindLong(2, token.getTokenId());
            statement.bindLong(3, token.getStatus().getValue());

            statement.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Builds a MessageToken from the first matching row; null when nothing matches.
     */
    private static synchronized MessageToken getMessageTokenWithStatement(String query) {
        MessageToken token = null;

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndex(MessageTokenTable.MESSAGE_ID));
                int token_id = cursor.getInt(cursor.getColumnIndex(MessageTokenTable.TOKEN_ID));
                int status_int = cursor.getInt(cursor.getColumnIndex(MessageTokenTable.STATUS));
                MessageStatus status = MessageStatus.fromInteger(status_int);

                token = new MessageToken(id, token_id, status);
            }
        } finally {
            cursor.close();
        }

        return token;
    }

    /**
     * Looks a token up by message id, which is the key, so at most one row matches.
     */
    public static synchronized MessageToken getMessageTokenWithMessageId(String message_id) {

        String query = "SELECT * FROM " + MessageTokenTable.TABLE_NAME
                + " WHERE " + MessageTokenTable.MESSAGE_ID
                + " = " + sqlString(message_id);

        return getMessageTokenWithStatement(query);
    }

    /**
     * Looks a token up by its numeric id. Several rows may share a token id, as the -1 rows used
     * by getMessagesWithStatus do, and only the first one is returned.
     */
    public static synchronized MessageToken getMessageTokenWithTokenId(long token_id) {

        String query = "SELECT * FROM " + MessageTokenTable.TABLE_NAME
                + " WHERE " + MessageTokenTable.TOKEN_ID
                + " = " + token_id;

        return getMessageTokenWithStatement(query);
    }

    /**
     * Deletes the token of one message and logs under the mqtt tag. The log line is written
     * whether or not a row existed.
     */
    public static synchronized void deleteMessageTokenWithMessageId(String message_id) {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(MessageTokenTable.TABLE_NAME,
                MessageTokenTable.MESSAGE_ID
                + " = " + sqlString(message_id), null);
        Log.i("mqtt", "token deleted");
    }

    /**
     * Deletes every token row with this token id, so all -1 rows go together when -1 is passed.
     */
    public static synchronized void deleteMessageTokenWithTokenId(long token_id) {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(MessageTokenTable.TABLE_NAME,
                  MessageTokenTable.TOKEN_ID
                + " = " + token_id, null);
    }

    /**
     * Empties the token table; deleteMessagesTables calls this last.
     */
    static synchronized void deleteMessageTokenTable() {

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(MessageTokenTable.TABLE_NAME, null, null);
    }

    /*========================================================
                      Utils methods
    ========================================================*/

    private static synchronized TextMessage extractTextMessage(Cursor cursor) {

        // Builds a TextMessage from the row the cursor is on. The caller must already have moved
        // the cursor onto a row and joined users for user_img_timestamp. Done marks are parsed
        // only when the column is not NULL, and otherwise stay an empty list.
        Gson gson = new Gson();

        String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
        String client_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
        String user_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
        String user_display_name = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
        String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
        long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
        String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
        int status_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS));
        MessageStatus status = MessageStatus.fromInteger(status_int);
        long user_display_image_timestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
        long update_timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
        List<DoneMark> doneMarks = new ArrayList<>();
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS))) {
            String done_mark_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
            if (done_mark_string != null) {
                Type type = new TypeToken<List<DoneMark>>() {
                }.getType();
                doneMarks = gson.fromJson(done_mark_string, type);
            }
        }
        String forwarded_from =  cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
        String quoted_message_id = null;
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED))) {
            quoted_message_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));
        }
        ChatReactions reactions = null;
        String reactions_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.REACTIONS));
        if (reactions_string != null) {
            reactions = gson.fromJson(reactions_string, ChatReactions.class);
        }
        boolean emphasize = false;
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE))) {
            emphasize = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE)) == 1;
        }

        List<String> favorites_list = new ArrayList<>();
        String favorites_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FAVORITES));
        if(favorites_string != null){
            Type type = new TypeToken<List<String>>() {}.getType();
            favorites_list = gson.fromJson(favorites_string, type);
        }

        return new TextMessage(id, client_id, user_id, user_display_name, topic, timestamp,
                                    text, status, user_display_image_timestamp, update_timestamp,
                                    doneMarks, forwarded_from, quoted_message_id, reactions,
                                    emphasize, favorites_list);
    }

    /**
     * Image version of the row reader. A NULL preview becomes an empty array, and the caption
     * comes from the base text column.
     */
    private static synchronized MediaMessage extractImageMessage(Cursor cursor) {

        Gson gson = new Gson();

        String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
        String client_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
        String user_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
        String user_display_name = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
        String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
        long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
        String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
        String src = cursor.getString(cursor.getColumnIndex(ImageMessagesTable.SRC));
        byte[] preview;
        if (cursor.isNull(cursor.getColumnIndex(ImageMessagesTable.PREVIEW))) {
            preview = new byte[0];
        } else {
            preview = cursor.getBlob(cursor.getColumnIndex(ImageMessagesTable.PREVIEW));
        }
        int download_status_int = cursor.getInt(cursor.getColumnIndex(ImageMessagesTable.DOWNLOAD_STATUS));
        MediaDownloadStatus download_status = MediaDownloadStatus.fromInteger(download_status_int);
        String image_name = cursor.getString(cursor.getColumnIndex(ImageMessagesTable.IMAGE_NAME));
        String hash = cursor.getString(cursor.getColumnIndex(ImageMessagesTable.FILE_HASH));
        int status_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS));
        MessageStatus status = MessageStatus.fromInteger(status_int);
        long user_display_pic_timestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
        long update_timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
        List<DoneMark> done_marks = new ArrayList<>();
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS))) {
            String done_mark_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
            if (done_mark_string != null) {
                Type type = new TypeToken<List<DoneMark>>() {
                }.getType();
                done_marks = gson.fromJson(done_mark_string, type);
            }
        }

        String forwarded_from =  cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
        String quoted_message_id = null;
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED))) {
            quoted_message_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));
        }
        ChatReactions reactions = null;
        String reactions_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.REACTIONS));
        if (reactions_string != null) {
            reactions = gson.fromJson(reactions_string, ChatReactions.class);
        }
        boolean emphasize = false;
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE))) {
            emphasize = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE)) == 1;
        }

        List<String> favorites_list = new ArrayList<>();
        String favorites_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FAVORITES));
        if(favorites_string != null){
            Type type = new TypeToken<List<String>>() {}.getType();
            favorites_list = gson.fromJson(favorites_string, type);
        }

        return new MediaMessage(MessageType.IMAGE, id, client_id, user_id,
                                user_display_name, topic, timestamp, text, src,
                                preview, download_status, image_name, hash,
                                status, user_display_pic_timestamp, update_timestamp,
                                done_marks, forwarded_from, quoted_message_id,
                                reactions, emphasize, favorites_list);
    }

    /**
     * Video version of the row reader. A NULL preview becomes an empty array, and the caption
     * comes from the base text column.
     */
    private static synchronized MediaMessage extractVideoMessage(Cursor cursor) {

        Gson gson = new Gson();

        String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
        String client_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
        String user_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
        String user_display_name = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
        String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
        long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
        String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
        String src = cursor.getString(cursor.getColumnIndex(VideoMessagesTable.SRC));
        byte[] preview;
        if (cursor.isNull(cursor.getColumnIndex(VideoMessagesTable.PREVIEW))) {
            preview = new byte[0];
        } else {
            preview = cursor.getBlob(cursor.getColumnIndex(VideoMessagesTable.PREVIEW));
        }
        int download_status_int = cursor.getInt(cursor.getColumnIndex(VideoMessagesTable.DOWNLOAD_STATUS));
        MediaDownloadStatus download_status = MediaDownloadStatus.fromInteger(download_status_int);
        String video_name = cursor.getString(cursor.getColumnIndex(VideoMessagesTable.VIDEO_NAME));
        String hash = cursor.getString(cursor.getColumnIndex(VideoMessagesTable.FILE_HASH));
        int status_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS));
        MessageStatus status = MessageStatus.fromInteger(status_int);
        long user_display_pic_timestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
        long update_timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
        List<DoneMark> done_marks = new ArrayList<>();
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS))) {
            String done_mark_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
            if (done_mark_string != null) {
                Type type = new TypeToken<List<DoneMark>>() {
                }.getType();
                done_marks = gson.fromJson(done_mark_string, type);
            }
        }

        String forwarded_from =  cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
        String quoted_message_id = null;
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED))) {
            quoted_message_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));
        }
        ChatReactions reactions = null;
        String reactions_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.REACTIONS));
        if (reactions_string != null) {
            reactions = gson.fromJson(reactions_string, ChatReactions.class);
        }

        boolean emphasize = false;
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE))) {
            emphasize = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE)) == 1;
        }

        List<String> favorites_list = new ArrayList<>();
        String favorites_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FAVORITES));
        if(favorites_string != null){
            Type type = new TypeToken<List<String>>() {}.getType();
            favorites_list = gson.fromJson(favorites_string, type);
        }

        return new MediaMessage(MessageType.VIDEO, id, client_id, user_id, user_display_name,
                                topic, timestamp, text, src, preview, download_status, video_name,
                                hash, status, user_display_pic_timestamp, update_timestamp,
                                done_marks, forwarded_from, quoted_message_id, reactions,
                                emphasize, favorites_list);
    }

    /**
     * Admin version of the row reader. It reads only the fields AdminCommMessage takes, with the
     * admin type and object id from the admin table.
     */
    private static synchronized AdminCommMessage extractAdminCommMessage(Cursor cursor) {

        Gson gson = new Gson();

        String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
        String client_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
        String user_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
        String user_display_name = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
        String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
        long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
        String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
        int status_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS));
        MessageStatus status = MessageStatus.fromInteger(status_int);
        long user_display_image_timestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
        int type_int = cursor.getInt(cursor.getColumnIndex(AdminCommMessagesTable.MESSAGE_TYPE));
        AdminMessageType type = AdminMessageType.fromInteger(type_int);
        String object_id = cursor.getString(cursor.getColumnIndex(AdminCommMessagesTable.OBJECT_ID));
        long update_timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
        List<DoneMark> done_marks = new ArrayList<>();
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS))) {
            String done_mark_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
            if (done_mark_string != null) {
                Type type_ = new TypeToken<List<DoneMark>>() {
                }.getType();
                done_marks = gson.fromJson(done_mark_string, type_);
            }
        }

        return new AdminCommMessage(id, client_id, user_id, user_display_name, topic,
                                    timestamp, text, status, user_display_image_timestamp, type,
                                    object_id, update_timestamp, done_marks);
    }

    /**
     * Data version of the row reader. The source doubles as the media name, and the preview is
     * always an empty array.
     */
    private static synchronized MediaMessage extractDataMessage(Cursor cursor) {

        Gson gson = new Gson();

        String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
        String client_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
        String user_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
        String user_display_name = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
        String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
        long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
        String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
        String src = cursor.getString(cursor.getColumnIndex(DataMessagesTable.SRC));
        int download_status_int = cursor.getInt(cursor.getColumnIndex(DataMessagesTable.DOWNLOAD_STATUS));
        MediaDownloadStatus download_status = MediaDownloadStatus.fromInteger(download_status_int);
        String hash = cursor.getString(cursor.getColumnIndex(DataMessagesTable.FILE_HASH));
        int status_int = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS));
        MessageStatus status = MessageStatus.fromInteger(status_int);
        long user_display_pic_timestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
        long update_timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
        List<DoneMark> done_marks = new ArrayList<>();
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS))) {
            String done_mark_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
            if (done_mark_string != null) {
                Type type = new TypeToken<List<DoneMark>>() {
                }.getType();
                done_marks = gson.fromJson(done_mark_string, type);
            }
        }

        String forwarded_from =  cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
        String quoted_message_id = null;
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED))) {
            quoted_message_id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));
        }
        ChatReactions reactions = null;
        String reactions_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.REACTIONS));
        if (reactions_string != null) {
            reactions = gson.fromJson(reactions_string, ChatReactions.class);
        }
        boolean emphasize = false;
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE))) {
            emphasize = cursor.getInt(cursor.getColumnIndex(CommMessagesTable.EMPHASIZE)) == 1;
        }

        List<String> favorites_list = new ArrayList<>();
        String favorites_string = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FAVORITES));
        if(favorites_string != null){
            Type type = new TypeToken<List<String>>() {}.getType();
            favorites_list = gson.fromJson(favorites_string, type);
        }

        return new MediaMessage(MessageType.FILE, id, client_id, user_id, user_display_name, topic,
                                timestamp, text, src, new byte[0], download_status, src, hash, status,
                                user_display_pic_timestamp, update_timestamp, done_marks, forwarded_from,
                                quoted_message_id, reactions, emphasize, favorites_list);
    }

    /**
     * Collects media around one message: first up to limit newer images or videos, then the
     * message itself, then up to limit older ones. Each block comes from getMessages, so within a
     * block the order is CommMessage's sort order, not the SQL order. For limit 3 the list holds
     * at most seven messages. A null message gives an empty list.
     */
    public List<CommMessage> getMediaMessagesAroundTime(CommMessage message,
                                                        int limit,
                                                        boolean shouldShowBlockedUsers) {

        if (message == null) {
            return new ArrayList<>();
        }

        List<CommMessage> messages_around = new ArrayList<>();

        List<CommMessage> newer_messages = getNewerMediaMessages(message, limit, shouldShowBlockedUsers);
        messages_around.addAll(newer_messages);

        messages_around.add(message);

        List<CommMessage> older_messages = getOlderMediaMessages(message, limit, shouldShowBlockedUsers);
        if (older_messages != null && older_messages.size() > 0) {
            messages_around.addAll(older_messages);
        }

        return messages_around;
    }

    /**
     * Picks the limit nearest older images or videos of the same topic. DESC with LIMIT takes the
     * largest timestamps below the message's own. SQLite treats a negative LIMIT as no limit, so
     * limit -1 returns every older media message.
     */
    private synchronized List<CommMessage> getOlderMediaMessages(CommMessage commMessage, int limit, boolean shouldShowBlockedUsers) {
        if (commMessage == null) {
            return new ArrayList<>();
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT ")
                .append(CommMessagesTable.ID)
                .append(" FROM ")
                .append(CommMessagesTable.TABLE_NAME)
                .append(" LEFT OUTER JOIN ")
                .append("users")
                .append(" ON (")
                .append(CommMessagesTable.USER_ID)
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" LEFT OUTER JOIN ")
                .append("userstype")
                .append(" ON (")
                .append("userstype_id")
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" WHERE ").append(CommMessagesTable.TOPIC)
                .append(" = ").append(sqlString(commMessage.getTopic()))
                .append(" AND ")
                .append(CommMessagesTable.TIMESTAMP)
                .append(" < ")
                .append(commMessage.getTimestamp())
                .append(" AND (")
                .append(CommMessagesTable.TYPE)
                .append(" = ")
                .append(MessageType.IMAGE.getValue())
                .append(" OR ")
                .append(CommMessagesTable.TYPE)
                .append(" = ")
                .append(MessageType.VIDEO.getValue())
                .append(")");
        if (shouldShowBlockedUsers) {
            query.append(" ORDER BY ");
        } else {
            query.append(" AND (")
                    .append("userstype_type")
                    .append(" IS NULL OR ")
                    .append("userstype_type")
                    .append(" != ")
                    .append(UserType.BLOCKED.getValue())
                    .append(")")
                    .append(" ORDER BY ");
        }
        query.append(CommMessagesTable.TIMESTAMP)
                .append(" DESC LIMIT ")
                .append(limit)
                .append(";");

        return getMessages(query.toString());
    }

    /**
     * Mirror of the older query: strictly newer timestamps in ascending order, so LIMIT keeps the
     * limit nearest newer images or videos. A row with exactly the message's timestamp falls in
     * neither query.
     */
    public synchronized List<CommMessage> getNewerMediaMessages(CommMessage commMessage, int limit, boolean shouldShowBlockedUsers) {
        if (commMessage == null) {
            return new ArrayList<>();
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT ")
                .append(CommMessagesTable.ID)
                .append(" FROM ")
                .append(CommMessagesTable.TABLE_NAME)
                .append(" LEFT OUTER JOIN ")
                .append("users")
                .append(" ON (")
                .append(CommMessagesTable.USER_ID)
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" LEFT OUTER JOIN ")
                .append("userstype")
                .append(" ON (")
                .append("userstype_id")
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" WHERE ").append(CommMessagesTable.TOPIC)
                .append(" = ").append(sqlString(commMessage.getTopic()))
                .append(" AND ")
                .append(CommMessagesTable.TIMESTAMP)
                .append(" > ")
                .append(commMessage.getTimestamp())
                .append(" AND (")
                .append(CommMessagesTable.TYPE)
                .append(" = ")
                .append(MessageType.IMAGE.getValue())
                .append(" OR ")
                .append(CommMessagesTable.TYPE)
                .append(" = ")
                .append(MessageType.VIDEO.getValue())
                .append(")");
        if (shouldShowBlockedUsers) {
            query.append(" ORDER BY ");
        } else {
            query.append(" AND (")
                    .append("userstype_type")
                    .append(" IS NULL OR ")
                    .append("userstype_type")
                    .append(" != ")
                    .append(UserType.BLOCKED.getValue())
                    .append(")")
                    .append(" ORDER BY ");
        }
        query.append(CommMessagesTable.TIMESTAMP)
                .append(" ASC LIMIT ")
                .append(limit)
                .append(";");

        return getMessages(query.toString());
    }

    /**
     * Collects images only around one message: the older block, then the message, then the newer
     * block. Both blocks come back sorted by getMessagesWithIds and are reversed here, so each
     * block appears in the opposite of that sort order. The returned list is the one
     * getOlderImageMessages built, with the message and the newer block appended to it.
     */
    public static List<CommMessage> getImageMessagesAroundTime(CommMessage commMessage,
                                                               int limit,
                                                               boolean shouldShowBlockedUsers) {
        if (commMessage == null) {
            return new ArrayList<>();
        }

        List<CommMessage> older_messages = getOlderImageMessages(commMessage, limit, shouldShowBlockedUsers);
        // Reverse them
        if (older_messages.size() > 0) {
            Collections.reverse(older_messages);
        }

        // The message is placed between the blocks even when it is not itself an image.
        older_messages.add(commMessage);

        List<CommMessage> newer_messages = getNewerImageMessages(commMessage, limit, shouldShowBlockedUsers);
        // Reverse them
        if (newer_messages != null && newer_messages.size() > 0) {
            Collections.reverse(newer_messages);
            older_messages.addAll(newer_messages);
        }

        return older_messages;
    }

    /**
     * Returns the nearest older images only, up to limit, with the same blocked-sender choice as
     * the media queries.
     */
    public static synchronized List<CommMessage> getOlderImageMessages(CommMessage commMessage,
                                                                       int limit,
                                                                       boolean shouldShowBlockedUsers) {

        if (commMessage == null) {
            return new ArrayList<>();
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT ")
                .append(CommMessagesTable.ID)
                .append(" FROM ")
                .append(CommMessagesTable.TABLE_NAME)
                .append(" LEFT OUTER JOIN ")
                .append("users")
                .append(" ON (")
                .append(CommMessagesTable.USER_ID)
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" LEFT OUTER JOIN ")
                .append("userstype")
                .append(" ON (")
                .append("userstype_id")
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" WHERE ").append(CommMessagesTable.TOPIC)
                .append(" = ").append(sqlString(commMessage.getTopic()))
                .append(" AND ")
                .append(CommMessagesTable.TIMESTAMP)
                .append(" < ")
                .append(commMessage.getTimestamp())
                .append(" AND ")
                .append(CommMessagesTable.TYPE)
                .append(" = ")
                .append(MessageType.IMAGE.getValue());
        if (shouldShowBlockedUsers) {
            query.append(" ORDER BY ");
        } else {
            query.append(" AND (")
                    .append("userstype_type")
                    .append(" IS NULL OR ")
                    .append("userstype_type")
                    .append(" != ")
                    .append(UserType.BLOCKED.getValue())
                    .append(")")
                    .append(" ORDER BY ");
        }
        query.append(CommMessagesTable.TIMESTAMP)
             .append(" DESC LIMIT ")
             .append(limit)
             .append(";");

        return getMessages(query.toString());
    }

    /**
     * Returns the nearest newer images only. Ascending order makes LIMIT keep the closest ones.
     */
    public static synchronized List<CommMessage> getNewerImageMessages(CommMessage commMessage,
                                                                       int limit,
                                                                       boolean shouldShowBlockedUsers) {

        if (commMessage == null) {
            return new ArrayList<>();
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT ")
                .append(CommMessagesTable.ID)
                .append(" FROM ")
                .append(CommMessagesTable.TABLE_NAME)
                .append(" LEFT OUTER JOIN ")
                .append("users")
                .append(" ON (")
                .append(CommMessagesTable.USER_ID)
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" LEFT OUTER JOIN ")
                .append("userstype")
                .append(" ON (")
                .append("userstype_id")
                .append(" = ")
                .append("user_id")
                .append(")")
                .append(" WHERE ").append(CommMessagesTable.TOPIC)
                .append(" = ").append(sqlString(commMessage.getTopic()))
                .append(" AND ")
                .append(CommMessagesTable.TIMESTAMP)
                .append(" > ")
                .append(commMessage.getTimestamp())
                .append(" AND ")
                .append(CommMessagesTable.TYPE)
                .append(" = ")
                .append(MessageType.IMAGE.getValue());
        if (shouldShowBlockedUsers) {
            query.append(" ORDER BY ");
        } else {
            query.append(" AND (")
                    .append("userstype_type")
                    .append(" IS NULL OR ")
                    .append("userstype_type")
                    .append(" != ")
                    .append(UserType.BLOCKED.getValue())
                    .append(")")
                    .append(" ORDER BY ");
        }
        query.append(CommMessagesTable.TIMESTAMP)
             .append(" ASC LIMIT ")
             .append(limit)
             .append(";");

        return getMessages(query.toString());
    }

    /**
     * Comm Messages table schema
     */
    public static final class CommMessagesTable {
        /**
         * Name of the base table that every message has a row in. All of its column names carry
         * the comm_msg_ prefix, which keeps them distinct in the joined SELECT * queries.
         */
        public static final String TABLE_NAME = "comm_msg";
        public static final String ID = "comm_msg_id";
        public static final String CLIENT_ID = "comm_msg_client_id";
        public static final String USER_ID = "comm_msg_user_id";
        public static final String USER_DISPLAY_NAME = "comm_msg_user_display_name";
        public static final String TOPIC = "comm_msg_topic";
        public static final String TIMESTAMP = "comm_msg_timestamp";
        public static final String TYPE = "comm_msg_type";
        public static final String TEXT = "comm_msg_text";
        public static final String STATUS = "comm_msg_status";
        public static final String UPDATE_TIMESTAMP = "comm_msg_update_timestamp";
        public static final String DONE_MARKS = "comm_msg_done_marks";
        public static final String FORWARDED = "comm_msg_forwarded";
        public static final String QUOTED = "comm_msg_quoted";
        public static final String EMPHASIZE = "comm_msg_emphasize";
        public static final String FAVORITES = "comm_msg_favorites";
        public static final String REACTIONS = "comm_msg_reactions";

        /**
         * The message id is the only key, and every other column is nullable. That is why readers
         * check isNull for the quoted id and for emphasis.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " ("
                        + ID + " text primary key, "
                        + CLIENT_ID + " text, "
                        + USER_ID + " text, "
                        + USER_DISPLAY_NAME + " text, "
                        + TOPIC + " text, "
                        + TIMESTAMP + " integer, "
                        + TYPE + " integer, "
                        + TEXT + " text, "
                        + STATUS + " integer, "
                        + UPDATE_TIMESTAMP + " integer, "
                        + DONE_MARKS + " text, "
                        + FORWARDED + " text, "
                        + QUOTED + " text, "
                        + EMPHASIZE + " integer, "
                        + FAVORITES + " text, "
                        + REACTIONS + " text"
                        + ");";
    }

    /**
     * Text Messages table schema
     */
    public static final class TextMessagesTable {
        public static final String TABLE_NAME = "text_messages";
        public static final String MESSAGE = "text_message_message";
        public static final String MESSAGE_ID = "text_message_message_id";

        /**
         * Each text row is keyed by its message id and references the base row with ON DELETE
         * CASCADE.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " ("
                        + MESSAGE + " text, "
                        + MESSAGE_ID + " text, PRIMARY KEY ("
                        + MESSAGE_ID + "), FOREIGN KEY("
                        + MESSAGE_ID + ") REFERENCES "
                        + CommMessagesTable.TABLE_NAME
                        + "(" + CommMessagesTable.ID + ") ON DELETE CASCADE "
                        + ");";
    }

    /**
     * Admin Comm Messages table schema
     */
    public static final class AdminCommMessagesTable {
        public static final String TABLE_NAME = "a_c_messages";
        public static final String MESSAGE = "a_c_m_message";
        public static final String MESSAGE_ID = "a_c_m_msg_id";
        public static final String MESSAGE_TYPE = "a_c_m_msg_type";
        public static final String OBJECT_ID = "a_c_m_object_id";

        /**
         * Admin detail rows, one per message id, cascaded from the base row like the other detail
         * tables.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " ("
                        + MESSAGE + " text, "
                        + MESSAGE_ID + " text, "
                        + MESSAGE_TYPE + " integer, "
                        + OBJECT_ID + " text, PRIMARY KEY ("
                        + MESSAGE_ID + "), FOREIGN KEY("
                        + MESSAGE_ID + ") REFERENCES "
                        + CommMessagesTable.TABLE_NAME
                        + "(" + CommMessagesTable.ID + ") ON DELETE CASCADE "
                        + ");";
    }

    /**
     * Image Messages table schema
     */
    public static final class ImageMessagesTable {
        public static final String TABLE_NAME = "image_messages";
        public static final String MESSAGE = "image_message_message";
        public static final String SRC = "image_message_src";
        public static final String PREVIEW = "image_message_preview";
        public static final String MESSAGE_ID = "image_message_msg_id";
        public static final String DOWNLOAD_STATUS = "image_message_download_status";
        public static final String IMAGE_NAME = "image_message_name";
        public static final String FILE_HASH = "image_message_hash";

        /**
         * Image detail rows holding caption, source, preview blob, download status, name and hash,
         * one row per message id.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " ("
                        + MESSAGE + " text, "
                        + SRC + " integer, "
                        + PREVIEW + " blob, "
                        + MESSAGE_ID + " text, "
                        + DOWNLOAD_STATUS + " integer, "
                        + IMAGE_NAME + " text, "
                        + FILE_HASH + " text, PRIMARY KEY ("
                        + MESSAGE_ID + "), FOREIGN KEY("
                        + MESSAGE_ID + ") REFERENCES "
                        + CommMessagesTable.TABLE_NAME
                        + "(" + CommMessagesTable.ID + ") ON DELETE CASCADE "
                        + ");";
    }

    /**
     * Video Messages table schema
     */
    public static final class VideoMessagesTable {
        public static final String TABLE_NAME = "video_messages";
        public static final String MESSAGE = "video_message_message";
        public static final String SRC = "video_message_src";
        public static final String PREVIEW = "video_message_preview";
        public static final String MESSAGE_ID = "video_message_msg_id";
        public static final String DOWNLOAD_STATUS = "video_message__download_status";
        public static final String VIDEO_NAME = "video_message__name";
        public static final String FILE_HASH = "video_message_hash";

        /**
         * Video detail rows with the same layout as the image table, under their own column names.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " ("
                        + MESSAGE + " text, "
                        + SRC + " integer, "
                        + PREVIEW + " blob, "
                        + MESSAGE_ID + " text, "
                        + DOWNLOAD_STATUS + " integer, "
                        + VIDEO_NAME + " text, "
                        + FILE_HASH + " text, PRIMARY KEY ("
                        + MESSAGE_ID + "), FOREIGN KEY("
                        + MESSAGE_ID + ") REFERENCES "
                        + CommMessagesTable.TABLE_NAME
                        + "(" + CommMessagesTable.ID + ") ON DELETE CASCADE "
                        + ");";
    }

    /**
     * Data Messages table schema
     */
    public static final class DataMessagesTable {
        public static final String TABLE_NAME = "data_messages";
        public static final String MESSAGE = "data_message_message";
        public static final String SRC = "data_message_src";
        /**
         * This constant and DOWNLOAD_STATUS hold the same strings as VideoMessagesTable.MESSAGE_ID
         * and DOWNLOAD_STATUS. That is why INSERT_DATA_MESSAGES_QUERY can name its columns with
         * the video constants; changing the video strings also changes the columns the data insert
         * names.
         */
        public static final String MESSAGE_ID = "video_message_msg_id";
        public static final String DOWNLOAD_STATUS = "video_message__download_status";
        public static final String FILE_HASH = "data_message_hash";

        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " ("
                        + MESSAGE + " text, "
                        + SRC + " integer, "
                        + MESSAGE_ID + " text, "
                        + DOWNLOAD_STATUS + " integer, "
                        + FILE_HASH + " text, PRIMARY KEY ("
                        + MESSAGE_ID + "), FOREIGN KEY("
                        + MESSAGE_ID + ") REFERENCES "
                        + CommMessagesTable.TABLE_NAME
                        + "(" + CommMessagesTable.ID + ") ON DELETE CASCADE "
                        + ");";
    }

    /**
     * Burp offers table schema
     */
    public static final class BurpOffersTable {
        public static final String TABLE_NAME = "burp_offers";
        public static final String TOPIC = "burp_offers_topic";
        public static final String TIMESTAMP = "burp_offers_timestamp";
        public static final String COUNT = "burp_offers_count";
        public static final String CLIENT_ID = "burp_offers_client_id";
        public static final String USER_ID = "burp_offers_user_id";

        /**
         * Offers are keyed by topic, timestamp and client id together. Those three are not null,
         * while count and user id may be.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " ("
                        + TOPIC + " text not null, "
                        + TIMESTAMP + " integer not null, "
                        + COUNT + " integer, "
                        + CLIENT_ID + " text not null, "
                        + USER_ID + " text, PRIMARY KEY ("
                        + TOPIC + "," + TIMESTAMP + "," + CLIENT_ID
                        + "));";
    }

    /**
     * Deleted message ids table schema
     */
    public static final class DeletedMessageIdsTable {
        public static final String TABLE_NAME = "deleted_msg_ids";
        public static final String ID = "deleted_msg_ids_id";

        /**
         * A single-column table whose primary key lets each deleted id appear only once.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " ("
                        + ID + " text, PRIMARY KEY (" + ID + "));";
    }

    /**
     * Message Tokens table schema
     */
    public static final class MessageTokenTable {
        public static final String TABLE_NAME = "message_tokens";
        public static final String MESSAGE_ID = "message_token_message_id";
        public static final String TOKEN_ID = "message_token_id";
        public static final String STATUS = "message_token_status";

        /**
         * One token row per message id. Token ids carry no uniqueness constraint.
         */
        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " ("
                        + MESSAGE_ID + " text primary key, "
                        + TOKEN_ID + " integer, "
                        + STATUS + " integer"
                        + ");";
    }
}
