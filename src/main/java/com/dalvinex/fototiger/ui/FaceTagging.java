/*
 * Specializes the base face-tagging screen by suppressing its options menu and supplying a face
 * fragment and a contact-list adapter. The fragment picks its contact loader from the filter text:
 * it shows already-tagged people when the filter is empty and a contact search otherwise. It also
 * turns the picked row into a contact id, creating a contact when needed. The adapter reads the
 * name and photo URI from whichever candidate column the current cursor has.
 */
package com.dalvinex.fototiger.ui;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.Menu;

import com.dalvinex.fototiger.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.cursorloaders.ContactsLoader;
import com.dalvinex.fototiger.library.model.cursorloaders.TaggedPeopleLoader;
import com.dalvinex.fototiger.library.ui.BaseFaceFragment;
import com.dalvinex.fototiger.library.ui.BaseFaceTagging;
import com.dalvinex.fototiger.library.ui.CursorImageListAdapter;

public class FaceTagging extends BaseFaceTagging {
    /**
     * Returning true reports the menu as prepared, but since nothing is inflated it holds no
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Don't call the superclass method. Don't create the options menu
        return true;
    }

    @Override
    protected Class<? extends BaseFaceFragment> getFaceFragmentClass() {
        return FaceFragment.class;
    }

    public static class FaceFragment extends BaseFaceFragment {
        @Override
        protected boolean isContactListBeingUpdated() {
            return false;
        }

        @Override
        protected CursorAdapter createContactsAdapter() {
            return new ContactsAdapter();
        }

        @Override
        protected Long getContactIdFromCursor(Cursor cursor, long selectedId) {
            Long contactId = null;
            int contactIdColumn = cursor.getColumnIndex("contact_id");
            if (contactIdColumn > -1) {
                // This is a dropdown cursor - use the existing contact ID
                contactId = cursor.getLong(contactIdColumn);
            } else {
                try {
                    long rowId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName._ID));
                    if (rowId == -1) {
                        // This is a new contact
                        ContentValues contactNameValues = new ContentValues();
                        contactNameValues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                        contactNameValues.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, mFilterString);
                        // The id is parsed from the URI the insert returns; a null URI makes
                        // parseId throw, which the catch below turns into a null result.
                        Uri contactIdUri = FotobounceApplication.getAppContext().getContentResolver().insert(FotobounceContract.Contacts.getUri(), contactNameValues);
                        contactId = ContentUris.parseId(contactIdUri);
                    } else {
                        // This is an existing contact
                        Uri contactIdUri = getActivity().getContentResolver().insert(ContentUris.withAppendedId(FotobounceContract.Contacts.getUri(), rowId), null);
                        contactId = ContentUris.parseId(contactIdUri);
                    }
                } catch (Exception e) {
                }
            }
            return contactId;
        }

        @Override
        protected Loader<Cursor> createContactsLoader() {
            // TextUtils.isEmpty is true for both null and "", so either loads tagged people, while
            // typing "An" switches to a contacts search for "An".
            return TextUtils.isEmpty(mFilterString) ? new TaggedPeopleLoader(true) : new ContactsLoader(mFilterString);
        }
    }

    public static class ContactsAdapter extends CursorImageListAdapter {
        public ContactsAdapter() {
            super(FotobounceApplication.getAppContext());
        }

        @Override
        protected Bitmap getPlaceholderBitmap() {
            return BitmapFactory.decodeResource(FotobounceApplication.getAppContext().getResources(), R.drawable.placeholder_face);
        }

        @Override
        protected String getTextFromCursor(Cursor cursor) {
            // The contact_name column is tried first, then the contacts display name; a cursor
            // with neither yields an empty string rather than null.
            int contactNameColumn = cursor.getColumnIndex("contact_name");
            if (contactNameColumn == -1) {
                contactNameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            }
            return contactNameColumn > -1 ? cursor.getString(contactNameColumn) : "";
        }

        @Override
        @SuppressLint("InlinedApi")
        protected String getImageUriFromCursor(Cursor cursor) {
            String photoUri = null;
            // Below API 11 this returns null without reading the cursor; the lint suppression
            // above covers the Honeycomb-era thumbnail column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                int photoUriColumn = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
                if (photoUriColumn == -1) {
                    // face_uri is the fallback column, and a null cell in either column also
                    // yields null.
                    photoUriColumn = cursor.getColumnIndex("face_uri");
                }
                if (photoUriColumn > -1 && !cursor.isNull(photoUriColumn)) {
                    photoUri = cursor.getString(photoUriColumn);
                }
            }
            return photoUri;
        }
    }

}
