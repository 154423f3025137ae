package team.uplink.app.model.manager.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.mqtt.objects.ApplicationIf;

public class DbApplicationsManager {

    public static final class ApplicationsTable {
        public static final String TABLE_NAME = "applications";

        public static final String TOPIC = "applications_topic";
        public static final String TITLE = "applications_title";
        public static final String TEXT = "applications_text";
        public static final String TIMESTAMP = "applications_timestamp";
        public static final String CREATOR= "applications_creator";
        public static final String CREATOR_NAME = "applications_creator_name";
        public static final String STATE = "applications_state";

        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " (" +
                TOPIC + " text primary key, " + TITLE + " text, " + TEXT + " text, " +
                TIMESTAMP + " integer, " + CREATOR + " text, " + CREATOR_NAME + " text, " + STATE + " text);";
    }

    public static final class ApplicationStatesTable {
        public static final String TABLE_NAME = "appplication_states";

        public static final String ID = "appplication_states_id";
        public static final String TEXT = "appplication_states_text";

        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " (" +
                ID + " text primary key, " + TEXT + " text not null);";
    }

    private static final String INSERT_APPLICATIONS_QUERY = DbManager.createInsert(ApplicationsTable.TABLE_NAME,
            new String[]{ApplicationsTable.TOPIC, ApplicationsTable.TITLE, ApplicationsTable.TEXT, ApplicationsTable.TIMESTAMP,
            ApplicationsTable.CREATOR, ApplicationsTable.CREATOR_NAME, ApplicationsTable.STATE});

    /**
     * Bulk insert of applications into the {@link ApplicationsTable#TABLE_NAME} table.
     * @param applicationIfs List of {@link ApplicationIf} to add.
     */
    public static synchronized void insertApplicationsIf(List<ApplicationIf> applicationIfs) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_APPLICATIONS_QUERY);

        db.beginTransaction();
        try {
            for (ApplicationIf applicationIf : applicationIfs) {
                stmt.clearBindings();
                stmt.bindString(1, applicationIf.getTopic());
                stmt.bindString(2, applicationIf.getTitle());
                if (applicationIf.getText() == null)
                    stmt.bindString(3, "");
                else
                    stmt.bindString(3, applicationIf.getText());
                stmt.bindLong(4, applicationIf.getTimestamp());
                stmt.bindString(5, applicationIf.getCreator());
                stmt.bindString(6, applicationIf.getCreatorName());
                if (applicationIf.getState() == null)
                    stmt.bindNull(7);
                else
                    stmt.bindString(7, applicationIf.getState());
                stmt.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }

        for (ApplicationIf applicationIf : applicationIfs) {
            insertApplicationTagIds(applicationIf);
        }
    }

    /**
     * Bulk insert of applications into the {@link ApplicationsTable#TABLE_NAME} table.
     * @param applications List of {@link Application} to add.
     */
    public static synchronized void insertApplications(List<Application> applications) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_APPLICATIONS_QUERY);

        db.beginTransaction();
        try {
            for (Application application : applications) {
                stmt.clearBindings();
                stmt.bindString(1, application.getTopic());
                stmt.bindString(2, application.getTitle());
                if (application.getText() == null)
                    stmt.bindString(3, "");
                else
                    stmt.bindString(3, application.getText());
                stmt.bindLong(4, application.getTimestamp());
                stmt.bindString(5, application.getCreator());
                stmt.bindString(6, application.getCreatorName());
                if (application.getState() == null)
                    stmt.bindNull(7);
                else
                    stmt.bindString(7, application.getState().getId());
                stmt.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }

        for (Application application : applications) {
            insertApplicationTags(application);
        }
    }

    /**
     * Insert a new application into the {@link ApplicationsTable#TABLE_NAME} table.
     * @param applicationIf {@link ApplicationIf} object to add.
     */
    public static synchronized void insertApplicationIf(ApplicationIf applicationIf) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_APPLICATIONS_QUERY);

        db.beginTransaction();
        try {
            stmt.clearBindings();
            stmt.bindString(1, applicationIf.getTopic());
            stmt.bindString(2, applicationIf.getTitle());
            //Text field can be <code>null</code>.
            if (applicationIf.getText() == null)
                stmt.bindString(3, "");
            else
                stmt.bindString(3, applicationIf.getText());
            stmt.bindLong(4, applicationIf.getTimestamp());
            stmt.bindString(5, applicationIf.getCreator());
            stmt.bindString(6, applicationIf.getCreatorName());
            //This field can be <code>null</code>.
            if (applicationIf.getState() == null)
                stmt.bindNull(7);
            else
                stmt.bindString(7, applicationIf.getState());
            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
        insertApplicationIfTags(applicationIf);
    }

    /**
     * Insert a new application into the {@link ApplicationsTable#TABLE_NAME} table.
     * @param application {@link Application} object to add.
     */
    public static synchronized void insertApplication(Application application) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_APPLICATIONS_QUERY);

        db.beginTransaction();
        try {
            stmt.clearBindings();
            stmt.bindString(1, application.getTopic());
            stmt.bindString(2, application.getTitle());
            //Text field can be <code>null</code>.
            if (application.getText() == null)
                stmt.bindString(3, "");
            else
                stmt.bindString(3, application.getText());
            stmt.bindLong(4, application.getTimestamp());
            stmt.bindString(5, application.getCreator());
            stmt.bindString(6, application.getCreatorName());

            //This field can be <code>null</code>.
            if (application.getState() == null)
                stmt.bindNull(7);
            else
                stmt.bindString(7, application.getState().getId());
            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
        insertApplicationTags(application);
    }

    /**
     * Request applications to the {@link ApplicationsTable#TABLE_NAME} table.
     *
     * @param query The search query command.
     * @return The{@link Application}s parsed from the query.
     */
    private static synchronized ArrayList<Application> getApplications(String query) {
        return getApplications(query, (String[]) null);
    }

    /**
     * Request applications to the {@link ApplicationsTable#TABLE_NAME} table.
     *
     * @param query The search query command.
     * @param selectionArgs The values bound to the query arguments, may be <code>null</code>.
     * @return The{@link Application}s parsed from the query.
     */
    private static synchronized ArrayList<Application> getApplications(String query, String[] selectionArgs) {
        Cursor cursor = DatabaseHelper.getInstance().getDb().rawQuery(query, selectionArgs);

        //Parse values.
        ArrayList<Application> applications = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    final String topic = cursor.getString(cursor.getColumnIndex(ApplicationsTable.TOPIC));
                    final String title = cursor.getString(cursor.getColumnIndex(ApplicationsTable.TITLE));
                    final String text = cursor.getString(cursor.getColumnIndex(ApplicationsTable.TEXT));
                    long timestamp = cursor.getLong(cursor.getColumnIndex((ApplicationsTable.TIMESTAMP)));
                    String creator = cursor.getString(cursor.getColumnIndex(ApplicationsTable.CREATOR));
                    String creatorName = cursor.getString(cursor.getColumnIndex(ApplicationsTable.CREATOR_NAME));

                    ApplicationState state = null;
                    if (!cursor.isNull(cursor.getColumnIndex(ApplicationsTable.STATE)) &&
                            !cursor.isNull(cursor.getColumnIndex(ApplicationStatesTable.TEXT))) {
                        String stateId = cursor.getString(cursor.getColumnIndex(ApplicationsTable.STATE));
                        String stateText = cursor.getString(cursor.getColumnIndex(ApplicationStatesTable.TEXT));
                        state = new ApplicationState(stateId, stateText);
                    }

                    applications.add(new Application(topic, title, text, timestamp, creator, creatorName, new ArrayList<Tag>(), state));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return addTagsToApplication(applications);
    }

    /**
     * Request a list of application topics to the {@link ApplicationsTable#TABLE_NAME} table.
     *
     * @param query The search query command.
     * @return The topics parsed from the query.
     */
    private static synchronized List<String> getApplicationTopics(String query) {
        return getApplicationTopics(query, null);
    }

    /**
     * Request a list of application topics to the {@link ApplicationsTable#TABLE_NAME} table.
     *
     * @param query The search query command.
     * @param selectionArgs The values bound to the query arguments, may be <code>null</code>.
     * @return The topics parsed from the query.
     */
    private static synchronized List<String> getApplicationTopics(String query, String[] selectionArgs) {
        Cursor cursor = DatabaseHelper.getInstance().getDb().rawQuery(query, selectionArgs);

        //Parse values.
        List<String> topics = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    topics.add(cursor.getString(cursor.getColumnIndex(ApplicationsTable.TOPIC)));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return topics;
    }

    /**
     * Build a list of query argument placeholders.
     * @param count The number of placeholders.
     * @return The placeholders separated by commas.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append('?');
        }
        return builder.toString();
    }

    /**
     * Request the list of applications containing a {@link List<Tag>}.
     * This function is accounting the amount of items requested.
     *
     * @param tags List of {@link Tag} to match with the {@link Application}.
     * @param offset To what point there is already applications.
     * @return The list of {@link Application} that match to the lists of {@link Tag}.
     */
    public static synchronized List<Application> getApplicationsFromTags(List<Tag> tags, int offset) {
        return getApplicationsFromTags(tags, offset, 50);
    }


    /**
     * Request the list of applications containing a {@link List<Tag>}.
     * This function is accounting the amount of items requested.
     * @param tags List of {@link Tag} to match with the {@link Application}.
     * @param offset The point at which we are at.
     * @param maxItems The max number of items we want.
     * @return The list of {@link Application} that match to the lists of {@link Tag}.
     */
    private static synchronized List<Application> getApplicationsFromTags(List<Tag> tags, int offset, int maxItems) {
        if (tags != null && tags.size() > 0) {
            final int tagsListSize = tags.size();
            final StringBuilder queryBuilder = new StringBuilder();
            //Querying the tags.
            queryBuilder.append("SELECT * FROM ").append("tags_matching")
                    .append(" INNER JOIN ").append(ApplicationsTable.TABLE_NAME)
                    .append(" ON (").append("tags_machting_topic").append(" = ").append(ApplicationsTable.TOPIC).append(")")
                    .append(" LEFT OUTER JOIN ").append(ApplicationStatesTable.TABLE_NAME)
                    .append(" ON (").append(ApplicationsTable.STATE).append(" = ").append(ApplicationStatesTable.ID).append(")")
                    .append(" WHERE ").append("tags_machting_tag_id").append(" IN (")
                    .append(placeholders(tagsListSize)).append(")")
                    .append(" ORDER BY ").append(ApplicationsTable.TIMESTAMP).append(" DESC ")
                    .append(" LIMIT ").append(maxItems * tagsListSize + offset * tagsListSize).append(";");
            //Bind all tags of the list.
            String[] tagIds = new String[tagsListSize];
            for (int i = 0; i < tagsListSize; i++) {
                tagIds[i] = tags.get(i).getId();
            }

            //Return the query.
            return getApplicationWithTopics(getApplicationTopics(queryBuilder.toString(), tagIds), offset, maxItems);

        } else {
            return new ArrayList<>();
        }
    }


    /**
     * Get the {@link List<Application>}
     * @param topics The topics wanted.
     * @param offset The offset from which we are..
     * @param limit The max amount wanted.
     * @return List of Applications based on the topics.
     */
    private static List<Application> getApplicationWithTopics(List<String> topics, int offset, int limit) {
        if (topics != null && topics.size() > 0) {
            final StringBuilder queryBuilder = new StringBuilder();
            //Querying the applications.
            queryBuilder.append("SELECT * FROM ").append(ApplicationsTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ").append(ApplicationStatesTable.TABLE_NAME)
                    .append(" ON (").append(ApplicationsTable.STATE).append(" = ").append(ApplicationStatesTable.ID).append(")")
                    .append(" WHERE ").append(ApplicationsTable.TOPIC).append(" IN (");
            //Append a placeholder for all topics of the list.
            int topicsSize = topics.size();
            queryBuilder.append(placeholders(topicsSize)).append(")")
                    .append(" ORDER BY ").append(ApplicationsTable.TIMESTAMP).append(" DESC ")
                    .append(" LIMIT ").append(offset).append(",").append(limit).append(";");

            //Return the query.
            return getApplications(queryBuilder.toString(), topics.toArray(new String[0]));
        } else {
            return new ArrayList<>();
        }
    }


    /**
     * Get a list of applications containing a {@link Tag}.
     *
     * @param tagId The id of the {@link Tag} to match with the {@link Application}.
     *@return The list of {@link Application} that match to the {@link Tag}.
     */
    public static synchronized List<Application> getApplicationsFromTag(String tagId) {
        return getApplicationsFromTag(tagId, 0, 50);
    }

    /**
     * Get a list of applications containing a {@link Tag}.
     *
     * @param tagId The id of the {@link Tag} to match with the {@link Application}.
     * @param offset To what point there is already applications.
     * @return The list of {@link Application} that match to the {@link Tag}.
     */
    public static synchronized List<Application> getApplicationsFromTag(String tagId, int offset) {
        return getApplicationsFromTag(tagId, offset, 50);
    }


    /**
     * Get a list of applications containing a {@link Tag}.
     *
     * @param tagId The id of the {@link Tag} to match with the {@link Application}.
     * @param offset To what point there is already applications.
     * @param maxItems The maximum of items we want.
     * @return The list of {@link Application} that match to the {@link Tag}.
     */
    private static synchronized List<Application> getApplicationsFromTag(String tagId, int offset, int maxItems) {
        //Query the database.
        ArrayList<Application> applications = getApplications("SELECT * FROM " + "tags_matching" + " INNER JOIN " + ApplicationsTable.TABLE_NAME + " ON (" + "tags_machting_topic" + " = " +
                ApplicationsTable.TOPIC + ") LEFT OUTER JOIN " + ApplicationStatesTable.TABLE_NAME +
                " ON (" + ApplicationsTable.STATE + " = " + ApplicationStatesTable.ID + ")" +
                " WHERE " +
                "tags_machting_tag_id" +
                " = ?" +
                " ORDER BY " +
                ApplicationsTable.TIMESTAMP + " DESC" +
                " LIMIT " + offset + "," + maxItems + ";", new String[]{tagId});
        return applications;
    }

    /**
     * Request a list of application older than the specific timestamp
     *
     * @param tag tag from which belong the applications needed.
     * @param timestamp The timestamp of the reference item.
     * @param limit Maximum applications wanted.
     * @return The list of applications parsed from the database
     */
    public static synchronized List<Application> getOlderApplicationsFromTag(String tag, final Long timestamp, final int limit) {
        ArrayList<Application> applications = getApplications("SELECT * FROM " + "tags_matching" + " INNER JOIN " + ApplicationsTable.TABLE_NAME +
                " ON (" + "tags_machting_topic" + " = " + ApplicationsTable.TOPIC + ")" + " LEFT OUTER JOIN " + ApplicationStatesTable.TABLE_NAME +
                " ON (" + ApplicationsTable.STATE + " = " + ApplicationStatesTable.ID + ")" +
                " WHERE " + "tags_machting_tag_id" + " = ?" +
                " AND " + ApplicationsTable.TIMESTAMP + " < " +
                timestamp + " ORDER BY " + ApplicationsTable.TIMESTAMP + " DESC" + " LIMIT " +
                limit + ";", new String[]{tag});
        return applications;
    }

    /**
     * Request a list of application newer than the specific timestamp
     * @param tag tag from which belong the applications needed.
     * @param timestamp The timestamp of the reference item.
     * @param limit Maximum applications wanted.
     * @return The list of applications parsed from the database
     */
    public static synchronized List<Application> getNewerApplicationsFromTag(String tag, final Long timestamp, final int limit) {
        ArrayList<Application> applications = getApplications("SELECT * FROM " + "tags_matching" + " INNER JOIN " + ApplicationsTable.TABLE_NAME +
                " ON (" + "tags_machting_topic" + " = " + ApplicationsTable.TOPIC + ")" + " LEFT OUTER JOIN " + ApplicationStatesTable.TABLE_NAME +
                " ON (" + ApplicationsTable.STATE + " = " + ApplicationStatesTable.ID + ")" +
                " WHERE " + "tags_machting_tag_id" + " = ?" +
                " AND " + ApplicationsTable.TIMESTAMP + " > " +
                timestamp + " ORDER BY " + ApplicationsTable.TIMESTAMP + " ASC " + " LIMIT " +
                limit + ";", new String[]{tag});

        //Reverse the order the list.
        Collections.reverse(applications);
        return applications;
    }


    /**
     * Get a list of application's topic containing a {@link Tag}.
     *
     * @param tagId The id of the {@link Tag} to match with the {@link Application}.
     * @return The list of topics that match to the {@link Tag}.
     */
    public static synchronized List<String> getApplicationTopicFromTag(String tagId) {
        //Query the database.
        List<String> topics = getApplicationTopics("SELECT " + ApplicationsTable.TOPIC + " FROM " + "tags_matching" + " INNER JOIN " + ApplicationsTable.TABLE_NAME +
                " ON (" + "tags_machting_topic" + " = " + ApplicationsTable.TOPIC + ")" + " LEFT OUTER JOIN " + "users" +
                " ON (" + ApplicationsTable.CREATOR + " = " + "user_id" + ")" +
                " WHERE " +
                "tags_machting_tag_id" +
                " = ?" +
                " ORDER BY " +
                "tags_machting_topic" + " DESC;", new String[]{tagId});
        return topics;
    }

    /**
     * Get a list of application's topic  containing a {@link Tag}.
     *
     * @param tagId The id of the {@link Tag} to match with the {@link Application}.
     * @param offset To what point there is already applications.
     * @return The list of topics that match to the {@link Tag}.
     */
    public static synchronized List<String> getApplicationTopicFromTag(String tagId, int offset) {
        //Query the database.
        List<String> topics = getApplicationTopics("SELECT " + ApplicationsTable.TOPIC + " FROM " + "tags_matching" + " INNER JOIN " + ApplicationsTable.TABLE_NAME +
                " ON (" + "tags_machting_topic" + " = " + ApplicationsTable.TOPIC + ")" + " LEFT OUTER JOIN " + ApplicationStatesTable.TABLE_NAME +
                " ON (" + ApplicationsTable.STATE + " = " + ApplicationStatesTable.ID + ")" +
                " WHERE " +
                "tags_machting_tag_id" +
                " = ?" +
                " ORDER BY " +
                "tags_machting_topic" + " DESC " +
                " LIMIT " + offset + ",50;", new String[]{tagId});

        return topics;
    }

    /**
     * Get a list of application around a timestamp from a specific tag {@link Tag}.
     *
     * @param referenceTag {@link Tag} to match with the Applications. Acts as a filter.
     * @param referenceApplication {@link Application} of reference. This application is part of the list.
     * @param temporalReference The timestamp of the reference.
     * @return {@link List} of {@link Application}.
     */
    public static List<Application> getApplicationAroundTime(String referenceTag, Application referenceApplication, long temporalReference ) {
        if (referenceApplication.getTopic() == null) {
            return new ArrayList<>();
        } else {
            //Get the new and this one.
            List<Application> startApplications = DbApplicationsManager.getNewerApplication(referenceTag, temporalReference, 20);
            startApplications.add(referenceApplication);

            //Get the ones after this one.
            List<Application> endApplications = DbApplicationsManager.getOlderApplication(referenceTag, temporalReference, 20);

            //Merge the list.
            if (endApplications != null && endApplications.size() > 0) {
                startApplications.addAll(endApplications);
            }
            return startApplications;
        }
    }

    /**
     * Get a list of application topics around a timestamp from a specific tag {@link Tag}.
     *
     * @param referenceTag {@link Tag} to match with the Applications. Acts as a filter.
     * @param referenceTopic Topic of reference. This topic is part of the list.
     * @param temporalReference The timestamp of the reference.
     * @return {@link List} of topics, String format.
     */
    public static List<String> getApplicationTopicsAroundTime(String referenceTag, String referenceTopic, long temporalReference ) {
        if (referenceTopic == null) {
            return new ArrayList<>();
        } else {
            //Get the new and this one.
            List<String> startApplicationTopics = DbApplicationsManager.getNewerApplicationTopics(referenceTag, temporalReference, 20);
            startApplicationTopics.add(referenceTopic);

            //Get the ones after this one.
            List<String> endApplications = DbApplicationsManager.getOlderApplicationTopic(referenceTag, temporalReference, 20);

            //Merge the list.
            if (endApplications != null && endApplications.size() > 0) {
                startApplicationTopics.addAll(endApplications);
            }
            return startApplicationTopics;
        }
    }

    /**
     * Request a list of application topics older than the specific timestamp
     * Note: Tag parameter can be null.
     *
     * @param referenceTagId The tag's id of reference used. If <code>null</code>, then it is ignored.
     * @param reference Timestamp of the first element wanted (newest)
     * @param limit max of there is
     * @return applications object parsed.
     */
    private static synchronized List<String> getOlderApplicationTopic(String referenceTagId, long reference, int limit) {
        //Building the SQL query.
        StringBuilder queryBuilder = new StringBuilder();
        String[] selectionArgs = null;
        if (referenceTagId == null) {
            queryBuilder.append("SELECT * FROM ").append(ApplicationsTable.TABLE_NAME)
                    .append(" WHERE ").append(ApplicationsTable.TIMESTAMP)
                    .append(" < ").append(reference)
                    .append(" ORDER BY ").append(ApplicationsTable.TIMESTAMP)
                    .append(" DESC LIMIT ").append(limit)
                    .append(";");
        } else {
            queryBuilder.append("SELECT * FROM ").append("tags_matching")
                    .append(" INNER JOIN ").append(ApplicationsTable.TABLE_NAME)
                    .append(" ON (").append("tags_machting_topic").append(" = ").append(ApplicationsTable.TOPIC)
                    .append(")")
                    .append(" LEFT OUTER JOIN ").append(ApplicationStatesTable.TABLE_NAME)
                    .append(" ON (").append(ApplicationsTable.STATE).append(" = ").append(ApplicationStatesTable.ID)
                    .append(")")
                    .append(" WHERE ").append("tags_machting_tag_id")
                    .append(" = ?")
                    .append(" AND ").append(ApplicationsTable.TIMESTAMP)
                    .append(" < ").append(reference)
                    .append(" ORDER BY ").append(ApplicationsTable.TIMESTAMP)
                    .append(" DESC LIMIT ").append(limit)
                    .append(";");
            selectionArgs = new String[]{referenceTagId};
        }

        //Query the applications
        return getApplicationTopics(queryBuilder.toString(), selectionArgs);
    }

    /**
     * Request a list of application topics newer than the specific timestamp
     * Note: Tag parameter can be null.
     *
     * @param referenceTagId The tag's id of reference used. If <code>null</code>, then it is ignored.
     * @param reference Timestamp of the first element wanted (oldest)
     * @param limit max of there is
     * @return applications object parsed.
     */
    private static synchronized List<String> getNewerApplicationTopics(String referenceTagId, long reference, int limit) {
        //Building the SQL query.
        StringBuilder queryBuilder = new StringBuilder();
        String[] selectionArgs = null;
        if (referenceTagId == null) {
            queryBuilder.append("SELECT * FROM ").append(ApplicationsTable.TABLE_NAME)
                    .append(" WHERE ").append(ApplicationsTable.TIMESTAMP)
                    .append(" > ").append(reference)
                    .append(" ORDER BY ").append(ApplicationsTable.TIMESTAMP)
                    .append(" ASC LIMIT ").append(limit)
                    .append(";");
        } else {
            queryBuilder.append("SELECT * FROM ").append("tags_matching")
                    .append(" INNER JOIN ").append(ApplicationsTable.TABLE_NAME)
                    .append(" ON (").append("tags_machting_topic").append(" = ").append(ApplicationsTable.TOPIC)
                    .append(")")
                    .append(" LEFT OUTER JOIN ").append(ApplicationStatesTable.TABLE_NAME)
                    .append(" ON (").append(ApplicationsTable.STATE).append(" = ").append(ApplicationStatesTable.ID)
                    .append(")")
                    .append(" WHERE ").append("tags_machting_tag_id")
                    .append(" = ?")
                    .append(" AND ").append(ApplicationsTable.TIMESTAMP)
                    .append(" > ").append(reference)
                    .append(" ORDER BY ").append(ApplicationsTable.TIMESTAMP)
                    .append(" ASC LIMIT ").append(limit)
                    .append(";");
            selectionArgs = new String[]{referenceTagId};
        }

        //Query the applications
        List<String> topics = getApplicationTopics(queryBuilder.toString(), selectionArgs);

        //Reverse the order of the list.
        Collections.reverse(topics);
        return topics;
    }

    /**
     * Request older applications to the {@link ApplicationsTable#TABLE_NAME} table.
     * Note: Tag parameter can be null.
     *
     * @param referenceTagId The tag's id of reference used. If <code>null</code>, then it is ignored.
     * @param reference Timestamp of the first element wanted (newest)
     * @param limit max of there is
     * @return applications object parsed.
     */
    public static synchronized List<Application> getOlderApplication(String referenceTagId, long reference, int limit) {
        //Building the SQL query.
        StringBuilder queryBuilder = new StringBuilder();
        String[] selectionArgs = null;
        if (referenceTagId == null) {
            queryBuilder.append("SELECT * FROM ").append(ApplicationsTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ").append(ApplicationStatesTable.TABLE_NAME)
                    .append(" ON (").append(ApplicationsTable.STATE).append(" = ").append(ApplicationStatesTable.ID)
                    .append(")")
                    .append(" WHERE ").append(ApplicationsTable.TIMESTAMP)
                    .append(" < ").append(reference)
                    .append(" ORDER BY ").append(ApplicationsTable.TIMESTAMP)
                    .append(" DESC LIMIT ").append(limit)
                    .append(";");
        } else {
            queryBuilder.append("SELECT * FROM ").append("tags_matching")
                    .append(" INNER JOIN ").append(ApplicationsTable.TABLE_NAME)
                    .append(" ON (").append("tags_machting_topic").append(" = ").append(ApplicationsTable.TOPIC)
                    .append(")")
                    .append(" LEFT OUTER JOIN ").append(ApplicationStatesTable.TABLE_NAME)
                    .append(" ON (").append(ApplicationsTable.STATE).append(" = ").append(ApplicationStatesTable.ID)
                    .append(")")
                    .append(" WHERE ").append("tags_machting_tag_id")
                    .append(" = ?")
                    .append(" AND ").append(ApplicationsTable.TIMESTAMP)
                    .append(" < ").append(reference)
                    .append(" ORDER BY ").append(ApplicationsTable.TIMESTAMP)
                    .append(" DESC LIMIT ").append(limit)
                    .append(";");
            selectionArgs = new String[]{referenceTagId};
        }

        //Query the applications
        return getApplications(queryBuilder.toString(), selectionArgs);
    }

    /**
     * Request newer applications to the {@link ApplicationsTable#TABLE_NAME} table.
     * Note: Tag parameter can be null.
     *
     * @param referenceTagId The tag's id of reference used. If <code>null</code>, then it is ignored.
     * @param reference reference item.
     * @param limit max of there is
     * @return applications object parsed.
     */
    public static synchronized List<Application> getNewerApplication(String referenceTagId, long reference, int limit) {

        //Building the SQL query.
        StringBuilder queryBuilder = new StringBuilder();
        String[] selectionArgs = null;
        if (referenceTagId == null) {
            queryBuilder.append("SELECT * FROM ").append(ApplicationsTable.TABLE_NAME)
                    .append(" LEFT OUTER JOIN ").append(ApplicationStatesTable.TABLE_NAME)
                    .append(" ON (").append(ApplicationsTable.STATE).append(" = ").append(ApplicationStatesTable.ID)
                    .append(")")
                    .append(" WHERE ").append(ApplicationsTable.TIMESTAMP)
                    .append(" > ").append(reference)
                    .append(" ORDER BY ").append(ApplicationsTable.TIMESTAMP)
                    .append(" ASC LIMIT ").append(limit)
                    .append(";");
        } else {
            queryBuilder.append("SELECT * FROM ").append("tags_matching")
                    .append(" INNER JOIN ").append(ApplicationsTable.TABLE_NAME)
                    .append(" ON (").append("tags_machting_topic").append(" = ").append(ApplicationsTable.TOPIC)
                    .append(")")
                    .append(" LEFT OUTER JOIN ").append(ApplicationStatesTable.TABLE_NAME)
                    .append(" ON (").append(ApplicationsTable.STATE).append(" = ").append(ApplicationStatesTable.ID)
                    .append(")")
                    .append(" WHERE ").append("tags_machting_tag_id")
                    .append(" = ?")
                    .append(" AND ").append(ApplicationsTable.TIMESTAMP)
                    .append(" > ").append(reference)
                    .append(" ORDER BY ").append(ApplicationsTable.TIMESTAMP)
                    .append(" ASC LIMIT ").append(limit)
                    .append(";");
            selectionArgs = new String[]{referenceTagId};
        }

        //Query the applications
        ArrayList<Application> applications = getApplications(queryBuilder.toString(), selectionArgs);

        //Reverse the order of the list.
        Collections.reverse(applications);
        return applications;
    }

    /**
     * Request applications to the {@link ApplicationsTable#TABLE_NAME} table.
     *
     * @param topics to get the applications for.
     * @return The{@link List<Application>} parsed from the query.
     */
    public static synchronized List<Application> getApplications(List<String> topics) {
        final int topicListSize = topics.size();
        if (topicListSize == 0) {
            return new ArrayList<>();
        }

        final StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ").append(ApplicationsTable.TABLE_NAME)
                .append(" LEFT OUTER JOIN ").append(ApplicationStatesTable.TABLE_NAME)
                .append(" ON (").append(ApplicationsTable.STATE).append(" = ").append(ApplicationStatesTable.ID).append(")")
                .append(" WHERE ").append(ApplicationsTable.TOPIC).append(" IN (")
                .append(placeholders(topicListSize)).append(")")
                .append(" ORDER BY ").append(ApplicationsTable.TIMESTAMP).append(" DESC;");

        //Query and return the result.
        return getApplications(queryBuilder.toString(), topics.toArray(new String[0]));
    }

    /**
     * Request applications to the {@link ApplicationsTable#TABLE_NAME} table.
     *
     * @param reference creation date to get the older applications.
     * @param offset The offset of the first application wanted.
     * @return The{@link List<Application>} parsed from the query.
     */
    public static synchronized List<Application> getApplications(long reference, int offset) {
        ArrayList<Application> applications = getApplications("SELECT * FROM " + ApplicationsTable.TABLE_NAME
                + " LEFT OUTER JOIN " + ApplicationStatesTable.TABLE_NAME
                + " ON (" + ApplicationsTable.STATE + " = " + ApplicationStatesTable.ID + ")"
                + " WHERE " + ApplicationsTable.TIMESTAMP + " < " + reference
                +" ORDER BY " + ApplicationsTable.TIMESTAMP + " DESC"
                + " LIMIT " + offset + ",50;");
        return applications;
    }

    /**
     * Request applications to the {@link ApplicationsTable#TABLE_NAME} table.
     * The offset, state and tag parameters are currently ignored.
     *
     * @param tag The tag to filter the applications getting requested.
     * @param state The state to filter the applications getting requested.
     * @param creationDate creation date to get the older applications.
     * @return The{@link List<Application>} parsed from the query.
     */
    public static synchronized List<Application> getApplications(long creationDate, int offset, ApplicationState state,
                                                                  Tag tag) {
        return getApplications(creationDate, 0);
    }

    /**
     * Request applications to the {@link ApplicationsTable#TABLE_NAME} table.
     *
     * @param query Word or sentence written in the search bar.
     * @return The{@link List<Application>} parsed from the query.
     */
    public static synchronized List<Application> queryApplication(String query) {
        //The search text is bound as the LIKE pattern argument.
        String pattern = "%" + String.valueOf(query) + "%";
        ArrayList<Application> applications = getApplications("SELECT * FROM " + ApplicationsTable.TABLE_NAME +
                " LEFT OUTER JOIN " + ApplicationStatesTable.TABLE_NAME +
                " ON (" + ApplicationsTable.STATE + " = " + ApplicationStatesTable.ID + ")" +
                " WHERE " + ApplicationsTable.TITLE + " LIKE ?" +
                " OR " + ApplicationsTable.TEXT + " LIKE ?" +
        " ORDER BY " + ApplicationsTable.TIMESTAMP + " DESC;", new String[]{pattern, pattern});
        return applications;
    }

    /**
     * Request the {@link Application} defined by its topic.
     * Note: if there are two or more applications, the first one is returned.
     *
     * @param topic The topic to get the application.
     * @return The{@link Application} parsed from the query.
     */
    public static synchronized Application getApplicationWithTopic(String topic) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery("SELECT * FROM " + ApplicationsTable.TABLE_NAME +
                " LEFT OUTER JOIN " + ApplicationStatesTable.TABLE_NAME +
                " ON (" + ApplicationsTable.STATE + " = " + ApplicationStatesTable.ID + ")" +
                " WHERE " +
        ApplicationsTable.TOPIC + " = ?;", new String[]{topic});
        Application application = null;
        try {
            if (cursor.moveToFirst()) {
                final String title = cursor.getString(cursor.getColumnIndex(ApplicationsTable.TITLE));
                final String text = cursor.getString(cursor.getColumnIndex(ApplicationsTable.TEXT));
                long timestamp = cursor.getLong(cursor.getColumnIndex((ApplicationsTable.TIMESTAMP)));
                String creator = cursor.getString(cursor.getColumnIndex(ApplicationsTable.CREATOR));
                String creatorName = cursor.getString(cursor.getColumnIndex(ApplicationsTable.CREATOR_NAME));

                ApplicationState state = null;
                if (!cursor.isNull(cursor.getColumnIndex(ApplicationsTable.STATE)) &&
                        !cursor.isNull(cursor.getColumnIndex(ApplicationStatesTable.TEXT))) {
                    String stateId = cursor.getString(cursor.getColumnIndex(ApplicationsTable.STATE));
                    String stateText = cursor.getString(cursor.getColumnIndex(ApplicationStatesTable.TEXT));
                    state = new ApplicationState(stateId, stateText);
                }

                application = new Application(topic, title, text, timestamp, creator, creatorName, new ArrayList<Tag>(), state);
            }
        } finally {
            cursor.close();
        }

        if (application != null) {
            return addTagsToApplication(application);
        } else {
            return application;
        }
    }

    /**
     * Add {@link Tag} to the {@link Application}
     * @param application {@link Application} to add the {@link Tag} to.
     * @return The same application with its tags set.
     */
    private static Application addTagsToApplication(Application application) {
        application.setTags(DbTagsManager.getTagsFromTopic(application.getTopic(), true));
        return application;
    }

    /**
     * Add {@link Tag} to list of {@link Application}
     * @param applications to add the tags.
     * @return The same list with the tags set on each application.
     */
    private static ArrayList<Application> addTagsToApplication(ArrayList<Application> applications) {
        for (Application application : applications) {
            application.setTags(DbTagsManager.getTagsFromTopic(application.getTopic(), true));
        }
        return applications;
    }

    /**
     * Request to delete an application to the {@link ApplicationsTable#TABLE_NAME} table.
     *
     * @param topic The topic of the application to delete.
     */
    public static synchronized void deleteApplication(String topic) {
        DatabaseHelper.getInstance().getDb().delete(ApplicationsTable.TABLE_NAME,
                ApplicationsTable.TOPIC + " = ?", new String[]{topic});
        DbTagsManager.deleteTagMatching(topic, null);
    }

    /**
     * Request to delete all application and tags to the
     * {@link ApplicationsTable#TABLE_NAME} and
     * tags_matching table.
     */
    public static synchronized void deleteApplicationsTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(ApplicationsTable.TABLE_NAME, null, null);
        db.delete("tags_matching", "tags_machting_topic" + " LIKE 't/a%'", null);
    }

    /**
     * Insert all tags matching to the applications in the
     * tags_matching table given the {@link ApplicationIf} object.
     * @param applicationIf The object from which we get the topic and tags ids to add to the table.
     */
    private static void insertApplicationTagIds(ApplicationIf applicationIf) {
        insertApplicationTagIds(applicationIf.getTopic(), applicationIf.getTags());
    }

    /**
     * Insert all tags matching to the applications in the
     * tags_matching table.
     * @param topic The topic of the application.
     * @param tagIds The list of tag ids to be associated to the topic.
     */
    private static void insertApplicationTagIds(String topic, List<String> tagIds) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);

        db.beginTransaction();
        try {
            for (String id : tagIds) {
                stmt.clearBindings();
                stmt.bindString(1, topic);
                stmt.bindString(2, id);
                stmt.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Insert all tags matching to the applications in the
     * tags_matching table given the {@link ApplicationIf} object.
     * @param applicationIf The object from which we get the topic and tags ids to add to the table.
     */
    private static void insertApplicationIfTags(ApplicationIf applicationIf) {
        insertApplicationIfTags(applicationIf.getTopic(), applicationIf.getTags());
    }

    /**
     * Insert all tags matching to the applications in the
     * tags_matching table given the {@link Application} object.
     * @param application The object from which we get the topic and tags ids to add to the table.
     */
    private static void insertApplicationTags(Application application) {
        insertApplicationTags(application.getTopic(), application.getTags());
    }

    /**
     * Insert all tags matching to the applications in the
     * tags_matching table.
     * @param topic The topic of the application.
     * @param tagsIds The list of tag ids to be associated to the topic.
     */
    private static void insertApplicationIfTags(String topic, List<String> tagsIds) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);

        db.beginTransaction();
        try {
            for (String id : tagsIds) {
                stmt.clearBindings();
                stmt.bindString(1, topic);
                stmt.bindString(2, id);
                stmt.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Insert all tags matching to the applications in the
     * tags_matching table.
     * @param topic The topic of the application.
     * @param tags The list of {@link Tag} to be associated to the topic.
     */
    private static void insertApplicationTags(String topic, List<Tag> tags) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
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
    
    //--------------------------------------
    //APPLICATION STATE METHODS
    //-------------------------------------
    
    /**
     * Bulk insertion of list of {@link ApplicationState}.
     * @param states to add to the database.
     */
    public static synchronized void insertApplicationStates(List<ApplicationState> states) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(DbManager.INSERT_APPLICATIONS_STATES_QUERY);

        db.beginTransaction();
        try {
            for (ApplicationState state : states) {
                stmt.clearBindings();
                stmt.bindString(1, state.getId());
                stmt.bindString(2, state.getText());
                stmt.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Add a new state to the database.
     * @param state {@link ApplicationState} to add.
     */
    public static synchronized void insertApplicationState(ApplicationState state) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(DbManager.INSERT_APPLICATIONS_STATES_QUERY);

        db.beginTransaction();
        try {
            stmt.clearBindings();
            stmt.bindString(1, state.getId());
            stmt.bindString(2, state.getText());
            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Get all values in the {@link DbApplicationsManager.ApplicationStatesTable#TABLE_NAME} table.
     * @return a list of {@link ApplicationState}.
     */
    public static synchronized List<ApplicationState> getAllApplicationStates() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery("SELECT * FROM " + ApplicationStatesTable.TABLE_NAME + " ORDER BY "
                + ApplicationStatesTable.TEXT + " COLLATE NOCASE ASC;", null);
        List<ApplicationState> states = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    String appStateId = cursor.getString(cursor.getColumnIndex(ApplicationStatesTable.ID));
                    String appStateText = cursor.getString(cursor.getColumnIndex(ApplicationStatesTable.TEXT));
                    states.add(new ApplicationState(appStateId, appStateText));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return states;
    }

    /**
     * Get values in the {@link DbApplicationsManager.ApplicationStatesTable#TABLE_NAME} table
     * given its id.
     * @param value The id of the value to request.
     * @return the {@link ApplicationState}.
     */
    public static synchronized ApplicationState getApplicationState(String value) {
        Cursor cursor = DatabaseHelper.getInstance().getDb()
                .rawQuery("SELECT * FROM " + ApplicationStatesTable.TABLE_NAME
                        + " WHERE "
                        + ApplicationStatesTable.ID + " = ?"
                        + " ORDER BY "
                        + ApplicationStatesTable.TEXT + " COLLATE NOCASE ASC"
                        + " LIMIT 1;", new String[]{value});
        ApplicationState state = null;
        try {
            if (cursor.moveToFirst()) {
                do {
                    String appStateText = cursor.getString(cursor.getColumnIndex(ApplicationStatesTable.TEXT));
                    state = new ApplicationState(value, appStateText);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return state;
    }


    /**
     * Get values in the {@link DbApplicationsManager.ApplicationStatesTable#TABLE_NAME} table.
     * @param stateIds The id of the value to request.
     * @return a {@link List<ApplicationState>}.
     */
    public static synchronized List<ApplicationState> getApplicationStates(final List<String> stateIds) {
        List<ApplicationState> states = new ArrayList<>();

        final int stateIdsSize = stateIds.size();
        if (stateIdsSize > 0) {
            StringBuilder queryStringBuilder = new StringBuilder();
            queryStringBuilder.append("SELECT * FROM ").append(ApplicationStatesTable.TABLE_NAME)
                    .append(" WHERE ").append(ApplicationStatesTable.ID).append(" IN (");

            queryStringBuilder.append(placeholders(stateIdsSize)).append(")")
                    .append(" ORDER BY ").append(ApplicationStatesTable.TEXT).append(" COLLATE NOCASE ASC;");

            Cursor cursor = DatabaseHelper.getInstance().getDb()
                    .rawQuery(queryStringBuilder.toString(), stateIds.toArray(new String[0]));
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String appStateId = cursor.getString(cursor.getColumnIndex(ApplicationStatesTable.ID));
                        String appStateText = cursor.getString(cursor.getColumnIndex(ApplicationStatesTable.TEXT));
                        states.add(new ApplicationState(appStateId, appStateText));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return states;
    }

    /**
     * Delete a row in the {@link DbApplicationsManager.ApplicationStatesTable#TABLE_NAME} table.
     * @param stateId The id of the value to request.
     */
    public static synchronized void deleteApplicationState(final String stateId) {
        DatabaseHelper.getInstance().getDb().delete(ApplicationStatesTable.TABLE_NAME,
                ApplicationStatesTable.ID + " = ?", new String[]{stateId});
    }

    /**
     * Delete all values in the {@link DbApplicationsManager.ApplicationStatesTable#TABLE_NAME} table.
     */
    public static synchronized void deleteApplicationStatesTable() {
        DatabaseHelper.getInstance().getDb().delete(ApplicationStatesTable.TABLE_NAME, null, null);
    }
}
