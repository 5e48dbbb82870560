package com.welvitor.atombrowser.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.welvitor.atombrowser.camera.CameraImageTask;
import com.welvitor.atombrowser.util.DownloadUtils;
import com.welvitor.atombrowser.util.Logger;
import com.welvitor.atombrowser.util.image.GalleryCleaner;
import com.welvitor.atombrowser.util.image.MediaStoreUtils;

import java.io.File;
import java.util.List;

/**
 * Passes the page's progress, icons, window requests and geolocation prompts to its callback, and
 * runs the file chooser for uploads from the fragment, whose result comes back through
 * onFileChooserResult.
 */
public class AtomWebChromeClient extends WebChromeClient {

    private final Fragment fragment;

    private final int requestCode;

    private final boolean isReaderMode;

    private final WebChromeCallback callback;

    private ValueCallback<Uri[]> uploadCallback;

    /**
     * "file://" path of the file a camera capture is copied to.
     */
    private String cameraTempPath;

    /**
     * Newest gallery image ids before the capture, so the captured picture can be told apart.
     */
    private List<String> knownMediaIds;

    public interface WebChromeCallback {
        void onProgress(int newProgress);

        void onIconReceived(String url, Bitmap icon);

        void onTouchIconUrl(String url, boolean precomposed);

        void onCreateWindowRequest(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);

        void onGeolocationPrompt(String origin, GeolocationPermissions.Callback callback);
    }

    /**
     * The chooser is started from fragment with requestCode, so the fragment's activity result
     * with that code belongs to onFileChooserResult.
     */
    public AtomWebChromeClient(Fragment fragment, int requestCode, boolean isReaderMode, WebChromeCallback callback) {
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.isReaderMode = isReaderMode;
        this.callback = callback;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        callback.onProgress(newProgress);
        if (isReaderMode) {
            DownloadUtils.applyReaderMode(view);
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        callback.onIconReceived(view.getUrl(), icon);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        super.onReceivedTouchIconUrl(view, url, precomposed);
        callback.onTouchIconUrl(url, precomposed);
    }

    /**
     * The callback opens the new window and sends resultMsg with its WebView.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        callback.onCreateWindowRequest(view, isDialog, isUserGesture, resultMsg);
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback geoCallback) {
        callback.onGeolocationPrompt(origin, geoCallback);
    }

    /**
     * Offers the apps that pick a file of the accepted type, and the camera where images are
     * accepted. The camera gets no output URI, since a file: URI cannot be shared with it;
     * CameraImageTask takes the picture from the camera's result or the gallery instead.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Context context = fragment.getContext();
        if (context == null) return false;
        // A request still waiting is answered with nothing, so the page can ask again.
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
        }
        uploadCallback = filePathCallback;
        cameraTempPath = null;

        String acceptType = getAcceptType(fileChooserParams);
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType(acceptType);
        if (fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent chooserIntent = Intent.createChooser(contentIntent, fileChooserParams != null ? fileChooserParams.getTitle() : null);
        if (acceptType.startsWith("image/") || acceptType.equals("*/*")) {
            File tempFile = new File(context.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
            cameraTempPath = Uri.fromFile(tempFile).toString();
            knownMediaIds = MediaStoreUtils.getRecentImageIds(context.getContentResolver());
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }

        try {
            fragment.startActivityForResult(chooserIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            Logger.warn(e);
            uploadCallback = null;
            return false;
        }
        return true;
    }

    /**
     * The first MIME type the page accepts; extensions such as ".pdf" and an empty list accept
     * any file.
     */
    private static String getAcceptType(FileChooserParams fileChooserParams) {
        if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null) {
            for (String type : fileChooserParams.getAcceptTypes()) {
                if (type != null && type.contains("/")) {
                    return type.trim();
                }
            }
        }
        return "*/*";
    }

    /**
     * Answers the page's upload request. A result carrying files is a pick (a camera that returns
     * its picture's URI lands here too); one without files is a camera capture, copied into the
     * temp file by CameraImageTask, after which the copy the camera left in the gallery is
     * removed. Cancelled or failed requests upload nothing.
     */
    public static void onFileChooserResult(Context context, AtomWebChromeClient client, Intent data, int resultCode) {
        if (client == null || client.uploadCallback == null) return;
        final ValueCallback<Uri[]> uploadCallback = client.uploadCallback;
        client.uploadCallback = null;

        if (resultCode != Activity.RESULT_OK) {
            uploadCallback.onReceiveValue(null);
            return;
        }

        Uri[] pickedUris = getPickedUris(data);
        if (pickedUris != null || client.cameraTempPath == null) {
            uploadCallback.onReceiveValue(pickedUris);
            return;
        }

        final String tempPath = client.cameraTempPath;
        final List<String> knownMediaIds = client.knownMediaIds;
        // The picture was taken just before its result came back.
        final long captureTime = System.currentTimeMillis();
        new CameraImageTask(context, data, tempPath, knownMediaIds, new CameraImageTask.CopyListener() {
            @Override
            public void onCopyStart() {
            }

            @Override
            public void onCopyFinish(boolean success) {
                if (success) {
                    GalleryCleaner.removeCapturedImages(context, knownMediaIds, captureTime);
                }
                uploadCallback.onReceiveValue(success ? new Uri[]{Uri.parse(tempPath)} : null);
            }
        }).execute();
    }

    private static Uri[] getPickedUris(Intent data) {
        if (data == null) return null;
        ClipData clipData = data.getClipData();
        if (clipData != null && clipData.getItemCount() > 0) {
            Uri[] uris = new Uri[clipData.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clipData.getItemAt(i).getUri();
            }
            return uris;
        }
        return data.getData() != null ? new Uri[]{data.getData()} : null;
    }
}
