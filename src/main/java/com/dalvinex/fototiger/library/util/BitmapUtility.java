/*
 * Reads images through the content resolver in two passes: the first decodes only the bounds to
 * learn the size, the second decodes the pixels with a whole-number sample factor taken from that
 * size.
 */
package com.dalvinex.fototiger.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtility {
	/** @return null when the bitmap cannot be read */
	public static Point getBitmapSize(Context context, Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(context, uri, options);
		// BitmapFactory leaves the width at zero or below when nothing could be read, which turns
		// into null here.
		return options.outWidth > 0 ? new Point(options.outWidth, options.outHeight) : null;
	}

	/** @return the bitmap scaled down by a whole factor to about maxSize, null when unreadable */
	public static Bitmap decodeBitmap(Context context, Uri uri, int maxSize) {
		Point size = getBitmapSize(context, uri);
		if (size == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Integer division of the longer side by maxSize: 320 / 96 gives 3, the decoder may round
		// that down to the power of two 2, and an image smaller than maxSize gives 0, raised to 1.
		options.inSampleSize = Math.max(1, Math.max(size.x, size.y) / maxSize);
		return decode(context, uri, options);
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
