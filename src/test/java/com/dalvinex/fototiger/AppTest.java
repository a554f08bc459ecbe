package com.dalvinex.fototiger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.*;
import com.dalvinex.fototiger.ui.ImagePager;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import host.Start;

/** Starts the host for each test, with helpers that act as a user and read the app's data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void startHost() throws Exception {
		Start.startHost();
	}

	public static ImagePager share(String photo) throws Exception {
		Uri stream = Uri.fromFile(new File(AppTest.class.getResource("/" + photo).toURI()));
		Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, stream);
		ImagePager pager = Robolectric.buildActivity(ImagePager.class, intent).setup().get();
		idle();
		return pager;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	public static Uri insert(Uri uri, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		return FotobounceApplication.getAppContext().getContentResolver().insert(uri, values);
	}

	/** @return the bitmap checksum of the first photo added */
	public static String checksum() {
		return query(Images.getUri(), null).getString(1);
	}

	/** @return the raw contact id of a new contact of the app's account */
	public static long contact(String name) {
		return ContentUris.parseId(insert(Contacts.getUri(), StructuredName.DISPLAY_NAME, name));
	}

	/** Marks a face on the first photo added and tags it with the contact. */
	public static void tag(long contactId, String name) {
		insert(FacesWithoutPeople.getUri(), "bitmap_checksum", checksum(), "contact_id", contactId, "contact_name", name,
				"tag_left", 40, "tag_top", 30, "tag_right", 120, "tag_bottom", 90);
	}

	public static Cursor query(Uri uri, String selection, String... selectionArgs) {
		Cursor cursor = FotobounceApplication.getAppContext().getContentResolver().query(uri, null, selection, selectionArgs, null);
		cursor.moveToFirst();
		return cursor;
	}
}
