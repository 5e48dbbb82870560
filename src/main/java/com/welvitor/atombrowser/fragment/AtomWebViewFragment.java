/*
 * Runs one browser screen: a WebView inside a tab whose screens, settings, bookmarks and history
 * are stored in Realm. onActivityCreated reads the arguments (tab id, screen id, and either a url
 * or a new-window message), loads AppSettings and the tab, and lets restoreTabState either reuse a
 * stored screen's url and state bundle or create a new screen record; then it builds the panels
 * and configures the WebView. PageClient and the chrome-client callbacks drive the address bar,
 * progress, error and certificate overlays, history recording, ad blocking and routing of links to
 * other apps. onPause and saveState write the WebView state, url, title, screenshot and icon back
 * into the screen record. Back and forward walk the WebView history first and then the tab's list
 * of screens, and downloads and geolocation wait on a banner and EasyPermissions with request
 * codes 2 and 3.
 */
package com.welvitor.atombrowser.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mikepenz.iconics.IconicsDrawable;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.model.AppSettings;
import com.welvitor.atombrowser.model.Bookmark;
import com.welvitor.atombrowser.model.BookmarkFolder;
import com.welvitor.atombrowser.model.BrowserSettings;
import com.welvitor.atombrowser.model.HistoryItem;
import com.welvitor.atombrowser.model.TabScreen;
import com.welvitor.atombrowser.ui.AtomWebChromeClient;
import com.welvitor.atombrowser.ui.AtomWebView;
import com.welvitor.atombrowser.ui.MdBannerView;
import com.welvitor.atombrowser.ui.SearchPagePanel;
import com.welvitor.atombrowser.ui.SearchSuggestionPanel;
import com.welvitor.atombrowser.ui.TopPanel;
import com.welvitor.atombrowser.util.AdBlocker;
import com.welvitor.atombrowser.util.BitmapCodec;
import com.welvitor.atombrowser.util.DownloadUtils;
import com.welvitor.atombrowser.util.Logger;
import com.welvitor.atombrowser.util.StringUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import io.realm.RealmQuery;
import io.realm.RealmList;
import io.realm.Realm;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AtomWebViewFragment extends BasePanelFragment implements
        View.OnKeyListener,
        AtomWebChromeClient.WebChromeCallback,
        EasyPermissions.PermissionCallbacks,
        View.OnClickListener,
        SearchPagePanel.OnSearchPagePanelActionListener {
    /**
     * Indexed by 2 minus the stored font-size setting when that setting is non-negative: setting 0
     * gives 16, 1 gives 20 and 2 gives 24; negative settings use index 2 and shrink text through
     * text zoom instead.
     */
    private static final int[] DEFAULT_FONT_SIZES = {24, 20, 16, 12, 8};
    /**
     * Minimum font sizes, read at the same index as DEFAULT_FONT_SIZES, so setting 0 pairs a
     * default of 16 with a minimum of 8.
     */
    private static final int[] MINIMUM_FONT_SIZES = {24, 20, 8, 6, 4};
    /**
     * Matched case-insensitively against both the request url and the file name guessed from it by
     * collectImageUrl.
     */
    private static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif"};
    /**
     * Set in onActivityCreated and then on every page start to whether the started url equals
     * initialUrl; onPageFinished uses it with the certificate overlay to decide whether to send
     * the user home.
     */
    private boolean isStartPage;
    private boolean isReaderMode;
    private boolean isAdBlockEnabled;
    private int toolbarHeight;
    private Unbinder unbinder;
    private AtomWebChromeClient chromeClient;
    /**
     * WebView state bundle: decoded from the stored screen in restoreTabState or captured in
     * onPause and saveState; setupWebView restores from it only when it is non-null and non-empty,
     * and rebuildWebView clears it.
     */
    private Bundle savedState;
    /**
     * Icon reported by the chrome client; getFaviconBytes uses it only when no touch icon has been
     * downloaded. Both icons are cleared at each page start.
     */
    private Bitmap favicon;
    private Bitmap touchIcon;
    private Realm realm;
    /**
     * The single download waiting for the banner or the storage permission; a new download
     * replaces it, and either banner button clears it.
     */
    private AtomWebViewFragment.DownloadRequest pendingDownload;
    /**
     * Message from another page's window request; its obj is a WebViewTransport that setupWebView
     * fills with this fragment's WebView before sending the message.
     */
    private Message pendingWindowMessage;
    /**
     * Geolocation callback and origin waiting on the banner and permission flow; both are cleared
     * at page start and after a granted or denied permission.
     */
    private GeolocationPermissions.Callback geoCallback;
    private PopupWindow contextMenuPopup;
    private TextView contextMenuTextView;
    private View contextMenuDivider;
    private View openItem;
    private View downloadItem;
    private View openInNewTabItem;
    private View shareItem;
    private View copyLinkItem;
    private View copyUrlItem;
    /**
     * All six context-menu rows, hidden together at the start of each onCreateContextMenu before
     * the rows for the hit type are shown.
     */
    private View[] contextMenuItems;
    /**
     * Set in onCreateContextMenu and nulled by dismissContextMenu, so each menu action must read
     * its extra before dismissing.
     */
    private WebView.HitTestResult hitTestResult;
    /**
     * Certificate-error handler kept while the overlay is shown; it is cancelled by hideSslWarning
     * or the next page start, or proceeded by the continue button.
     */
    private SslErrorHandler pendingSslHandler;
    private AppSettings appSettings;
    private BrowserSettings browserTab;
    private String pendingGeoOrigin;
    private String initialUrl;
    /**
     * Url of the last failed main-frame load; onProgress keeps the error layout visible while the
     * WebView's url or original url still equals it, and onPageStarted clears it.
     */
    private String errorUrl;
    private String tabId;
    private String screenId;
    /**
     * Synchronized because shouldInterceptRequest, which adds to it, runs on WebView background
     * threads while the set is cleared and read on the UI thread.
     */
    private Set<String> imageUrls = Collections.synchronizedSet(new HashSet<>());
    @BindView(R.id.web_view_root_container)
    ViewGroup mRootContainer;
    @BindView(R.id.appbar)
    AppBarLayout mAppBarLayout;
    @BindView(R.id.webView)
    AtomWebView mWebView;
    @BindView(R.id.web_view_top_panel)
    TopPanel mTopPanel;
    @BindView(R.id.search_page_panel)
    SearchPagePanel mSearchPagePanel;
    @BindView(R.id.bannerView)
    MdBannerView mMdBannerView;
    @BindView(R.id.layout_invalid_ssl)
    View mInvalidSslLayout;
    @BindView(R.id.text_view_error)
    TextView mInvalidSslErrorTextView;
    @BindView(R.id.text_view_desc)
    TextView mInvalidSslDescTextView;
    @BindView(R.id.btn_continue)
    Button mInvalidSslContinueButton;
    @BindView(R.id.layout_page_na)
    View mPageNaLayout;
    @BindView(R.id.text_view_desc_page_na)
    TextView mPageNaDescTextView;
    @BindView(R.id.text_view_error_page_na)
    TextView mPageNaErrorTextView;
    @BindView(R.id.layout_search_suggestion_panel)
    ViewGroup mSerachSuggestionPanelLayout;
    @BindView(R.id.web_view_search_suggestion_panel)
    SearchSuggestionPanel mSearchSuggestionPanel;

    /**
     * Picks the best icon in this order: downloaded touch icon, reported favicon, the WebView's
     * own icon, then a generated generic web icon, so the result is never null. The chosen bitmap
     * is encoded as PNG, which is lossless, so the quality value 100 has no effect.
     */
    private byte[] getFaviconBytes() {
        Bitmap icon = touchIcon;
        if (icon == null) {
            icon = favicon;
        }
        if (icon == null) {
            icon = mWebView.getFavicon();
        }
        if (icon == null) {
            IconicsDrawable drawable = new IconicsDrawable(requireContext());
            drawable.icon(CommunityMaterial.Icon.cmd_web);
            drawable.colorRes(2131034188);
            drawable.paddingRes(2131099837);
            drawable.sizeRes(2131099857);
            icon = drawable.toBitmap();
        }

        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, bytesStream);
        byte[] byteArray = bytesStream.toByteArray();
        try {
            // Closing a ByteArrayOutputStream releases nothing; the try only satisfies the checked
            // IOException of close.
            bytesStream.close();
        } catch (IOException e) {
            Logger.warn(e);
        }
        return byteArray;
    }

    /**
     * Writes the current page into the tab's screen record inside a single Realm transaction. With
     * a known screenId the existing record is updated; otherwise a new record is created with the
     * prefix plus current epoch milliseconds as its id, appended to the tab and made current, and
     * the tab is also made the app's current tab. Callers must fill savedState first, because
     * fillTabScreen encodes it.
     */
    private void saveTabScreen() {
        // isValid is false once the tab's Realm object has been deleted or its Realm closed;
        // writing through it then would throw.
        if (!browserTab.isValid()) return;
        realm.beginTransaction();

        TabScreen tabScreen;
        String currentScreenId = screenId;
        if (!TextUtils.isEmpty(currentScreenId)) {
            Logger.debug("update tab screen bundle");
            RealmQuery<TabScreen> query = realm.where(TabScreen.class);
            query.equalTo("id", screenId);
            // findFirst may return null; fillTabScreen then returns without writing, yet the tab
            // still points to this screen id.
            tabScreen = query.findFirst();
            fillTabScreen(tabScreen);

            browserTab.setCurrentScreenId(screenId);
        } else {
            Logger.debug("create tab screen with bundle and add to tab");
            currentScreenId = "web_view_" + System.currentTimeMillis();
            tabScreen = realm.createObject(TabScreen.class, currentScreenId);
            tabScreen.setType(0);
            fillTabScreen(tabScreen);
            browserTab.getScreens().add(tabScreen);
            browserTab.setCurrentScreenId(currentScreenId);
            appSettings.setCurrentTab(browserTab);
        }
        realm.commitTransaction();
        // The new id is written back into the arguments and re-read, so screenId is set and the
        // next save updates this record instead of creating another.
        if (getArguments() != null) {
            getArguments().putString("EXTRA_SCREEN_ID", currentScreenId);
        }
        this.readArguments();
    }

    /**
     * Returns null until the fragment's root view has been measured with a positive height.
     * Otherwise it draws the whole root view, panels included, into an ARGB_8888 bitmap of the
     * measured size and returns it as JPEG at quality 60.
     */
    private byte[] captureScreenshotBytes() {
        if (getView() == null || getView().getMeasuredHeight() <= 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(
                getView().getMeasuredWidth(),
                getView().getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas bitmapCanvas = new Canvas(bitmap);
        getView().draw(bitmapCanvas);
        bitmapCanvas.drawBitmap(bitmap, 0, 0, null);

        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bytesStream);
        byte[] byteArray = bytesStream.toByteArray();
        try {
            bytesStream.close();
        } catch (IOException e) {
            Logger.warn(e);
        }
        return byteArray;
    }

    private void applyIncognitoTheme() {
        // Only the background and the top panel change; the bottom panel and the WebView keep
        // their normal look.
        mRootContainer.setBackgroundColor(androidx.core.content.ContextCompat.getColor(requireContext(), 2131034146));
        getTopPanel().setIsIncognitoMode(true);
    }

    private void showImageMenuItems() {
        openItem.setVisibility(View.VISIBLE);
        downloadItem.setVisibility(View.VISIBLE);
        copyUrlItem.setVisibility(View.VISIBLE);
    }

    private void showImageLinkMenuItems() {
        showImageMenuItems();
    }

    /**
     * Finds the current screen in the tab's screen list and asks the activity to open its
     * neighbour. For screens [A, B, C] with B current, back opens A and forward opens C. If
     * screenId is not in the list, nothing happens.
     */
    private void switchAdjacentTab(boolean back) {
        RealmList<TabScreen> screens = this.browserTab.getScreens();
        int index = 0;
        while (index < screens.size()) {
            TabScreen screen = screens.get(index);
            if (screen == null || !screen.getId().equals(this.screenId)) {
                index++;
                continue;
            }
            // at either end of the list there is no adjacent screen and the lookup throws
            try {
                TabScreen adjacentScreen = back ? screens.get(index - 1) : screens.get(index + 1);
                getMainActivity().openTabPage(this.browserTab, adjacentScreen);
            } catch (Exception e) {
                Logger.warn(e);
            }
            break;
        }
    }

    private void showLinkMenuItems() {
        openInNewTabItem.setVisibility(View.VISIBLE);
        shareItem.setVisibility(View.VISIBLE);
        copyLinkItem.setVisibility(View.VISIBLE);
    }

    private void setContextMenuTitle(String text) {
        if (TextUtils.isEmpty(text)) {
            contextMenuTextView.setVisibility(View.GONE);
            contextMenuDivider.setVisibility(View.GONE);
        } else {
            contextMenuTextView.setText(text);
            contextMenuTextView.setVisibility(View.VISIBLE);
            contextMenuDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the bottom panel by the scroll delta and clamps its translation to between 0 and
     * toolbarHeight. With toolbarHeight 56 and translation 40, scrolling from 100 to 130 gives 70,
     * clamped to 56; scrolling back from 130 to 90 gives 16. Any failure, such as a missing bottom
     * panel, is swallowed.
     */
    private void updateToolbarOffset(int scrollY, int oldScrollY) {
        try {
            if (oldScrollY < scrollY) {
                int offset = (int) (getBottomPanel().getTranslationY() + scrollY - oldScrollY);
                offset = Math.min(toolbarHeight, offset);
                getBottomPanel().setTranslationY(offset);
            } else {
                int offset = (int) (getBottomPanel().getTranslationY() + scrollY - oldScrollY);
                offset = Math.max(0, offset);
                getBottomPanel().setTranslationY(offset);
            }

        } catch (Exception e) {
            Logger.swallow(e);
        }
    }

    /**
     * Applies JavaScript and cookie settings from AppSettings; onResume calls this again so
     * changes made in settings take effect when the user returns. Third-party cookies can only be
     * set on API 21 and up.
     */
    private void applyWebSettings() {
        mWebView.getSettings().setJavaScriptEnabled(appSettings.isJavascriptEnabled());
        CookieManager.getInstance().setAcceptCookie(appSettings.isCookiesEnabled());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, appSettings.isCookiesEnabled());
        }
    }

    private void handleFileChooserResult(Intent data, int resultCode) {
        if (getContext() == null) {
            return;
        }
        // Passes the chosen files, or the cancellation, to the chrome client so that it can answer
        // the page's pending file request.
        AtomWebChromeClient.onFileChooserResult(getContext(), chromeClient, data, resultCode);
    }

    /**
     * Copies the hit-test extra, which is the link or image url under the long press. The snackbar
     * is shown only when the clipboard service exists, but the menu is dismissed either way; the
     * early returns leave the menu open.
     */
    private void copyLink() {
        if (getContext() == null) return;
        if (getView() == null) return;

        String url = hitTestResult.getExtra();
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("url", url);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clipData);
            Snackbar.make(getBottomPanel(), 2131623982, Snackbar.LENGTH_SHORT).show();
        }
        dismissContextMenu();
    }

    private void downloadLink() {
        String url = hitTestResult.getExtra();
        // Only the url is known here, so the mime type and user agent stay null and the file name
        // is guessed from the url alone.
        this.pendingDownload = new DownloadRequest(url, null, URLUtil.guessFileName(url, null, null), null);
        performDownload();
        dismissContextMenu();
    }

    private void dismissContextMenu() {
        contextMenuPopup.dismiss();
        // Clearing the hit result here means callers read getExtra first; the popup's dismiss
        // listener hides the dim layer.
        hitTestResult = null;
    }

    private void openLinkInNewTab() {
        // The dim layer is hidden before the new tab opens, since the popup is dismissed only
        // after the call returns.
        getMainActivity().hideFullDimLayer();
        String url = hitTestResult.getExtra();
        getMainActivity().openUrlInNewTab(url);
        dismissContextMenu();
    }

    private void shareLink() {
        String url = hitTestResult.getExtra();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        // A chooser lets the user pick the target app every time, even when a default exists.
        Intent chooser = Intent.createChooser(sendIntent, getString(2131624107));
        startActivity(chooser);
        dismissContextMenu();
    }

    private void openLinkInCurrentTab() {
        openUrl(hitTestResult.getExtra());
        dismissContextMenu();
    }

    /**
     * Runs in one Realm transaction, in which the tab either resumes its stored screen or gains a
     * new empty screen record. In the resume branch the stored url and decoded state replace
     * initialUrl and savedState. In the new branch the record gets a timestamp id and is appended
     * and made current, and its content is filled later by saveTabScreen.
     */
    private void restoreTabState() {
        realm.beginTransaction();
        // without a url or a pending window the stored screen is restored
        if (TextUtils.isEmpty(initialUrl) && pendingWindowMessage == null) {
            RealmQuery<TabScreen> query = realm.where(TabScreen.class);
            query.equalTo("id", screenId);
            TabScreen screen = query.findFirst();
            if (screen != null) {
                this.initialUrl = screen.getUrl();
                this.savedState = BitmapCodec.decodeBundle(screen.getState());
            }
            // The stored screen is made current even when its record was not found, so
            // setupWebView then loads a null initialUrl.
            browserTab.setCurrentScreenId(screenId);
        } else {
            String currentScreenId = "web_view_" + System.currentTimeMillis();
            TabScreen screen = realm.createObject(TabScreen.class, currentScreenId);
            screen.setType(0);

            browserTab.getScreens().add(screen);
            browserTab.setCurrentScreenId(currentScreenId);
            // Writing the new id into the arguments and re-reading them keeps screenId in step
            // with the record just created.
            if (getArguments() != null) {
                getArguments().putString("EXTRA_SCREEN_ID", currentScreenId);
            }

            this.readArguments();
        }
        realm.commitTransaction();
    }

    /**
     * Builds a fragment for a window opened by another page: no url is passed, and setupWebView
     * instead hands its WebView to the message.
     */
    public static AtomWebViewFragment newWindowInstance(String tabId, String screenId, Message msg) {
        AtomWebViewFragment atomWebViewFragment = new AtomWebViewFragment();
        Bundle argBundle = new Bundle();
        argBundle.putString("EXTRA_TAB_ID", tabId);
        argBundle.putString("EXTRA_SCREEN_ID", screenId);
        argBundle.putParcelable("EXTRA_ON_CREATE_WINDOW_RESULT_MSG", msg);
        atomWebViewFragment.setArguments(argBundle);
        return atomWebViewFragment;
    }

    /**
     * Builds a fragment that loads initialPage; a null or empty page with a screen id makes
     * restoreTabState reuse that stored screen.
     */
    public static AtomWebViewFragment newInstance(String tabId, String screenId, String initialPage) {
        AtomWebViewFragment atomWebViewFragment = new AtomWebViewFragment();
        Bundle argBundle = new Bundle();
        argBundle.putString("EXTRA_TAB_ID", tabId);
        argBundle.putString("EXTRA_SCREEN_ID", screenId);
        argBundle.putString("EXTRA_WEB_URL", initialPage);
        atomWebViewFragment.setArguments(argBundle);
        return atomWebViewFragment;
    }

    /**
     * Shows a banner asking to confirm pendingDownload, or asks for storage permission first. The
     * annotation makes EasyPermissions call this method again once request code 2 is granted, so
     * the banner then appears without a second tap. It assumes pendingDownload is set.
     */
    @AfterPermissionGranted(2)
    private void performDownload() {
        if (getContext() == null) {
            return;
        }
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final String contentText = this.getString(2131623975, this.pendingDownload.fileName);
            final SpannableString contentSpannableString = new SpannableString(contentText);
            final StyleSpan styleSpan1 = new StyleSpan(Typeface.BOLD);
            // The bold span assumes the file name sits at the end of the formatted text, followed
            // by exactly one character: for a 20-character text with a 10-character name, start is
            // 9 and end is 19.
            final int start = contentText.length() - this.pendingDownload.fileName.length() - 1;
            final int end = start + this.pendingDownload.fileName.length();
            contentSpannableString.setSpan(styleSpan1, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            MdBannerView mdBanner = this.mMdBannerView;
            mdBanner.setIcon(GoogleMaterial.Icon.gmd_file_download);
            mdBanner.setContentText(contentSpannableString);
            // Confirming hides the banner, starts the download with the stored url, mime type,
            // name and user agent, and clears the request.
            mdBanner.setPositiveButton(2131624051, v -> {
                this.mMdBannerView.setVisibility(View.GONE);
                DownloadUtils.startDownload(this.getContext(), this.pendingDownload);
                this.pendingDownload = null;
            });
            mdBanner.setNegativeButton(2131624050, v -> {
                this.mMdBannerView.setVisibility(View.GONE);
                this.pendingDownload = null;
            });
            mdBanner.setVisibility(View.VISIBLE);
        } else {
            EasyPermissions.requestPermissions(this,
                    this.getString(2131623976),
                    2,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Grants the page's geolocation request once both location permissions are held, otherwise
     * asks for them under request code 3. The annotation reruns this method after a grant. The
     * callback is invoked with allow and retain both true, so the WebView remembers the decision
     * for that origin.
     */
    @AfterPermissionGranted(3)
    private void performLocationPermissionRequest() {
        if (getContext() == null) {
            return;
        }
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        String rationale = this.getString(2131623978);
        if (EasyPermissions.hasPermissions(getContext(), permissions)) {
            geoCallback.invoke(pendingGeoOrigin, true, true);
            geoCallback = null;
            pendingGeoOrigin = null;
        } else {
            EasyPermissions.requestPermissions(this, rationale, 3, permissions);
        }
    }

    private void fillTabScreen(TabScreen screen) {
        if (screen == null) return;
        // savedState must have been filled by saveState first; onPause does this just before saving.
        screen.setState(BitmapCodec.encodeBundle(savedState));
        screen.setUrl(mWebView.getUrl());
        screen.setTitle(mWebView.getTitle());
        // The screenshot is null when the view has not been measured yet; the icon is always
        // present because getFaviconBytes falls back to a generated one.
        screen.setScreenshot(captureScreenshotBytes());
        screen.setFavicon(getFaviconBytes());
    }

    /**
     * Registers this screen's top and suggestion panels with the activity so getTopPanel returns
     * them, and builds the context menu, which must exist before the first long press reaches
     * onCreateContextMenu.
     */
    private void setupToolbarPanels() {
        getMainActivity().setTopPanel(mTopPanel);
        getMainActivity().setSearchSuggestionPanel(mSearchSuggestionPanel);

        getTopPanel().setAddressText(initialUrl);
        toolbarHeight = getResources().getDimensionPixelSize(2131099739);
        initContextMenu();
        mSearchPagePanel.setOnSearchPagePanelActionListener(this);
        // verticalOffset is 0 when the app bar is fully shown and negative as it collapses: at -40
        // the bottom panel slides down by 40 and the suggestion panel moves up by 40, so both
        // panels follow the app bar.
        mAppBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            if (this.getBottomPanel() == null) return;
            this.getBottomPanel().setTranslationY(-verticalOffset);
            this.mSerachSuggestionPanelLayout.setTranslationY(verticalOffset);
        });
        if (this.browserTab != null && this.browserTab.isIncognito()) {
            this.applyIncognitoTheme();
        }

    }

    /**
     * Configures the WebView and starts its first load. It is called again by rebuildWebView, so
     * it re-reads the reader-mode and ad-block flags and installs a fresh chrome client and
     * PageClient each time. The ad-block cache therefore starts empty after a rebuild.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        if (appSettings != null) {
            isReaderMode = appSettings.isReaderMode();
            isAdBlockEnabled = appSettings.isAdBlockEnabled();
        }

        // The user agent follows the tab's desktop-mode flag: a desktop Linux agent when it is
        // set, a mobile Android agent otherwise.
        final String userAgent = this.browserTab.isDesktopMode() ?
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.124 Safari/537.36"
                : "Mozilla/5.0 (Linux; Android 7.0) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/67.0.3396.87 Mobile Safari/537.36";

        chromeClient = new AtomWebChromeClient(this, 1, isReaderMode, this);

        // Only scroll changes are acted on, through onScrollChanged; touches are never consumed,
        // since onTouch returns false.
        mWebView.setOnScrollChangedListener(new AtomWebView.AtomWebViewScrollListener() {
            @Override
            public void onScrolled(int l, int t, int oldl, int oldt) {
                AtomWebViewFragment.this.onScrollChanged(l, t, oldl, oldt);
            }

            @Override
            public boolean onTouch(MotionEvent e) {
                return false;
            }

            @Override
            public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            }

            @Override
            public void onScrollSettled() {
            }
        });
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        // Multiple-window support makes the WebView report new-window requests to the chrome
        // client, which reaches onCreateWindowRequest.
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and up a secure page may load insecure images but not insecure scripts or
            // frames; earlier versions do not have this setting.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        this.applyFontSize();
        mWebView.getSettings().setAppCacheEnabled(true);
        if (getContext() != null) {
            mWebView.getSettings().setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        }

        // Runs after the other settings so JavaScript and cookies follow the current AppSettings
        // rather than any earlier value.
        applyWebSettings();

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setUserAgentString(userAgent);
        mWebView.setWebChromeClient(chromeClient);
        mWebView.setWebViewClient(new AtomWebViewFragment.PageClient());

        setupFindListener();
        setupDownloadListener();
        // Registering the WebView makes a long press call onCreateContextMenu, which shows the
        // custom popup instead of a system menu.
        this.registerForContextMenu(mWebView);

        // The first load has three sources in priority order: a pending window message, whose
        // transport receives this WebView; a saved state bundle to restore; or else initialUrl.
        if (pendingWindowMessage != null) {
            WebView.WebViewTransport transport = (WebView.WebViewTransport) pendingWindowMessage.obj;
            transport.setWebView(mWebView);
            pendingWindowMessage.sendToTarget();
            // The address bar is refreshed after 300 ms, once the WebView has started on the
            // opener's target; the checks skip this if the fragment has lost its views or context.
            mWebView.postDelayed(() -> {
                if (getTopPanel() == null || this.getContext() == null) return;
                getTopPanel().setAddressText(mWebView.getUrl());
            }, 300);
        } else if (savedState != null && !savedState.isEmpty()) {
            mWebView.restoreState(savedState);
        } else {
            mWebView.loadUrl(initialUrl);
        }
    }

    private void setupDownloadListener() {
        if (getContext() == null || mWebView == null) return;
        // The file name comes from the url, the content disposition and the mime type, and the
        // page's user agent travels with the request.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
            pendingDownload = new AtomWebViewFragment.DownloadRequest(url, mimetype, filename, userAgent);
            performDownload();
        });
    }

    /**
     * Overwrites all four fields from the arguments, so a missing key becomes null. Other methods
     * change the arguments first and then call this to resync initialUrl and screenId.
     */
    private void readArguments() {
        if (getArguments() != null) {
            this.initialUrl = getArguments().getString("EXTRA_WEB_URL");
            this.tabId = getArguments().getString("EXTRA_TAB_ID");
            this.screenId = getArguments().getString("EXTRA_SCREEN_ID");
            this.pendingWindowMessage = getArguments().getParcelable("EXTRA_ON_CREATE_WINDOW_RESULT_MSG");
        }
    }

    private void setupFindListener() {
        // WebView counts matches from 0 while the panel shows them from 1, so the first of 5
        // matches is reported as 1 of 5.
        mWebView.setFindListener((activeMatchOrdinal, numberOfMatches, isDoneCounting) -> mSearchPagePanel.updateSearchResult(activeMatchOrdinal + 1, numberOfMatches));
    }

    /**
     * Cancelling the pending handler aborts the load that raised the certificate error. The
     * overlay is hidden 300 ms later; the null check covers views that were unbound in the
     * meantime.
     */
    private void hideSslWarning() {
        if (pendingSslHandler != null) {
            pendingSslHandler.cancel();
            pendingSslHandler = null;
        }
        mInvalidSslLayout.postDelayed(() -> {
            if (mInvalidSslLayout == null) return;
            mInvalidSslLayout.setVisibility(View.GONE);
        }, 300);
    }

    /**
     * Inflates the popup used as the long-press menu and sends every row's clicks to onClick.
     * Because the popup is focusable, the back key and outside taps dismiss it, and the dismiss
     * listener hides the dim layer shown by onCreateContextMenu.
     */
    private void initContextMenu() {
        if (getContext() == null) return;
        View contextMenuView = LayoutInflater.from(getContext()).inflate(2131427497, null);
        this.contextMenuTextView = contextMenuView.findViewById(R.id.tvTitle);
        this.contextMenuDivider = contextMenuView.findViewById(R.id.viewDivider1);
        this.openItem = contextMenuView.findViewById(R.id.tvOpen);
        this.downloadItem = contextMenuView.findViewById(R.id.tvDownload);
        this.openInNewTabItem = contextMenuView.findViewById(R.id.tvOpenInNewTab);
        this.shareItem = contextMenuView.findViewById(R.id.tvShare);
        this.copyLinkItem = contextMenuView.findViewById(R.id.tvCopyLink);
        this.copyUrlItem = contextMenuView.findViewById(R.id.tvCopyUrl);
        contextMenuItems = new View[]{openItem, downloadItem, openInNewTabItem, shareItem, copyLinkItem, copyUrlItem};
        for (View item : contextMenuItems) {
            item.setOnClickListener(this);
        }

        contextMenuPopup = new PopupWindow(getContext());
        contextMenuPopup.setContentView(contextMenuView);
        contextMenuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        contextMenuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        contextMenuPopup.setFocusable(true);
        contextMenuPopup.setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), 2131165368));
        contextMenuPopup.setOnDismissListener(() -> {
            if (getMainActivity() != null) {
                getMainActivity().hideFullDimLayer();
            }
        });
    }

    /**
     * Back is enabled when this screen is not the first of the tab or the WebView has history, and
     * forward likewise for the last screen. With screens [A, B], A current and no WebView history,
     * back is disabled and forward is enabled. Nothing changes when the current screen is not
     * found.
     */
    private void updateNavigationButtons() {
        if (getContext() == null || mWebView == null || !browserTab.isValid()) return;

        final RealmList<TabScreen> screens = browserTab.getScreens();
        int currentIndex = -1;

        for (int i = 0; i < screens.size(); i++) {
            TabScreen screen = screens.get(i);
            if (screen != null && screen.getId().equals(screenId)) {
                currentIndex = i;
                break;
            }
        }

        if (currentIndex == -1) return;

        final boolean enableGoBackBtn = currentIndex != 0 || mWebView.canGoBack();
        final boolean enableGoForwardBtn = currentIndex != screens.size() - 1 || mWebView.canGoForward();

        getBottomPanel().setBackBtnEnabled(enableGoBackBtn);
        getBottomPanel().setForwardBtnEnabled(enableGoForwardBtn);
    }

    /**
     * A setting of 0 to 2 selects the font sizes at 100 % text zoom. A negative setting keeps the
     * middle sizes and shrinks text: -1 gives 75 % and any lower value gives 50 %. A setting above
     * 2 would index outside the tables.
     */
    private void applyFontSize() {
        int index = appSettings.getWebPageFontSize();
        if (index >= 0) {
            mWebView.getSettings().setDefaultFontSize(DEFAULT_FONT_SIZES[2 - index]);
            mWebView.getSettings().setMinimumFontSize(MINIMUM_FONT_SIZES[2 - index]);
            mWebView.getSettings().setTextZoom(100);
        } else {
            mWebView.getSettings().setDefaultFontSize(DEFAULT_FONT_SIZES[2]);
            mWebView.getSettings().setMinimumFontSize(MINIMUM_FONT_SIZES[2]);
            mWebView.getSettings().setTextZoom(index == -1 ? 75 : 50);
        }
    }

    /**
     * Detaching both clients stops page callbacks from reaching this fragment after its views go
     * away, and removing the key listener keeps the back key from reaching onKey.
     */
    private void releaseWebView() {
        if (mWebView != null) {
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.loadUrl("");
            mWebView.stopLoading();
            mWebView.setOnKeyListener(null);
        }
    }

    private void attachKeyListener() {
        if (mWebView != null && getContext() != null) {
            mWebView.setOnKeyListener(this);
        }
    }

    public Set<String> getImageUrls() {
        return this.imageUrls;
    }

    /**
     * The Realm instance opened here is closed in onDestroyView and is used by every query in this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.realm = Realm.getDefaultInstance();
        View rootView = inflater.inflate(2131427384, container, false);
        this.unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    public void refreshAddressBar() {
        getTopPanel().setAddressText(mWebView.getUrl());
    }

    /**
     * releaseWebView runs before the views are unbound, since unbinding clears mWebView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseWebView();
        unbinder.unbind();
        // Closed last: after this the Realm objects held in appSettings and browserTab are no
        // longer valid.
        realm.close();
    }

    public String getCurrentUrl() {
        return mWebView != null ? mWebView.getUrl() : null;
    }

    /**
     * Back is tried in order: dismiss the certificate overlay, then go back in the WebView
     * history, then open the previous screen of the tab. The WebView steps back 300 ms after its
     * load is stopped, so updateNavigationButtons here sees the old state; onPageFinished updates
     * the buttons again.
     */
    public void goBack() {
        if (mInvalidSslLayout.getVisibility() == View.VISIBLE) {
            hideSslWarning();
        } else if (mWebView.canGoBack()) {
            mWebView.stopLoading();
            mWebView.postDelayed(() -> {
                if (this.mWebView != null) mWebView.goBack();
            }, 300);
            updateNavigationButtons();
        } else {
            switchAdjacentTab(true);
        }
    }

    /**
     * Like goBack without the overlay step: forward WebView history first, else the next screen of
     * the tab.
     */
    public void goForward() {
        if (mWebView.canGoForward()) {
            mWebView.stopLoading();
            mWebView.postDelayed(() -> {
                if (this.mWebView != null) mWebView.goForward();
            }, 300);
            updateNavigationButtons();
        } else {
            switchAdjacentTab(false);
        }
    }

    /**
     * The WebView state is captured before saveTabScreen, because fillTabScreen encodes savedState
     * into the record.
     */
    @Override
    public void onPause() {
        super.onPause();
        savedState = new Bundle();
        mWebView.saveState(savedState);
        saveTabScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.applyWebSettings();
    }

    /**
     * Downloads the page's touch icon, capped to the icon size in both dimensions. Any earlier
     * request with the same tag is cancelled first, so only the latest page's icon can arrive. A
     * failure is ignored and getFaviconBytes falls back to the other icons.
     */
    @Override
    public void onTouchIconUrl(String url, boolean precomposed) {
        if (getContext() == null) return;
        final int size = getResources().getDimensionPixelSize(2131099857);
        com.androidnetworking.AndroidNetworking.cancel("TOUCH_ICON_DOWNLOAD_TAG");
        com.androidnetworking.common.ANRequest.GetRequestBuilder bgr = com.androidnetworking.AndroidNetworking.get(url);
        bgr.setTag("TOUCH_ICON_DOWNLOAD_TAG");
        bgr.setPriority(com.androidnetworking.common.Priority.HIGH);
        bgr.setBitmapMaxHeight(size);
        bgr.setBitmapMaxWidth(size);
        bgr.setBitmapConfig(Bitmap.Config.ARGB_8888);
        com.androidnetworking.interfaces.BitmapRequestListener listener = new com.androidnetworking.interfaces.BitmapRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError error) {
                Logger.swallow(error);
            }

            @Override
            public void onResponse(Bitmap response) {
                AtomWebViewFragment.this.touchIcon = response;
            }
        };
        bgr.build().getAsBitmap(listener);
    }

    @Override
    public void onClose() {
        this.mWebView.clearMatches();
        this.mSearchPagePanel.setVisibility(View.GONE);
    }

    @Override
    public void onNext() {
        this.mWebView.findNext(true);
    }

    /**
     * The new url is stored in the arguments so that readArguments makes it initialUrl, which
     * reload and syncTabHistory then use. Without arguments, the previous initialUrl is loaded
     * again.
     */
    public void openUrl(String url) {
        if (getArguments() != null) {
            getArguments().putString("EXTRA_WEB_URL", url);
        }
        this.readArguments();
        this.reloadInitialUrl();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only the location request is answered here; a denied storage request leaves
        // pendingDownload set with no banner.
        if (requestCode == 3) {
            geoCallback.invoke(pendingGeoOrigin, false, true);
            geoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPrev() {
        this.mWebView.findNext(false);
    }

    /**
     * Updates progress only while the fragment is visible; a finished load is reported to the
     * panel as 0. The error layout is hidden once progress passes 80 for a url other than
     * errorUrl, shown while the url matches errorUrl, and otherwise left as it is.
     */
    @Override
    public void onProgress(int newProgress) {
        if (getContext() == null) return;
        if (!this.isVisible()) return;

        int progress = newProgress < 100 ? newProgress : 0;
        getTopPanel().setProgress(progress);

        String webViewUrl = StringUtils.nullToEmpty(mWebView.getUrl());
        String originalUrl = StringUtils.nullToEmpty(mWebView.getOriginalUrl());
        boolean isError = webViewUrl.equals(errorUrl) || originalUrl.equals(errorUrl);

        if (newProgress > 80 && !isError) {
            mPageNaLayout.setVisibility(View.GONE);
        } else if (isError) {
            mPageNaLayout.setVisibility(View.VISIBLE);
        }
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        updateToolbarOffset(t, oldt);
    }

    @Override
    public void onCreateWindowRequest(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The activity receives the message and builds a new screen for it, which
        // newWindowInstance supports.
        getMainActivity().openTabFromMessage(resultMsg);
    }

    public void showSearchPanel() {
        mSearchPagePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing savedState makes setupWebView load initialUrl instead of restoring the old page,
     * unless a window message is still pending.
     */
    public void rebuildWebView() {
        if (mWebView != null) {
            savedState = null;
            setupWebView();
        }
    }

    /**
     * Loads initialUrl rather than calling the WebView's reload; onPageFinished keeps initialUrl
     * set to the last finished url.
     */
    public void reload() {
        reloadInitialUrl();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both copy rows copy the same hit-test extra, the image url or the link url.
            case R.id.tvCopyUrl:
                copyLink();
                break;
            case R.id.tvCopyLink:
                copyLink();
                break;
            case R.id.tvDownload:
                downloadLink();
                break;
            case R.id.tvOpenInNewTab:
                openLinkInNewTab();
                break;
            case R.id.tvShare:
                shareLink();
                break;
            case R.id.tvOpen:
                openLinkInCurrentTab();
                break;
            default:
                break;
        }
    }

    /**
     * The system menu is left empty; the hit type decides which popup rows are shown. Image links
     * show the same rows as plain images, and text or other hit types return before the popup or
     * the dim layer appear.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        hitTestResult = mWebView.getHitTestResult();
        this.setContextMenuTitle(hitTestResult.getExtra());
        for (View item : contextMenuItems) {
            item.setVisibility(View.GONE);
        }
        switch (hitTestResult.getType()) {
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                showImageLinkMenuItems();
                break;
            case WebView.HitTestResult.IMAGE_TYPE:
                showImageMenuItems();
                break;
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                showLinkMenuItems();
                break;
            default:
                return;
        }
        contextMenuPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        contextMenuPopup.showAtLocation(this.getView(), Gravity.CENTER, 0, 0);
        getMainActivity().showFullDimLayer();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean isBackKeyDown = event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK;
        // the back key is handled when it is released
        if (isBackKeyDown || keyCode != KeyEvent.KEYCODE_BACK) return false;
        // While the activity menu is open, false lets the key reach other handlers.
        if (getMainActivity().getMenuVisible()) return false;
        if (mInvalidSslLayout.getVisibility() == View.VISIBLE) {
            hideSslWarning();
        } else if (mWebView != null && mWebView.canGoBack()) {
            mWebView.stopLoading();
            mWebView.postDelayed(() -> {
                if (this.mWebView != null) this.mWebView.goBack();
            }, 300);
        } else {
            // With no overlay and no WebView history, the WebView is released before the activity
            // handles back.
            releaseWebView();
            requireActivity().onBackPressed();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the result into onPermissionsGranted or onPermissionsDenied and
        // reruns the AfterPermissionGranted method for the request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    protected final void reloadInitialUrl() {
        // Does nothing before the views are bound or after they are unbound.
        if (mWebView != null) mWebView.loadUrl(initialUrl);
    }

    /**
     * Removes every bookmark whose url equals the current page, in any folder, then refreshes the
     * star in the top panel.
     */
    public void removeBookmark() {
        realm.beginTransaction();
        RealmQuery<Bookmark> query = realm.where(Bookmark.class);
        query.equalTo("url", mWebView.getUrl());
        query.findAll().deleteAllFromRealm();
        realm.commitTransaction();
        getTopPanel().updateStarState(realm, mWebView.getUrl());

        if (getView() != null) {
            Snackbar.make(getBottomPanel(), 2131623974, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * The order here matters: the arguments must be read before the tab lookup by tabId, and
     * restoreTabState may replace screenId, initialUrl and savedState. Only after that do the
     * panels show initialUrl and setupWebView choose its first load, and updateNavigationButtons
     * needs the final screenId.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RealmQuery<AppSettings> query = realm.where(AppSettings.class);
        appSettings = query.findFirst();
        if (appSettings != null) {
            isReaderMode = appSettings.isReaderMode();
            isAdBlockEnabled = appSettings.isAdBlockEnabled();
        }
        isStartPage = true;
        readArguments();
        RealmQuery<BrowserSettings> query1 = realm.where(BrowserSettings.class);
        query1.equalTo("id", tabId);
        browserTab = query1.findFirst();
        this.restoreTabState();
        this.setupToolbarPanels();
        this.setupWebView();
        this.attachKeyListener();
        this.updateNavigationButtons();
        this.getBottomPanel().setSearchBtnVisible(false);
        Logger.debug("new web view fragment, webUrl: " + initialUrl + ", tabId: " + tabId + ", screenId: " + screenId);
    }

    /**
     * Stores the request and shows a banner naming the origin's host, or the whole origin when it
     * does not parse as a URL. Allow continues to the permission check, and deny answers the page
     * with allow false and retain true. The stored callback stays set until the next page start.
     */
    @Override
    public void onGeolocationPrompt(String origin, GeolocationPermissions.Callback callback) {
        pendingGeoOrigin = origin;
        geoCallback = callback;
        String providedContentText = origin;
        try {
            URL url = new URL(origin);
            providedContentText = url.getHost();
        } catch (Exception e) {
            Logger.warn(e);
        }
        final String contentText = getString(2131623979, providedContentText);
        final SpannableString contentSpannableString = new SpannableString(contentText);
        final StyleSpan styleSpan1 = new StyleSpan(Typeface.BOLD);
        // The bold span covers the first host-length characters, which assumes the host starts the
        // formatted text.
        contentSpannableString.setSpan(styleSpan1, 0, providedContentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        MdBannerView mdBanner = this.mMdBannerView;
        mdBanner.setIcon(GoogleMaterial.Icon.gmd_my_location);
        mdBanner.setContentText(contentSpannableString);
        mdBanner.setPositiveButton(2131624051, v ->
        {
            this.mMdBannerView.setVisibility(View.GONE);
            performLocationPermissionRequest();
        });
        mdBanner.setNegativeButton(2131624050, v ->
        {
            this.mMdBannerView.setVisibility(View.GONE);
            geoCallback.invoke(pendingGeoOrigin, false, true);
        });
        mdBanner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one routed to the chrome client's file chooser handling; other
        // results are ignored here.
        if (requestCode == 1) {
            handleFileChooserResult(data, resultCode);
        }
    }

    @Override
    public void onSearchTextChanged(String searchText) {
        mWebView.findAllAsync(searchText);
    }

    /**
     * Creates a bookmark with the prefix plus current epoch milliseconds as its id, filled from
     * the current page, and adds it to the root folder when that folder exists. The snackbar's
     * action opens the editor for this bookmark's id.
     */
    public void addBookmark() {
        realm.beginTransaction();

        long currentTimeMillis = System.currentTimeMillis();
        Bookmark bookmark = realm.createObject(Bookmark.class, "bookmark_" + currentTimeMillis);
        bookmark.setUrl(mWebView.getUrl());
        bookmark.setTitle(mWebView.getTitle());
        bookmark.setFavicon(getFaviconBytes());

        RealmQuery<BookmarkFolder> query = realm.where(BookmarkFolder.class);
        query.equalTo("id", "ATOM_BOOKMARK_ROOT_FOLDER");
        BookmarkFolder rootFolder = query.findFirst();
        if (rootFolder != null) {
            rootFolder.getBookmarks().add(bookmark);
        }

        realm.commitTransaction();
        getTopPanel().updateStarState(realm, mWebView.getUrl());

        if (getView() != null) {
            Snackbar snackbar = Snackbar.make(getBottomPanel(), 2131623972, Snackbar.LENGTH_SHORT);
            snackbar.setAction(2131623973, editBookmarkListener(bookmark.getId()));
            snackbar.setActionTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), 2131034400));
            snackbar.show();
        }
    }

    @Override
    public void onIconReceived(String url, Bitmap icon) {
        favicon = icon;
    }

    /**
     * Same as addBookmark, but the bookmark goes to the fast-access folder and the snackbar has no
     * edit action.
     */
    public void addFastAccessBookmark() {
        realm.beginTransaction();

        long currentTimeMillis = System.currentTimeMillis();
        Bookmark bookmark = realm.createObject(Bookmark.class, "bookmark_" + currentTimeMillis);
        bookmark.setUrl(mWebView.getUrl());
        bookmark.setTitle(mWebView.getTitle());
        bookmark.setFavicon(getFaviconBytes());

        RealmQuery<BookmarkFolder> query = realm.where(BookmarkFolder.class);
        query.equalTo("id", "ATOM_BOOKMARK_FAST_ACCESS_FOLDER");
        BookmarkFolder fastAccessFolder = query.findFirst();
        if (fastAccessFolder != null) {
            fastAccessFolder.getBookmarks().add(bookmark);
        }

        realm.commitTransaction();
        getTopPanel().updateStarState(realm, mWebView.getUrl());

        if (getView() != null) {
            Snackbar.make(getBottomPanel(), 2131623972, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public View.OnClickListener editBookmarkListener(String bookmarkId) {
        // The editor is opened as a dialog in the child fragment manager, with the root folder
        // passed as its folder.
        return v -> BookmarkEditFragment.newInstance(bookmarkId, "ATOM_BOOKMARK_ROOT_FOLDER")
                .show(getChildFragmentManager(), BookmarkEditFragment.class.getSimpleName());
    }

    public void stopPageLoading() {
        if (mWebView != null) mWebView.stopLoading();
    }

    /**
     * Pauses every audio and video element of the page; the page itself keeps running.
     */
    public void pauseMedia() {
        if (mWebView == null) return;
        mWebView.evaluateJavascript("(function(){var m=document.querySelectorAll('audio,video');"
                + "for(var i=0;i<m.length;i++){m[i].pause();}})();", null);
    }

    /**
     * Stores the WebView state with the page into the tab's screen record, as onPause does.
     */
    public void saveState() {
        if (mWebView == null) return;
        savedState = new Bundle();
        mWebView.saveState(savedState);
        saveTabScreen();
    }

    /**
     * Holds the values needed to start a download. Downloads started from the context menu carry a
     * null mime type and user agent. The outer fragment reads fileName directly.
     */
    public static class DownloadRequest {
        private String url;
        private String fileName;
        private String mimeType;
        private String userAgent;

        DownloadRequest(String url, String mimeType, String filename, String userAgent) {
            this.url = url;
            this.mimeType = mimeType;
            this.fileName = filename;
            this.userAgent = userAgent;
        }

        public String getFileName() {
            return fileName;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getUrl() {
            return url;
        }

        public String getUserAgent() {
            return userAgent;
        }
    }

    /**
     * WebViewClient installed by setupWebView, which creates a new one each time; it works on the
     * outer fragment's fields and views.
     */
    private class PageClient extends WebViewClient {
        /**
         * Caches AdBlocker's verdict per url, so each distinct url is checked once for the life of
         * this client.
         */
        private Map<String, Boolean> adBlockCache = new HashMap<>();

        /**
         * Records the finished page in history unless the tab is valid and incognito. It waits
         * 1000 ms so the title and icon can arrive, then reads url, title and icon on the UI
         * thread into final locals, because Realm objects cannot cross into the background
         * transaction. An existing entry for the url gets a new time and title, and a new icon
         * only when one is present.
         */
        private void saveHistory() {
            if (browserTab.isValid() && browserTab.isIncognito()) return;
            mWebView.postDelayed(() -> {
                if (mWebView == null) return;
                final String url = mWebView.getUrl();
                final String title = mWebView.getTitle();
                final byte[] faviconBytes = getFaviconBytes();

                Realm.Transaction transaction = bgRealm -> {
                    RealmQuery<HistoryItem> query = bgRealm.where(HistoryItem.class);
                    query.equalTo("url", url);
                    HistoryItem item = query.findFirst();
                    if (item == null) {
                        long currentTimeMillis = System.currentTimeMillis();
                        item = bgRealm.createObject(HistoryItem.class, "history_" + currentTimeMillis);
                        item.setUrl(url);
                        item.setTitle(title);
                        item.setFavicon(faviconBytes);
                    } else {
                        item.setHistoryTimeMs(System.currentTimeMillis());
                        item.setTitle(title);
                        if (faviconBytes != null && faviconBytes.length > 0) {
                            item.setFavicon(faviconBytes);
                        }
                    }
                };
                realm.executeTransactionAsync(transaction);
            }, 1000);
        }

        /**
         * When the loaded page is neither initialUrl nor its original url, and the WebView has no
         * forward history, the activity drops the tab's later screens. Nothing happens while
         * initialUrl is empty.
         */
        private void syncTabHistory() {
            if (TextUtils.isEmpty(initialUrl)) {
                return;
            }
            if (!initialUrl.equals(mWebView.getOriginalUrl()) &&
                    !initialUrl.equals(mWebView.getUrl())) {
                if (mWebView.canGoForward()) return;
                getMainActivity().truncateTabHistory();
            }
        }

        /**
         * Returns true when some activity can view the url with an intent filter naming a specific
         * host. Filters with an empty or wildcard host are skipped, and any failure counts as
         * false.
         */
        private boolean hasExternalHandler(String url) {
            try {
                Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                PackageManager pm = requireContext().getPackageManager();
                List<ResolveInfo> results = pm.queryIntentActivities(target, PackageManager.GET_RESOLVED_FILTER);
                for (ResolveInfo res : results) {
                    int count = res.filter.countDataAuthorities();
                    for (int i = 0; i < count; ++i) {
                        String host = res.filter.getDataAuthority(i).getHost();
                        if (TextUtils.isEmpty(host) || host.equals("*")) {
                            continue;
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                Logger.warn(e);
            }
            return false;
        }

        private void collectImageUrl(String url) {
            for (String ext : IMAGE_EXTENSIONS) {
                String filename = URLUtil.guessFileName(url, null, null);
                // Lower-casing lets "a.JPG" match ".jpg"; the guessed file name also catches urls
                // whose path does not end in the extension.
                if (url.toLowerCase().endsWith(ext) ||
                        filename.toLowerCase().endsWith(ext)) {
                    imageUrls.add(url);
                    break;
                }
            }
        }

        /**
         * Shows the page-not-available layout for failingUrl and expands the app bar so the layout
         * is not hidden. Storing errorUrl lets onProgress keep this layout visible while the
         * WebView stays on that url.
         */
        private void showPageError(String description, int errorCode, String failingUrl) {
            if (getContext() == null || mWebView == null) return;
            errorUrl = failingUrl;
            Spanned descriptionHtml = Html.fromHtml(getString(2131624167, failingUrl));
            mPageNaDescTextView.setText(descriptionHtml);
            mPageNaErrorTextView.setText(description);
            mAppBarLayout.setExpanded(true, true);
            mPageNaLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Returns false when no activity resolves the url or the resolved one belongs to this app,
         * so the WebView loads the url itself.
         */
        private boolean openInExternalApp(String tempUrl) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tempUrl));
            ComponentName componentName = intent.resolveActivity(requireActivity().getPackageManager());
            if (componentName == null ||
                    componentName.getPackageName().equals(requireContext().getPackageName())) {
                return false;
            }
            startActivity(intent);
            return true;
        }

        /**
         * With ad blocking off, every request passes; isAdBlockEnabled is re-read only by
         * setupWebView and onActivityCreated.
         */
        private boolean shouldBlockAd(String url) {
            if (!isAdBlockEnabled) return false;
            boolean isBlock;
            if (!adBlockCache.containsKey(url)) {
                isBlock = AdBlocker.shouldBlock(url);
                adBlockCache.put(url, isBlock);
            } else {
                isBlock = adBlockCache.get(url);
            }
            return isBlock;
        }

        /**
         * Asks for credentials in a dialog that cannot be cancelled, so the user must pick a
         * button. Proceed sends the typed username and password to the handler, and the negative
         * button falls back to the default WebViewClient behaviour, which cancels the request.
         */
        private void showHttpAuthDialog(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (getContext() == null || getView() == null) return;
            View dialogView = LayoutInflater.from(getContext()).inflate(2131427471, null);
            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(getContext());
            dialog.setView(dialogView);
            dialog.setTitle(2131623970);
            dialog.setNegativeButton(2131623966, (dialog1, which) -> {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            });
            dialog.setPositiveButton(2131623968, (dialog12, which) -> {
                TextView username = dialogView.findViewById(R.id.etUsername);
                TextView password = dialogView.findViewById(R.id.etPassword);
                handler.proceed(username.getText().toString(), password.getText().toString());
            });
            dialog.setCancelable(false);
            dialog.create().show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (getContext() == null || !isVisible()) return;
            // Read first, so a url the user is typing in the address bar is not overwritten.
            boolean addressFocused = getTopPanel().isAddressFocused();
            syncTabHistory();
            updateNavigationButtons();
            attachKeyListener();
            view.setHorizontalScrollBarEnabled(true);
            view.setVerticalScrollBarEnabled(true);
            getTopPanel().setProgressBarVisible(false);
            getTopPanel().setStarVisible(true);
            getBottomPanel().setRefreshBtnVisible(true);
            getBottomPanel().setStopBtnVisible(false);

            // Without a certificate overlay, the finished url becomes initialUrl through the
            // arguments and is saved to history. With the overlay, the address bar shows
            // initialUrl, and if this was the start page with nothing to go back to, the activity
            // clears history and opens home.
            if (mInvalidSslLayout.getVisibility() != View.VISIBLE) {
                getTopPanel().updateStarState(realm, url);
                if (!addressFocused) {
                    getTopPanel().setAddressText(url);
                }
                if (getArguments() != null) {
                    getArguments().putString("EXTRA_WEB_URL", url);
                }
                readArguments();
                saveHistory();
            } else {
                if (!addressFocused) {
                    getTopPanel().setAddressText(initialUrl);
                }
                if (!mWebView.canGoBack() && isStartPage) {
                    getMainActivity().clearHistoryAndOpenHome();
                }
            }
            if (mWebView != null) {
                // Updated again after 800 ms, once the WebView's back and forward state has
                // settled.
                mWebView.postDelayed(() -> AtomWebViewFragment.this.updateNavigationButtons(), 800);
            }
            if (isReaderMode) {
                DownloadUtils.applyReaderMode(view);
            }
        }

        /**
         * Resets all per-page state before the new page loads: collected images, errorUrl, the
         * geolocation request, the banner, the certificate overlay and its handler, the touch-icon
         * download and both icons.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (getContext() == null || !isVisible()) return;
            imageUrls.clear();
            mAppBarLayout.setExpanded(true, true);
            errorUrl = null;
            isStartPage = url.equals(initialUrl);
            pendingGeoOrigin = null;
            geoCallback = null;
            mMdBannerView.setVisibility(View.GONE);
            mInvalidSslLayout.setVisibility(View.GONE);
            if (pendingSslHandler != null) {
                pendingSslHandler.cancel();
                pendingSslHandler = null;
            }
            com.androidnetworking.AndroidNetworking.cancel("TOUCH_ICON_DOWNLOAD_TAG");
            AtomWebViewFragment.this.favicon = null;
            AtomWebViewFragment.this.touchIcon = null;
            attachKeyListener();
            getTopPanel().setProgressBarVisible(true);
            getTopPanel().setStarVisible(false);
            getTopPanel().setAddressText(url);
            getBottomPanel().setRefreshBtnVisible(false);
            getBottomPanel().setStopBtnVisible(true);
            if (isReaderMode) {
                DownloadUtils.applyReaderMode(view);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Subresource failures are ignored; only a failed main-frame load shows the error
            // layout.
            if (request.isForMainFrame()) {
                showPageError(error.getDescription().toString(), error.getErrorCode(), request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            showPageError(description, errorCode, failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            showHttpAuthDialog(view, handler, host, realm);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // An error for the url the WebView is already on, or its original url, is cancelled at
            // once without showing the overlay.
            boolean currentPage = error.getUrl().equals(view.getUrl()) || error.getUrl().equals(view.getOriginalUrl());
            if (getContext() == null || currentPage) {
                handler.cancel();
                return;
            }
            pendingSslHandler = handler;
            String errorMessage = "";
            // Primary error codes outside this list leave the error text empty.
            switch (error.getPrimaryError()) {
                case SslError.SSL_DATE_INVALID:
                    errorMessage = "SSL_DATE_INVALID";
                    break;
                case SslError.SSL_EXPIRED:
                    errorMessage = "SSL_EXPIRED";
                    break;
                case SslError.SSL_IDMISMATCH:
                    errorMessage = "SSL_IDMISMATCH";
                    break;
                case SslError.SSL_INVALID:
                    errorMessage = "SSL_INVALID";
                    break;
                case SslError.SSL_NOTYETVALID:
                    errorMessage = "SSL_NOTYETVALID";
                    break;
                case SslError.SSL_UNTRUSTED:
                    errorMessage = "SSL_UNTRUSTED";
                    break;
                default:
                    break;
            }
            Spanned descriptionHtml = Html.fromHtml(getString(2131624074, error.getUrl()));
            mInvalidSslDescTextView.setText(descriptionHtml);
            mInvalidSslErrorTextView.setText(errorMessage);
            mAppBarLayout.setExpanded(true, true);
            mInvalidSslLayout.setVisibility(View.VISIBLE);
            // The listener removes itself before proceeding, so the handler is proceeded at most
            // once from this overlay.
            mInvalidSslContinueButton.setOnClickListener(view1 -> {
                mInvalidSslContinueButton.setOnClickListener(null);
                mInvalidSslLayout.setVisibility(View.GONE);
                pendingSslHandler.proceed();
            });
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // A blocked request gets AdBlocker's empty response in place of the real resource;
            // other requests are recorded when they look like images and then load normally.
            if (shouldBlockAd(request.getUrl().toString())) {
                return AdBlocker.emptyResponse();
            }
            collectImageUrl(request.getUrl().toString());
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (shouldBlockAd(url)) {
                return AdBlocker.emptyResponse();
            }
            collectImageUrl(url);
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returning true means the WebView does not load the url. http and https links stay in the
         * WebView unless an app claims their specific host. mailto and tel links are always
         * consumed, even when no app can open them. intent links try the target, then a network
         * fallback url, then the store app, then the store web page. Any other scheme goes to an
         * external app, and the WebView tries the url itself when none exists.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.toLowerCase().startsWith("http")) {
                    if (hasExternalHandler(url)) {
                        return openInExternalApp(url);
                    }
                    return false;
                } else if (url.toLowerCase().startsWith("mailto:") ||
                        url.toLowerCase().startsWith("tel:")) {
                    Intent emailAppIntent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(url));
                    if (emailAppIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(emailAppIntent);
                    }
                    return true;
                } else if (url.toLowerCase().startsWith("intent:")) {
                    // parseUri throws for a malformed intent url; the catch below logs it and
                    // falls back to the default handling.
                    final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // a web page may only reach browsable activities
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and selector leaves resolution to the intent's
                    // action, data and categories, so the page cannot name a particular activity.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(intent);
                        return true;
                    }
                    final String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallbackUrl) && URLUtil.isNetworkUrl(fallbackUrl)) {
                        mWebView.loadUrl(fallbackUrl);
                        return true;
                    }
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    if (marketIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(marketIntent);
                        return true;
                    }
                    final Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + intent.getPackage()));
                    if (playStoreIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(playStoreIntent);
                        return true;
                    }
                } else {
                    return openInExternalApp(url);
                }
            } catch (Exception e) {
                Logger.warn(e);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

}
