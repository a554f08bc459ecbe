/*
 * Tests the library screen, storing of shared photos, upload, view, share and the share subject,
 * each on a fresh host, with a Geocoder shadow that answers Paris, France for any coordinates.
 * upload clicks the upload button and waits until the dialog's upload is finished. pickApp clicks
 * share and waits for a new alert dialog. subject reads the sharing parameters of the first stored
 * photo.
 */
package com.dalvinex.fototiger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.*;
import android.location.*;
import android.provider.ContactsContract.CommonDataKinds.*;
import android.provider.ContactsContract.Data;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.*;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.ui.*;
import com.dalvinex.fototiger.util.ImageUtil;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.CRC32;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlertDialog;

import host.SharingServer;
import host.Start;

/** Jobs 1, 2, 7, 8, 9 and the provider's part in them. */
@Config(shadows = PhotosTest.ParisGeocoder.class)
public class PhotosTest extends AppTest {
	/** A Geocoder that finds Paris. */
	@Implements(Geocoder.class)
	public static class ParisGeocoder {
		/**
		 * Replaces the lookup for all coordinates, ignores maxResults and always gives one
		 * address.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setLocality("Paris");
			address.setCountryName("France");
			return Collections.singletonList(address);
		}
	}

	/**
	 * Set by each test before upload or pickApp, which click buttons on it.
	 */
	private ImagePager mPager;

	@Test
	public void startWithEmptyLibrarySaysSo() {
		// Nothing is shared, so the library is empty: the empty view shows and the pager has no
		// pages.
		ImagePager pager = Robolectric.setupActivity(ImagePager.class);
		assertEquals(View.VISIBLE, pager.findViewById(R.id.empty).getVisibility());
		assertEquals(0, ((ViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void sharedPhotoIsStoredOnceWithItsExifAndShownNewestFirst() throws Exception {
		share("tagged.jpg");
		ImagePager pager = share("plain.jpg");
		ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(2, viewPager.getAdapter().getCount());
		// Page 0 holds plain.jpg, the newest.
		assertEquals(0, viewPager.getCurrentItem());
		assertNotNull(((ImageView) pager.findViewById(R.id.image)).getDrawable());

		viewPager = (ViewPager) share("tagged.jpg").findViewById(R.id.pager);
		assertEquals(2, viewPager.getAdapter().getCount());
		// Sharing tagged.jpg again adds no page and opens its existing page, the second newest at
		// index 1, and the table still has two rows.
		assertEquals(1, viewPager.getCurrentItem());
		assertEquals(2, query(Images.getUri(), null).getCount());

		CRC32 crc = new CRC32();
		crc.update(java.nio.file.Files.readAllBytes(new File(getClass().getResource("/tagged.jpg").toURI()).toPath()));
		// The file is stored under the CRC32 of its bytes, in lowercase hex without leading zeros,
		// plus .jpg.
		String checksum = Long.toHexString(crc.getValue());
		assertTrue(new File(FotobounceApplication.getAppContext().getFilesDir(), checksum + ".jpg").exists());
		Image tagged = Image.createFromCursor(query(Images.getUri(), "bitmap_checksum=?", checksum));
		assertEquals("Picnic", tagged.getLabel());
		// The expected time is parsed in the JVM's default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2019-06-01 12:30").getTime(), tagged.getTakenTimestamp());
		assertEquals(48.8584, tagged.getLocation().getLatitude(), 1e-4);
		// plain.jpg has no position, so it gets no location.
		assertNull(Image.createFromCursor(query(Images.getUri(), "bitmap_checksum<>?", checksum)).getLocation());
	}

	@Test
	public void unknownChecksumFindsNoImage() throws Exception {
		// A checksum with no photo gives an empty cursor, an empty JSON result and empty sharing
		// parameters.
		assertEquals(0, query(Images.getUri().buildUpon().appendPath("0").build(), null).getCount());
		assertEquals(0, ImageUtil.getInstance().imageToJson("0").length());
		assertTrue(ImageUtil.getInstance().getImageSharingParams("0").isEmpty());
	}

	@Test
	public void uploadSendsPhotoAndReusesSuccessfulUpload() throws Exception {
		mPager = share("tagged.jpg");
		ImageUploadFragment dialog = upload();
		assertEquals(Uploads.Result.SUCCESS, dialog.getUpload().getResult());
		assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.shareButton).getVisibility());
		// After the upload, column 8 of the photo row holds the locality from the shadow Geocoder.
		assertEquals("Paris", query(Images.getUri(), null).getString(8));
		// Uploading the same photo again reuses the successful upload, which keeps its id.
		assertEquals(dialog.getUpload().getId(), upload().getUpload().getId());
	}

	@Test
	public void failedUploadIsReplaced() throws Exception {
		mPager = share("plain.jpg");
		SharingServer.stop();
		ImageUploadFragment dialog = upload();
		// The host is restarted before the assertions, so the retry below can reach the server.
		Start.startHost();
		assertEquals(Uploads.Result.FAILURE, dialog.getUpload().getResult());
		assertEquals(View.GONE, dialog.getView().findViewById(R.id.viewButton).getVisibility());
		assertEquals(mPager.getString(R.string.upload_failure), ((TextView) dialog.getView().findViewById(R.id.status)).getText());
		ImageUploadFragment retry = upload();
		assertEquals(Uploads.Result.SUCCESS, retry.getUpload().getResult());
		// Still one upload row, so the failed upload was replaced rather than joined by a second
		// one.
		assertEquals(1, query(Uploads.getUri(), null).getCount());
	}

	@Test
	public void viewOpensPostThatServerAnswersWithPhotoJson() throws Exception {
		mPager = share("tagged.jpg");
		// Contact id 1 is tagged without creating a contact; only the face row matters here.
		tag(1, "Ann");
		upload().getView().findViewById(R.id.viewButton).performClick();
		Intent view = shadowOf(mPager).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The link is fetched as is, and the server answers with the photo's JSON: locality and
		// country joined, the 320 px width, the label and the face from tag.
		JSONObject json = new JSONObject(new String(new URL(view.getDataString()).openStream().readAllBytes()));
		assertEquals("Paris, France", json.getJSONObject("location").getString("name"));
		assertEquals(320, json.getInt("width"));
		assertEquals("Picnic", json.getString("label"));
		assertEquals(40, json.getJSONArray("faces").getJSONObject(0).getInt("tag_left"));
	}

	@Test
	public void shareSendsPostLinkWithSubjectAndEmailsToRememberedApp() throws Exception {
		mPager = share("tagged.jpg");
		// Both apps answer text/plain ACTION_SEND, in this order, so com.chat is position 1 in the
		// picker.
		for (String app : new String[] {"com.mail", "com.chat"}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.name = app + ".Send";
			info.activityInfo.packageName = app;
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = app;
			shadowOf(mPager.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
		long ann = contact("Ann");
		tag(ann, "Ann");
		// An email row on Ann's raw contact, so the share carries the address of the person
		// tagged.
		insert(Data.CONTENT_URI, Data.RAW_CONTACT_ID, ann, Data.MIMETYPE, Email.CONTENT_ITEM_TYPE, Email.DATA, "ann@example.com");
		ImageUploadFragment dialog = upload();
		AlertDialog picker = pickApp(dialog);
		((Spinner) shadowOf(picker).getView()).setSelection(1);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent sent = shadowOf(mPager).getNextStartedActivity();
		assertEquals("com.chat", sent.getComponent().getPackageName());
		// The link ends with the photo's bitmap checksum, then the upload checksum.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(dialog.getUpload().getBitmapChecksum() + "/" + dialog.getUpload().getChecksum()));
		assertEquals("Picnic", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("ann@example.com", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Opening the picker again preselects position 1, the app chosen last.
		assertEquals(1, ((Spinner) shadowOf(pickApp(dialog)).getView()).getSelectedItemPosition());
	}

	@Test
	public void shareWithoutTextAppsSaysItCannot() throws Exception {
		mPager = share("plain.jpg");
		// No app is registered for text, so the picker only shows a message.
		assertEquals(mPager.getString(R.string.unable_to_share), shadowOf(pickApp(upload())).getMessage());
	}

	@Test
	public void subjectIsLabelElseTaggedNamesElseDefault() throws Exception {
		mPager = share("plain.jpg");
		// plain.jpg has no label, so with no tags the default subject is used.
		assertEquals("A photo from Fototiger", subject());
		tag(2, "Ann");
		assertEquals("Photo of Ann", subject());
		tag(3, "Ben");
		assertTrue(subject().matches("Photo of (Ann and Ben|Ben and Ann)"));
		tag(4, "Cat");
		tag(5, "Dan");
		tag(6, "Eve");
		// With five names, three are listed, then "and others"; each name has three letters, hence
		// \w{3}.
		assertTrue(subject().matches("Photo of \\w{3}, \\w{3}, \\w{3} and others"));
	}

	/**
	 * checksum() reads the first photo row, which here is the only photo.
	 */
	private static String subject() {
		return ImageUtil.getInstance().getImageSharingParams(checksum()).getString(Intent.EXTRA_SUBJECT);
	}

	private ImageUploadFragment upload() throws Exception {
		mPager.findViewById(R.id.uploadButton).performClick();
		idle();
		ImageUploadFragment dialog = (ImageUploadFragment) mPager.getSupportFragmentManager().findFragmentByTag("upload");
		waitUntil(() -> dialog.getUpload().isFinished());
		return dialog;
	}

	private static AlertDialog pickApp(ImageUploadFragment dialog) throws Exception {
		// Cleared so that only a dialog opened by this click can end the wait; an earlier dialog
		// would end it at once.
		ShadowAlertDialog.reset();
		dialog.getView().findViewById(R.id.shareButton).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
