/*
 * Read-only ContentProvider that serves user cursors from DbManager for search suggestions, user
 * searches and single-user lookups. The constructor builds a UriMatcher once. query maps each
 * incoming URI to one of three codes and forwards the request to DbManager, and an unmatched URI
 * yields a null cursor. getType, insert, update and delete do nothing and return null or 0.
 */
package team.uplink.app.model.contentprovider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import team.uplink.app.model.manager.db.DbManager;

public class MembersSuggestionProvider extends ContentProvider {

    private static final String AUTHORITY = "MembersSuggestionProvider";
    /**
     * This URI ends in "users", so a query against it is routed to SEARCH_USERS.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/users");

    private static final int SUGGESTIONS_USERS = 1;
    private static final int SEARCH_USERS = 2;
    private static final int GET_USERS = 3;

    private UriMatcher mUriMatcher;

    public MembersSuggestionProvider() {
        mUriMatcher = buildUriMatcher();
    }

    private UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        // SUGGEST_URI_PATH_QUERY is the path the Android search framework uses to ask for
        // suggestions. The "#" in "users/#" matches only a numeric last segment.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGESTIONS_USERS);
        matcher.addURI(AUTHORITY, "users", SEARCH_USERS);
        matcher.addURI(AUTHORITY, "users/#", GET_USERS);

        return matcher;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        switch (mUriMatcher.match(uri)) {
            case SUGGESTIONS_USERS:
                // Both search codes read selectionArgs[0] as the query text, so callers must pass
                // at least one selection argument or the array access throws.
                cursor = DbManager.getInstance().queryUsersCursor(selectionArgs[0]);
                break;
            case SEARCH_USERS:
                cursor = DbManager.getInstance().queryUsersCursor(selectionArgs[0]);
                break;
            case GET_USERS:
                final String lastPathSegment = uri.getLastPathSegment();
                cursor = DbManager.getInstance().getUsersCursor(lastPathSegment);
                break;
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
