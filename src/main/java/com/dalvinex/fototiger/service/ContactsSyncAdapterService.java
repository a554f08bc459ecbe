/*
 * Runs a contacts sync that mirrors the app's per-contact face-tag counts into the system contacts
 * database. The system binds the service, which creates one sync adapter on first use and keeps it
 * in a static field for every later bind. On each sync the adapter first finds or creates its
 * contact group. It then queues a delete of all earlier rows of its two data kinds, and for each
 * contact queues a group membership row and a custom data row carrying the count. The whole list
 * is applied as one batch to the contacts provider.
 */
package com.dalvinex.fototiger.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.RawContacts;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.FotobounceAccount;

import java.util.ArrayList;

public class ContactsSyncAdapterService extends Service {
	/**
	 * Created on the first bind and reused for the life of the process, so every bind returns the
	 * same adapter binder.
	 */
	private static ContactsSyncAdapter sSyncAdapter = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return getSyncAdapter().getSyncAdapterBinder();
	}

	private ContactsSyncAdapter getSyncAdapter() {
		if (sSyncAdapter == null) {
			sSyncAdapter = new ContactsSyncAdapter(this);
		}
		return sSyncAdapter;
	}

	private static class ContactsSyncAdapter extends
			AbstractThreadedSyncAdapter {

		public ContactsSyncAdapter(Context context) {
			// The true argument is the auto-initialize flag of the AbstractThreadedSyncAdapter
			// constructor.
			super(context, true);
		}

        /**
         * Find the Fotobounce contact group with the given name. If it doesn't exist create it.
         * Groups with the same name that are marked as deleted are removed.
         * @param theName The group name
         * @return _id
         */
        private long getFotobounceContactGroupId(String theName) {
            // First try to find the group ID. There may be several groups with the same name.
            Cursor c = getContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.DELETED}, ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " + ContactsContract.Groups.ACCOUNT_NAME + "=? AND " + ContactsContract.Groups.TITLE + "=?", new String[]{FotobounceAccount.get().type, FotobounceAccount.get().name, theName}, null);
            // -1 marks that no live group was found; if several non-deleted groups share the name,
            // the last one the cursor returns is kept.
            long groupId = -1;
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    long id = c.getLong(c.getColumnIndex(ContactsContract.Groups._ID));
                    int deleted = c.getInt(c.getColumnIndex(ContactsContract.Groups.DELETED));
                    // Groups flagged as deleted are removed through the sync-adapter URI, so the
                    // provider drops the row instead of only marking it.
                    if (deleted > 0) {
                        // Delete this group
                        Uri uri = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
                        getContext().getContentResolver().delete(uri, ContactsContract.Groups._ID + "=?", new String[]{String.valueOf(id)});
                    } else {
                        groupId = id;
                    }
                    c.moveToNext();
                }
            }
            c.close();

            if (groupId == -1) {
                // If there isn't one create it
                ContentValues groupValues = new ContentValues();
                groupValues.put(ContactsContract.Groups.TITLE, theName);
                groupValues.put(ContactsContract.Groups.ACCOUNT_TYPE, FotobounceAccount.get().type);
                groupValues.put(ContactsContract.Groups.ACCOUNT_NAME, FotobounceAccount.get().name);
                Uri uri = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
                uri = getContext().getContentResolver().insert(uri, groupValues);
                // The new row's id is the last path segment of the returned URI, so a URI ending
                // in /42 gives 42.
                groupId = ContentUris.parseId(uri);
            }
            return groupId;
        }

		@Override
		public void onPerformSync(Account account, Bundle extras,
				String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			// Column 0 is the contact id and column 1 the face count; the loop reads them by
			// index, so this projection order must be kept.
			Cursor contactCursor = getContext().getContentResolver().query(
					FotobounceContract.ContactsWithTagCounts.getUri(),
					new String[] { 
                            "faces.contact_id",
							"COUNT(faces.face_id)"
                    },
					null,
					null,
                    null);
	        // Also with no rows, so that the delete clears earlier syncs' rows.
	        contactCursor.moveToFirst();
            ArrayList<ContentProviderOperation> batchOperationList = new ArrayList<ContentProviderOperation>();

	        // The account parameters and the sync-adapter flag scope every insert and delete in
	        // the batch to this account's data rows.
	        Uri dataUri = ContactsContract.Data.CONTENT_URI.buildUpon()
	        		.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
	        		.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
	        		.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	        // Clears every custom people row and group membership row for the account. Contacts
	        // that lost all their tags are therefore left with no rows. It is the first operation
	        // in the list, so the fresh inserts that follow are applied after it.
	        ContentProviderOperation.Builder builder =
	        		ContentProviderOperation.newDelete(dataUri).withSelection(ContactsContract.Data.MIMETYPE+"=? OR "+ContactsContract.Data.MIMETYPE+"=?",
                            new String[]{FotobounceContract.DataKinds.People.CONTENT_ITEM_TYPE, GroupMembership.CONTENT_ITEM_TYPE});
            batchOperationList.add(builder.build());

            // Looked up once per sync, before the loop, so every membership row points at the same
            // group.
            long groupId = getFotobounceContactGroupId(FotobounceAccount.getContactGroupName());

            while (!contactCursor.isAfterLast()) {
                int faceCount = contactCursor.getInt(1);
                long contactId = contactCursor.getLong(0);

                // The contact id from the cursor is written as the raw contact id of both data
                // rows queued for this contact.
                builder = ContentProviderOperation.newInsert(dataUri)
                        .withValue(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
                        .withValue(GroupMembership.RAW_CONTACT_ID, contactId)
                        .withValue(GroupMembership.GROUP_ROW_ID, groupId);
                batchOperationList.add(builder.build());

                // The custom row stores the face count in DATA1 and two fixed display strings in
                // DATA2 and DATA3.
                builder = ContentProviderOperation.newInsert(dataUri)
                        .withValue(ContactsContract.Data.MIMETYPE, FotobounceContract.DataKinds.People.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, contactId)
                        .withValue(ContactsContract.Data.DATA1, faceCount)
                        .withValue(ContactsContract.Data.DATA2, "Fotobounce")
                        .withValue(ContactsContract.Data.DATA3, "View tagged photos");
                // Lets the provider yield the database to other transactions at this operation
                // while a long batch runs.
                builder.withYieldAllowed(true);
                batchOperationList.add(builder.build());


                contactCursor.moveToNext();
	        }
        	// The whole batch is applied at once.
        	try {
        		// A RemoteException is counted in the sync stats as an I/O error, while an
        		// OperationApplicationException flags a database error; both are caught, so the
        		// method always goes on to close the cursor.
        		getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, batchOperationList);
        	} catch (RemoteException e) {
        		syncResult.stats.numIoExceptions++;
        		e.printStackTrace();
        	} catch (OperationApplicationException e) {
        		syncResult.databaseError = true;
        		e.printStackTrace();
        	}	
	        contactCursor.close();

        }

	}
}
