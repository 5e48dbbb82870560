/*
 * Decodes, scales, rotates and reads image data, and writes GPS coordinates into EXIF.
 * decodeScaledBitmap first reads only the bounds, subsamples the decode using
 * calculateInSampleSize, then scales the result to fit. rotateBitmapByExif takes degrees from the
 * media store's orientation column for content URIs, or from the file's EXIF tag through
 * getExifRotation and orientationToDegrees. saveLocationToExif writes absolute coordinates
 * formatted by toExifRationals, plus hemisphere reference tags.
 */
package com.welvitor.atombrowser.util.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.welvitor.atombrowser.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageUtils {

    /**
     * Returns the whole-number subsampling factor for the requested size; a requested size of 0
     * leaves that dimension out of the calculation.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        // The factor stays 1 when the image already fits within both limits.
        if (height > reqHeight || width > reqWidth) {
            if (reqHeight == 0) {
                inSampleSize = (int) Math.floor((float) width / reqWidth);
            } else if (reqWidth == 0) {
                inSampleSize = (int) Math.floor((float) height / reqHeight);
            } else {
                // The larger of the floored ratios wins. Example: 4000x3000 with a request of
                // 1000x1000 gives max(3, 4) = 4, so the decode yields 1000x750.
                inSampleSize = Math.max((int) Math.floor((float) height / reqHeight),
                        (int) Math.floor((float) width / reqWidth));
            }
        }
        return inSampleSize;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            bitmap.compress(format, quality, outputStream);
            return outputStream.toByteArray();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.warn(e);
                }
            }
        }
    }

    public static Bitmap decodeScaledBitmap(byte[] bytes, int size, int size2) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions; the flag is then cleared so the second
        // decode produces pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inJustDecodeBounds = false;
        // Subsampling applies only when the image is larger than the target box.
        if (options.outWidth > size || options.outHeight > size2) {
            options.inSampleSize = calculateInSampleSize(options, size, size2);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            return null;
        }
        // The ratio comes from the longer side: wider images scale their width to size, the rest
        // scale their height to size2, and smaller images are enlarged too. Example: a decoded
        // 1000x750 with size 500 gives a ratio of 0.5 and a 500x375 result.
        float ratio = bitmap.getWidth() > bitmap.getHeight()
                ? ((float) size) / ((float) bitmap.getWidth())
                : ((float) size2) / ((float) bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static int getUriOrientation(Context context, String uri) {
        // The last segment of a content URI is used as the media row id.
        String id = Uri.parse(uri).getLastPathSegment();
        if (TextUtils.isEmpty(id)) {
            return 0;
        }
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"orientation"},
                "_id = ?",
                new String[]{id},
                null);
        if (cursor == null) {
            return 0;
        }
        int rotation = 0;
        // Returns the orientation of the first matching row, in degrees, or 0 when there is no
        // row.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            rotation = cursor.getInt(0);
        }
        cursor.close();
        return rotation;
    }

    public static int getExifRotation(String filePath) {
        try {
            // Returns the raw EXIF orientation code, not degrees, with ORIENTATION_NORMAL when the
            // tag is absent; a read failure returns 0, which orientationToDegrees also maps to no
            // rotation.
            return new ExifInterface(new File(filePath).getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            Logger.warn(e);
            return 0;
        }
    }

    public static int orientationToDegrees(int orientation) {
        // Only the three pure rotation codes map to degrees; normal, flipped and transposed codes
        // all give 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    public static Bitmap rotateBitmapByExif(Context context, String filePath, Bitmap bitmap) {
        int rotation;
        if (filePath.startsWith("content://")) {
            rotation = getUriOrientation(context, filePath);
        } else {
            rotation = orientationToDegrees(getExifRotation(filePath));
        }
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The input bitmap is recycled once rotated, so callers must use only the returned bitmap;
        // when there is no rotation, the same bitmap comes back untouched.
        bitmap.recycle();
        return rotated;
    }

    public static byte[] readImageBytes(Context context, String filePath) {
        try {
            // Strings starting with "content" or "file" are opened as URIs through the content
            // resolver, and anything else is read as a plain path; any failure returns null.
            if (filePath.startsWith("content") || filePath.startsWith("file")) {
                return org.apache.commons.io.IOUtils.toByteArray(context.getContentResolver().openInputStream(Uri.parse(filePath)));
            }
            return org.apache.commons.io.FileUtils.readFileToByteArray(new File(filePath));
        } catch (Exception e) {
            Logger.warn(e);
            return null;
        }
    }

    // Formats a coordinate as EXIF rationals: "degrees/1,minutes/1,seconds/1".
    public static String toExifRationals(double d) {
        // Location.convert gives "degrees:minutes:seconds" with fractional seconds; for example,
        // 12.5 becomes "12:30:0" and then "12/1,30/1,0/1".
        String[] parts = Location.convert(d, Location.FORMAT_SECONDS).split(":");
        // Splitting a value without a dot yields the whole string as the only element, so either
        // way this keeps the whole seconds and drops the fraction.
        String second = parts[2].split("\\.").length == 0 ? parts[2] : parts[2].split("\\.")[0];
        return parts[0] + "/1," + parts[1] + "/1," + second + "/1";
    }

    public static void saveLocationToExif(String filePath, double latitude, double longitude) {
        try {
            Logger.debug("saving location to image exif: " + latitude + " " + longitude);

            ExifInterface exif = new ExifInterface(filePath);
            double absLatitude = Math.abs(latitude);
            double absLongitude = Math.abs(longitude);

            exif.setAttribute("GPSLatitude", toExifRationals(absLatitude));
            // The sign is carried only by the reference tags; a value of exactly 0 is written as S
            // or W.
            exif.setAttribute("GPSLatitudeRef", latitude > 0 ? "N" : "S");
            exif.setAttribute("GPSLongitude", toExifRationals(absLongitude));
            exif.setAttribute("GPSLongitudeRef", longitude > 0 ? "E" : "W");
            // The attributes are written back into the file only here; an error at any step is
            // logged and the file is left as it was.
            exif.saveAttributes();
        } catch (Exception e) {
            Logger.warn(e);
        }
    }
}
