/*
 * Serves a fixed test set of contacts and SMS through the ContentProvider query interface. Static
 * helpers fill two shared lists, and query builds a MatrixCursor from them, with contact rows
 * following the column order the caller asked for. Only query answers; the other provider methods
 * return null or 0 and change nothing.
 */
package com.evraren;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** The device's contacts and received SMS for tests: people with a mobile number and an e-mail address. */
public class DeviceContacts extends ContentProvider {
    /**
     * Each person is stored as [id, name, mobile, email]. The lists are static, so they outlive a
     * single query and are shared by every instance.
     */
    static final List<String[]> PEOPLE = new ArrayList<>();
    static final List<String> SMS = new ArrayList<>();

    /** An SMS the device received. */
    public static void receiveSms(String body) {
        // Inserting at index 0 keeps the newest message first: after receiving "a" and then "b",
        // the list reads [b, a].
        SMS.add(0, body);
    }

    /** Adds a person to the device's contacts. */
    public static void add(String name, String mobile, String email) {
        // The id is the person's position counted from 1 when added, so the first person gets "1"
        // and the second "2".
        PEOPLE.add(new String[]{String.valueOf(PEOPLE.size() + 1), name, mobile, email});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String path = uri.getPath();
        // SMS queries are told apart by authority alone. Each row carries just the body, whatever
        // the path or selection.
        if ("sms".equals(uri.getAuthority())) {
            for (String body : SMS) {
                cursor.addRow(new Object[]{body});
            }
            return cursor;
        }
        for (String[] p : PEOPLE) {
            // A path ending in /contacts lists everyone with a phone flag of "1" and no data. Any
            // other path returns only the person whose id equals args[0], with the mobile number
            // for a path containing "phones" and the e-mail address otherwise.
            if (path.endsWith("/contacts")) {
                cursor.addRow(row(projection, p[0], p[1], "1", null));
            } else if (args != null && p[0].equals(args[0])) {
                cursor.addRow(row(projection, p[0], p[1], "1", path.contains("phones") ? p[2] : p[3]));
            }
        }
        return cursor;
    }

    private static Object[] row(String[] projection, String id, String name, String hasPhone, String data) {
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // The id, name and phone-flag columns are filled by name, and every other requested
            // column gets the data value. For example, asking for [_id, data1] for person 1 on a
            // phones path gives [1, mobile].
            switch (projection[i]) {
                case ContactsContract.Contacts._ID:
                case ContactsContract.CommonDataKinds.Phone.CONTACT_ID:
                    row[i] = id;
                    break;
                case ContactsContract.Contacts.DISPLAY_NAME:
                    row[i] = name;
                    break;
                case ContactsContract.Contacts.HAS_PHONE_NUMBER:
                    row[i] = hasPhone;
                    break;
                default:
                    row[i] = data;
            }
        }
        return row;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
