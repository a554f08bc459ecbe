/*
 * Shows one stored photo, lets a drag across it mark a face, and starts an upload from a button.
 * The photo row is looked up by the checksum in the arguments; a drag from ACTION_DOWN to
 * ACTION_UP is turned into bitmap pixels by markFace, stored as a faces row and handed to the host
 * pager's face-tagging activity. The subclass creates uploads and reports back through
 * RequestUploadCallback, which opens the upload dialog or shows a failure toast.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvinex.fototiger.R;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.util.BitmapUtility;

/**
 * The page of the photo of the arguments' bitmap checksum: a drag over it marks a face, a button
 * uploads it.
 */
public abstract class BaseImagePageFragment extends Fragment {
	public static final String ARG_BITMAP_CHECKSUM = "bitmap_checksum";

	public interface RequestUploadCallback {
		void onUploadCreated(long uploadId);

		void onUploadCreationFailed();
	}

	private Image mImage;
	private Point mBitmapSize;
	private float mDownX;
	private float mDownY;

	protected abstract void createImageUpload(Image theImage, RequestUploadCallback theCallback);

	protected abstract Class<? extends BaseImageUploadFragment> getImageUploadFragmentClass();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_page, container, false);
		Uri imageUri = FotobounceContract.Images.getUri().buildUpon().appendPath(getArguments().getString(ARG_BITMAP_CHECKSUM)).build();
		Cursor cursor = getActivity().getContentResolver().query(imageUri, FotobounceContract.Images.getAllColumns(), null, null, null);
		// If the checksum has no row, mImage and mBitmapSize stay null and drags are ignored.
		if (cursor.moveToFirst()) {
			mImage = Image.createFromCursor(cursor);
			mBitmapSize = BitmapUtility.getBitmapSize(getActivity(), mImage.getImageUri());
			((ImageView) view.findViewById(R.id.image)).setImageBitmap(BitmapUtility.decodeBitmap(getActivity(), mImage.getImageUri(), 1024));
		}
		cursor.close();
		view.findViewById(R.id.image).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mDownX = event.getX();
					mDownY = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_UP && mBitmapSize != null) {
					markFace(v, event.getX(), event.getY());
				}
				// Returning true for ACTION_DOWN is what makes the view deliver the later
				// ACTION_UP.
				return true;
			}
		});
		view.findViewById(R.id.uploadButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createImageUpload(mImage, new RequestUploadCallback() {
					@Override
					public void onUploadCreated(long uploadId) {
						Bundle args = new Bundle();
						args.putLong(BaseImageUploadFragment.ARG_UPLOAD_ID, uploadId);
						((DialogFragment) Fragment.instantiate(getActivity(), getImageUploadFragmentClass().getName(), args))
								.show(getFragmentManager(), "upload");
					}

					@Override
					public void onUploadCreationFailed() {
						Toast.makeText(getActivity(), R.string.upload_failure, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		return view;
	}

	/** Stores the box dragged to (x, y), in pixels of the photo fitted in the view, and tags it. */
	private void markFace(View view, float x, float y) {
		// Assumes the photo is fitted and centered in the view. For a 1000×800 view and a
		// 2000×1000 bitmap, scale is min(0.5, 0.8) = 0.5, the picture is 1000×500, left is 0 and
		// top is 150; a drag from (100, 200) to (300, 400) maps to left 200, top 100, right 600,
		// bottom 500.
		float scale = Math.min((float) view.getWidth() / mBitmapSize.x, (float) view.getHeight() / mBitmapSize.y);
		float left = (view.getWidth() - mBitmapSize.x * scale) / 2;
		float top = (view.getHeight() - mBitmapSize.y * scale) / 2;
		// min and max order the corners, so a drag in any direction gives a box with left below
		// right and top below bottom.
		Rect box = new Rect(toBitmap(Math.min(mDownX, x), left, scale, mBitmapSize.x), toBitmap(Math.min(mDownY, y), top, scale, mBitmapSize.y),
				toBitmap(Math.max(mDownX, x), left, scale, mBitmapSize.x), toBitmap(Math.max(mDownY, y), top, scale, mBitmapSize.y));
		// A tap or a drag along one axis gives zero width or height and stores nothing.
		if (box.isEmpty()) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("bitmap_checksum", mImage.getBitmapChecksum());
		values.put("tag_top", box.top);
		values.put("tag_right", box.right);
		values.put("tag_bottom", box.bottom);
		values.put("tag_left", box.left);
		Uri face = getActivity().getContentResolver().insert(FotobounceContract.FacesWithoutPeople.getUri(), values);
		// The host activity must be a BaseImagePager, which names the tagging activity; the new
		// face id, parsed from the insert's URI, goes in as EXTRA_FACE_ID.
		Intent intent = new Intent(getActivity(), ((BaseImagePager) getActivity()).getFaceTaggingClass());
		intent.putExtra(BaseFaceTagging.EXTRA_FACE_ID, ContentUris.parseId(face));
		startActivity(intent);
	}

	private static int toBitmap(float viewPosition, float offset, float scale, int size) {
		// Undoes the offset and scale, then clamps to 0..size so a drag past the picture's edge
		// stops at the bitmap border.
		return Math.max(0, Math.min(size, Math.round((viewPosition - offset) / scale)));
	}
}
