/*
 * Builds share-intent extras and a JSON description for one stored image, found by its checksum.
 * Both public methods read a single row from the app's image provider and then the faces tagged
 * with a contact for that checksum. The sharing path goes on to map those face contact ids through
 * the platform contacts provider to email addresses. The JSON path may reverse-geocode a missing
 * address and write it back. The class has no instance fields, so the methods can be called in any
 * order.
 */
package com.dalvinex.fototiger.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dalvinex.fototiger.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Face;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.util.BitmapUtility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUtil {

	private static ImageUtil sInstance;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static ImageUtil getInstance() {
		if (sInstance == null) {
			sInstance = new ImageUtil();
		}
		return sInstance;
	}
	
	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private ImageUtil() {
		
	}
	
	/**
	 * Get image data used for sharing an image to another device/service
	 * @param checksum The image checksum
	 * @return A Bundle with parameters for sharing
	 */
	public Bundle getImageSharingParams(String checksum) {
		Bundle params = new Bundle();
		ContentResolver contentResolver = FotobounceApplication.getAppContext().getContentResolver();
		// Get image
		Cursor cursor = contentResolver.query(
				FotobounceContract.Images.getUri().buildUpon().appendPath(checksum).build(), 
				FotobounceContract.Images.getAllColumns(), null, null, null);
		// Stays null when no row matches the checksum, and in that case the returned Bundle is
		// empty.
		Image image = null;
		// Attach the image stream
		if (cursor.moveToFirst()) {
			image = Image.createFromCursor(cursor);
			params.putParcelable(Intent.EXTRA_STREAM, image.getImageUri());
		}
		cursor.close();
		if (image != null) {
			ArrayList<String> emailAddresses = null;
			// Get contact IDs and names
			cursor = contentResolver.query(
					FotobounceContract.FacesWithoutPeople.getUri(),
					FotobounceContract.FacesWithoutPeople.getAllColumns(),
					"contact_id IS NOT NULL AND faces.bitmap_checksum = ?", 
					new String[]{checksum}, 
					null);
			// Sets collapse duplicates, so a contact tagged on several faces in the same photo
			// contributes one id and one name.
			HashSet<String> rawContactIds = new HashSet<String>();
			HashSet<String> contactNames = new HashSet<String>();
			if (cursor.moveToFirst()) {
				int contactIdIndex = cursor.getColumnIndex("contact_id");
				int contactNameIndex = cursor.getColumnIndex("contact_name");
				// If the provider has no contact_id column, the loop never runs and the subject
				// falls back to the default string.
				while (contactIdIndex > -1 && !cursor.isAfterLast()) {
					rawContactIds.add(String.valueOf(cursor.getLong(contactIdIndex)));
					contactNames.add(cursor.getString(contactNameIndex));
					cursor.moveToNext();
				}
			}
			cursor.close();
			Context context = FotobounceApplication.getAppContext();
			// The subject is chosen in order: the image label, then the tagged names, then the
			// default text.
			if (!TextUtils.isEmpty(image.getLabel())) {
				params.putString(Intent.EXTRA_SUBJECT, image.getLabel());
			} else if (contactNames.size()>0) {
				// Create text with names
				List<String> names = new ArrayList<String>(contactNames);
				// The order comes from HashSet iteration and is not stable. For example, four
				// names leave three in the list: "A, B, C and D". Five names leave four, which is
				// more than the limit, so the result is "A, B, C and others" and the removed last
				// name is dropped.
				String lastName = names.remove(names.size()-1);
				String nameString = null;
				int limit = 3;
				if (names.size()>limit) {
					nameString = TextUtils.join(", ", names.subList(0, limit))+" "+context.getString(R.string.and_others);
				} else if (!names.isEmpty()) {
					nameString = TextUtils.join(", ", names)+" "+context.getString(R.string.and)+" "+lastName;
				} else {
					nameString = lastName;
				}
				params.putString(Intent.EXTRA_SUBJECT, context.getString(R.string.photo_of_x, nameString));
			} else {
				params.putString(Intent.EXTRA_SUBJECT, context.getString(R.string.default_subject));
			}
			// The face contact ids are matched against RawContacts._ID and then mapped to
			// aggregate contact ids, because email rows are looked up by Data.CONTACT_ID.
			if (!rawContactIds.isEmpty()) {
				// Builds one placeholder per id. For example, three ids produce "_id IN (?,?,?)",
				// with the ids passed as arguments rather than concatenated.
				String[] replacements = new String[rawContactIds.size()];
				Arrays.fill(replacements, "?");
				cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, 
						new String[]{ContactsContract.RawContacts.CONTACT_ID}, 
						ContactsContract.RawContacts._ID+" IN ("+TextUtils.join(",", Arrays.asList(replacements))+")", 
						rawContactIds.toArray(new String[]{}), null);
				if (cursor.moveToFirst()) {
					// Collect contact IDs
					HashSet<String> contactIds = new HashSet<String>();
					while (!cursor.isAfterLast()) {
						contactIds.add(String.valueOf(cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID))));
						cursor.moveToNext();
					}
					// The cursor is closed on both branches before it is reused for the email
					// query.
					cursor.close();
					// Get emails
					replacements = new String[contactIds.size()];
					Arrays.fill(replacements, "?");
					// The mime type must be the last selection argument
					List<String> selectionArgs = new ArrayList<String>(contactIds);
					selectionArgs.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
					cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, 
							new String[]{ContactsContract.CommonDataKinds.Email.DATA}, 
							ContactsContract.Data.CONTACT_ID+" IN ("+TextUtils.join(",", Arrays.asList(replacements))+") AND "+ContactsContract.Data.MIMETYPE+"=?", 
							selectionArgs.toArray(new String[]{}),
							null);
					if (cursor.moveToFirst()) {
						emailAddresses = new ArrayList<String>();
						while (!cursor.isAfterLast()) {
							emailAddresses.add(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
							cursor.moveToNext();
						}
					}
					cursor.close();
				} else {
					cursor.close();
				}
			}
			// EXTRA_EMAIL is added only when at least one address was found.
			if (emailAddresses != null && !emailAddresses.isEmpty()) {
				params.putStringArray(Intent.EXTRA_EMAIL, emailAddresses.toArray(new String[]{}));
			}
		}
		return params;
	}
	
	/**
	 * Returns JSON object with image data
	 * @param checksum The checksum of the image
	 * @return A JSONObject representing the image data
	 * @throws JSONException A JSON exception
	 * @throws FileNotFoundException A file not found exception 
	 */
	public JSONObject imageToJson(String checksum) throws JSONException, FileNotFoundException {
		// Fetch image
		JSONObject imageJson = new JSONObject();
		Context context = FotobounceApplication.getAppContext();
		Cursor cursor = context.getContentResolver().query(
				FotobounceContract.Images.getUri().buildUpon().appendPath(checksum).build(), 
				FotobounceContract.Images.getAllColumns(), null, null, null);
		Image image = null;
		// If no row matches the checksum, the method returns an empty JSONObject.
		if (cursor.moveToFirst()) {
			image = Image.createFromCursor(cursor);
		}
		cursor.close();
		if (image != null) {
			// If the address is not set for the image, look it up and store it
			String locationName = null;
			// Geocoding runs only when a location exists but no address is stored. Saving the
			// result through updateContent lets later calls skip the lookup.
			if (image.getAddress()==null && image.getLocation() != null) {
				Geocoder geocoder = new Geocoder(FotobounceApplication.getAppContext(), Locale.getDefault());
				try {
					// Asks for at most one result, and only the first one is used.
					List<Address> addresses = geocoder.getFromLocation(image.getLocation().getLatitude(), image.getLocation().getLongitude(), 1);
					if (!addresses.isEmpty() && addresses.get(0) != null) {
						image.setAddress(addresses.get(0));
						FotobounceApplication.updateContent(image);
					}
				} catch (IOException e) {
					// A geocoder I/O failure is only logged. The JSON is still built, but without
					// a location name.
					e.printStackTrace();
				}
			}
			// The name is "Locality, Country", or just whichever part is present, or null when
			// both are missing.
			if (image.getAddress() != null) {
				List<String> locationNameComponents = new ArrayList<String>();
				if (image.getAddress().getLocality() != null) {
					locationNameComponents.add(image.getAddress().getLocality());
				}
				if (image.getAddress().getCountryName() != null) {
					locationNameComponents.add(image.getAddress().getCountryName());
				}
				if (!locationNameComponents.isEmpty()) {
					locationName = TextUtils.join(", ", locationNameComponents);
				}
			}
			// Image location
			if (image.getLocation() != null) {
				JSONObject locationJson = new JSONObject();
				// putOpt leaves out "name" when locationName is null.
				locationJson.putOpt("name", locationName);
				locationJson.put("latitude", image.getLocation().getLatitude());
				locationJson.put("longitude", image.getLocation().getLongitude());
				// Accuracy is written only when the Location reports one, so the key may be
				// absent.
				if (image.getLocation().hasAccuracy()) {
					locationJson.put("accuracy", image.getLocation().getAccuracy());
				}
				imageJson.put("location", locationJson);
			}
			// Image size
			Point size = BitmapUtility.getBitmapSize(FotobounceApplication.getAppContext(), image.getImageUri());
			// Width and height are left out when the bitmap size cannot be read.
			if (size != null) {
				imageJson.put("width", size.x);
				imageJson.put("height", size.y);
			}
			// Image data
			imageJson.put("date_taken", image.getTakenTimestamp());
			// putOpt leaves out "label" when the image has no label.
			imageJson.putOpt("label", image.getLabel());
			// Faces
			JSONArray facesJson = new JSONArray();
			cursor = context.getContentResolver().query(
					FotobounceContract.FacesWithoutPeople.getUri(),
					FotobounceContract.FacesWithoutPeople.getAllColumns(), 
					"faces.contact_id IS NOT NULL AND faces.bitmap_checksum=?",
					new String[]{checksum},
					null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					Face face = Face.fromCursor(cursor);
					JSONObject faceJson = new JSONObject();
					// face_id is included only for positive ids.
					if (face.getId() > 0) {
						faceJson.put("face_id", face.getId());
					}
					faceJson.put("bitmap_checksum", checksum);
					Rect tagRect = face.getRect();
					if (tagRect != null) {
						faceJson.put("tag_top", tagRect.top);
						faceJson.put("tag_right", tagRect.right);
						faceJson.put("tag_bottom", tagRect.bottom);
						faceJson.put("tag_left", tagRect.left);
					}
					faceJson.put("contact_name", face.getContactName());
					faceJson.put("contact_id", face.getContactId());
					facesJson.put(faceJson);
					cursor.moveToNext();
				}
			}
			cursor.close();
			// facesJson is never null, so "faces" is always present, as an empty array when no
			// tagged faces exist.
			imageJson.putOpt("faces", facesJson);
		}
		return imageJson;
	}
}
