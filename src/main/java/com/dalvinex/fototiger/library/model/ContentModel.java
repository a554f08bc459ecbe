package com.dalvinex.fototiger.library.model;

import android.content.ContentValues;
import android.net.Uri;

/**
 * A row of the provider's, as FotobounceApplication stores it.
 */
public abstract class ContentModel {
	public abstract Uri getTableUri();

	/** @return the row's key in its URI, null before it is inserted */
	protected abstract String getKey();

	public abstract ContentValues getContentValues();

	public Uri getUri() {
		return Uri.withAppendedPath(getTableUri(), getKey());
	}
}
