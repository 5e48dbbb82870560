package com.welvitor.atombrowser.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.welvitor.atombrowser.fragment.AtomWebViewFragment;
import com.welvitor.atombrowser.util.image.ImageFiles;

public class DownloadUtils {
    /**
     * Adds a style sheet once per document that hides media, frames and page chrome and narrows
     * the text column; the id keeps repeated calls during a load from stacking sheets.
     */
    private static final String READER_MODE_SCRIPT = "(function() {"
            + "var root = document.head || document.documentElement;"
            + "if (!root || document.getElementById('atom_reader_mode')) return;"
            + "var style = document.createElement('style');"
            + "style.id = 'atom_reader_mode';"
            + "style.textContent = 'img, video, iframe, embed, object, nav, aside, header, footer"
            + " { display: none !important; }"
            + " body { max-width: 40em !important; margin: 0 auto !important; padding: 1em !important;"
            + " line-height: 1.6 !important; }';"
            + "root.appendChild(style);"
            + "})();";

    /**
     * Hands the download to the system DownloadManager, which saves it as
     * Downloads/atombrowser/<file name> and shows its progress as a notification. The page's user
     * agent and cookies go with the request, so downloads behind a login still work.
     */
    public static void startDownload(Context context, AtomWebViewFragment.DownloadRequest download) {
        if (context == null || download == null) return;
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(download.getUrl()));
            if (!TextUtils.isEmpty(download.getMimeType())) {
                request.setMimeType(download.getMimeType());
            }
            if (!TextUtils.isEmpty(download.getUserAgent())) {
                request.addRequestHeader("User-Agent", download.getUserAgent());
            }
            String cookies = CookieManager.getInstance().getCookie(download.getUrl());
            if (!TextUtils.isEmpty(cookies)) {
                request.addRequestHeader("Cookie", cookies);
            }
            request.setTitle(download.getFileName());
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    ImageFiles.getDownloadDir().getName() + "/" + download.getFileName());

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                downloadManager.enqueue(request);
            }
        } catch (Exception e) {
            // DownloadManager takes only http and https URLs; others, such as data: links, are
            // dropped.
            Logger.warn(e);
        }
    }

    public static void applyReaderMode(WebView view) {
        if (view == null) return;
        view.evaluateJavascript(READER_MODE_SCRIPT, null);
    }
}
