/*
 * Serves the contacts authority from an in-memory SQLite database with display names and phone
 * numbers only; update and delete throw and getType gives null, unlike the phone's contacts
 * provider, which supports them.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stand-in for the phone's contacts, which Robolectric lacks: a ContentProvider for the authority
 * com.android.contacts over an in-memory SQLite database. It stores what is inserted into
 * ContactsContract.Contacts (display_name) and CommonDataKinds.Phone (contact_id, number) and
 * answers queries on both. The start and the tests register it.
 */
public class ContactsProvider extends ContentProvider
{
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"contacts", "phones"};
    private SQLiteDatabase database;

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", 0);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", 1);
    }

    @Override
    public boolean onCreate()
    {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        database.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        return true;
    }

    private String table(Uri uri)
    {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return database.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return ContentUris.withAppendedId(uri, database.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }
}
