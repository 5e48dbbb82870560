/*
 * Covers the page features named in the class comment by driving the WebView's clients and
 * listeners, taken from its Robolectric shadow, as the engine would. Pages open from a VIEW intent
 * through openPage, which also sets main for the helpers that answer permissions or look for
 * popups. Images come from a local HTTP server that png extends one path at a time. Image loads
 * and downloads finish off the main thread, so await keeps advancing the main looper and sleeping
 * until a condition holds. Popups are found through the window manager shadow and dialogs through
 * ShadowDialog. answerPermission replays the system's reply to the latest permission request, and
 * several tests call grantPermissions first so the app sees the permission as held.
 */
package com.welvitor.atombrowser;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.*;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;
import com.welvitor.atombrowser.activity.*;
import com.welvitor.atombrowser.adapter.MediaModeAdapter;
import com.welvitor.atombrowser.camera.CameraImageTask;
import com.welvitor.atombrowser.fragment.AtomWebViewFragment;
import com.welvitor.atombrowser.model.AppSettings;
import com.welvitor.atombrowser.util.image.ImageFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import io.realm.Realm;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.webkit.WebView.HitTestResult.IMAGE_TYPE;
import static android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Media mode, image viewer, page downloads, long-press menu, page prompts, uploads. */
@RunWith(RobolectricTestRunner.class)
public class PageFeaturesTest {
    /**
     * The test application, used to grant permissions, reach system services and build intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openPage. Helpers that answer permissions or find the long-press menu read it.
     */
    private MainActivity main;
    /**
     * Created by the first png call and reused by later ones, so all of one test's images share a
     * port.
     */
    private HttpServer server;

    private AtomWebViewFragment openPage() {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))).setup().get();
        idle();
        // The page's fragment, from which web() reaches its WebView.
        return (AtomWebViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static WebView web(AtomWebViewFragment page) {
        // Searches only inside the page fragment's view, so each tab's own WebView is returned.
        return page.getView().findViewById(R.id.webView);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Image loads and downloads run on background threads and report back to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds, each advancing the looper clock 20 ms and sleeping 20 ms of real
        // time, about 8 seconds in all. On timeout it returns quietly and the caller's assertion
        // reports the failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** A blank PNG of the given size served on 127.0.0.1, as a page's image would be. */
    private String png(String name, int w, int h) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Encodes a w by h RGB image, so each served image has the size the size filter compares
        // against.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", bytes);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each name gets its own context. HttpServer rejects a second context for the same path,
        // so names must differ within a test.
        server.createContext("/" + name, x -> {
            x.sendResponseHeaders(200, bytes.size());
            x.getResponseBody().write(bytes.toByteArray());
            x.close();
        });
        // The URL on the server's actual port, using http because the server is plain HTTP.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private static boolean downloaded(String name) {
        // list() yields null when the directory does not exist, which counts as not downloaded.
        // Any file whose name ends with the given name matches.
        String[] files = ImageFiles.getDownloadDir().list();
        return files != null && Arrays.stream(files).anyMatch(f -> f.endsWith(name));
    }

    /** Popups are windows of their own: the view with this id in any of the app's windows. */
    private static View popup(Context c, int id) {
        // Scans every root view the shadow window manager holds and returns the first view with
        // the id, or null when none has it.
        ShadowWindowManagerImpl wm = Shadow.extract(c.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews().stream().<View>map(v -> v.findViewById(id)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // The most recently created dialog, used both for confirmations and for the save report
        // that follows a download.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answerPermission(Activity a, int result) {
        // Answers the most recent request with its own request code and permissions, passing the
        // given result as the only grant result.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
        idle();
    }

    private MediaModeActivity mediaMode(String... urls) {
        // The same extra key the menu panel uses for its image URLs.
        Intent intent = new Intent(app, MediaModeActivity.class)
                .putStringArrayListExtra("EXTRA_IMAGE_MEDIA_URLS", new ArrayList<>(Arrays.asList(urls)));
        return Robolectric.buildActivity(MediaModeActivity.class, intent).setup().get();
    }

    @Test
    public void mediaModeShowsFiltersDownloadsAndOpensViewer() throws Exception {
        WebView web = web(openPage());
        // The page reports three requests. The script is not an image, so only the two PNGs reach
        // the grid.
        for (String url : new String[]{png("big.png", 200, 200), png("small.png", 40, 40), "https://example.com/a.js"}) {
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
        }
        main.findViewById(R.id.btnMediaMode_MenuPanelItem).performClick();
        // The menu item starts media mode for a result. Its intent is replayed into a new
        // MediaModeActivity.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        MediaModeActivity media = Robolectric.buildActivity(MediaModeActivity.class, intent).setup().get();
        RecyclerView grid = media.findViewById(R.id.media_mode_recycler_view);
        await(() -> grid.getChildCount() == 2);
        assertEquals(2, grid.getChildCount());

        shadowOf(media).clickMenuItem(R.id.menu_size);
        SeekBar width = (SeekBar) popup(media, R.id.width_seek_bar);
        // Progress 5 stores a minimum width of 100 px, as asserted below. onStopTrackingTouch is
        // called by hand because setProgress alone does not end a drag.
        width.setProgress(5);
        shadowOf(width).getOnSeekBarChangeListener().onStopTrackingTouch(width);
        // Only the 200 px image passes the 100 px minimum; the 40 px one is dropped.
        await(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(100, Realm.getDefaultInstance().where(AppSettings.class).findFirst().getMinImageWidth());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(media).clickMenuItem(R.id.menu_download_all);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming with permission held starts the download. Completion shows as a dialog whose
        // message begins with Saved to.
        await(() -> text(dialog().getWindow().getDecorView(), android.R.id.message).startsWith("Saved to"));
        assertTrue(downloaded("big.png"));
        // Only the image still in the filtered list is saved.
        assertFalse(downloaded("small.png"));

        grid.getChildAt(0).performClick();
        Intent viewer = shadowOf(media).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Tapping a cell opens the viewer with the items shown, here one.
        assertEquals(1, ((List<?>) viewer.getSerializableExtra("EXTRA_MEDIA_MODE_ITEMS")).size());
    }

    @Test
    public void mediaModeKeepsStoredSizeAndNeedsImagesAndPermission() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // A minimum height of 60 px is stored before media mode starts. The 200x40 image fails it
        // and the 40x200 image passes.
        realm.where(AppSettings.class).findFirst().setMinImageHeight(60);
        realm.commitTransaction();
        MediaModeActivity media = mediaMode(png("wide.png", 200, 40), png("tall.png", 40, 200));
        RecyclerView grid = media.findViewById(R.id.media_mode_recycler_view);
        await(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(1, grid.getAdapter().getItemCount());
        shadowOf(media).clickMenuItem(R.id.menu_size);
        // The size popup shows the stored height rather than a fresh default.
        assertEquals("60px", text(popup(media, R.id.height_text), R.id.height_text));

        shadowOf(media).clickMenuItem(R.id.menu_download_all);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog count before the permission answer. Denying adds no dialog, so nothing is
        // saved or reported.
        int dialogs = ShadowDialog.getShownDialogs().size();
        answerPermission(media, PERMISSION_DENIED);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // With no URLs, download all opens no dialog.
        shadowOf(mediaMode()).clickMenuItem(R.id.menu_download_all);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        Intent noItems = new Intent(app, ImageViewerActivity.class);
        // The viewer finishes at once when started without its items extra.
        assertTrue(Robolectric.buildActivity(ImageViewerActivity.class, noItems).setup().get().isFinishing());
    }

    @Test
    public void imageViewerPagesAndDownloadsCurrentImage() throws Exception {
        ArrayList<MediaModeAdapter.MediaItem> items = new ArrayList<>();
        for (String url : new String[]{png("one.png", 30, 30), png("two.png", 30, 30)}) {
            items.add(new MediaModeAdapter.MediaItem());
            // Items carry only a path, the URL the viewer loads for each page.
            items.get(items.size() - 1).setPath(url);
        }
        Intent intent = new Intent(app, ImageViewerActivity.class).putExtra("EXTRA_MEDIA_MODE_ITEMS", items);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        // The title is the one-based page number over the item count, and it follows the pager.
        assertEquals("1/2", viewer.getSupportActionBar().getTitle());
        ((ViewPager) viewer.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertEquals("2/2", viewer.getSupportActionBar().getTitle());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(viewer).clickMenuItem(R.id.menu_action_download);
        // Download saves the image on the current page, so only two.png is written.
        await(() -> text(dialog().getWindow().getDecorView(), android.R.id.message).startsWith("Image saved to"));
        assertTrue(downloaded("two.png"));
        assertFalse(downloaded("one.png"));
    }

    @Test
    public void pageDownloadAsksPermissionThenEnqueuesOnYes() {
        AtomWebViewFragment page = openPage();
        // The arguments are URL, user agent, a content disposition naming report.pdf, MIME type
        // and length 100. The page first asks for storage permission, and the banner appears once
        // that answer arrives.
        shadowOf(web(page)).getDownloadListener().onDownloadStart("https://example.com/files/report.pdf",
                "TestAgent", "attachment; filename=report.pdf", "application/pdf", 100);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerPermission(main, PERMISSION_GRANTED);
        View banner = page.getView().findViewById(R.id.bannerView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Download report.pdf?", text(banner, R.id.tvContent));
        banner.findViewById(R.id.btnPositive).performClick();
        // One request is queued with the page's URL and MIME type.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals("https://example.com/files/report.pdf", shadowOf(downloads.getRequest(0)).getUri().toString());
        assertEquals("application/pdf", shadowOf(downloads.getRequest(0)).getMimeType());
    }

    @Test
    public void pageDownloadNeedsPermissionAndYes() {
        AtomWebViewFragment page = openPage();
        DownloadListener listener = shadowOf(web(page)).getDownloadListener();
        // Here the content disposition is null. Denying permission leaves the banner hidden.
        listener.onDownloadStart("https://example.com/a.zip", "TestAgent", null, "application/zip", 1);
        answerPermission(main, PERMISSION_DENIED);
        View banner = page.getView().findViewById(R.id.bannerView);
        assertNotEquals(View.VISIBLE, banner.getVisibility());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With permission already held, the second start brings up the banner, and No queues
        // nothing.
        listener.onDownloadStart("https://example.com/a.zip", "TestAgent", null, "application/zip", 1);
        banner.findViewById(R.id.btnNegative).performClick();
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /** A long press as the WebView reports it: the hit under the finger, then the context menu. */
    private View longPress(WebView web, int type, String url) {
        // createHitTestResult supplies what lies under the finger. The popup is found by one of
        // its rows and its root returned, so every row can be reached.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        web.showContextMenu();
        idle();
        return popup(main, R.id.tvOpen).getRootView();
    }

    @Test
    public void longPressMenuOnLinksAndImages() {
        AtomWebViewFragment page = openPage();
        WebView web = web(page);
        String link = "https://example.com/next", pic = "https://example.com/pic.jpg";
        View menu = longPress(web, SRC_ANCHOR_TYPE, link);
        assertEquals(link, text(menu, R.id.tvTitle));
        // A link hides the download row; an image hides the share row below.
        assertEquals(View.GONE, menu.findViewById(R.id.tvDownload).getVisibility());
        menu.findViewById(R.id.tvCopyLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the link itself into the clipboard's primary clip.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(web, SRC_ANCHOR_TYPE, link).findViewById(R.id.tvShare).performClick();
        // Share starts a chooser whose inner intent carries the link as text.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        menu = longPress(web, IMAGE_TYPE, pic);
        assertEquals(View.GONE, menu.findViewById(R.id.tvShare).getVisibility());
        menu.findViewById(R.id.tvDownload).performClick();
        // Download on an image asks through the page banner, naming the file at the end of the
        // URL.
        assertEquals("Download pic.jpg?", text(page.getView(), R.id.tvContent));
        longPress(web, IMAGE_TYPE, pic).findViewById(R.id.tvOpen).performClick();
        // Open loads the image URL in the current tab.
        assertEquals(pic, shadowOf(web).getLastLoadedUrl());

        // Runs everything due within the next second before the link is opened in a new tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        longPress(web, SRC_ANCHOR_TYPE, link).findViewById(R.id.tvOpenInNewTab).performClick();
        AtomWebViewFragment tab = (AtomWebViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotSame(page, tab);
        // The new tab is a different fragment whose WebView holds the link.
        assertEquals(link, web(tab).getUrl());
    }

    @Test
    public void pagePromptsBannerAuthSslAndErrorPages() {
        AtomWebViewFragment page = openPage();
        WebView web = web(page);
        View root = page.getView();
        // Collects, in order, the answers the app gives to every prompt below.
        List<Boolean> answers = new ArrayList<>();
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> answers.add(allow));
        // The banner names the origin's host.
        assertEquals("example.com wants to know your location.", text(root, R.id.tvContent));
        root.findViewById(R.id.btnPositive).performClick();
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> answers.add(allow));
        root.findViewById(R.id.btnNegative).performClick();
        assertEquals(Arrays.asList(true, false), answers);
        // a frame from another origin asks: the banner names that origin, which the answer is for
        chrome.onGeolocationPermissionsShowPrompt("https://maps.test", (origin, allow, retain) -> { });
        assertEquals("maps.test wants to know your location.", text(root, R.id.tvContent));
        root.findViewById(R.id.btnNegative).performClick();

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Records whether the dialog passed on user ann and password pw, typed into its fields
        // below.
        client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answers.add((user + password).equals("annpw")); }
        }, "example.com", "members");
        ((TextView) dialog().findViewById(R.id.etUsername)).setText("ann");
        ((TextView) dialog().findViewById(R.id.etPassword)).setText("pw");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(true, false, true), answers);

        // A certificate for bad.example.com, valid from the epoch until now.
        SslCertificate certificate = new SslCertificate("bad.example.com", "ca", new Date(0), new Date());
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void proceed() { answers.add(true); }
        }, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://bad.example.com/"));
        // The error is for a URL other than the page's. It shows the SSL layout naming the error
        // type, and Continue proceeds, adding the fourth answer, and hides the layout.
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_invalid_ssl).getVisibility());
        assertEquals("SSL_UNTRUSTED", text(root, R.id.text_view_error));
        root.findViewById(R.id.btn_continue).performClick();
        assertEquals(4, answers.size());
        assertEquals(View.GONE, root.findViewById(R.id.layout_invalid_ssl).getVisibility());
        client.onReceivedSslError(web, new SslErrorHandler() { // the page itself: cancelled, not left waiting
            @Override public void cancel() { answers.add(false); }
        }, new SslError(SslError.SSL_UNTRUSTED, certificate, web.getUrl()));
        assertEquals(Arrays.asList(true, false, true, true, false), answers);

        // A main-frame host lookup failure shows the page-unavailable layout with the engine's
        // description and the failed host.
        client.onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://gone.example.com/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_page_na).getVisibility());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", text(root, R.id.text_view_error_page_na));
        assertTrue(text(root, R.id.text_view_desc_page_na).contains("gone.example.com"));
    }

    /** What a page's <input type="file" accept="image/*"> hands the chrome client. */
    private static final WebChromeClient.FileChooserParams IMAGES = new WebChromeClient.FileChooserParams() {
        // A single-file open request for any image type, with capture off and no title or filename
        // hint.
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    };

    @Test
    public void fileUploadPicksOrTakesAPicture() throws Exception {
        WebView web = web(openPage());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        // Returning true claims the request. The app starts a chooser for images whose first
        // initial intent is the camera.
        assertTrue(chrome.onShowFileChooser(web, got::add, IMAGES));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Picking an existing image passes its content URI to the page unchanged.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got.get(0));

        chrome.onShowFileChooser(web, got::add, IMAGES);
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A camera result carrying only a thumbnail in data. The app writes it to a file off the
        // main thread and hands the page that file's URI, and a non-empty file shows the bitmap
        // was saved.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        await(() -> got.size() == 2);
        assertTrue(new File(got.get(1)[0].getPath()).length() > 0);

        chrome.onShowFileChooser(web, got::add, IMAGES);
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // Cancel still calls back once, with null.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(3, got.size());
        assertNull(got.get(2));

        // a camera whose content URI has no file path column: the copy still counts
        CameraProvider.photo = new File(app.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", CameraProvider.photo);
        Robolectric.setupContentProvider(CameraProvider.class, "camera.test");
        File target = new File(app.getCacheDir(), "capture.png");
        List<Boolean> copied = new ArrayList<>();
        // Copies the picture behind the content URI into target and reports through CopyListener.
        // Success and an equal length show the whole file was copied.
        new CameraImageTask(app, new Intent().setData(Uri.parse("content://camera.test/photo/1")),
                Uri.fromFile(target).toString(), new ArrayList<>(), new CameraImageTask.CopyListener() {
            public void onCopyStart() { }
            public void onCopyFinish(boolean success) { copied.add(success); }
        }).execute();
        await(() -> !copied.isEmpty());
        assertEquals(Collections.singletonList(true), copied);
        assertEquals(CameraProvider.photo.length(), target.length());
    }

    /** A camera app's provider: one row with a display name only, and the picture's bytes. */
    public static class CameraProvider extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates can reach the file the test set.
         */
        static File photo;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One column regardless of the projection, selection or URI asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{photo.getName()});
            return cursor;
        }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every URI opens the same file, read-only.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
