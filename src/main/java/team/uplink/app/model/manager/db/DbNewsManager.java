/*
 * Stores news items in the SQLite "news" table and reads them back as News objects, with their
 * tags attached. The insert methods take either NewsIf or News objects and bind every column to
 * one precompiled insert statement inside a transaction. After that transaction ends, each item's
 * tags go into "tags_matching" in a second transaction. The read methods build SELECT statements,
 * usually joined with "users" and, when filtering by tag, with "tags_matching". They hand the
 * statement to a shared cursor reader, which turns each row into a News, skips rows too large to
 * read, and then loads tags for every result through DbTagsManager. All public entry points are
 * synchronized static methods, so they share the lock on the DbNewsManager class.
 */
package team.uplink.app.model.manager.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.NewsConfirmationState;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.NewsIf;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Static database access for news rows. Because nearly every public method is static synchronized,
 * an insert and a read on different threads never interleave within this class.
 */
public class DbNewsManager {

    /**
     * Column names and the CREATE statement for the news table. Other SQL in this class refers to
     * these constants, so renaming a column here changes every query built below.
     */
    public final static class NewsTable {
        public static final String TABLE_NAME = "news";

        public static final String TOPIC = "news_topic";
        public static final String TITLE = "news_title";
        public static final String TEXT = "news_text";
        public static final String MEDIA_TYPE = "news_media_type";
        public static final String MEDIA_SOURCE = "news_media_src";
        public static final String MEDIA_PREVIEW = "news_media_preview";
        public static final String TIMESTAMP = "news_timestamp";
        public static final String CREATOR = "news_creator";
        public static final String CREATOR_NAME = "news_creator_name";
        public static final String TYPE = "news_type";

        public static final String CONFIRMATION_TYPE = "news_confirm_type";
        public static final String CONFIRMED = "news_confirmed";
        public static final String STICKY = "news_sticky";
        public static final String READ_COUNT = "news_read_count";
        public static final String COMMENTS_COUNT = "news_comments_count";
        public static final String LIKES_COUNT = "news_likes_count";
        public static final String IS_PUSH = "news_push";
        public static final String BOARD_ACTIVE = "news_board_active";
        public static final String LIKE = "news_like";
        public static final String MEDIA_DOWNLOAD_STATUS = "news_media_download_status";
        public static final String ATTACHMENTS = "news_attachments";
        public static final String OPINIONS = "news_opinions";
        public static final String CONFIRM_STATE = "news_confirm_state";

        /**
         * The topic is the primary key, so each topic appears at most once in the table. Booleans
         * are kept as integer 0/1, enums as their integer value, the media preview as a blob, and
         * the attachments and opinions as JSON text.
         */
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TOPIC + " text primary key, "
                + TITLE + " text, "
                + TEXT + " text, "
                + MEDIA_TYPE + " text, "
                + MEDIA_SOURCE + " text, "
                + MEDIA_PREVIEW + " blob, "
                + TIMESTAMP + " integer, "
                + CREATOR + " text, "
                + CREATOR_NAME + " text, "
                + TYPE + " integer, "
                + READ_COUNT + " integer, "
                + COMMENTS_COUNT + " integer, "
                + LIKES_COUNT + " integer, "
                + IS_PUSH + " integer, "
                + BOARD_ACTIVE + " integer, "
                + LIKE + " integer, "
                + CONFIRMATION_TYPE + " integer, "
                + CONFIRMED + " integer, "
                + STICKY + " integer, "
                + MEDIA_DOWNLOAD_STATUS + " integer, "
                + ATTACHMENTS + " text, "
                + OPINIONS + " text, "
                + CONFIRM_STATE + " integer);";
    }

    /**
     * Parameter positions in this statement follow the array order, from TOPIC at 1 to
     * CONFIRM_STATE at 23. Every bind call in the insert methods depends on that order, so adding
     * or moving a column means renumbering all four binders.
     */
    static final String INSERT_NEWS_QUERY = DbManager.createInsert(
            NewsTable.TABLE_NAME,
            new String[] { NewsTable.TOPIC, NewsTable.TITLE, NewsTable.TEXT, NewsTable.MEDIA_TYPE, NewsTable.MEDIA_SOURCE, NewsTable.MEDIA_PREVIEW, NewsTable.TIMESTAMP, NewsTable.CREATOR, NewsTable.CREATOR_NAME, NewsTable.TYPE,
                    NewsTable.READ_COUNT, NewsTable.COMMENTS_COUNT, NewsTable.LIKES_COUNT, NewsTable.IS_PUSH, NewsTable.BOARD_ACTIVE, NewsTable.LIKE, NewsTable.CONFIRMATION_TYPE, NewsTable.CONFIRMED, NewsTable.STICKY, NewsTable.MEDIA_DOWNLOAD_STATUS, NewsTable.ATTACHMENTS, NewsTable.OPINIONS, NewsTable.CONFIRM_STATE });

    /**
     * Writes a batch of NewsIf items in one transaction, so either every row is written or none
     * is. Then it writes each item's tag ids in separate transactions. Missing confirmation type,
     * download status and confirmation state are filled in on the passed objects themselves, so
     * callers see those defaults afterwards.
     */
    public synchronized static void insertNewsListIf(final List<NewsIf> news) {
        final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        final SQLiteStatement insertStatement = db.compileStatement(INSERT_NEWS_QUERY);

        // The transaction must begin before any execute call so the whole loop commits together.
        // endTransaction in the finally block rolls it back if setTransactionSuccessful was not
        // reached.
        db.beginTransaction();

        // One Gson instance serves the whole batch for the attachment and opinion lists.
        final Gson gson = new GsonBuilder().create();

        try {
            for (final NewsIf n : news) {
                // The statement is reused for every item, so bindings left from the previous item
                // are cleared first. Without this, a column bound in one row could leak into the
                // next.
                insertStatement.clearBindings();
                insertStatement.bindString(1, n.getTopic());
                insertStatement.bindString(2, n.getTitle());
                // A null text is stored as an empty string rather than NULL. Reading the row back
                // therefore never yields a null text for rows written here.
                if(n.getText() == null) {
                    insertStatement.bindString(3, "");
                } else {
                    insertStatement.bindString(3, n.getText());
                }
                // Media type, source and preview are written together or all set to NULL. Readers
                // use a NULL media type as the sign that the item has no media.
                if (n.getMedia() != null) {
                    insertStatement.bindLong(4, n.getMedia().getType().getValue());
                    insertStatement.bindString(5, n.getMedia().getSrc());
                    insertStatement.bindBlob(6, n.getMedia().getPreview());
                } else {
                    insertStatement.bindNull(4);
                    insertStatement.bindNull(5);
                    insertStatement.bindNull(6);
                }
                insertStatement.bindLong(7, n.getTimestamp());
                insertStatement.bindString(8, n.getCreator());
                insertStatement.bindString(9, n.getCreatorName());
                insertStatement.bindLong(10, n.getType().getValue());
                insertStatement.bindLong(11, n.getReadCount());
                insertStatement.bindLong(12, n.getCommentsCount());
                insertStatement.bindLong(13, n.getLikesCount());
                insertStatement.bindLong(14, n.isPush() ? 1 : 0);
                insertStatement.bindLong(15, n.isBoardActive() ? 1 : 0);
                insertStatement.bindLong(16, n.isLike() ? 1 : 0);
                // The default is written back to the object before binding, so the following
                // getValue call cannot hit a null.
                if (n.getConfirmationType() == null) {
                    n.setConfirmationType(NewsConfirmationType.NONE);
                }
                insertStatement.bindLong(17, n.getConfirmationType().getValue());
                insertStatement.bindLong(18, n.isConfirmed() ? 1 : 0);
                // The sticky flag is derived rather than copied: it is 1 only when the item needs
                // a confirmation and is not yet confirmed. For example, type CONFIRM with
                // confirmed false gives 1, type CONFIRM with confirmed true gives 0, and type NONE
                // always gives 0.
                insertStatement.bindLong(19, n.getConfirmationType() == NewsConfirmationType.CONFIRM && !n.isConfirmed() ? 1 : 0);
                // A missing download status is written as NOT_DOWNLOADED, matching the default the
                // readers apply to a NULL column.
                if (n.getMediaDownloadStatus() == null) {
                    n.setMediaDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }
                insertStatement.bindLong(20, n.getMediaDownloadStatus().getValue());
                // Attachments are stored as Gson JSON text. A null list is stored as NULL, which
                // the readers turn back into an empty list.
                if (n.getAttachments() == null) {
                    insertStatement.bindNull(21);
                } else {
                    insertStatement.bindString(21, gson.toJson(n.getAttachments()));
                }
                if (n.getAttachments() == null) {
                    insertStatement.bindNull(21);
                } else {
                    insertStatement.bindString(21, gson.toJson(n.getAttachments()));
                }
                // Opinions follow the same JSON rule as attachments: a null list becomes NULL, and
                // reading NULL gives an empty list.
                if (n.getOpinions() == null) {
                    insertStatement.bindNull(22);
                } else {
                    insertStatement.bindString(22, gson.toJson(n.getOpinions()));
                }
                // Unlike the other insert methods, this batch variant derives a missing
                // confirmation state from the confirmed flag. A confirmed item gets CONFIRMED and
                // any other item gets NOT_CONFIRMED.
                if (n.getConfirmationState() == null) {
                    if (n.isConfirmed()) {
                        n.setConfirmationState(NewsConfirmationState.CONFIRMED);
                    } else {
                        n.setConfirmationState(NewsConfirmationState.NOT_CONFIRMED);
                    }
                }
                insertStatement.bindLong(23, n.getConfirmationState().getValue());

                insertStatement.execute();
            }
            // This is reached only if every row executed without throwing. Any exception skips it,
            // and the finally block then rolls back the whole batch.
            db.setTransactionSuccessful();
        } finally {
            // The transaction ends before the statement closes. Both run even when an insert
            // throws, so neither the transaction nor the compiled statement is left open.
            db.endTransaction();
            insertStatement.close();
        }

        // Tag rows are written only after the news transaction has ended, each item in its own
        // transaction. If a tag insert throws, the news rows stay committed without their tag
        // matchings.
        for (final NewsIf n : news) {
            insertNewsTagIds(n);
        }
    }

    /**
     * Batch insert for News objects. When byConfirmation is true, the sticky column is derived
     * from the confirmation fields as in the NewsIf variant. When it is false, the object's own
     * sticky flag is stored as is; checkStickyNews relies on that to write back items whose sticky
     * flag it has cleared.
     */
    public synchronized static void insertNews(final List<News> news, final boolean byConfirmation) {
        final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        final SQLiteStatement insertStatement = db.compileStatement(INSERT_NEWS_QUERY);

        db.beginTransaction();

        final Gson gson = new GsonBuilder().create();

        try {
            for (final News n : news) {
                insertStatement.clearBindings();
                insertStatement.bindString(1, n.getTopic());
                insertStatement.bindString(2, n.getTitle());
                if(n.getText() == null) {
                    insertStatement.bindString(3, "");
                } else {
                    insertStatement.bindString(3, n.getText());
                }
                if (n.getMedia() != null) {
                    insertStatement.bindLong(4, n.getMedia().getType().getValue());
                    insertStatement.bindString(5, n.getMedia().getSrc());
                    insertStatement.bindBlob(6, n.getMedia().getPreview());
                } else {
                    insertStatement.bindNull(4);
                    insertStatement.bindNull(5);
                    insertStatement.bindNull(6);
                }
                insertStatement.bindLong(7, n.getTimestamp());
                insertStatement.bindString(8, n.getCreator());
                insertStatement.bindString(9, n.getCreatorName());
                insertStatement.bindLong(10, n.getType().getValue());
                insertStatement.bindLong(11, n.getReadCount());
                insertStatement.bindLong(12, n.getCommentsCount());
                insertStatement.bindLong(13, n.getLikesCount());
                insertStatement.bindLong(14, n.isPush() ? 1 : 0);
                insertStatement.bindLong(15, n.isBoardActive() ? 1 : 0);
                insertStatement.bindLong(16, n.isLike() ? 1 : 0);
                if (n.getConfirmationType() == null) {
                    n.setConfirmationType(NewsConfirmationType.NONE);
                }
                insertStatement.bindLong(17, n.getConfirmationType().getValue());
                insertStatement.bindLong(18, n.isConfirmed() ? 1 : 0);
                // Example: a CONFIRM item that is still unconfirmed but has sticky set to false
                // stores 1 when byConfirmation is true and 0 when it is false.
                if (byConfirmation) {
                    insertStatement.bindLong(19, n.getConfirmationType() == NewsConfirmationType.CONFIRM && !n.isConfirmed() ? 1 : 0);
                } else {
                    insertStatement.bindLong(19, n.isSticky() ? 1 : 0);
                }
                if (n.getMediaDownloadStatus() == null) {
                    n.setMediaDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }
                insertStatement.bindLong(20, n.getMediaDownloadStatus().getValue());
                if (n.getAttachments() == null) {
                    insertStatement.bindNull(21);
                } else {
                    insertStatement.bindString(21, gson.toJson(n.getAttachments()));
                }
                if (n.getOpinions() == null) {
                    insertStatement.bindNull(22);
                } else {
                    insertStatement.bindString(22, gson.toJson(n.getOpinions()));
                }
                // Here a missing confirmation state always defaults to NOT_CONFIRMED, whatever the
                // confirmed flag says.
                if (n.getConfirmationState() == null) {
                    n.setConfirmationState(NewsConfirmationState.NOT_CONFIRMED);
                }
                insertStatement.bindLong(23, n.getConfirmationState().getValue());

                insertStatement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            insertStatement.close();
        }

        // Tags come from the News objects as Tag instances, so the Tag-based writer stores each
        // tag's id.
        for (final News n : news) {
            insertNewsTags(n);
        }
    }

    /**
     * Single-item form of insertNewsListIf. The binding is the same except for the confirmation
     * state: a missing value always becomes NOT_CONFIRMED here, where the batch variant derives it
     * from the confirmed flag.
     */
    public static synchronized void insertNewsIf(NewsIf news) {
        final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        final SQLiteStatement insertStatement = db.compileStatement(INSERT_NEWS_QUERY);

        db.beginTransaction();

        try {
            insertStatement.clearBindings();
            insertStatement.bindString(1, news.getTopic());
            insertStatement.bindString(2, news.getTitle());
            if (news.getText() == null) {
                insertStatement.bindString(3, "");
            } else {
                insertStatement.bindString(3, news.getText());
            }
            if (news.getMedia() != null) {
                insertStatement.bindLong(4, news.getMedia().getType().getValue());
                insertStatement.bindString(5, news.getMedia().getSrc());
                insertStatement.bindBlob(6, news.getMedia().getPreview());
            } else {
                insertStatement.bindNull(4);
                insertStatement.bindNull(5);
                insertStatement.bindNull(6);
            }
            insertStatement.bindLong(7, news.getTimestamp());
            insertStatement.bindString(8, news.getCreator());
            insertStatement.bindString(9, news.getCreatorName());
            insertStatement.bindLong(10, news.getType().getValue());
            insertStatement.bindLong(11, news.getReadCount());
            insertStatement.bindLong(12, news.getCommentsCount());
            insertStatement.bindLong(13, news.getLikesCount());
            insertStatement.bindLong(14, news.isPush() ? 1 : 0);
            insertStatement.bindLong(15, news.isBoardActive() ? 1 : 0);
            insertStatement.bindLong(16, news.isLike() ? 1 : 0);
            if (news.getConfirmationType() == null) {
                news.setConfirmationType(NewsConfirmationType.NONE);
            }
            insertStatement.bindLong(17, news.getConfirmationType().getValue());
            insertStatement.bindLong(18, news.isConfirmed() ? 1 : 0);
            insertStatement.bindLong(19, news.getConfirmationType() == NewsConfirmationType.CONFIRM && !news.isConfirmed() ? 1 : 0);
            if (news.getMediaDownloadStatus() == null) {
                news.setMediaDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
            }
            insertStatement.bindLong(20, news.getMediaDownloadStatus().getValue());

            // Gson is created only after the scalar columns are bound, because it is needed only
            // for the two JSON columns.
            Gson gson = new GsonBuilder().create();
            if (news.getAttachments() == null) {
                insertStatement.bindNull(21);
            } else {
                insertStatement.bindString(21, gson.toJson(news.getAttachments()));
            }
            if (news.getOpinions() == null) {
                insertStatement.bindNull(22);
            } else {
                insertStatement.bindString(22, gson.toJson(news.getOpinions()));
            }
            if (news.getConfirmationState() == null) {
                news.setConfirmationState(NewsConfirmationState.NOT_CONFIRMED);
            }
            insertStatement.bindLong(23, news.getConfirmationState().getValue());

            insertStatement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            insertStatement.close();
        }

        // Tag ids are stored only after the news row's transaction has finished.
        insertNewsIfTags(news);
    }

    /**
     * Single-item form of insertNews(List, boolean), with the same byConfirmation rule for the
     * sticky column and the same defaults for the missing enum values.
     */
    public static synchronized void insertNews(final News news, final boolean byConfirmation) {
        final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        final SQLiteStatement insertStatement = db.compileStatement(INSERT_NEWS_QUERY);

        db.beginTransaction();

        try {
            insertStatement.clearBindings();
            insertStatement.bindString(1, news.getTopic());
            insertStatement.bindString(2, news.getTitle());
            if (news.getText() == null) {
                insertStatement.bindString(3, "");
            } else {
                insertStatement.bindString(3, news.getText());
            }
            if (news.getMedia() != null) {
                insertStatement.bindLong(4, news.getMedia().getType().getValue());
                insertStatement.bindString(5, news.getMedia().getSrc());
                insertStatement.bindBlob(6, news.getMedia().getPreview());
            } else {
                insertStatement.bindNull(4);
                insertStatement.bindNull(5);
                insertStatement.bindNull(6);
            }
            insertStatement.bindLong(7, news.getTimestamp());
            insertStatement.bindString(8, news.getCreator());
            insertStatement.bindString(9, news.getCreatorName());
            insertStatement.bindLong(10, news.getType().getValue());
            insertStatement.bindLong(11, news.getReadCount());
            insertStatement.bindLong(12, news.getCommentsCount());
            insertStatement.bindLong(13, news.getLikesCount());
            insertStatement.bindLong(14, news.isPush() ? 1 : 0);
            insertStatement.bindLong(15, news.isBoardActive() ? 1 : 0);
            insertStatement.bindLong(16, news.isLike() ? 1 : 0);
            if (news.getConfirmationType() == null) {
                news.setConfirmationType(NewsConfirmationType.NONE);
            }
            insertStatement.bindLong(17, news.getConfirmationType().getValue());
            insertStatement.bindLong(18, news.isConfirmed() ? 1 : 0);
            // When byConfirmation is false, the caller's sticky flag is trusted and no
            // confirmation logic applies.
            if (byConfirmation) {
                insertStatement.bindLong(19, news.getConfirmationType() == NewsConfirmationType.CONFIRM && !news.isConfirmed() ? 1 : 0);
            } else {
                insertStatement.bindLong(19, news.isSticky() ? 1 : 0);
            }
            if (news.getMediaDownloadStatus() == null) {
                news.setMediaDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
            }
            insertStatement.bindLong(20, news.getMediaDownloadStatus().getValue());

            Gson gson = new GsonBuilder().create();
            if (news.getAttachments() == null) {
                insertStatement.bindNull(21);
            } else {
                insertStatement.bindString(21, gson.toJson(news.getAttachments()));
            }
            if (news.getOpinions() == null) {
                insertStatement.bindNull(22);
            } else {
                insertStatement.bindString(22, gson.toJson(news.getOpinions()));
            }
            if (news.getConfirmationState() == null) {
                news.setConfirmationState(NewsConfirmationState.NOT_CONFIRMED);
            }
            insertStatement.bindLong(23, news.getConfirmationState().getValue());

            insertStatement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            insertStatement.close();
        }

        // The item's Tag list is written to tags_matching in its own transaction.
        insertNewsTags(news);
    }

    /**
     * Convenience overload for statements that have no bound parameters.
     */
    private static synchronized ArrayList<News> getNews(final String sqlstmt) {
        return getNews(sqlstmt, null);
    }

    /**
     * Shared reader behind every News query here. It runs the SQL, builds one News per row, and
     * then attaches tags. The statement must return the news columns and the user_img_timestamp
     * column, which is why every caller joins "users" or "tags_matching". An empty result yields
     * an empty list, never null.
     */
    private static synchronized ArrayList<News> getNews(final String sqlstmt, final String[] args) {
        // Reads go through getDb, while the insert methods use getWritableDatabase.
        final SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        final Cursor c = db.rawQuery(sqlstmt, args);
        final ArrayList<News> news = new ArrayList<>();

        try {
            // moveToFirst returns false on an empty result, so the do-while loop never reads from
            // a cursor with no rows.
            if (c.moveToFirst()) {
                final Gson gson = new GsonBuilder().create();
                do {
                    // Each row is handled in its own try block. A row too large for the cursor
                    // window is skipped with a snackbar message, and the loop goes on with the
                    // next row instead of losing the whole list.
                    try {
                        final String topic = c.getString(c.getColumnIndex(NewsTable.TOPIC));
                        final String title = c.getString(c.getColumnIndex(NewsTable.TITLE));
                        final String text = c.getString(c.getColumnIndex(NewsTable.TEXT));

                        BaseMedia media = null;

                        // A NULL media type means the item has no media, so the source and preview
                        // columns are not read. The last two BaseMedia arguments are always passed
                        // as null.
                        if(!c.isNull(c.getColumnIndex(NewsTable.MEDIA_TYPE))){
                            final MediaType mediaType = MediaType.fromInteger(c.getInt(c.getColumnIndex(NewsTable.MEDIA_TYPE)));
                            final String mediaSrc = c.getString(c.getColumnIndex(NewsTable.MEDIA_SOURCE));
                            final byte[] mediaPreview = c.getBlob(c.getColumnIndex(NewsTable.MEDIA_PREVIEW));
                            media = new BaseMedia(mediaType, mediaSrc, mediaPreview, null, null);
                        }

                        final long timestamp = c.getLong(c.getColumnIndex(NewsTable.TIMESTAMP));
                        final String creator = c.getString(c.getColumnIndex(NewsTable.CREATOR));
                        final String creatorName = c.getString(c.getColumnIndex(NewsTable.CREATOR_NAME));
                        final MessageType type = MessageType.fromInteger(c.getInt(c.getColumnIndex(NewsTable.TYPE)));
                        final int readCount = c.getInt(c.getColumnIndex(NewsTable.READ_COUNT));
                        final int likesCount = c.getInt(c.getColumnIndex(NewsTable.LIKES_COUNT));
                        final int commentsCount = c.getInt(c.getColumnIndex(NewsTable.COMMENTS_COUNT));
                        // Any stored value other than 1 reads as false, including NULL and 0.
                        final boolean isPush = c.getInt(c.getColumnIndex(NewsTable.IS_PUSH)) == 1 ? true : false;
                        final boolean boardActive = c.getInt(c.getColumnIndex(NewsTable.BOARD_ACTIVE)) == 1 ? true : false;
                        boolean like = false;
                        // A NULL like column is read as false.
                        if(!c.isNull(c.getColumnIndex(NewsTable.LIKE))){
                            like = c.getInt(c.getColumnIndex(NewsTable.LIKE)) == 1 ? true : false;
                        }
                        // This column comes from the joined users table. When the outer join finds
                        // no matching user it is NULL, and getLong then returns 0.
                        final long imgTimestamp = c.getLong(c.getColumnIndex("user_img_timestamp"));

                        // for compatibility...
                        NewsConfirmationType confirmationType = NewsConfirmationType.NONE;
                        // Rows whose confirmation type column is NULL are read as NONE, the same
                        // default the insert methods write.
                        if (!c.isNull(c.getColumnIndex(NewsTable.CONFIRMATION_TYPE))) {
                            confirmationType = NewsConfirmationType.fromInteger(c.getInt(c.getColumnIndex(NewsTable.CONFIRMATION_TYPE)));
                        }
                        final boolean confirmed = c.getInt(c.getColumnIndex(NewsTable.CONFIRMED)) == 1 ? true : false;
                        final boolean sticky = c.getInt(c.getColumnIndex(NewsTable.STICKY)) == 1 ? true : false;

                        // media download status must be added for compatibility
                        MediaDownloadStatus mediaDownloadStatus = MediaDownloadStatus.NOT_DOWNLOADED;
                        // A NULL download status reads as NOT_DOWNLOADED, matching the insert
                        // default.
                        if (!c.isNull(c.getColumnIndex(NewsTable.MEDIA_DOWNLOAD_STATUS))) {
                            mediaDownloadStatus = MediaDownloadStatus.fromInteger(c.getInt(c.getColumnIndex(NewsTable.MEDIA_DOWNLOAD_STATUS)));
                        }

                        // Attachments are parsed from Gson JSON into a List of BaseMedia with a
                        // TypeToken so the element type survives. A NULL column gives an empty
                        // list.
                        List<BaseMedia> attachments;
                        // attachments might not exist yet
                        if (c.isNull(c.getColumnIndex(NewsTable.ATTACHMENTS))) {
                            attachments = new ArrayList<>();
                        } else {
                            attachments = gson.fromJson(c.getString(c.getColumnIndex(NewsTable.ATTACHMENTS)), new TypeToken<List<BaseMedia>>() {}.getType());
                        }

                        List<String> opinions;
                        // Opinions are parsed the same way as a List of String, and NULL becomes
                        // an empty list.
                        if (c.isNull(c.getColumnIndex(NewsTable.OPINIONS))) {
                            opinions = new ArrayList<>();
                        } else {
                            opinions = gson.fromJson(c.getString(c.getColumnIndex(NewsTable.OPINIONS)), new TypeToken<List<String>>() {}.getType());
                        }

                        // A NULL confirmation state reads as NOT_CONFIRMED.
                        NewsConfirmationState confirmationState = NewsConfirmationState.NOT_CONFIRMED;
                        if (!c.isNull(c.getColumnIndex(NewsTable.CONFIRM_STATE))) {
                            confirmationState = NewsConfirmationState.fromInteger(c.getInt(c.getColumnIndex(NewsTable.CONFIRM_STATE)));
                        }

                        // Tags start as an empty list and are filled in after the cursor is
                        // closed, by addTagsToNews.
                        news.add(new News(topic, title, text, media, timestamp, creator, creatorName, new ArrayList<Tag>(), type, readCount, likesCount, commentsCount, isPush, boardActive, like,  imgTimestamp, confirmationType, confirmed, sticky, mediaDownloadStatus, attachments, opinions, confirmationState));
                    } catch (SQLiteBlobTooBigException e) {
                        // row too big to be read from the db
                        MessageBroadcaster.broadcastSnackbarMessage(MyApplication.Companion.getContext().getString(R.string.news_text_too_big));
                    }
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        // Tags are loaded only after the cursor is closed. This issues one extra DbTagsManager
        // lookup per returned item.
        return addTagsToNews(news);
    }

    /**
     * Convenience overload of the topic reader for statements without bound parameters.
     */
    private static synchronized List<String> getNewsTopics(final String sqlstmt) {
        return getNewsTopics(sqlstmt, null);
    }

    /**
     * Reads only the topic column from each row, in cursor order, without building News objects or
     * loading tags. Empty results give an empty list.
     */
    private static synchronized List<String> getNewsTopics(final String sqlstmt, final String[] args) {
        final SQLiteDatabase db = DatabaseHelper.getInstance().getDb();

        final Cursor c = db.rawQuery(sqlstmt, args);
        final List<String> news = new ArrayList<>();

        try {
            if (c.moveToFirst()) {
                do {
                    news.add(c.getString(c.getColumnIndex(NewsTable.TOPIC)));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return news;
    }

    /**
     * Builds a comma-separated list of count question marks for an IN clause. For example, count 3
     * gives "?, ?, ?" and count 0 gives an empty string.
     */
    private static String placeholders(final int count) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append('?');
        }
        return builder.toString();
    }

    /**
     * Returns up to 50 news items for a tag that are strictly older than the given timestamp, with
     * sticky items first and then newest first. The offset skips that many rows, so offset 50
     * returns rows 51 to 100. A null tag returns an empty list without querying.
     */
    public static synchronized List<News> getNewsFromTag(String tag, long timestamp, int offset) {
        if (tag != null) {
            return getNews("SELECT * FROM tags_matching INNER JOIN " + NewsTable.TABLE_NAME + " ON (tags_machting_topic = " + NewsTable.TOPIC + ")" +
                    " LEFT OUTER JOIN users ON " + "(" + NewsTable.CREATOR + " = user_id)" +
                    " WHERE tags_machting_tag_id = ?" +
                    " AND " + NewsTable.TIMESTAMP + " < " + timestamp +
                    " ORDER BY " + NewsTable.STICKY + " DESC, " + NewsTable.TIMESTAMP + " DESC LIMIT " + offset + ",50;", new String[] { tag });
        }
        return new ArrayList<>();
    }

    /**
     * Loads the given topics, newest first, within an offset and limit window. Each topic is bound
     * through its own placeholder. A null or empty list returns an empty list.
     */
    private List<News> getNewsWithTopics(List<String> topics, int offset, int limit) {
        if (topics != null && topics.size() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ").append(NewsTable.TABLE_NAME).append(" LEFT OUTER JOIN ").append("users")
                    .append(" ON (").append(NewsTable.CREATOR).append(" = ").append("user_id").append(")").append(" WHERE ").append(NewsTable.TOPIC)
                    .append(" IN (");
            int size = topics.size();
            // SQLite reads "LIMIT a,b" as skip a rows and return at most b. For example, offset 20
            // with limit 10 returns rows 21 to 30.
            builder.append(placeholders(size)).append(")").append(" ORDER BY ").append(NewsTable.TIMESTAMP).append(" DESC LIMIT ").append(offset).append(",").append(limit).append(";");

            return getNews(builder.toString(), topics.toArray(new String[0]));
        }
        return new ArrayList<>();
    }

    /**
     * Because 0 and 50 are int literals, this call resolves to the private (String, int, int)
     * overload rather than the timestamp-based one. It returns the first 50 tagged items, newest
     * first.
     */
    public synchronized static List<News> getNewsFromTag(final String tag) {
        return getNewsFromTag(tag, 0, 50);
    }

    /**
     * Also resolves to the private (String, int, int) overload, so this returns 50 items starting
     * after offset, with no timestamp filter.
     */
    public synchronized static List<News> getNewsFromTag(final String tag, int offset) {
        return getNewsFromTag(tag, offset, 50);
    }

    /**
     * Tag page ordered only by timestamp, with no sticky ordering. The stop argument is the row
     * count, not an end index.
     */
    private synchronized static List<News> getNewsFromTag(final String tag, int offset, int stop) {

        return getNews("SELECT * FROM tags_matching INNER JOIN " + NewsTable.TABLE_NAME + " ON (tags_machting_topic = " + NewsTable.TOPIC + ")" +
                " LEFT OUTER JOIN users ON " + "(" + NewsTable.CREATOR + " = user_id)" +
                " WHERE tags_machting_tag_id = ? ORDER BY " + NewsTable.TIMESTAMP + " DESC LIMIT " + offset + "," + stop + ";", new String[] { tag });
    }

    /**
     * Up to limit tagged items strictly older than timestamp, newest first.
     */
    public synchronized static List<News> getOlderNewsFromTag(String tag, Long timestamp, int limit) {
        return getNews("SELECT * FROM tags_matching INNER JOIN " + NewsTable.TABLE_NAME + " ON (tags_machting_topic = " + NewsTable.TOPIC + ")" +
                " LEFT OUTER JOIN users ON " + "(" + NewsTable.CREATOR + " = user_id)" +
                " WHERE tags_machting_tag_id = ?" +
                " AND " + NewsTable.TIMESTAMP + " < " + timestamp +
                " ORDER BY " + NewsTable.TIMESTAMP + " DESC LIMIT " + limit + ";", new String[] { tag });
    }

    /**
     * The query takes the limit items just after timestamp in ascending order. This picks the ones
     * closest to the timestamp rather than the newest ones overall.
     */
    public synchronized static List<News> getNewerNewsFromTag(String tag, Long timestamp, int limit) {
        List<News> news = getNews("SELECT * FROM tags_matching INNER JOIN " + NewsTable.TABLE_NAME + " ON (tags_machting_topic = " + NewsTable.TOPIC + ")" +
                " LEFT OUTER JOIN users ON " + "(" + NewsTable.CREATOR + " = user_id)" +
                " WHERE tags_machting_tag_id = ?" +
                " AND " + NewsTable.TIMESTAMP + " > " + timestamp +
                " ORDER BY " + NewsTable.TIMESTAMP + " ASC LIMIT " + limit + ";", new String[] { tag });
        // The ascending result is reversed so callers get newest first. For example, rows 101 and
        // 102 come back as 102, 101.
        Collections.reverse(news);
        return news;
    }

    /**
     * Returns every topic for the tag, ordered by topic text descending rather than by timestamp.
     */
    public synchronized static List<String> getNewsTopicFromTag(final String tag) {
        return getNewsTopics("SELECT " + NewsTable.TOPIC + " FROM tags_matching" +
                " INNER JOIN " + NewsTable.TABLE_NAME + " ON (tags_machting_topic = " + NewsTable.TOPIC + ")" +
                " LEFT OUTER JOIN users ON " + "(" + NewsTable.CREATOR + " = user_id)" +
                " WHERE tags_machting_tag_id = ? ORDER BY tags_machting_topic DESC;", new String[] { tag });
    }

    /**
     * Same as the method above, with a window of 50 topics after offset.
     */
    public synchronized static List<String> getNewsTopicFromTag(final String tag, int offset) {
        return getNewsTopics("SELECT " + NewsTable.TOPIC + " FROM tags_matching" +
                " INNER JOIN " + NewsTable.TABLE_NAME + " ON (tags_machting_topic = " + NewsTable.TOPIC + ")" +
                " LEFT OUTER JOIN users ON " + "(" + NewsTable.CREATOR + " = user_id)" +
                " WHERE tags_machting_tag_id = ? ORDER BY tags_machting_topic DESC LIMIT " + offset + ",50;", new String[] { tag });
    }


    /**
     * Builds a list centred on one item: up to 20 newer items, then the given item, then up to 20
     * older items, all newest first, for at most 41 entries. The given item is added from the
     * argument, not read from the database. A null topic gives an empty list.
     */
    public static List<News> getNewsAroundTime(String tag, News news, long timestamp) {
        if(news.getTopic() == null) {
            return new ArrayList<>();
        }
        // getNewerNews returns a mutable ArrayList already reversed to newest first, so the anchor
        // item can be appended after it.
        List<News> newerNews = getNewerNews(tag, timestamp, 20);
        newerNews.add(news);
        // Older items come back newest first, so appending them keeps the whole list in descending
        // time order.
        List<News> olderNews = getOlderNews(tag, timestamp, 20);
        if(olderNews != null && olderNews.size() > 0) {
            newerNews.addAll(olderNews);
        }
        return newerNews;
    }

    /**
     * Topic-only counterpart of getNewsAroundTime. Up to 20 newer topics, the given topic, then up
     * to 20 older topics give at most 41 strings.
     */
    public static List<String> getNewsTopicsAroundTime(String tag, String news, long timestamp) {
        if(news == null) {
            return new ArrayList<>();
        }
        List<String> newerTopics = getNewerNewsTopics(tag, timestamp, 20);
        newerTopics.add(news);
        List<String> olderTopics = getOlderNewsTopic(tag, timestamp, 20);
        if(olderTopics.size() > 0) {
            newerTopics.addAll(olderTopics);
        }
        return newerTopics;
    }

    /**
     * Topics of up to limit items older than timestamp, newest first. A null tag searches the
     * whole news table with no bound arguments. A non-null tag restricts the search through
     * tags_matching and binds the tag as the only parameter.
     */
    private synchronized static List<String> getOlderNewsTopic(String tag, long timestamp, int limit) {
        StringBuilder builder = new StringBuilder();

        if(tag == null) {
            builder.append("SELECT * FROM ").append(NewsTable.TABLE_NAME)
                    .append(" WHERE ").append(NewsTable.TIMESTAMP).append(" < ").append(timestamp)
                    .append(" ORDER BY ").append(NewsTable.TIMESTAMP).append(" DESC LIMIT ").append(limit).append(";");
        } else {
            builder.append("SELECT * FROM ").append("tags_matching")
                    .append(" INNER JOIN ").append(NewsTable.TABLE_NAME).append(" ON (").append("tags_machting_topic").append(" = ")
                    .append(NewsTable.TOPIC).append(")")
                    .append(" LEFT OUTER JOIN ").append("users")
                    .append(" ON (").append(NewsTable.CREATOR).append(" = ").append("user_id").append(")")
                    .append(" WHERE ").append("tags_machting_tag_id").append(" = ?")
                    .append(" AND ").append(NewsTable.TIMESTAMP).append(" < ").append(timestamp)
                    .append(" ORDER BY ").append(NewsTable.TIMESTAMP).append(" DESC LIMIT ").append(limit).append(";");
        }

        return getNewsTopics(builder.toString(), tag == null ? null : new String[] { tag });
    }

    /**
     * Takes the limit topics closest above timestamp in ascending order, then reverses them so the
     * list ends with the topic nearest the timestamp.
     */
    private synchronized static List<String> getNewerNewsTopics(String tag, long timestamp, int limit) {
        StringBuilder builder = new StringBuilder();

        if(tag == null) {
            builder.append("SELECT * FROM ").append(NewsTable.TABLE_NAME)
                    .append(" WHERE ").append(NewsTable.TIMESTAMP).append(" > ").append(timestamp)
                    .append(" ORDER BY ").append(NewsTable.TIMESTAMP).append(" ASC LIMIT ").append(limit).append(";");
        } else {
            builder.append("SELECT * FROM ").append("tags_matching")
                    .append(" INNER JOIN ").append(NewsTable.TABLE_NAME).append(" ON (").append("tags_machting_topic").append(" = ")
                    .append(NewsTable.TOPIC).append(")")
                    .append(" LEFT OUTER JOIN ").append("users")
                    .append(" ON (").append(NewsTable.CREATOR).append(" = ").append("user_id").append(")")
                    .append(" WHERE ").append("tags_machting_tag_id").append(" = ?")
                    .append(" AND ").append(NewsTable.TIMESTAMP).append(" > ").append(timestamp)
                    .append(" ORDER BY ").append(NewsTable.TIMESTAMP).append(" ASC LIMIT ").append(limit).append(";");
        }

        List<String> topics = getNewsTopics(builder.toString(), tag == null ? null : new String[] { tag });
        // After the reversal, the topic appended next by getNewsTopicsAroundTime sits directly
        // after its nearest newer neighbour.
        Collections.reverse(topics);
        return topics;

    }

    /**
     * Up to limit items older than timestamp, newest first, optionally restricted to a tag. Both
     * branches join users so that the shared reader finds user_img_timestamp.
     */
    public synchronized static List<News> getOlderNews(String tag, long timestamp, int limit) {
        StringBuilder builder = new StringBuilder();

        if(tag == null) {
            builder.append("SELECT * FROM ").append(NewsTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ").append("users")
                    .append(" ON (").append(NewsTable.CREATOR).append(" = ").append("user_id").append(")")
                    .append(" WHERE ").append(NewsTable.TIMESTAMP).append(" < ").append(timestamp)
                    .append(" ORDER BY ").append(NewsTable.TIMESTAMP).append(" DESC LIMIT ").append(limit).append(";");
        } else {
            builder.append("SELECT * FROM ").append("tags_matching")
                    .append(" INNER JOIN ").append(NewsTable.TABLE_NAME).append(" ON (").append("tags_machting_topic").append(" = ")
                    .append(NewsTable.TOPIC).append(")")
                    .append(" LEFT OUTER JOIN ").append("users")
                    .append(" ON (").append(NewsTable.CREATOR).append(" = ").append("user_id").append(")")
                    .append(" WHERE ").append("tags_machting_tag_id").append(" = ?")
                    .append(" AND ").append(NewsTable.TIMESTAMP).append(" < ").append(timestamp)
                    .append(" ORDER BY ").append(NewsTable.TIMESTAMP).append(" DESC LIMIT ").append(limit).append(";");
        }

        return getNews(builder.toString(), tag == null ? null : new String[] { tag });
    }

    /**
     * Up to limit items newer than timestamp, optionally restricted to a tag. The query ascends so
     * that the nearest newer items are chosen.
     */
    public synchronized static List<News> getNewerNews(String tag, long timestamp, int limit) {
        StringBuilder builder = new StringBuilder();

        if(tag == null) {
            builder.append("SELECT * FROM ").append(NewsTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ").append("users")
                    .append(" ON (").append(NewsTable.CREATOR).append(" = ").append("user_id").append(")")
                    .append(" WHERE ").append(NewsTable.TIMESTAMP).append(" > ").append(timestamp)
                    .append(" ORDER ").append("BY ").append(NewsTable.TIMESTAMP).append(" ASC LIMIT ").append(limit).append(";");
        } else {
            builder.append("SELECT * FROM ").append("tags_matching")
                    .append(" INNER JOIN ").append(NewsTable.TABLE_NAME).append(" ON (").append("tags_machting_topic").append(" = ")
                    .append(NewsTable.TOPIC).append(")")
                    .append(" LEFT OUTER JOIN ").append("users")
                    .append(" ON (").append(NewsTable.CREATOR).append(" = ").append("user_id").append(")")
                    .append(" WHERE ").append("tags_machting_tag_id").append(" = ?")
                    .append(" AND ").append(NewsTable.TIMESTAMP).append(" > ").append(timestamp)
                    .append(" ORDER BY ").append(NewsTable.TIMESTAMP).append(" ASC LIMIT ").append(limit).append(";");
        }
        // Reversing turns the ascending rows into newest-first order. For example, with timestamp
        // 100 and limit 2, rows 101 and 102 become 102, 101.
        ArrayList<News> news = getNews(builder.toString(), tag == null ? null : new String[] { tag });
        Collections.reverse(news);
        return news;
    }

    /**
     * Loads the listed topics, newest first, binding each topic through its own placeholder. An
     * empty list returns an empty list without querying. Duplicate topics in the list still match
     * each row only once.
     */
    public synchronized static List<News> getNews(List<String> topics) {
        int size = topics.size();
        if (size == 0) {
            return new ArrayList<>();
        }
        StringBuilder builder = new StringBuilder();

        builder.append("SELECT * FROM ").append(NewsTable.TABLE_NAME).append(" LEFT OUTER JOIN ").append("users")
                .append(" ON (").append(NewsTable.CREATOR).append(" = ").append("user_id").append(")").append(" WHERE ").append(NewsTable.TOPIC)
                .append(" IN (");

        // The number of placeholders must equal topics.size(), because the array passed below
        // supplies exactly one argument per placeholder.
        builder.append(placeholders(size)).append(")").append(" ORDER BY ").append(NewsTable.TIMESTAMP).append(" DESC;");

        return getNews(builder.toString(), topics.toArray(new String[0]));
    }

    /**
     * Up to 50 items strictly older than timestamp, starting after offset, with sticky items first
     * and then newest first.
     */
    public synchronized static List<News> getNews(final long timestamp, int offset) {
        return getNews("SELECT * FROM " + NewsTable.TABLE_NAME + " LEFT OUTER JOIN users ON " +
                "(" + NewsTable.CREATOR + " = user_id)" + " WHERE " + NewsTable.TIMESTAMP + " < " + timestamp + " ORDER BY " +
                NewsTable.STICKY + " DESC, " + NewsTable.TIMESTAMP + " DESC LIMIT " + offset + ",50;");
    }
    
    /**
     * Clears the sticky flag on items that are sticky, unconfirmed and older than two weeks. The
     * changed objects are written back through insertNews with byConfirmation false, so their new
     * sticky value is stored as is instead of being derived again.
     */
    public synchronized static void checkStickyNews(){
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ").append(NewsTable.TABLE_NAME).append(" LEFT OUTER JOIN ").append("users").append(" ON ")
                .append("(").append(NewsTable.CREATOR).append(" = ").append("user_id").append(")")
                .append(" WHERE ").append(NewsTable.STICKY).append(" = 1 AND ").append(NewsTable.CONFIRMED).append(" = 0 ORDER BY ").append(NewsTable.TIMESTAMP).append(" DESC;");
        List<News> news = getNews(builder.toString());
        List<News> updateNews = new ArrayList<>();
        // 14 days of 86400 seconds each gives 1209600.
        long twoWeeksInSec = 1209600;
        // The current time is converted to seconds before subtracting, so this comparison assumes
        // stored timestamps are in seconds.
        long timestamp = System.currentTimeMillis()/1000 - twoWeeksInSec;
        for(News n : news){
            // Items at or after the cutoff are left unchanged. Only strictly older ones are
            // unstuck.
            if(n.getTimestamp() < timestamp){
                n.setSticky(false);
                updateNews.add(n);
            }
        }
        if(updateNews.size() > 0){
            // insertNews also rewrites the tag matchings of these items, from the tags that the
            // shared reader attached to them.
            insertNews(updateNews, false);
        }
    }

    /**
     * First page of 50 items older than timestamp, sticky items first.
     */
    public synchronized static List<News> getNews(final long timestamp) {
        return getNews(timestamp, 0);
    }

    /**
     * Searches title and text for the query as a substring, newest first. The same pattern is
     * bound to both placeholders.
     */
    public synchronized static List<News> queryNews(final String query) {
        // The query is wrapped in % on both sides. Any % or _ characters inside the query still
        // act as LIKE wildcards.
        final String pattern = "%" + query + "%";
        return getNews("SELECT * FROM " + NewsTable.TABLE_NAME + " LEFT OUTER JOIN users ON " +
                "(" + NewsTable.CREATOR + " = user_id)" + " WHERE " + NewsTable.TITLE + " LIKE ?" +
                " OR " + NewsTable.TEXT + " LIKE ? ORDER BY " + NewsTable.TIMESTAMP + " DESC;", new String[] { pattern, pattern });
    }

    /**
     * Loads one item by its topic together with its tags. It returns null when no row matches or
     * when the row is too large to read, and in the latter case a snackbar message is broadcast.
     * The column handling copies the per-row logic of the shared reader.
     */
    public synchronized static News getNewsWithTopic(final String topic) {
        String query = "SELECT * FROM " + NewsTable.TABLE_NAME + " LEFT OUTER JOIN users ON " +
                "(" + NewsTable.CREATOR + " = user_id)" + " WHERE " + NewsTable.TOPIC + " = ?;";
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        News news = null;
        Cursor c = db.rawQuery(query, new String[] { topic });
        try {
            // Only the first row is read. Since the topic is the primary key, at most one row can
            // match.
            if (c.moveToFirst()) {

                final String title = c.getString(c.getColumnIndex(NewsTable.TITLE));
                final String text = c.getString(c.getColumnIndex(NewsTable.TEXT));

                BaseMedia media = null;

                if(!c.isNull(c.getColumnIndex(NewsTable.MEDIA_TYPE))){
                    final MediaType mediaType = MediaType.fromInteger(c.getInt(c.getColumnIndex(NewsTable.MEDIA_TYPE)));
                    final String mediaSrc = c.getString(c.getColumnIndex(NewsTable.MEDIA_SOURCE));
                    final byte[] mediaPreview = c.getBlob(c.getColumnIndex(NewsTable.MEDIA_PREVIEW));
                    media = new BaseMedia(mediaType, mediaSrc, mediaPreview, null, null);
                }

                final Long timestamp = c.getLong(c.getColumnIndex(NewsTable.TIMESTAMP));
                final String creator = c.getString(c.getColumnIndex(NewsTable.CREATOR));
                final String creatorName = c.getString(c.getColumnIndex(NewsTable.CREATOR_NAME));
                final MessageType type = MessageType.fromInteger(c.getInt(c.getColumnIndex(NewsTable.TYPE)));
                final int readCount = c.getInt(c.getColumnIndex(NewsTable.READ_COUNT));
                final int likesCount = c.getInt(c.getColumnIndex(NewsTable.LIKES_COUNT));
                final int commentsCount = c.getInt(c.getColumnIndex(NewsTable.COMMENTS_COUNT));
                final boolean isPush = c.getInt(c.getColumnIndex(NewsTable.IS_PUSH)) == 1 ? true : false;
                final boolean boardActive = c.getInt(c.getColumnIndex(NewsTable.BOARD_ACTIVE)) == 1 ? true : false;
                boolean like = false;
                if(!c.isNull(c.getColumnIndex(NewsTable.LIKE))){
                    like = c.getInt(c.getColumnIndex(NewsTable.LIKE)) == 1 ? true : false;
                }
                final long imgTimestamp = c.getLong(c.getColumnIndex("user_img_timestamp"));

                // for compatibility...
                NewsConfirmationType confirmationType = NewsConfirmationType.NONE;
                if (!c.isNull(c.getColumnIndex(NewsTable.CONFIRMATION_TYPE))) {
                    confirmationType = NewsConfirmationType.fromInteger(c.getInt(c.getColumnIndex(NewsTable.CONFIRMATION_TYPE)));
                }
                final boolean confirmed = c.getInt(c.getColumnIndex(NewsTable.CONFIRMED)) == 1 ? true : false;
                final boolean sticky = c.getInt(c.getColumnIndex(NewsTable.STICKY)) == 1 ? true : false;

                // media download status must be added for compatibility
                MediaDownloadStatus mediaDownloadStatus = MediaDownloadStatus.NOT_DOWNLOADED;
                if (!c.isNull(c.getColumnIndex(NewsTable.MEDIA_DOWNLOAD_STATUS))) {
                    mediaDownloadStatus = MediaDownloadStatus.fromInteger(c.getInt(c.getColumnIndex(NewsTable.MEDIA_DOWNLOAD_STATUS)));
                }

                final Gson gson = new GsonBuilder().create();

                List<BaseMedia> attachments;
                // attachments might not exist yet
                if (c.isNull(c.getColumnIndex(NewsTable.ATTACHMENTS))) {
                    attachments = new ArrayList<>();
                } else {
                    attachments = gson.fromJson(c.getString(c.getColumnIndex(NewsTable.ATTACHMENTS)), new TypeToken<List<BaseMedia>>() {}.getType());
                }

                List<String> opinions;
                if (c.isNull(c.getColumnIndex(NewsTable.OPINIONS))) {
                    opinions = new ArrayList<>();
                } else {
                    opinions = gson.fromJson(c.getString(c.getColumnIndex(NewsTable.OPINIONS)), new TypeToken<List<String>>() {}.getType());
                }

                NewsConfirmationState confirmationState = NewsConfirmationState.NOT_CONFIRMED;
                if (!c.isNull(c.getColumnIndex(NewsTable.CONFIRM_STATE))) {
                    confirmationState = NewsConfirmationState.fromInteger(c.getInt(c.getColumnIndex(NewsTable.CONFIRM_STATE)));
                }

                // The topic comes from the argument rather than the cursor, because the WHERE
                // clause guarantees the two are equal.
                news = new News(topic, title, text, media, timestamp, creator, creatorName, new ArrayList<Tag>(), type, readCount, likesCount, commentsCount, isPush, boardActive, like,  imgTimestamp, confirmationType, confirmed, sticky, mediaDownloadStatus, attachments, opinions, confirmationState);
            }
        }catch (SQLiteBlobTooBigException e){
            // row too big to be read from the db
            MessageBroadcaster.broadcastSnackbarMessage(MyApplication.Companion.getContext().getString(R.string.news_text_too_big));
        }finally {
            c.close();
        }
        // Tags are loaded only for a found item. A missing item returns null without a tag lookup.
        if(news != null){
            return addTagsToNews(news);
        }else{
            return news;
        }

    }

    /**
     * Replaces the item's tags with those DbTagsManager finds for its topic. A null item is
     * returned unchanged.
     */
    private static News addTagsToNews(News n){
        if(n != null){
            n.setTags(DbTagsManager.getTagsFromTopic(n.getTopic(), true));
        }
        return n;
    }

    /**
     * List form of the method above. Each element gets its own tag lookup, and the same list
     * instance is returned.
     */
    private static ArrayList<News> addTagsToNews(ArrayList<News> news){
        for(News n : news){
            if(n != null){
                n.setTags(DbTagsManager.getTagsFromTopic(n.getTopic(), true));
            }
        }
        return news;
    }


    /**
     * Deletes the row for the topic, then passes the topic to DbTagsManager.deleteTagMatching with
     * a null second argument. The two steps do not share a transaction.
     */
    public synchronized static void deleteNews(String topic) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(NewsTable.TABLE_NAME, NewsTable.TOPIC + " = ?", new String[] { topic });
        DbTagsManager.deleteTagMatching(topic, null);
    }

    /**
     * Empties the news table.
     */
    public synchronized static void deleteNewsTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        // After this, the LIKE pattern on the next statement removes the tags_matching rows whose
        // topic starts with the given prefix, so the matchings for other kinds of topics stay.
        db.delete(NewsTable.TABLE_NAME, null, null);

        // Clean up tag matchings of news topics
        db.delete("tags_matching", "tags_machting_topic LIKE 't/n%'", null);
    }

    /**
     * Writes the NewsIf's string tag ids for its topic.
     */
    private static void insertNewsTagIds(NewsIf news) {
        insertNewsTagIds(news.getTopic(), news.getTags());
    }

    /**
     * Inserts one tags_matching row per tag id, all in one transaction, reusing one compiled
     * statement. An empty tag list commits an empty transaction.
     */
    private static void insertNewsTagIds(String topic, List<String> tags) {
        final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        final SQLiteStatement insertStatement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);

        db.beginTransaction();

        try {
            // Parameter 1 is the topic and parameter 2 the tag id, in the column order used by
            // DbTagsManager.INSERT_TAGS_MATCHING_QUERY.
            for (final String tag : tags) {
                insertStatement.clearBindings();

                insertStatement.bindString(1, topic);
                insertStatement.bindString(2, tag);

                insertStatement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            insertStatement.close();
        }
    }


    /**
     * Single-item path for NewsIf tags.
     */
    private static void insertNewsIfTags(NewsIf news) {
        insertNewsIfTags(news.getTopic(), news.getTags());
    }

    /**
     * Single-item and batch path for News tags, which holds Tag objects rather than ids.
     */
    private static void insertNewsTags(News news) {
        insertNewsTags(news.getTopic(), news.getTags());
    }

    /**
     * Same work as insertNewsTagIds(String, List): one row per string tag id in a single
     * transaction.
     */
    private static void insertNewsIfTags(String topic, List<String> tags) {
        final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        final SQLiteStatement insertStatement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);

        db.beginTransaction();

        try {
            for (final String tag : tags) {
                insertStatement.clearBindings();

                insertStatement.bindString(1, topic);
                insertStatement.bindString(2, tag);

                insertStatement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            insertStatement.close();
        }
    }

    /**
     * Tag-object variant: one tags_matching row per tag, using each Tag's id, all in one
     * transaction.
     */
    private static void insertNewsTags(String topic, List<Tag> tags) {
        final SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        final SQLiteStatement insertStatement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);

        db.beginTransaction();

        try {
            for (final Tag tag : tags) {
                insertStatement.clearBindings();

                insertStatement.bindString(1, topic);
                // Only the tag id is stored. Other Tag fields are left to DbTagsManager.
                insertStatement.bindString(2, tag.getId());

                insertStatement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            insertStatement.close();
        }
    }
}
