/*
 * Holds one row of the uploads table: what to send, identified by type and checksums, its payload
 * bytes, and whether and how sending ended. fromCursor and getContentValues convert to and from
 * the row, markPending and markFinished move between states, and the row key is the integer _id.
 */
package com.dalvinex.fototiger.library.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.Uploads.Result;

/**
 * A payload to send to the sharing server, and how sending it ended.
 */
public class Upload extends ContentModel {
	/**
	 * Stays -1 until fromCursor reads the row's _id; getKey and so getUri use this value.
	 */
	private long mId = -1;
	private final String mType;
	private final String mChecksum;
	private final String mBitmapChecksum;
	private boolean mFinished;
	private Result mResult;
	private byte[] mPayload;

	public Upload(String type, String checksum, String bitmapChecksum) {
		mType = type;
		mChecksum = checksum;
		mBitmapChecksum = bitmapChecksum;
	}

	public static Upload fromCursor(Cursor cursor) {
		Upload upload = new Upload(cursor.getString(cursor.getColumnIndexOrThrow("type")),
				cursor.getString(cursor.getColumnIndexOrThrow("checksum")),
				cursor.getString(cursor.getColumnIndexOrThrow("bitmap_checksum")));
		upload.mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		// finished is stored from a boolean as 1 or 0, so any nonzero value reads as true.
		upload.mFinished = cursor.getInt(cursor.getColumnIndexOrThrow("finished")) != 0;
		String result = cursor.getString(cursor.getColumnIndexOrThrow("result"));
		// A NULL result means not finished or reset by markPending; any other value must be a
		// Result constant's name, since valueOf throws on anything else.
		upload.mResult = result == null ? null : Result.valueOf(result);
		upload.mPayload = cursor.getBlob(cursor.getColumnIndexOrThrow("payload"));
		return upload;
	}

	public long getId() {
		return mId;
	}

	public String getChecksum() {
		return mChecksum;
	}

	public String getBitmapChecksum() {
		return mBitmapChecksum;
	}

	public byte[] getPayload() {
		return mPayload;
	}

	public void setPayload(byte[] payload) {
		mPayload = payload;
	}

	/**
	 * Clears the result together with the flag so the row no longer carries the earlier outcome.
	 */
	public void markPending() {
		mFinished = false;
		mResult = null;
	}

	public void markFinished(Result result) {
		mFinished = true;
		mResult = result;
	}

	public boolean isFinished() {
		return mFinished;
	}

	public Result getResult() {
		return mResult;
	}

	@Override
	public Uri getTableUri() {
		return FotobounceContract.Uploads.getUri();
	}

	@Override
	protected String getKey() {
		return String.valueOf(mId);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("type", mType);
		values.put("checksum", mChecksum);
		values.put("bitmap_checksum", mBitmapChecksum);
		values.put("finished", mFinished);
		values.put("result", mResult == null ? null : mResult.name());
		values.put("payload", mPayload);
		return values;
	}
}
