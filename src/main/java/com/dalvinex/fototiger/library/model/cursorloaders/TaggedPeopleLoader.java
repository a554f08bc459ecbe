/*
 * Loads one row per tagged contact from the provider, ordered either by how many faces are tagged
 * with them or by name.
 */
package com.dalvinex.fototiger.library.model.cursorloaders;

import android.support.v4.content.CursorLoader;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;

/** The people tagged in the app's photos, with a photo of each. */
public class TaggedPeopleLoader extends CursorLoader {
	public TaggedPeopleLoader(boolean mostTaggedFirst) {
		// COUNT works in the sort because the provider groups these rows by contact.
		super(FotobounceApplication.getAppContext(), FotobounceContract.ContactsWithTagCounts.getUri(),
				new String[] {"_id", "contact_id", "contact_name", "face_uri"}, null, null,
				mostTaggedFirst ? "COUNT(face_id) DESC" : "contact_name");
	}
}
