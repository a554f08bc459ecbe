package com.dalvinex.fototiger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.Images;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.ui.ImagePager;
import com.dalvinex.fototiger.util.ImageUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.zip.CRC32;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LibraryTest extends AppTest {
	@Test
	public void startWithEmptyLibrarySaysSo() {
		ImagePager pager = Robolectric.setupActivity(ImagePager.class);
		assertEquals(View.VISIBLE, pager.findViewById(R.id.empty).getVisibility());
		assertEquals(0, ((ViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void sharedPhotoIsStoredOnceWithItsExifAndShownNewestFirst() throws Exception {
		share("tagged.jpg");
		ImagePager pager = share("plain.jpg");
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(View.GONE, pager.findViewById(R.id.empty).getVisibility());
		assertEquals(2, viewPager.getAdapter().getCount());
		assertEquals(0, viewPager.getCurrentItem());
		assertNotNull(((ImageView) page(pager).findViewById(R.id.image)).getDrawable());

		viewPager = (ViewPager) share("tagged.jpg").findViewById(R.id.pager);
		assertEquals(2, viewPager.getAdapter().getCount());
		assertEquals(1, viewPager.getCurrentItem());
		Cursor cursor = query(Images.getUri(), null);
		assertEquals(2, cursor.getCount());
		cursor.close();

		CRC32 crc = new CRC32();
		crc.update(java.nio.file.Files.readAllBytes(new File(getClass().getResource("/tagged.jpg").toURI()).toPath()));
		String checksum = Long.toHexString(crc.getValue());
		assertTrue(new File(FotobounceApplication.getAppContext().getFilesDir(), checksum + ".jpg").exists());
		Image tagged = Image.createFromCursor(query(Images.getUri(), "bitmap_checksum=?", checksum));
		assertEquals("Picnic", tagged.getLabel());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2019-06-01 12:30").getTime(), tagged.getTakenTimestamp());
		assertEquals(48.8584, tagged.getLocation().getLatitude(), 1e-4);
		assertEquals(2.2945, tagged.getLocation().getLongitude(), 1e-4);
		Image plain = Image.createFromCursor(query(Images.getUri(), "bitmap_checksum<>?", checksum));
		assertNull(plain.getLabel());
		assertNull(plain.getLocation());
	}

	@Test
	public void unknownChecksumFindsNoImage() throws Exception {
		share("plain.jpg");
		assertEquals(0, query(Images.getUri().buildUpon().appendPath("0").build(), null).getCount());
		assertEquals(0, ImageUtil.getInstance().imageToJson("0").length());
		assertTrue(ImageUtil.getInstance().getImageSharingParams("0").isEmpty());
	}
}
