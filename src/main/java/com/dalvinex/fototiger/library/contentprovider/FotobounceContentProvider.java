/*
 * Serves the app's SQLite tables and a write path into the phone's contacts under one authority,
 * which onCreate hands to FotobounceContract. Table URIs take the form table or table/key; target
 * turns one, plus the caller's selection, into a table, a WHERE clause and its arguments for
 * query, update and delete. Query also serves contacts_with_tag_counts from a join of faces and
 * images grouped per contact, and insert on contacts writes raw contacts instead of SQLite.
 */
package com.dalvinex.fototiger.library.contentprovider;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.dalvinex.fototiger.library.model.FotobounceAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's images, faces and uploads in SQLite, tagged contacts with their face counts, and raw
 * contacts of the app's account.
 */
public abstract class FotobounceContentProvider extends ContentProvider {
	/**
	 * Indexes line up with KEYS: the position of a URI's first segment here picks the key column
	 * for its second segment.
	 */
	private static final List<String> TABLES = Arrays.asList("images", "faces", "uploads");
	/** The column that a row URI's second segment names. */
	private static final String[] KEYS = {"bitmap_checksum", "face_id", "_id"};
	/**
	 * Each face with a contact, joined to its photo; contact_id is renamed _id and the photo's
	 * image_uri face_uri, and the subquery keeps the name faces so grouping on faces.contact_id
	 * resolves.
	 */
	private static final String TAGGED_FACES = "(SELECT faces.*, contact_id AS _id, image_uri AS face_uri"
			+ " FROM faces JOIN images ON faces.bitmap_checksum = images.bitmap_checksum"
			+ " WHERE contact_id IS NOT NULL) faces";

	private SQLiteOpenHelper mDatabase;

	protected abstract String getDatabaseName();

	public abstract String getAuthority();

	@Override
	public boolean onCreate() {
		// FotobounceContract builds every URI from this static, so its getUri methods give this
		// provider's authority only after this runs.
		FotobounceContract.sAuthority = getAuthority();
		mDatabase = new SQLiteOpenHelper(getContext(), getDatabaseName(), null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, bitmap_checksum TEXT UNIQUE, image_uri TEXT,"
						+ " label TEXT, date_taken INTEGER, latitude REAL, longitude REAL, accuracy REAL, locality TEXT, country_name TEXT)");
				db.execSQL("CREATE TABLE faces (face_id INTEGER PRIMARY KEY AUTOINCREMENT, bitmap_checksum TEXT,"
						+ " tag_top INTEGER, tag_right INTEGER, tag_bottom INTEGER, tag_left INTEGER, contact_id INTEGER, contact_name TEXT)");
				db.execSQL("CREATE TABLE uploads (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, checksum TEXT, bitmap_checksum TEXT,"
						+ " finished INTEGER, result TEXT, payload BLOB)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** @return the table, the selection and its arguments */
	private static String[] target(Uri uri, String selection, String[] selectionArgs) {
		// Packs the result as one array: table, selection, the key if any, then the caller's
		// arguments. For faces/7 with selection contact_id IS NULL and no arguments it gives
		// faces, face_id=? AND (contact_id IS NULL), 7; the key goes first because its placeholder
		// does. An unknown first segment throws IllegalArgumentException.
		List<String> segments = uri.getPathSegments();
		int table = TABLES.indexOf(segments.get(0));
		if (table < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		List<String> target = new ArrayList<String>(Arrays.asList(segments.get(0), selection));
		if (segments.size() > 1) {
			// The caller's selection is wrapped in parentheses so an OR inside it cannot escape
			// the key match.
			target.set(1, KEYS[table] + "=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"));
			target.add(segments.get(1));
		}
		if (selectionArgs != null) {
			target.addAll(Arrays.asList(selectionArgs));
		}
		return target.toArray(new String[0]);
	}

	private static String[] args(String[] target) {
		return Arrays.copyOfRange(target, 2, target.length);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		String groupBy = null;
		// This path skips target, so the caller's selection and arguments reach the join unchanged
		// and a second segment is ignored.
		if (uri.getPathSegments().get(0).equals("contacts_with_tag_counts")) {
			builder.setTables(TAGGED_FACES);
			groupBy = "faces.contact_id";
		} else {
			String[] target = target(uri, selection, selectionArgs);
			builder.setTables(target[0]);
			selection = target[1];
			selectionArgs = args(target);
		}
		return builder.query(mDatabase.getReadableDatabase(), projection, selection, selectionArgs, groupBy, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.getPathSegments().get(0).equals("contacts")) {
			long rawContactId = insertRawContact(uri, values);
			return rawContactId < 0 ? null : ContentUris.withAppendedId(FotobounceContract.Contacts.getUri(), rawContactId);
		}
		String table = target(uri, null, null)[0];
		long id = mDatabase.getWritableDatabase().insert(table, null, values);
		// SQLiteDatabase.insert returns -1 on a failed insert, such as a second images row with
		// the same bitmap_checksum, which the UNIQUE column rejects.
		if (id < 0) {
			return null;
		}
		// The appended key matches KEYS, checksum for images and the integer primary key for faces
		// and uploads, so the URI can go straight to update or delete.
		return Uri.withAppendedPath(uri, table.equals("images") ? values.getAsString("bitmap_checksum") : String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] target = target(uri, selection, selectionArgs);
		return mDatabase.getWritableDatabase().update(target[0], values, target[1], args(target));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] target = target(uri, selection, selectionArgs);
		return mDatabase.getWritableDatabase().delete(target[0], target[1], args(target));
	}

	/**
	 * contacts: a new contact of the app's account named by the values. contacts/[name data id]:
	 * that row's raw contact if it is the app's, else a new one of the app's joined to its contact.
	 * @return the raw contact id, or -1 when the name row is unknown
	 */
	private long insertRawContact(Uri uri, ContentValues values) {
		ContentResolver resolver = getContext().getContentResolver();
		Account account = FotobounceAccount.get();
		long joinedRawContactId = -1;
		String name;
		// A second segment is the id of a Data row, looked up for its raw contact, display name
		// and account.
		if (uri.getPathSegments().size() > 1) {
			Cursor cursor = resolver.query(ContentUris.withAppendedId(Data.CONTENT_URI, ContentUris.parseId(uri)),
					new String[] {Data.RAW_CONTACT_ID, Data.DISPLAY_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME}, null, null, null);
			try {
				if (!cursor.moveToFirst()) {
					return -1;
				}
				joinedRawContactId = cursor.getLong(0);
				if (account.type.equals(cursor.getString(2)) && account.name.equals(cursor.getString(3))) {
					return joinedRawContactId;
				}
				name = cursor.getString(1);
			} finally {
				cursor.close();
			}
		} else {
			name = values.getAsString(StructuredName.DISPLAY_NAME);
		}
		ContentValues rawContact = new ContentValues();
		rawContact.put(RawContacts.ACCOUNT_TYPE, account.type);
		rawContact.put(RawContacts.ACCOUNT_NAME, account.name);
		// CALLER_IS_SYNCADAPTER marks the write as coming from the account's sync adapter; the
		// account name and type come from FotobounceAccount.
		long rawContactId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), rawContact));
		ContentValues nameRow = new ContentValues();
		nameRow.put(Data.RAW_CONTACT_ID, rawContactId);
		nameRow.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		nameRow.put(StructuredName.DISPLAY_NAME, name);
		// The new raw contact gets a StructuredName row holding either the name read above or the
		// caller's value.
		resolver.insert(Data.CONTENT_URI, nameRow);
		// KEEP_TOGETHER makes the contacts provider aggregate the new raw contact with the one the
		// name row came from, so both show as one contact.
		if (joinedRawContactId >= 0) {
			ContentValues join = new ContentValues();
			join.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
			join.put(AggregationExceptions.RAW_CONTACT_ID1, joinedRawContactId);
			join.put(AggregationExceptions.RAW_CONTACT_ID2, rawContactId);
			resolver.update(AggregationExceptions.CONTENT_URI, join, null, null);
		}
		return rawContactId;
	}
}
