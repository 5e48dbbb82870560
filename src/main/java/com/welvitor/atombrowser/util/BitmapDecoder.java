/*
 * Decodes a byte array into a bitmap scaled down to roughly a requested size, in two passes. The
 * first pass reads only the image bounds, applySampleSize turns them into an inSampleSize, and the
 * second pass decodes the pixels with it.
 */
package com.welvitor.atombrowser.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

/**
 * Decodes downsampled bitmaps from bytes.
 */
public class BitmapDecoder {
    private static void applySampleSize(int reqWidth, int reqHeight, int srcWidth, int srcHeight, Options options) {
        // Stays 1, meaning full size, when the source already fits within the requested bounds.
        int sampleSize = 1;
        if (srcHeight > reqHeight || srcWidth > reqWidth) {
            // A zero dimension means that side is ignored and only the other ratio counts.
            if (reqHeight == 0)
                sampleSize = (int) Math.floor((float) srcWidth / reqWidth);
            else if (reqWidth == 0)
                sampleSize = (int) Math.floor((float) srcHeight / reqHeight);
            else {
                final int heightRatio = (int) Math.floor((float) srcHeight / reqHeight);
                final int widthRatio = (int) Math.floor((float) srcWidth / reqWidth);
                // Take the larger of the two ratios as inSampleSize value.
                sampleSize = Math.max(heightRatio, widthRatio);
            }
        }
        options.inSampleSize = sampleSize;
        // Must be reset, or the second decode would again return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
    }

    public static Bitmap decodeSampledBitmap(int reqWidth, int reqHeight, byte[] imgBytes) {
        if (imgBytes == null) return null;
        // First decode with inJustDecodeBounds=true to check dimensions
        final Options options = new Options();
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        // just get options (bounds)
        BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, options);
        applySampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight, options);
        return BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, options);
    }
}
