package com.dalvinex.fototiger.library.model.cursorloaders;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.support.v4.content.CursorLoader;

import com.dalvinex.fototiger.library.app.FotobounceApplication;

/**
 * The name rows of the phone's contacts whose display name contains the filter, followed by a
 * row with _id -1 for a new contact named by the filter.
 */
public class ContactsLoader extends CursorLoader {
	private static final String[] COLUMNS = {Data._ID, Data.DISPLAY_NAME, Data.PHOTO_THUMBNAIL_URI};
	private final String mFilter;

	public ContactsLoader(String filter) {
		super(FotobounceApplication.getAppContext(), Data.CONTENT_URI, COLUMNS,
				Data.MIMETYPE + "=? AND " + Data.DISPLAY_NAME + " LIKE ?",
				new String[] {StructuredName.CONTENT_ITEM_TYPE, "%" + filter + "%"}, Data.DISPLAY_NAME);
		mFilter = filter;
	}

	@Override
	public Cursor loadInBackground() {
		MatrixCursor newContact = new MatrixCursor(COLUMNS);
		newContact.addRow(new Object[] {-1, mFilter, null});
		return new MergeCursor(new Cursor[] {super.loadInBackground(), newContact});
	}
}
