/*
 * Provides helpers for image files: copying a file, building a download path inside a public
 * Downloads subfolder, reading image dimensions without decoding pixels, writing a bitmap to disk
 * and asking the media scanner to index paths. The methods do not depend on each other apart from
 * getDownloadFilePath using getDownloadDir. copyFile and getImageSize let failures surface to the
 * caller, while the other methods log them and fall back to an empty prefix, false or a completion
 * callback.
 */
package com.welvitor.atombrowser.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.webkit.URLUtil;

import com.welvitor.atombrowser.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageFiles {

    public static void copyFile(File source, File target) throws IOException {
        // Any existing target is removed before the copy starts.
        if (target.exists()) {
            target.delete();
        }
        InputStream fis = new FileInputStream(source);
        try {
            OutputStream fos = new FileOutputStream(target);
            try {
                byte[] buf = new byte[1024];
                // Copies in 1024-byte chunks until read reports the end of the stream; the return
                // leaves through both finally blocks, closing the output stream first and then the
                // input stream.
                while (true) {
                    int read = fis.read(buf);
                    if (read > 0) {
                        fos.write(buf, 0, read);
                    } else {
                        return;
                    }
                }
            } finally {
                fos.close();
            }
        } finally {
            fis.close();
        }
    }

    public static File getDownloadDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "atombrowser");
    }

    public static String getDownloadFilePath(String url) {
        File dir = getDownloadDir();
        dir.mkdirs();
        String prefix = "";
        try {
            // The prefix is the first two digits of the host's absolute hash code plus an
            // underscore, so a hash of -123456 gives "12_". A malformed URL, a missing host or a
            // one-digit hash throws here, and the prefix stays empty.
            prefix = String.valueOf(Math.abs(new URL(url).getHost().hashCode())).substring(0, 2) + "_";
        } catch (Exception e) {
            Logger.warn(e);
        }
        // The file name is guessed from the URL alone, with no content disposition or mime type.
        String filename = URLUtil.guessFileName(url, null, null);
        return new File(dir, prefix + filename).getPath();
    }

    public static int[] getImageSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is used; if the file cannot be decoded, the
        // returned width and height are -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    public static boolean saveBitmap(Bitmap bitmap, String filePath, Bitmap.CompressFormat compressFormat) {
        boolean rc = false;
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        // The whole image is encoded at full quality into memory before the file is touched.
        bitmap.compress(compressFormat, 100, bas);
        try {
            File file = new File(filePath);
            try {
                // A failure to create the parent directories is only logged; if the folder is
                // really missing, the write below fails and the method returns false.
                file.getParentFile().mkdirs();
            } catch (Exception e) {
                Logger.warn(e);
            }
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bas.toByteArray());
            }
            // rc becomes true only after the bytes are fully written; any earlier exception leaves
            // it false.
            rc = true;
        } catch (Exception e2) {
            Logger.warn(e2);
        }
        return rc;
    }

    public static void scanFiles(Context context, String[] paths, MediaScannerConnection.OnScanCompletedListener callback) {
        try {
            // Passing null mime types lets the scanner infer the type from each file. If the call
            // throws, the callback still receives a completion with an empty path and a null URI,
            // so a waiting caller is not left hanging.
            MediaScannerConnection.scanFile(context, paths, null, callback);
        } catch (Exception e) {
            Logger.warn(e);
            if (callback != null) {
                callback.onScanCompleted("", null);
            }
        }
    }
}
