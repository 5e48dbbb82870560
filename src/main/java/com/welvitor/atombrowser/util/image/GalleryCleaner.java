/*
 * Deletes images that a camera capture has just added to the device gallery. The caller passes the
 * ids of recent images recorded before the capture, along with the capture time in milliseconds.
 * removeCapturedImages then reads the newest rows through MediaStoreUtils. It removes each row
 * whose id is new, whose path is under the DCIM directory and does not mention a screenshot, and
 * whose added and taken times both fall within ten seconds of the capture.
 */
package com.welvitor.atombrowser.util.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.welvitor.atombrowser.util.Logger;

import java.util.List;

public class GalleryCleaner {

    // Removes recent camera images that appeared in the gallery around captureTime and were not present before.
    public static void removeCapturedImages(Context context, List<String> recentIdsBeforeCapture, long captureTime) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = MediaStoreUtils.queryRecentImages(contentResolver);
        // A null cursor or an empty result ends the method with nothing deleted, closing the
        // cursor if one was returned.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        int deleteCount = 0;
        do {
            try {
                long id = cursor.getLong(MediaStoreUtils.ImageProjection.Column.ID.ordinal());
                String filePath = cursor.getString(MediaStoreUtils.ImageProjection.Column.DATA.ordinal());
                long dateTaken = cursor.getLong(MediaStoreUtils.ImageProjection.Column.DATE_TAKEN.ordinal());
                // date_added is stored in seconds, while datetaken and captureTime are in
                // milliseconds, so it is scaled up first; for example, 5 becomes 5000.
                long dateAdded = cursor.getLong(MediaStoreUtils.ImageProjection.Column.DATE_ADDED.ordinal()) * 1000;
                // The ids are compared as decimal strings because that is the form getImageIds
                // produces.
                if (!recentIdsBeforeCapture.contains(String.valueOf(id))
                        && isCapturedImage(captureTime, filePath, dateTaken, dateAdded)) {
                    Logger.info("image captured found in gallery, remove it, file: " + filePath
                            + ", image id: " + id + ", date taken: " + dateTaken);
                    MediaStoreUtils.deleteImage(context, contentResolver, id, filePath);
                    deleteCount++;
                }
            } catch (Exception e) {
                Logger.warn(e);
            }
        } while (cursor.moveToNext());
        cursor.close();
        Logger.info("image deleteCount: " + deleteCount);
    }

    private static String getCameraDirPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath();
    }

    private static boolean isCapturedImage(long captureTime, String filePath, long dateTaken, long dateAdded) {
        // Example: with captureTime 50000, a dateAdded of 55000 and a dateTaken of 41000 differ by
        // 5000 and 9000, so the row matches; a gap of exactly 10000 fails because the check is
        // strict.
        return isInCameraDir(filePath) && !isScreenshot(filePath) && isWithinRange(dateAdded, captureTime, 10000L)
                && isWithinRange(dateTaken, captureTime, 10000L);
    }

    private static boolean isInCameraDir(String filePath) {
        // This is a substring test, so the DCIM path may appear anywhere in filePath.
        return filePath.contains(getCameraDirPath());
    }

    private static boolean isScreenshot(String filePath) {
        // The check ignores case, so both "Screenshot" and "SCREENSHOT" exclude the file.
        return filePath.toLowerCase().contains("screenshot");
    }

    private static boolean isWithinRange(long value, long target, long range) {
        return Math.abs(value - target) < range;
    }
}
