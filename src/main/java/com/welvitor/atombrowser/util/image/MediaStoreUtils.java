/*
 * Queries and deletes images in the external media store. ImageProjection fixes the column order,
 * so readers index cursor columns by Column ordinal. queryImages returns the newest images by date
 * added, passing the limit in a form that depends on the SDK level. getImageIds turns those rows
 * into decimal id strings, and deleteImage removes a row by id and then rescans its file path.
 */
package com.welvitor.atombrowser.util.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.welvitor.atombrowser.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreUtils {

    public static class ImageProjection {
        /**
         * This order must match the Column enum, because its ordinals index the cursor columns;
         * changing either one alone makes readers pick up the wrong fields.
         */
        private static final String[] projection = new String[]{"_id", "_data", "datetaken", "date_added"};

        // Column indices matching the order of the projection.
        public enum Column {
            ID,
            DATA,
            DATE_TAKEN,
            DATE_ADDED
        }

        public static String[] getProjection() {
            return projection;
        }
    }

    public static void deleteImage(Context context, ContentResolver contentResolver, long id, String filePath) {
        // Both deletes target the same row, once through the item URI and once through a selection
        // on the collection URI.
        contentResolver.delete(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id), null, null);
        contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id = ?", new String[]{String.valueOf(id)});
        try {
            // Rescanning the path updates the scanner's index for the deleted file; a null
            // filePath makes the File constructor throw NullPointerException, which is logged.
            scanFiles(context, new String[]{new File(filePath).getPath()}, null);
        } catch (NullPointerException e) {
            Logger.warn(e);
        }
    }

    public static Cursor queryRecentImages(ContentResolver contentResolver) {
        // This uses the same count of 10 as getRecentImageIds, so the id snapshot and the later
        // query cover the same number of newest images.
        return queryImages(contentResolver, 10);
    }

    public static Cursor queryImages(ContentResolver contentResolver, int numImages) {
        // From Android 11 the media provider rejects a limit in the sort order; it takes one as a
        // query argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bundle queryArgs = new Bundle();
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "date_added DESC");
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, numImages);
            return contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    ImageProjection.getProjection(), queryArgs, null);
        }
        return contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageProjection.getProjection(), null, null,
                "date_added DESC limit " + numImages);
    }

    public static List<String> getRecentImageIds(ContentResolver contentResolver) {
        return getImageIds(contentResolver, 10);
    }

    public static List<String> getImageIds(ContentResolver contentResolver, int numImages) {
        Cursor cursor = queryImages(contentResolver, numImages);
        // A null cursor returns an empty list, the same as a query with no rows.
        if (cursor == null) {
            return new ArrayList<>();
        }
        List<String> ids = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                ids.add(String.valueOf(cursor.getLong(ImageProjection.Column.ID.ordinal())));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ids;
    }

    public static void scanFiles(Context context, String[] paths, MediaScannerConnection.OnScanCompletedListener callback) {
        try {
            // If scanning throws, the callback still receives a completion with an empty path and
            // a null URI.
            MediaScannerConnection.scanFile(context, paths, null, callback);
        } catch (Exception e) {
            Logger.warn(e);
            if (callback != null) {
                callback.onScanCompleted("", null);
            }
        }
    }
}
