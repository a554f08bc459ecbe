/*
 * Creates or reuses an upload record for an image and reports the outcome through the caller's
 * callback. The image's JSON form is serialized and hashed with CRC32. An earlier upload with the
 * same bitmap checksum, JSON checksum and JPEG type that finished successfully is reused, and any
 * other match is deleted. Otherwise a new pending upload carrying the JSON bytes is inserted.
 * Every path that does not report a created upload ends in the failure callback.
 */
package com.dalvinex.fototiger.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.model.Upload;
import com.dalvinex.fototiger.library.ui.BaseImagePageFragment;
import com.dalvinex.fototiger.library.ui.BaseImageUploadFragment;
import com.dalvinex.fototiger.util.ImageUtil;

import java.io.FileNotFoundException;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePageFragment extends BaseImagePageFragment {
    @Override
    protected void createImageUpload(Image theImage, BaseImagePageFragment.RequestUploadCallback theCallback) {
        byte[] jsonData;
        try {
            JSONObject imageObject = ImageUtil.getInstance().imageToJson(theImage.getBitmapChecksum());
            jsonData = imageObject.toString().getBytes();
            CRC32 crc = new CRC32();
            crc.update(jsonData, 0, jsonData.length);
            // The CRC32 value as lowercase hex without leading zeros, so 0x0000ABCD becomes
            // "abcd"; it keys both the lookup and the new upload.
            String checksum = Long.toHexString(crc.getValue());
            String[] selectionArgs = new String[] {theImage.getBitmapChecksum(),checksum,FotobounceContract.Uploads.Type.JPEG.toString()};
            String selection = "bitmap_checksum=? AND checksum=? AND type=?";
            Cursor uploadCursor = FotobounceApplication.getAppContext().getContentResolver().query(FotobounceContract.Uploads.getUri(), FotobounceContract.Uploads.getAllColumns(), selection, selectionArgs, null);
            // Only the first matching row is examined.
            if (uploadCursor.moveToFirst()) {
                // This upload has already happened with this Json data
                Upload existingUpload = Upload.fromCursor(uploadCursor);
                // This early return skips the shared close below, so the cursor is closed here
                // first.
                if (existingUpload.isFinished() && existingUpload.getResult() == FotobounceContract.Uploads.Result.SUCCESS) {
                    uploadCursor.close();
                    // Return the existing upload
                    theCallback.onUploadCreated(existingUpload.getId());
                    return;
                }
                // This upload hasn't finished successfully - delete it
                FotobounceApplication.deleteContent(existingUpload);
            }
            uploadCursor.close();

            // Built from the same type, checksum and bitmap checksum used in the lookup, so a
            // later call with identical JSON finds this record.
            Upload upload = new Upload(FotobounceContract.Uploads.Type.JPEG.toString(), checksum, theImage.getBitmapChecksum());
            upload.markPending();
            upload.setPayload(jsonData);
            Uri uploadUri = FotobounceApplication.insertContent(upload);
            // A null URI from the insert falls through to the failure callback, as do the two
            // caught exceptions.
            if (uploadUri != null) {
                theCallback.onUploadCreated(ContentUris.parseId(uploadUri));
                return;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        theCallback.onUploadCreationFailed();
    }

    @Override
    protected Class<? extends BaseImageUploadFragment> getImageUploadFragmentClass() {
        return ImageUploadFragment.class;
    }
}
