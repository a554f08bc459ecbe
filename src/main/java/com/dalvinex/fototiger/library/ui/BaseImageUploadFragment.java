/*
 * Loads the upload row whose id is in the arguments, shows its status in a dialog and, while it is
 * not finished, PUTs its payload to the subclass's URL on a background thread. onActivityCreated
 * queries the provider and hands the row, or null, to setUpload, which picks the status text and
 * passes the upload to the subclass through onSetUpload. The background task marks the result on
 * the same object, passes it to FotobounceApplication.updateContent, and calls setUpload again on
 * the main thread. onCreateView must run first, because setUpload writes to the status view it
 * finds.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvinex.fototiger.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.Uploads;
import com.dalvinex.fototiger.library.model.Upload;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the arguments' upload, and sends it to the sharing server when it is pending.
 */
public abstract class BaseImageUploadFragment extends DialogFragment {
	public static final String ARG_UPLOAD_ID = "upload_id";
	/**
	 * Null until onActivityCreated has run, and stays null when no row has the given id.
	 */
	private Upload mUpload;
	private TextView mStatus;

	protected abstract void onSetUpload(Upload upload);

	protected abstract String getPostUrl();

	public Upload getUpload() {
		return mUpload;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_upload, container, false);
		mStatus = (TextView) view.findViewById(R.id.status);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().setTitle(R.string.upload);
		Cursor cursor = getActivity().getContentResolver().query(ContentUris.withAppendedId(Uploads.getUri(), getArguments().getLong(ARG_UPLOAD_ID)),
				Uploads.getAllColumns(), null, null, null);
		// An id with no row gives null, which shows as failure and sends nothing; a finished
		// upload is shown as it is and not sent again.
		mUpload = cursor.moveToFirst() ? Upload.fromCursor(cursor) : null;
		cursor.close();
		setUpload(mUpload);
		if (mUpload != null && !mUpload.isFinished()) {
			// Read on the main thread before the task starts, so the subclass's method is not
			// called from the background thread.
			final String postUrl = getPostUrl();
			new AsyncTask<Upload, Void, Upload>() {
				@Override
				protected Upload doInBackground(Upload... uploads) {
					// A 2xx answer marks SUCCESS; any other code, or an IOException inside send,
					// marks FAILURE.
					uploads[0].markFinished(send(postUrl, uploads[0].getPayload()) ? Uploads.Result.SUCCESS : Uploads.Result.FAILURE);
					FotobounceApplication.updateContent(uploads[0]);
					return uploads[0];
				}

				@Override
				protected void onPostExecute(Upload upload) {
					setUpload(upload);
				}
			}.execute(mUpload);
		}
	}

	private void setUpload(Upload upload) {
		// Failure is the default, so a null upload or a finished one whose result is not SUCCESS
		// both show the failure text.
		int status = R.string.upload_failure;
		if (upload != null && !upload.isFinished()) {
			status = R.string.upload_pending;
		} else if (upload != null && upload.getResult() == Uploads.Result.SUCCESS) {
			status = R.string.upload_success;
		}
		mStatus.setText(status);
		onSetUpload(upload);
	}

	/** @return whether the server took the payload with a 2xx answer to a PUT */
	private static boolean send(String url, byte[] payload) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(payload);
			out.close();
			int code = connection.getResponseCode();
			connection.disconnect();
			// Integer division keeps the hundreds digit: 204 / 100 = 2 counts as success, 301 /
			// 100 = 3 does not.
			return code / 100 == 2;
		} catch (IOException e) {
			return false;
		}
	}
}
