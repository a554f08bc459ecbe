/*
 * Keeps groups, raw contacts and data in an in-memory SQLite database. Unlike Android's Contacts
 * provider, each new raw contact becomes its own contact with no automatic aggregation, and the
 * display name is simply the first name row. update ignores the URI, selection and exception type
 * and always moves RAW_CONTACT_ID2 into RAW_CONTACT_ID1's contact. getType gives null for every
 * URI.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Android's Contacts provider: groups, raw_contacts and data in SQLite, with data's
 * contact_id, display_name and photo_thumb_uri and account parameters as Android's; update is
 * only of aggregation_exceptions, joining raw contact 2 to raw contact 1's contact.
 */
public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase mDatabase;

	@Override
	public boolean onCreate() {
		mDatabase = SQLiteDatabase.create(null);
		mDatabase.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, account_type TEXT, account_name TEXT, deleted INTEGER DEFAULT 0)");
		mDatabase.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT)");
		mDatabase.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
		mDatabase.execSQL("CREATE VIEW data_view AS SELECT data.*, contact_id, account_type, account_name, NULL AS photo_thumb_uri,"
				+ " (SELECT n.data1 FROM data n JOIN raw_contacts r ON n.raw_contact_id = r._id WHERE r.contact_id = raw_contacts.contact_id"
				+ " AND n.mimetype = 'vnd.android.cursor.item/name' ORDER BY n._id LIMIT 1) AS display_name"
				+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
		return true;
	}

	private static String[] target(Uri uri, String selection, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		List<String> target = new ArrayList<String>(Arrays.asList(segments.get(0), selection == null ? "1" : "(" + selection + ")"));
		if (selectionArgs != null) {
			target.addAll(Arrays.asList(selectionArgs));
		}
		if (segments.size() > 1) {
			target.set(1, target.get(1) + " AND _id=?");
			target.add(segments.get(1));
		}
		String accountType = uri.getQueryParameter(RawContacts.ACCOUNT_TYPE);
		if (accountType != null) {
			String account = "account_type=? AND account_name=?";
			target.set(1, target.get(1) + " AND " + (segments.get(0).equals("data") ? "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + account + ")" : account));
			target.add(accountType);
			target.add(uri.getQueryParameter(RawContacts.ACCOUNT_NAME));
		}
		return target.toArray(new String[0]);
	}

	private static String[] args(String[] target) {
		return Arrays.copyOfRange(target, 2, target.length);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] target = target(uri, selection, selectionArgs);
		String table = target[0].equals("data") ? "data_view" : target[0];
		return mDatabase.query(table, projection, target[1], args(target), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		long id = mDatabase.insert(table, null, values);
		if (table.equals("raw_contacts")) {
			mDatabase.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
		}
		return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority() + "/" + table), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		mDatabase.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
				new Object[] {values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1), values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2)});
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] target = target(uri, selection, selectionArgs);
		return mDatabase.delete(target[0], target[1], args(target));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
