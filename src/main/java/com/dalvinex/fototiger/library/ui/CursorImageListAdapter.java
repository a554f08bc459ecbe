/*
 * Binds each cursor row to a view with a text and a thumbnail, with subclasses choosing the text
 * and image URI columns and the bitmap shown instead of a missing image. The constructor passes no
 * cursor, so no rows appear until a cursor is swapped in.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvinex.fototiger.R;
import com.dalvinex.fototiger.library.util.BitmapUtility;

/**
 * Rows of a small image and a text, both taken from the cursor.
 */
public abstract class CursorImageListAdapter extends CursorAdapter {
	public CursorImageListAdapter(Context context) {
		super(context, null, 0);
	}

	protected abstract Bitmap getPlaceholderBitmap();

	protected abstract String getTextFromCursor(Cursor cursor);

	protected abstract String getImageUriFromCursor(Cursor cursor);

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.image_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.text)).setText(getTextFromCursor(cursor));
		String imageUri = getImageUriFromCursor(cursor);
		// Decoding happens on the binding thread. For a 320x240 image, the factor is 320 / 96 = 3.
		// A null URI or an unreadable image gives null, and the placeholder is shown instead.
		Bitmap bitmap = imageUri == null ? null : BitmapUtility.decodeBitmap(context, Uri.parse(imageUri), 96);
		((ImageView) view.findViewById(R.id.image)).setImageBitmap(bitmap != null ? bitmap : getPlaceholderBitmap());
	}
}
