/*
 * Stores and reads tags in three SQLite tables: a tag table keyed by id with name, parent and
 * integer type, a table of "my" tag ids, and a table pairing topics with tag ids. Writes reuse one
 * precompiled insert statement per call inside a transaction on the writable database. Reads build
 * SQL text, quote values through escape(), and hand the text to getTags(String), which turns each
 * cursor row into a Tag. Most readers drop HIDDEN, INVISIBLE and SYSTEM tags unless getHidden is
 * true, and sort by name. Static synchronized methods lock the class while instance synchronized
 * ones lock the object, so the two groups do not exclude each other.
 */
package team.uplink.app.model.manager.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.TagType;

public class DbTagsManager {

    /**
     * The bind indexes in insertTags and insertTag assume the placeholders follow this column
     * order: 1 id, 2 name, 3 parent, 4 type.
     */
    static final String INSERT_TAGS_QUERY = DbManager.createInsert(TagsTable.TABLE_NAME, new String[]{
            TagsTable.ID, TagsTable.NAME, TagsTable.PARENT, TagsTable.TAG_TYPE
    });

    static final String INSERT_MY_TAGS_QUERY = DbManager.createInsert(MyTagsTable.TABLE_NAME, new String[]{
            MyTagsTable.ID
    });

    /**
     * The matching table's primary key is (topic, tag id), so a tag can be paired with a given
     * topic at most once.
     */
    static final String INSERT_TAGS_MATCHING_QUERY = DbManager.createInsert(TagsMatchingTable.TABLE_NAME, new String[]{
            TagsMatchingTable.TOPIC, TagsMatchingTable.TAG_ID
    });

    // Doubles single quotes so a value can be embedded in an SQL string literal.
    private static String escape(String value) {
        // String.valueOf turns a null argument into the text null, so it is compared as that text
        // instead of failing; for example rock'n'roll becomes rock''n''roll.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Compiles the insert once and rebinds it per tag, all in one transaction, so either every tag
     * is written or none are. A null id or name makes bindString throw, which skips
     * setTransactionSuccessful and rolls back the whole batch. A null type is stored as the
     * DEFAULT value.
     */
    public static synchronized void insertTags(List<Tag> tags){
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_TAGS_QUERY);
        db.beginTransaction();
        try{
            for(Tag tag : tags){
                // The statement is reused across rows, so all slots are reset before this row's
                // values are bound.
                stmt.clearBindings();
                stmt.bindString(1, tag.getId());
                stmt.bindString(2, tag.getName());
                String parent = tag.getParent();
                if(parent == null) {
                    stmt.bindNull(3);
                }
                else {
                    stmt.bindString(3, parent);
                }
                TagType type = tag.getType();
                if(type == null) {
                    stmt.bindLong(4, TagType.DEFAULT.getValue());
                }
                else{
                    stmt.bindLong(4, type.getValue());
                }
                stmt.execute();
            }
            // Marked successful only after the loop finishes; any exception inside it leaves the
            // transaction to roll back in endTransaction.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Closed in finally so the compiled statement is released even when an insert throws.
            stmt.close();
        }
    }


    /**
     * Single-tag form of insertTags, with the same binding rules and its own transaction.
     */
    public static synchronized void insertTag(Tag tag){
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_TAGS_QUERY);
        db.beginTransaction();
        try{
            stmt.clearBindings();
            stmt.bindString(1, tag.getId());
            stmt.bindString(2, tag.getName());
            String parent = tag.getParent();
            // A null parent leaves slot 3 unbound, which SQLite reads as NULL, the same result as
            // the explicit bindNull in insertTags.
            if(parent != null) {
                stmt.bindString(3, parent);
            }
            TagType type = tag.getType();
            if(type == null) {
                stmt.bindLong(4, TagType.DEFAULT.getValue());
            }
            else{
                stmt.bindLong(4, type.getValue());
            }
            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Returns null when no row has this id. Because the id is the table's primary key, at most one
     * row can match, so the ORDER BY and LIMIT 1 do not change the result. The returned Tag
     * carries the caller's tagId rather than one read from the row.
     */
    public static synchronized Tag getTag(String tagId){
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ");
        builder.append(TagsTable.TABLE_NAME);
        builder.append(" WHERE ");
        builder.append(TagsTable.ID);
        builder.append(" = '");
        builder.append(escape(tagId));
        builder.append("' ORDER BY ");
        builder.append(TagsTable.NAME);
        builder.append(" COLLATE NOCASE ASC LIMIT 1;");

        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(builder.toString(), null);
        Tag tag = null;
        try {
            if(cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(TagsTable.NAME));
                String parent = cursor.getString(cursor.getColumnIndex(TagsTable.PARENT));
                TagType type = TagType.fromInteger(cursor.getInt(cursor.getColumnIndex(TagsTable.TAG_TYPE)));
                tag = new Tag(tagId, name, parent, type);
            }
        } finally {
            cursor.close();
        }
        return tag;
    }

    /**
     * Runs caller-built SQL and maps every row in cursor order; an empty result gives an empty
     * ArrayList. The result set must contain the four tag columns, because getColumnIndex returns
     * -1 for a missing column and reading index -1 throws.
     */
    public synchronized static List<Tag> getTags(String query){
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(query, null);
        List<Tag> tags = new ArrayList<>();
        try {
            if(cursor.moveToFirst()){
                do{
                    String tagId = cursor.getString(cursor.getColumnIndex(TagsTable.ID));
                    String name = cursor.getString(cursor.getColumnIndex(TagsTable.NAME));
                    String parent = cursor.getString(cursor.getColumnIndex(TagsTable.PARENT));
                    TagType type = TagType.fromInteger(cursor.getInt(cursor.getColumnIndex(TagsTable.TAG_TYPE)));
                    Tag tag = new Tag(tagId, name, parent, type);
                    tags.add(tag);
                }while(cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return tags;
    }

    /**
     * The WHERE clause is added only when getHidden is false. In SQL a row with a NULL type fails
     * every != test, so such rows are dropped by the filter as well, although the inserts in this
     * class always store a type.
     */
    public synchronized List<Tag> getAllTags(boolean getHidden){
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ");
        builder.append(TagsTable.TABLE_NAME);
        if (!getHidden) {
            builder.append(" WHERE ");
            builder.append(TagsTable.TAG_TYPE);
            builder.append(" != ");
            builder.append(TagType.HIDDEN.getValue());
            builder.append(" AND ");
            builder.append(TagsTable.TAG_TYPE);
            builder.append(" != ");
            builder.append(TagType.INVISIBLE.getValue());
            builder.append(" AND ");
            builder.append(TagsTable.TAG_TYPE);
            builder.append(" != ");
            builder.append(TagType.SYSTEM.getValue());
        }
        builder.append(" ORDER BY ");
        builder.append(TagsTable.NAME);
        builder.append(" COLLATE NOCASE ASC;");
        return getTags(builder.toString());
    }

    /**
     * An empty list returns at once without querying, which avoids producing the invalid clause IN
     * (); a null list throws on size().
     */
    public synchronized static List<Tag> getTags(List<String> tagIds, boolean getHidden){
        int idsSize = tagIds.size();
        if (idsSize > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ");
            builder.append(TagsTable.TABLE_NAME);
            builder.append(" WHERE ");
            builder.append(TagsTable.ID);
            builder.append(" IN (");
            // Writes every id but the last followed by a comma, then the last one alone, so ids a,
            // b, c give IN ('a', 'b', 'c').
            for(int i = 0; i < idsSize - 1; i++){
                builder.append("\'");
                builder.append(escape(tagIds.get(i)));
                builder.append("\', ");
            }
            builder.append("\'");
            builder.append(escape(tagIds.get(idsSize - 1)));
            builder.append("\')");
            if (!getHidden) {
                builder.append(" AND ");
                builder.append(TagsTable.TAG_TYPE);
                builder.append(" != ");
                builder.append(TagType.HIDDEN.getValue());
                builder.append(" AND ");
                builder.append(TagsTable.TAG_TYPE);
                builder.append(" != ");
                builder.append(TagType.INVISIBLE.getValue());
                builder.append(" AND ");
                builder.append(TagsTable.TAG_TYPE);
                builder.append(" != ");
                builder.append(TagType.SYSTEM.getValue());
            }
            builder.append(" ORDER BY ");
            builder.append(TagsTable.NAME);
            builder.append(" COLLATE NOCASE ASC;");
            return getTags(builder.toString());
        }
        return new ArrayList<>();
    }

    /**
     * Matches one exact type, so unlike the other readers it can return hidden, invisible or
     * system tags when asked. A null type gives an empty list. Unlike most readers here it is not
     * synchronized.
     */
    public static List<Tag> getTags(TagType type){
        if (type == null) {
            return new ArrayList<>();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ");
        builder.append(TagsTable.TABLE_NAME);
        builder.append(" WHERE ");
        builder.append(TagsTable.TAG_TYPE);
        builder.append(" = ");
        builder.append(type.getValue());
        builder.append(" ORDER BY ");
        builder.append(TagsTable.NAME);
        builder.append(" COLLATE NOCASE ASC;");
        return getTags(builder.toString());
    }

    /**
     * Reads the stored ids and then looks them up in the tag table, so ids with no tag row are
     * left out and the result is ordered by name, not by the order the ids were stored.
     */
    public synchronized static List<Tag> getMyTags(boolean getHidden){
        return getTags(getMyTagIds(), getHidden);
    }

    /**
     * Returns ids in cursor order, or an empty list when the table is empty.
     */
    private synchronized static ArrayList<String> getMyTagIds(){
        String query = "SELECT * FROM " + MyTagsTable.TABLE_NAME;
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<String> tagIds = new ArrayList<>();
        try {
            if(cursor.moveToFirst()){
                do{
                    String tagId = cursor.getString(cursor.getColumnIndex(MyTagsTable.ID));
                    tagIds.add(tagId);
                } while(cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return tagIds;
    }

    /**
     * Prefix match on the name: the input ca gives LIKE 'ca%', which matches names such as Cat or
     * cargo, since SQLite's LIKE ignores ASCII case by default. Only quotes are escaped, so % or _
     * in the input still act as wildcards.
     */
    public synchronized List<Tag> queryTags(String nameQuery, boolean getHidden){
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ");
        builder.append(TagsTable.TABLE_NAME);
        builder.append(" WHERE ");
        builder.append(TagsTable.NAME);
        builder.append(" LIKE \'");
        builder.append(escape(nameQuery));
        builder.append("%\'");
        if (!getHidden) {
            builder.append(" AND ");
            // The column name is written out here instead of using TagsTable.TAG_TYPE, so renaming
            // that constant requires changing this text too.
            builder.append("tags_tag_type != ");
            builder.append(TagType.HIDDEN.getValue());
            builder.append(" AND ");
            builder.append(TagsTable.TAG_TYPE);
            builder.append(" != ");
            builder.append(TagType.INVISIBLE.getValue());
            builder.append(" AND ");
            builder.append(TagsTable.TAG_TYPE);
            builder.append(" != ");
            builder.append(TagType.SYSTEM.getValue());
        }
        builder.append(" ORDER BY ");
        builder.append(TagsTable.NAME);
        builder.append(" COLLATE NOCASE ASC;");
        return getTags(builder.toString());
    }

    /**
     * Joins the matching rows to their tags for one topic. SELECT * also returns the matching
     * table's columns, but their names differ from the tag columns, so getTags reads the right
     * values.
     */
    static ArrayList<Tag> getTagsFromTopic(String topic, boolean getHidden){
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ");
        builder.append(TagsMatchingTable.TABLE_NAME);
        builder.append(" INNER JOIN ");
        builder.append(TagsTable.TABLE_NAME);
        builder.append(" ON (");
        builder.append(TagsMatchingTable.TAG_ID);
        builder.append(" = ");
        builder.append(TagsTable.ID);
        builder.append(") WHERE ");
        builder.append(TagsMatchingTable.TOPIC);
        builder.append(" = \'");
        builder.append(escape(topic));
        builder.append("\'");
        if (!getHidden) {
            builder.append(" AND ");
            builder.append(TagsTable.TAG_TYPE);
            builder.append(" != ");
            builder.append(TagType.HIDDEN.getValue());
            builder.append(" AND ");
            builder.append(TagsTable.TAG_TYPE);
            builder.append(" != ");
            builder.append(TagType.INVISIBLE.getValue());
            builder.append(" AND ");
            builder.append(TagsTable.TAG_TYPE);
            builder.append(" != ");
            builder.append(TagType.SYSTEM.getValue());
        }
        builder.append(" ORDER BY ");
        builder.append(TagsTable.NAME);
        // Unlike the other readers this sort has no COLLATE NOCASE, so it uses binary order and
        // uppercase names sort before lowercase ones, for example Zoo before apple.
        builder.append(" ASC");

        // The cast holds because getTags(String) builds its result as an ArrayList.
        return (ArrayList<Tag>) getTags(builder.toString());
    }

    /**
     * A null parentId returns an empty list without querying; top-level tags with a NULL parent
     * can never be found this way, because = NULL never matches in SQL.
     */
    public List<Tag> getTagsWithParent(String parentId, boolean getHidden) {
        if(parentId != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ");
            builder.append(TagsTable.TABLE_NAME);
            builder.append(" WHERE ");
            builder.append(TagsTable.PARENT);
            builder.append(" = \'");
            builder.append(escape(parentId));
            builder.append("\'");
            if (!getHidden) {
                builder.append(" AND ");
                builder.append(TagsTable.TAG_TYPE);
                builder.append(" != ");
                builder.append(TagType.HIDDEN.getValue());
                builder.append(" AND ");
                builder.append(TagsTable.TAG_TYPE);
                builder.append(" != ");
                builder.append(TagType.INVISIBLE.getValue());
                builder.append(" AND ");
                builder.append(TagsTable.TAG_TYPE);
                builder.append(" != ");
                builder.append(TagType.SYSTEM.getValue());
            }
            builder.append(" ORDER BY ");
            builder.append(TagsTable.NAME);
            builder.append(" COLLATE NOCASE ASC;");
            return getTags(builder.toString());
        }
        return new ArrayList<>();
    }

    public synchronized static void deleteTag(String tagId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        // Removes only the tag row; my_tags and matching rows with the same id stay, as the create
        // statements declare no foreign keys.
        db.delete(TagsTable.TABLE_NAME, TagsTable.ID + " = \'" + escape(tagId) + "\'", null);
    }

    /**
     * A null argument works as a wildcard: a null topic removes every pairing of the tag, a null
     * tagId removes every pairing of the topic, and both null removes nothing.
     */
    public synchronized static void deleteTagMatching(String topic, String tagId){
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        if (topic == null) {
            if (tagId != null) {
                db.delete(TagsMatchingTable.TABLE_NAME, TagsMatchingTable.TAG_ID + " = \'"
                        + escape(tagId) + "\'", null);
            }
        } else {
            if (tagId == null) {
                db.delete(TagsMatchingTable.TABLE_NAME, TagsMatchingTable.TOPIC + " = \'"
                        + escape(topic) + "\'", null);
            } else {
                db.delete(TagsMatchingTable.TABLE_NAME, TagsMatchingTable.TOPIC + " = \'"
                        + escape(topic) + "\' AND " + TagsMatchingTable.TAG_ID + " = \'" + escape(tagId) + "\'", null);
            }
        }
    }

    static synchronized void deleteTagMatchingTable(){
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        // A null where clause deletes every row of the table.
        db.delete(TagsMatchingTable.TABLE_NAME, null, null);
    }

    public static synchronized void deleteTagsTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(TagsTable.TABLE_NAME, null, null);
    }

    /**
     * Removes the id only from my_tags; the tag row itself is kept.
     */
    public synchronized void deleteMyTag(String id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(MyTagsTable.TABLE_NAME, MyTagsTable.ID + " = '" + escape(id) + "'", null);
    }

    public static synchronized void deleteMyTagsTable(){
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(MyTagsTable.TABLE_NAME, null, null);
    }

    /**
     * Writes all ids in one transaction, so a null id, which makes bindString throw, or any other
     * failed insert rolls back the whole list.
     */
    public static synchronized void insertMyTags(List<String> myTags){
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_MY_TAGS_QUERY);
        db.beginTransaction();
        try{
            for(String tag : myTags){
                stmt.clearBindings();
                stmt.bindString(1, tag);
                stmt.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Single-id form of insertMyTags, with its own transaction.
     */
    public synchronized void insertMyTag(String tagId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_MY_TAGS_QUERY);
        db.beginTransaction();
        try{
            stmt.clearBindings();
            stmt.bindString(1, tagId);
            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    public static final class TagsMatchingTable {
        public static final String TABLE_NAME = "tags_matching";
        /**
         * These column names are the ones in the stored schema, so changing the text would break
         * existing databases and the queries above alike.
         */
        public static final String TAG_ID = "tags_machting_tag_id";
        public static final String TOPIC = "tags_machting_topic";

        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TAG_ID + " text not null, "
                + TOPIC + " text not null, "
                + "PRIMARY KEY (" + TOPIC + "," + TAG_ID + "));";
    }

    public static final class MyTagsTable {
        public static final String TABLE_NAME = "my_tags";
        public static final String ID = "my_tags_tag_id";

        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + ID + " text, PRIMARY KEY (" + ID + "));";
    }

    /**
     * Only the name is declared not null; parent may be NULL for top-level tags, and the type
     * column accepts NULL although the inserts in this class always bind one.
     */
    public static final class TagsTable {
        public static final String TABLE_NAME = "tags";
        public static final String ID = "tags_id";
        public static final String NAME = "tags_name";
        public static final String PARENT = "tags_parent";
        public static final String TAG_TYPE = "tags_tag_type";

        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + ID + " text primary key, "
                + NAME + " text not null, "
                + PARENT + " text, "
                + TAG_TYPE + " integer);";
    }
}
