/*
 * Recovers a photo taken by a camera app into the file at a temporary path, working off the main
 * thread. doInBackground tries four sources in order and stops at the first that succeeds. The
 * sources are a usable file already at the temp path, the content URI in the camera result intent,
 * the newest media store image whose id is not in the known-id list, and the bitmap in the
 * intent's "data" extra. After a success it writes GPS coordinates into the EXIF data when
 * mHasGpsLocation is true. The listener gets onCopyStart before the work and onCopyFinish with the
 * result after it.
 */
package com.welvitor.atombrowser.camera;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.welvitor.atombrowser.util.Logger;
import com.welvitor.atombrowser.util.StringUtils;
import com.welvitor.atombrowser.util.image.ImageFiles;
import com.welvitor.atombrowser.util.image.ImageUtils;
import com.welvitor.atombrowser.util.image.MediaStoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class CameraImageTask extends AsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = CameraImageTask.class.getSimpleName() + ":";

    /**
     * Result intent from the camera app; may be null, and each reader checks for that before using
     * its data URI or extras.
     */
    private Intent mCameraResultIntent;
    /**
     * Written by doInBackground and read by onPostExecute; stays false if a strategy throws,
     * because the catch does not assign it and the field starts false.
     */
    private boolean mSuccess;
    /**
     * Media store ids, as strings, for images that existed before the capture; any recent image
     * whose id is not listed is taken to be the new photo.
     */
    private List<String> mKnownMediaIds;
    private String mTempPath;
    /**
     * Latitude and longitude are written to EXIF only when mHasGpsLocation is true.
     */
    private double mLatitude;
    private double mLongitude;
    private boolean mHasGpsLocation;
    private Context mContext;
    private CopyListener mListener;

    /**
     * Both callbacks run on the UI thread, through onPreExecute and onPostExecute.
     */
    public interface CopyListener {
        void onCopyStart();

        void onCopyFinish(boolean success);
    }

    public CameraImageTask(Context context, Intent cameraResultIntent, String tempPath, List<String> knownMediaIds,
                           CopyListener copyListener) {
        mCameraResultIntent = cameraResultIntent;
        mTempPath = tempPath;
        mContext = context;
        mKnownMediaIds = knownMediaIds;
        mListener = copyListener;
    }

    /**
     * Writes the stored latitude and longitude into the EXIF of the temp file; does nothing unless
     * mHasGpsLocation is true.
     */
    private void addGpsToImage() {
        if (mHasGpsLocation) {
            Logger.infoWithDetail(LOG_TAG, "add gps lat lng to image");

            String imagePath = mTempPath.replace("file://", "");
            ImageUtils.saveLocationToExif(imagePath, mLatitude, mLongitude);
        }
    }

    /**
     * Copies the bytes behind the intent's data URI into the temp file, then deletes the camera's
     * own file. Returns false when there is no URI, when the provider gives no descriptor, or when
     * an IOException occurs. The input stream is closed in finally on every path.
     */
    private boolean copyFromCameraUri() {
        boolean exists = mCameraResultIntent != null && mCameraResultIntent.getData() != null;
        if (!exists) {
            Logger.infoWithDetail(LOG_TAG, "file not exists in camera result URI, URI not exists");
            return false;
        }

        FileInputStream fileInputStream = null;
        try {
            Uri cameraDataUri = mCameraResultIntent.getData();
            AssetFileDescriptor fileDescriptor = mContext.getContentResolver().openAssetFileDescriptor(cameraDataUri, "r");
            if (fileDescriptor != null) {
                fileInputStream = fileDescriptor.createInputStream();
                org.apache.commons.io.FileUtils.copyInputStreamToFile(fileInputStream, new File(mTempPath.replace("file://", "")));

                Logger.infoWithDetail(LOG_TAG, "file exists in camera result URI, and copied over to the temp location successfully");
                // Deletion comes only after the copy has returned, so a copy that throws leaves
                // the camera's file in place.
                deleteCameraImage(cameraDataUri);

                return true;
            } else {
                Logger.infoWithDetail(LOG_TAG, "file not exists in camera result URI, open asset failed");
                return false;
            }
        } catch (IOException e) {
            Logger.warn(e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    Logger.warn(e);
                }
            }
        }

        return false;
    }

    /**
     * Saves the bitmap in the "data" extra as a JPEG at the temp path; returns false when the
     * intent, its extras or that entry is missing.
     */
    private boolean saveExtraBitmap() {
        boolean exists = mCameraResultIntent != null
                && mCameraResultIntent.getExtras() != null
                && mCameraResultIntent.getExtras().get("data") != null;
        if (!exists) {
            Logger.infoWithDetail(LOG_TAG, "file not exists in camera result extra, extra data not exists");
            return false;
        }

        // A non-Bitmap value here throws ClassCastException, which doInBackground catches, so
        // mSuccess stays false.
        Bitmap bitmap = (Bitmap) mCameraResultIntent.getExtras().get("data");
        if (bitmap == null) {
            Logger.infoWithDetail(LOG_TAG, "bitmap is null in camera result extra, failed");
            return false;
        }

        ImageFiles.saveBitmap(bitmap, mTempPath.replace("file://", ""), Bitmap.CompressFormat.JPEG);
        Logger.infoWithDetail(LOG_TAG, "camera result extra bitmap saved successfully");

        return true;
    }

    /**
     * Copies the first recent media store image whose id is not in mKnownMediaIds to the temp path
     * and deletes it from the media store. Only that first unknown image is tried, because the
     * loop breaks after it whether or not the copy worked. Returns false for a null or empty
     * cursor, when every row is a known id, or when the copy throws.
     */
    private boolean copyNewMediaStoreImage() {
        try {
            // Blocks the background thread for two seconds before querying; an interruption is
            // only logged and the query still runs.
            Thread.sleep(2000);
        } catch (Exception e) {
            Logger.warn(e);
        }

        Cursor cursor = MediaStoreUtils.queryRecentImages(mContext.getContentResolver());
        if (cursor != null && cursor.moveToFirst()) {
            boolean success = false;

            do {
                // Columns are read by enum ordinal, so the ImageProjection.Column order must match
                // the projection order of the query.
                long id = cursor.getLong(MediaStoreUtils.ImageProjection.Column.ID.ordinal());
                String path = cursor.getString(MediaStoreUtils.ImageProjection.Column.DATA.ordinal());

                // Ids are compared as strings; for example, id 42 matches the entry "42".
                boolean isNewImage = !mKnownMediaIds.contains(String.valueOf(id));
                if (isNewImage) {
                    Logger.infoWithDetail(LOG_TAG, "new image found in media store, id: " + id + ", path: " + path);

                    File destFile = new File(mTempPath.replace("file://", ""));
                    try {
                        org.apache.commons.io.FileUtils.copyFile(new File(path), destFile);
                        success = true;

                        Logger.infoWithDetail(LOG_TAG, "media store image copy success, image will be deleted in media store");

                        // This runs only after a successful copy, and success is already true, so
                        // the method returns true even if the delete throws.
                        MediaStoreUtils.deleteImage(mContext, mContext.getContentResolver(), id, path);
                    } catch (Exception e) {
                        Logger.warn(e);
                    }

                    break;
                }

            } while (cursor.moveToNext());

            cursor.close();

            if (!success) {
                Logger.infoWithDetail(LOG_TAG, "media store image copy failed");
            }

            return success;

        } else {
            if (cursor != null) {
                cursor.close();
            }

            Logger.infoWithDetail(LOG_TAG, "file not exist in media store");

            return false;
        }
    }

    /**
     * True when a usable image already sits at the temp path: the file exists and is non-empty, or
     * Picasso can still decode it into a 20 by 20 bitmap. A missing file gives false with no
     * decode attempt.
     */
    private boolean isTempFileAvailable() {
        boolean fileAvailable = false;

        String tempPath = mTempPath.replace("file://", "");
        File tempFile = new File(tempPath);
        if (tempFile.exists()) {
            fileAvailable = org.apache.commons.io.FileUtils.sizeOf(tempFile) > 0;
        }

        // if file size not available > 0, check again by decoding it as an image
        if (!fileAvailable && tempFile.exists()) {
            try {
                RequestCreator imageRequest = Picasso.with(mContext).load(tempFile);
                imageRequest.resize(20, 20);
                // get() decodes synchronously, which works on this background thread; the bitmap
                // is recycled at once because only its existence matters.
                Bitmap bitmap = imageRequest.get();
                if (bitmap != null) {
                    bitmap.recycle();
                    fileAvailable = true;
                }

            } catch (Exception e) {
                Logger.warn(e);
            }
        }

        Logger.infoWithDetail(LOG_TAG, "check file available in temp path: " + tempPath + ", available? " + fileAvailable);

        return fileAvailable;
    }

    /**
     * Resolves the URI to a file path, deletes that file and asks for a media scan of the path so
     * the media store drops it; an empty path skips all of this.
     */
    private void deleteCameraImage(Uri imageUri) {
        // copy success, delete camera image and refresh media
        String cameraImagePath = resolveUriPath(imageUri);
        if (!TextUtils.isEmpty(cameraImagePath)) {
            boolean successDeleteCameraImage = new File(cameraImagePath).delete();
            if (successDeleteCameraImage) {
                Logger.infoWithDetail(LOG_TAG, "delete Image From Camera Data Uri success");
                MediaStoreUtils.scanFiles(mContext, new String[]{cameraImagePath}, null);
            } else {
                Logger.infoWithDetail(LOG_TAG, "delete Image From Camera Data Uri failed");
            }
        }
    }

    /**
     * Returns the file path behind a content URI from its "_data" column (empty when the provider
     * has no such column), or uri.getPath() when no row exists; never returns null, and returns
     * empty for a null URI.
     */
    private String resolveUriPath(Uri uri) {
        if (uri == null) {
            return "";
        }

        Cursor cursor = mContext.getContentResolver().query(uri,
                null, null, null, null);
        String realPath;

        if (cursor == null) {
            realPath = uri.getPath();
        } else {
            if (cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex("_data");
                realPath = idx >= 0 ? cursor.getString(idx) : null;

            } else {
                realPath = uri.getPath();
            }

            cursor.close();
        }

        return StringUtils.nullToEmpty(realPath);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // try 4 times
            mSuccess = isTempFileAvailable()
                    || copyFromCameraUri()
                    || copyNewMediaStoreImage()
                    || saveExtraBitmap();
        } catch (Exception e) {
            Logger.warn(e);
        }

        // GPS data goes only into a recovered image, after the file is in place.
        if (mSuccess) {
            addGpsToImage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (mListener != null) {
            mListener.onCopyFinish(mSuccess);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mListener != null) {
            mListener.onCopyStart();
        }
    }
}
