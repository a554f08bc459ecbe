package com.dalvinex.fototiger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.ui.ImagePager;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

	/** @return the view of the page that the pager shows */
	public static View page(ImagePager pager) {
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) viewPager.getAdapter();
		return ((android.support.v4.app.Fragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem())).getView();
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

	/** @param columnsAndValues column names, each followed by its value */
	public static Uri insert(Uri uri, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		return FotobounceApplication.getAppContext().getContentResolver().insert(uri, values);
	}

	public static Cursor query(Uri uri, String selection, String... selectionArgs) {
		Cursor cursor = FotobounceApplication.getAppContext().getContentResolver().query(uri, null, selection, selectionArgs, null);
		cursor.moveToFirst();
		return cursor;
	}
}
