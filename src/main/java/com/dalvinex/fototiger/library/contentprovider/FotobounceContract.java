package com.dalvinex.fototiger.library.contentprovider;

import android.net.Uri;

/**
 * The provider's URIs; it sets the authority when it is created.
 */
public final class FotobounceContract {
	/**
	 * Set by the provider's onCreate; the getUri methods read it on each call, so they give the
	 * real authority only after the provider exists.
	 */
	static String sAuthority;

	private static Uri uri(String path) {
		return Uri.parse("content://" + sAuthority + "/" + path);
	}

	public static final class Images {
		public static Uri getUri() {
			return uri("images");
		}

		public static String[] getAllColumns() {
			return new String[] {"_id", "bitmap_checksum", "image_uri", "label", "date_taken", "latitude", "longitude", "accuracy", "locality", "country_name"};
		}
	}

	public static final class FacesWithoutPeople {
		public static Uri getUri() {
			return uri("faces");
		}

		public static String[] getAllColumns() {
			return new String[] {"face_id", "bitmap_checksum", "tag_top", "tag_right", "tag_bottom", "tag_left", "contact_id", "contact_name"};
		}
	}

	public static final class Uploads {
		public enum Type { JPEG }

		/**
		 * Stored as the constant's name in the uploads table's result column and read back with
		 * valueOf.
		 */
		public enum Result { SUCCESS, FAILURE }

		public static Uri getUri() {
			return uri("uploads");
		}

		public static String[] getAllColumns() {
			return new String[] {"_id", "type", "checksum", "bitmap_checksum", "finished", "result", "payload"};
		}
	}

	/** Query only: one row per tagged contact, faces grouped by faces.contact_id. */
	public static final class ContactsWithTagCounts {
		public static Uri getUri() {
			return uri("contacts_with_tag_counts");
		}
	}

	/** Insert only: a raw contact of the app's account. */
	public static final class Contacts {
		public static Uri getUri() {
			return uri("contacts");
		}
	}

	public static final class DataKinds {
		public static final class People {
			public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.dalvinex.fototiger.people";
		}
	}
}
