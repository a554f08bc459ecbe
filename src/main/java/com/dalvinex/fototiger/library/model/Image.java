/*
 * Maps a row of the images table to and from an object and imports a shared photo into it.
 * importImage reads the photo's bytes once, names a copy in the app's files directory by their
 * CRC32, reads EXIF from that copy and inserts the row through FotobounceApplication;
 * createFromCursor and getContentValues convert between row and fields, rebuilding Location and
 * Address only when their columns hold data. The checksum is both the file name and the row key
 * used in getUri.
 */
package com.dalvinex.fototiger.library.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.CRC32;

public class Image extends ContentModel {
	private String mBitmapChecksum;
	private Uri mImageUri;
	private String mLabel;
	private long mTakenTimestamp;
	private Location mLocation;
	private Address mAddress;

	public static Image createFromCursor(Cursor cursor) {
		Image image = new Image();
		image.mBitmapChecksum = cursor.getString(cursor.getColumnIndexOrThrow("bitmap_checksum"));
		image.mImageUri = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("image_uri")));
		image.mLabel = cursor.getString(cursor.getColumnIndexOrThrow("label"));
		image.mTakenTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("date_taken"));
		int latitude = cursor.getColumnIndexOrThrow("latitude");
		// Latitude decides whether a Location exists; longitude is then read unconditionally and
		// accuracy only when stored.
		if (!cursor.isNull(latitude)) {
			image.mLocation = new Location("image");
			image.mLocation.setLatitude(cursor.getDouble(latitude));
			image.mLocation.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
			int accuracy = cursor.getColumnIndexOrThrow("accuracy");
			if (!cursor.isNull(accuracy)) {
				image.mLocation.setAccuracy(cursor.getFloat(accuracy));
			}
		}
		String locality = cursor.getString(cursor.getColumnIndexOrThrow("locality"));
		String countryName = cursor.getString(cursor.getColumnIndexOrThrow("country_name"));
		// An Address is built when either part is present, so one of its fields may be null.
		if (locality != null || countryName != null) {
			image.mAddress = new Address(Locale.getDefault());
			image.mAddress.setLocality(locality);
			image.mAddress.setCountryName(countryName);
		}
		return image;
	}

	/**
	 * Copies a photo into the app's files, named by its checksum, and stores it with its EXIF
	 * date, place and description; a photo already stored keeps its row.
	 * @return the bitmap checksum
	 */
	public static String importImage(Context context, Uri source) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(source);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Buffers the whole photo so the same bytes can be both checksummed and written out.
		for (int count; (count = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, count);
		}
		in.close();
		CRC32 crc = new CRC32();
		crc.update(bytes.toByteArray());
		Image image = new Image();
		// Long.toHexString drops leading zeros, so a CRC of 0x00ab12cd names the file ab12cd.jpg.
		image.mBitmapChecksum = Long.toHexString(crc.getValue());
		File file = new File(context.getFilesDir(), image.mBitmapChecksum + ".jpg");
		// The same content gives the same name, so reimporting a photo rewrites its file in place.
		FileOutputStream out = new FileOutputStream(file);
		bytes.writeTo(out);
		out.close();
		image.mImageUri = Uri.fromFile(file);

		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		image.mLabel = exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
		// Import time is the fallback when the EXIF date is missing or cannot be parsed; the EXIF
		// value is read in the device's default time zone.
		image.mTakenTimestamp = System.currentTimeMillis();
		String dateTaken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
		if (dateTaken != null) {
			try {
				image.mTakenTimestamp = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(dateTaken).getTime();
			} catch (ParseException e) {
				// Keeps the time of the import
			}
		}
		float[] latLong = new float[2];
		if (exif.getLatLong(latLong)) {
			image.mLocation = new Location("exif");
			image.mLocation.setLatitude(latLong[0]);
			image.mLocation.setLongitude(latLong[1]);
		}
		// A photo whose checksum is already stored fails the UNIQUE insert and the result is
		// ignored, so its existing checksum is still returned.
		FotobounceApplication.insertContent(image);
		return image.mBitmapChecksum;
	}

	public String getBitmapChecksum() {
		return mBitmapChecksum;
	}

	public Uri getImageUri() {
		return mImageUri;
	}

	public String getLabel() {
		return mLabel;
	}

	public long getTakenTimestamp() {
		return mTakenTimestamp;
	}

	public Location getLocation() {
		return mLocation;
	}

	public Address getAddress() {
		return mAddress;
	}

	public void setAddress(Address address) {
		mAddress = address;
	}

	@Override
	public Uri getTableUri() {
		return FotobounceContract.Images.getUri();
	}

	@Override
	protected String getKey() {
		return mBitmapChecksum;
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("bitmap_checksum", mBitmapChecksum);
		values.put("image_uri", mImageUri.toString());
		values.put("label", mLabel);
		values.put("date_taken", mTakenTimestamp);
		if (mLocation != null) {
			values.put("latitude", mLocation.getLatitude());
			values.put("longitude", mLocation.getLongitude());
			// Accuracy is stored as NULL when the Location has none, matching the isNull test in
			// createFromCursor.
			values.put("accuracy", mLocation.hasAccuracy() ? mLocation.getAccuracy() : null);
		}
		if (mAddress != null) {
			values.put("locality", mAddress.getLocality());
			values.put("country_name", mAddress.getCountryName());
		}
		return values;
	}
}
