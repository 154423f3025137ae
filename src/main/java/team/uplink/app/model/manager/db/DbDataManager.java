/*
 * Keeps one timestamp per path string in the data_last_updated table: an insert writes a row
 * inside a transaction, a read returns it or 0, and two deletes remove one path or every row.
 * Every method is static, synchronized on the class and reaches the database through the
 * DatabaseHelper singleton.
 */
package team.uplink.app.model.manager.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class DbDataManager {
    /**
     * The column order given here sets the bind indexes used below: 1 for the path, 2 for the
     * timestamp.
     */
    static final String INSERT_DATA_LAST_UPDATED = DbManager.createInsert(DataLastUpdatedTable.TABLE_NAME, new String[]{
            DataLastUpdatedTable.PATH,
            DataLastUpdatedTable.LAST_UPDATED
    });

    public static synchronized void insertDataLastUpdated(String path, long timestamp) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Compiled on each call and closed in the finally block, so no statement outlives the
        // call.
        SQLiteStatement st = db.compileStatement(INSERT_DATA_LAST_UPDATED);

        // If execute throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // write back.
        db.beginTransaction();

        try {
            st.clearBindings();
            st.bindString(1, path);
            st.bindLong(2, timestamp);

            st.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            st.close();
        }
    }

    /**
     * Returns 0 when no row exists for the path, so a caller cannot tell a missing entry from a
     * stored timestamp of 0.
     */
    public static synchronized long getDataLastUpdated(String path) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase database = dbHelper.getDb();

        Cursor c = database.rawQuery("SELECT * " +
                "FROM " + DataLastUpdatedTable.TABLE_NAME + " " +
                "WHERE " + DataLastUpdatedTable.PATH + " = ?;", new String[]{String.valueOf(path)});

        try {
            if (c.moveToFirst()) {
                return c.getLong(c.getColumnIndex(DataLastUpdatedTable.LAST_UPDATED));
            }
        } finally {
            c.close();
        }

        return 0;
    }

    static synchronized void deleteDataLastUpdated(String path) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // Removes at most one row, since the path is the table's primary key.
        database.delete(DataLastUpdatedTable.TABLE_NAME, DataLastUpdatedTable.PATH + " = ?", new String[]{String.valueOf(path)});
    }

    static synchronized void deleteDataLastUpdatedTable() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // A null where clause deletes every row in the table.
        database.delete(DataLastUpdatedTable.TABLE_NAME, null, null);
    }

    public static final class DataLastUpdatedTable {
        public static final String TABLE_NAME = "data_last_updated";
        public static final String PATH = "dlu_path";
        public static final String LAST_UPDATED = "dlu_update_timestamp";

        public static final String TABLE_CREATE =
                "create table " + TABLE_NAME + " (" +
                        PATH + " text primary key, " +
                        LAST_UPDATED + " integer not null" +
                        ");";
    }
}
