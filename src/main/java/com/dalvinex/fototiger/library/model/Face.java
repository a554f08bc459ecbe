/*
 * Reads one faces row into a value object: its id, the marked box as a Rect when one is stored,
 * and the tagged contact's id and name.
 */
package com.dalvinex.fototiger.library.model;

import android.database.Cursor;
import android.graphics.Rect;

/**
 * A box marked on a photo, and the contact tagged in it.
 */
public class Face {
	private long mId;
	private Rect mRect;
	private long mContactId;
	private String mContactName;

	public static Face fromCursor(Cursor cursor) {
		Face face = new Face();
		face.mId = cursor.getLong(cursor.getColumnIndexOrThrow("face_id"));
		int top = cursor.getColumnIndexOrThrow("tag_top");
		// Only tag_top is tested: a row with it null gets no Rect, and the columns are reordered
		// into Rect's left, top, right, bottom.
		if (!cursor.isNull(top)) {
			face.mRect = new Rect(cursor.getInt(cursor.getColumnIndexOrThrow("tag_left")), cursor.getInt(top),
					cursor.getInt(cursor.getColumnIndexOrThrow("tag_right")), cursor.getInt(cursor.getColumnIndexOrThrow("tag_bottom")));
		}
		face.mContactId = cursor.getLong(cursor.getColumnIndexOrThrow("contact_id"));
		face.mContactName = cursor.getString(cursor.getColumnIndexOrThrow("contact_name"));
		return face;
	}

	public long getId() {
		return mId;
	}

	public Rect getRect() {
		return mRect;
	}

	public String getContactName() {
		return mContactName;
	}

	public long getContactId() {
		return mContactId;
	}
}
