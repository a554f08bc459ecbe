/*
 * Tests face marking, contact picking, contact sync and the account, each on a host started by
 * AppTest. openTagging shares a photo, inserts a face with no contact, starts FaceTagging for it,
 * types the filter and waits for the list. pick then clicks a row, and face reads the row back.
 * sync binds the sync adapter service as the system would and blocks until it reports the end,
 * starting over when it answers that a sync is still running.
 */
package com.dalvinex.fototiger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.*;
import android.provider.ContactsContract.CommonDataKinds.*;
import android.view.*;
import android.widget.*;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.DataKinds;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.FacesWithoutPeople;
import com.dalvinex.fototiger.library.model.*;
import com.dalvinex.fototiger.library.ui.BaseFaceTagging;
import com.dalvinex.fototiger.service.*;
import com.dalvinex.fototiger.ui.*;

import java.util.concurrent.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Jobs 3, 4, 5, 6. */
public class PeopleTest extends AppTest {
	/**
	 * Set by openTagging and read by pick and the assertions, so openTagging must run first in a
	 * test that uses them.
	 */
	private FaceTagging mTagging;
	private ListView mList;

	@Test
	public void dragOverPhotoMarksFaceAndOpensTagging() throws Exception {
		ImagePager pager = share("tagged.jpg");
		View image = pager.findViewById(R.id.image);
		// The photo is taken as 320x240 and fitted into the view by the smaller ratio, then
		// centred. A 640x400 view gives scale min(2, 1.667) = 1.667, left (640 - 533.3) / 2 =
		// 53.3, and top 0.
		float scale = Math.min(image.getWidth() / 320f, image.getHeight() / 240f);
		float left = (image.getWidth() - 320 * scale) / 2;
		float top = (image.getHeight() - 240 * scale) / 2;
		long time = SystemClock.uptimeMillis();
		// The drag runs from photo point (120, 90) up to (40, 30), so the face is expected to be
		// stored as left 40, top 30, right 120, bottom 90 even when dragged backwards.
		image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, left + 120 * scale, top + 90 * scale, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, left + 40 * scale, top + 30 * scale, 0));
		Intent tagging = shadowOf(pager).getNextStartedActivity();
		assertEquals(FaceTagging.class.getName(), tagging.getComponent().getClassName());
		assertEquals(new Rect(40, 30, 120, 90), face(tagging.getLongExtra(BaseFaceTagging.EXTRA_FACE_ID, 0)).getRect());
	}

	@Test
	public void pickedContactIsJoinedToRawContactOfAppAccount() throws Exception {
		otherContact("Alice Smith");
		// The lowercase filter is expected to find Alice Smith, giving two rows with her first;
		// the Bob test shows the row that creates a contact when nothing matches.
		long faceId = openTagging("ali", 2);
		pick(0);
		Face face = face(faceId);
		assertEquals("Alice Smith", face.getContactName());
		Cursor raw = query(RawContacts.CONTENT_URI, RawContacts._ID + "=?", "" + face.getContactId());
		// Concatenation checks both columns at once: contact_id 1, Alice's, since hers was the
		// first raw contact and gets its own id as contact id, and the app's account type. So
		// picking joins a raw contact of the app's account to the other account's contact.
		assertEquals("1" + FotobounceAccount.ACCOUNT_TYPE, raw.getLong(1) + raw.getString(2));
		assertEquals(1, ShadowContentResolver.getStatus(FotobounceAccount.get(), ContactsContract.AUTHORITY).syncRequests);
		assertTrue(mTagging.isFinishing());

		// Zed is tagged on two more faces, faceId + 1 and faceId + 2; openTagging then adds faceId
		// + 3, and with an empty filter Zed is expected in the first of two rows.
		long zed = contact("Zed");
		tag(zed, "Zed");
		tag(zed, "Zed");
		openTagging("", 2);
		pick(0);
		assertEquals(zed, face(faceId + 3).getContactId());
	}

	@Test
	public void newContactRowCreatesContactWithTypedName() throws Exception {
		long faceId = openTagging("Bob", 1);
		pick(0);
		Face face = face(faceId);
		assertEquals("Bob", face.getContactName());
		// Column 3 of the data view is data1, which holds the display name in a name row.
		assertEquals("Bob", query(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=?", "" + face.getContactId()).getString(3));
	}

	@Test
	public void pickThatResolvesNoContactLeavesFaceUntouched() throws Exception {
		Uri name = otherContact("Carol");
		long faceId = openTagging("Car", 2);
		// The name row disappears after the list is built, so the picked row no longer resolves to
		// a contact; the face must stay untagged and the screen open.
		mTagging.getContentResolver().delete(name, null, null);
		pick(0);
		assertEquals(null, face(faceId).getContactName());
		assertFalse(mTagging.isFinishing());
	}

	/** @return the name row of a new contact of another account, whose contact id is its raw contact id */
	private static Uri otherContact(String name) {
		// Only the account type is set, and the account name stays null; the stub provider makes
		// the new raw contact its own contact.
		long raw = ContentUris.parseId(insert(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_TYPE, "com.example"));
		return insert(Data.CONTENT_URI, Data.RAW_CONTACT_ID, raw, Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
	}

	/** Opens tagging of a new face, types the filter and waits for the rows. */
	private long openTagging(String filter, int rows) throws Exception {
		share("tagged.jpg");
		// The face row carries only the photo checksum, so it starts with no contact and no
		// rectangle.
		long faceId = ContentUris.parseId(insert(FacesWithoutPeople.getUri(), "bitmap_checksum", checksum()));
		mTagging = Robolectric.buildActivity(FaceTagging.class, new Intent().putExtra(BaseFaceTagging.EXTRA_FACE_ID, faceId)).setup().get();
		idle();
		((EditText) mTagging.findViewById(R.id.filter)).setText(filter);
		mList = (ListView) mTagging.findViewById(R.id.list);
		// The rows arrive asynchronously; waitUntil polls up to 200 times, 25 ms apart, about 5 s,
		// then fails the test.
		waitUntil(() -> mList.getCount() == rows);
		return faceId;
	}

	private void pick(int position) {
		// A fresh row view is built with a null convertView to stand as the clicked view, with the
		// adapter's id for that position.
		mList.performItemClick(mList.getAdapter().getView(position, null, mList), position, mList.getItemIdAtPosition(position));
	}

	private static Face face(long faceId) {
		return Face.fromCursor(query(ContentUris.withAppendedId(FacesWithoutPeople.getUri(), faceId), null));
	}

	@Test
	public void syncWritesGroupMembershipAndFaceCountOfEachTaggedContact() throws Exception {
		share("tagged.jpg");
		// Ann has two faces and Ben one; the group row is inserted as deleted under the app's
		// group name and account, to check that sync revives it rather than adding a second group.
		long ann = contact("Ann");
		tag(ann, "Ann");
		tag(ann, "Ann");
		tag(contact("Ben"), "Ben");
		insert(Groups.CONTENT_URI, Groups.TITLE, FotobounceAccount.getContactGroupName(), Groups.DELETED, 1,
				Groups.ACCOUNT_TYPE, FotobounceAccount.ACCOUNT_TYPE, Groups.ACCOUNT_NAME, FotobounceAccount.get().name);
		sync();
		// The second run checks that syncing again adds no duplicate groups, memberships or count
		// rows.
		sync();
		Cursor groups = query(Groups.CONTENT_URI, null);
		assertEquals(1, groups.getCount());
		assertEquals(0, groups.getInt(groups.getColumnIndex(Groups.DELETED)));
		Cursor members = query(Data.CONTENT_URI, Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?",
				GroupMembership.CONTENT_ITEM_TYPE, groups.getString(groups.getColumnIndex(Groups._ID)));
		assertEquals(2, members.getCount());
		Cursor counts = query(Data.CONTENT_URI, Data.MIMETYPE + "=?", DataKinds.People.CONTENT_ITEM_TYPE);
		assertEquals(2, counts.getCount());
		// One count row per tagged contact, the first being Ann's, with data1 holding her 2 faces.
		assertEquals(ann + ":2", counts.getString(counts.getColumnIndex(Data.RAW_CONTACT_ID)) + ":" + counts.getString(counts.getColumnIndex(Data.DATA1)));
		// A null selection deletes every face, after which sync must remove all count rows.
		RuntimeEnvironment.getApplication().getContentResolver().delete(FacesWithoutPeople.getUri(), null, null);
		sync();
		assertEquals(0, query(Data.CONTENT_URI, Data.MIMETYPE + "=?", DataKinds.People.CONTENT_ITEM_TYPE).getCount());
	}

	private static void sync() throws Exception {
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(ContactsSyncAdapterService.class).onBind(new Intent()));
		final BlockingQueue<SyncResult> finished = new LinkedBlockingQueue<SyncResult>();
		// The adapter expects startSync from the system, so the binder is made to report the
		// system uid as caller.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			@Override
			public void sendHeartbeat() {
			}

			@Override
			public void onFinished(SyncResult result) {
				// The result may come from the adapter's own thread, so it reaches the test thread
				// through the blocking queue; a sync not done within 10 s makes poll give null and
				// the test fail.
				finished.add(result);
			}
		}, ContactsContract.AUTHORITY, FotobounceAccount.get(), new Bundle());
		// The adapter turns a sync away while the last one's thread is still ending.
		if (finished.poll(10, TimeUnit.SECONDS).syncAlreadyInProgress) {
			sync();
		}
	}

	@Test
	public void accountExistsAndBoundAuthenticatorAddsIt() throws Exception {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// The account already exists before the authenticator is bound, so it is removed first to
		// let addAccount create it.
		assertEquals(1, accounts.getAccountsByType(FotobounceAccount.ACCOUNT_TYPE).length);
		accounts.removeAccountExplicitly(FotobounceAccount.get());
		// The authenticator's binder checks that the caller holds this permission before it
		// handles addAccount.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.setupService(AuthenticationService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		final Bundle[] result = new Bundle[1];
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle bundle) {
				result[0] = bundle;
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int code, String message) {
			}
		}, FotobounceAccount.ACCOUNT_TYPE, null, null, new Bundle());
		// A non-null bundle from addAccount is passed straight to onResult inside the call, so
		// result[0] is set by this point.
		assertEquals(FotobounceAccount.ACCOUNT_TYPE, result[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
		assertEquals(1, accounts.getAccountsByType(FotobounceAccount.ACCOUNT_TYPE).length);
	}
}
