/*
 * Drives MainActivity under Robolectric through address-bar submits, simulated page loads and
 * bottom-panel clicks, then checks the Realm rows and view states the app leaves behind. No page
 * really loads: the app's own WebViewClient is taken from the WebView shadow and its onPageStarted
 * and onPageFinished are called by hand, while the shadow records loadUrl and back/forward
 * history. Tests that need other settings write them into the default Realm before start(). Each
 * helper advances the main looper by a fixed time after its action, so posted UI work has run
 * before the next assertion.
 */
package com.welvitor.atombrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.welvitor.atombrowser.activity.MainActivity;
import com.welvitor.atombrowser.fragment.AtomWebViewFragment;
import com.welvitor.atombrowser.fragment.HomeFragment;
import com.welvitor.atombrowser.model.AppSettings;
import com.welvitor.atombrowser.model.Bookmark;
import com.welvitor.atombrowser.model.BrowserSettings;
import com.welvitor.atombrowser.model.HistoryItem;
import com.welvitor.atombrowser.model.TabScreen;
import com.welvitor.atombrowser.util.UrlResolver;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadows entry makes Robolectric use StopCountingWebView for every WebView, which is what
 * lets shadow() cast the result of shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = WebPageTest.StopCountingWebView.class)
public class WebPageTest {
    /** Robolectric's WebView stand-in, counting stopLoading. */
    @Implements(WebView.class)
    public static class StopCountingWebView extends ShadowWebView {
        /**
         * Only read by the bottom-panel test; the override replaces the shadow's own stopLoading,
         * so no load state changes.
         */
        int stops;

        @Implementation
        protected void stopLoading() {
            stops++;
        }
    }

    /**
     * Opened when the test object is made; the assertions on history, tabs and screens read what
     * the app itself wrote here.
     */
    private final Realm realm = Realm.getDefaultInstance();
    private MainActivity activity;

    private void idle(long ms) {
        // idleFor moves the looper clock forward by ms and runs every task due by then; tasks
        // posted for later stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible before the looper
        // runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(10);
    }

    private void submit(String text) {
        EditText address = (EditText) view(R.id.top_panel_address_text_view);
        address.setText(text);
        // IME_ACTION_GO calls the field's editor-action listener as a Go key press on the keyboard
        // would.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle(10);
    }

    private Object screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private WebView webView() {
        // Works only while the current screen is an AtomWebViewFragment; on HomeFragment the cast
        // throws ClassCastException.
        return ((AtomWebViewFragment) screen()).getView().findViewById(R.id.webView);
    }

    private StopCountingWebView shadow() {
        return (StopCountingWebView) shadowOf(webView());
    }

    /** The page navigates to url: WebView history gets it and the app's client hears the load. */
    private void visit(String url) {
        // The history entry goes in first, so the WebView already reports url as its current page
        // when the client callbacks run.
        shadow().pushEntryToHistory(url);
        WebViewClient client = shadow().getWebViewClient();
        client.onPageStarted(webView(), url, null);
        client.onPageFinished(webView(), url);
        // A longer wait than the other helpers, so tasks the load callbacks queue within 1100 ms
        // have run before the caller asserts.
        idle(1100);
    }

    private android.view.View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(400);
    }

    private void setSettings(int engine, boolean adBlock) {
        // findFirst expects an AppSettings row to exist before the activity starts. Engine indexes
        // follow the resolver test: 0 default, 1 Google, 2 Bing, 3 Baidu.
        AppSettings settings = realm.where(AppSettings.class).findFirst();
        realm.executeTransaction(r -> { settings.setSearchEngine(engine); settings.setAdBlockEnabled(adBlock); });
    }

    @Test
    public void searchWordsOpenPageStoresHistoryAndStar() {
        setSettings(2, false);
        start();
        String url = "https://www.bing.com/search?q=red%20fox"; // engine 2
        // The bookmark is created before the page loads, so the star can be seen selected once the
        // same URL finishes.
        realm.executeTransaction(r -> r.createObject(Bookmark.class, "b1").setUrl(url));
        submit("red fox");
        // With engine 2, "red fox" becomes the Bing search URL, with the space encoded as %20.
        assertEquals(url, shadow().getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView().getSettings().getMixedContentMode());
        visit(url);
        assertEquals(1, realm.where(HistoryItem.class).equalTo("url", url).findAll().size());
        assertTrue(view(R.id.top_panel_star_image_view).isSelected());
        // Back is enabled even though the WebView holds a single entry, because the tab's home
        // screen lies behind the page.
        assertTrue(view(R.id.bottom_panel_back_button).isEnabled());
        assertFalse(view(R.id.bottom_panel_forward_button).isEnabled());
    }

    @Test
    public void incognitoPageLeavesNoHistory() {
        start();
        click(R.id.bottom_panel_tabs_button);
        // The tabs button starts an activity for a result; the test answers it with the extras
        // asking for a new incognito tab.
        Intent tabs = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(tabs, Activity.RESULT_OK, new Intent()
                .putExtra("EXTRA_RETURN_IS_NEW_TAB", true).putExtra("EXTRA_RETURN_IS_NEW_TAB_INCOGNITO", true));
        idle(10);
        assertTrue(realm.where(AppSettings.class).findFirst().getCurrentTab().isIncognito());
        submit("http://secret.example/");
        visit("http://secret.example/");
        // No history row at all, not just none for this URL.
        assertEquals(0, realm.where(HistoryItem.class).findAll().size());
    }

    @Test
    public void bottomPanelMovesThroughPagesAndScreens() {
        start();
        submit("http://a.example");
        visit("http://a.example");
        // Starts b without finishing it, so the page counts as loading and the stop button shows.
        shadow().pushEntryToHistory("http://b.example");
        WebViewClient client = shadow().getWebViewClient();
        client.onPageStarted(webView(), "http://b.example", null);
        assertTrue(view(R.id.bottom_panel_stop_button).isShown());
        click(R.id.bottom_panel_stop_button);
        // One stopLoading call shows that the stop click reached the WebView.
        assertEquals(1, shadow().stops);
        client.onPageFinished(webView(), "http://b.example");
        assertFalse(view(R.id.bottom_panel_stop_button).isShown());
        click(R.id.bottom_panel_back_button);
        assertEquals("http://a.example", webView().getUrl());
        // The callback is fired by hand after each back or forward move, before the buttons are
        // checked.
        client.onPageFinished(webView(), "http://a.example");
        assertTrue(view(R.id.bottom_panel_forward_button).isEnabled());
        click(R.id.bottom_panel_forward_button);
        assertEquals("http://b.example", webView().getUrl());
        client.onPageFinished(webView(), "http://b.example");
        click(R.id.bottom_panel_refresh_button);
        // The refresh click leaves b as the shadow's last loaded URL.
        assertEquals("http://b.example", shadow().getLastLoadedUrl());
        click(R.id.bottom_panel_back_button);
        // The first back goes from b to a in the WebView; the second leaves the page for the
        // HomeFragment screen.
        click(R.id.bottom_panel_back_button);
        assertTrue(screen() instanceof HomeFragment);
        // Forward stays enabled on the home screen because the page screen still follows it in the
        // tab.
        assertTrue(view(R.id.bottom_panel_forward_button).isEnabled());
        click(R.id.bottom_panel_forward_button);
        assertEquals("http://a.example", webView().getUrl());
    }

    @Test
    public void newPageAfterGoingBackDropsForwardScreens() {
        start();
        submit("http://first.example/");
        visit("http://first.example/");
        click(R.id.bottom_panel_back_button);
        BrowserSettings tab = realm.where(AppSettings.class).findFirst().getCurrentTab();
        // Two screens: home, then the page just left.
        assertEquals(2, tab.getScreens().size());
        String dropped = tab.getScreens().get(1).getId();
        submit("http://second.example/");
        assertEquals(2, tab.getScreens().size());
        // Submitting from home replaces the forward screen instead of adding a third, so the count
        // stays 2 with a new id.
        assertNotEquals(dropped, tab.getScreens().get(1).getId());
        assertFalse(view(R.id.bottom_panel_forward_button).isEnabled());
        // a later screen left in the tab goes when the page itself moves on (truncateTabHistory)
        realm.executeTransaction(r -> tab.getScreens().add(r.createObject(TabScreen.class, "later")));
        // Loading a new page inside the current screen trims the "later" screen added above,
        // bringing the count back to 2.
        visit("http://second.example/next");
        assertEquals(2, tab.getScreens().size());
        assertFalse(view(R.id.bottom_panel_forward_button).isEnabled());
        // a current screen missing from the list changes nothing and leaves no transaction open
        realm.executeTransaction(r -> tab.setCurrentScreenId("missing"));
        assertNull(activity.truncateTabHistory());
        assertNull(activity.truncateTabHistory());
    }

    @Test
    public void adHostsAndTheirSubdomainsGetEmptyResponse() throws Exception {
        setSettings(0, true);
        start();
        submit("http://news.example/");
        WebViewClient client = shadow().getWebViewClient();
        // doubleclick.net gets an intercepted response whose body has no bytes.
        assertEquals(0, client.shouldInterceptRequest(webView(), request("https://doubleclick.net/a.js")).getData().available());
        assertNotNull(client.shouldInterceptRequest(webView(), request("https://ads.g.doubleclick.net/x.png")));
        // notdoubleclick.net only ends with the same letters and is not intercepted, while the
        // subdomain above is, so hosts match on whole labels.
        assertNull(client.shouldInterceptRequest(webView(), request("https://notdoubleclick.net/a.js")));
        // Null lets the WebView fetch the request normally.
        assertNull(client.shouldInterceptRequest(webView(), request("https://news.example/a.js")));
        activity.onAdBlocker(false);
        idle(10);
        // The client is read again so the check covers whichever client is installed after ad
        // blocking is switched off.
        WebViewClient off = shadow().getWebViewClient();
        assertNull(off.shouldInterceptRequest(webView(), request("https://doubleclick.net/b.js")));
    }

    @Test
    public void resolverKeepsUrlsAddsSchemeAndSearchesWithEachEngine() {
        assertEquals("https://x.org/a?b=1", UrlResolver.resolve(" https://x.org/a?b=1 ", 0));
        assertEquals("http://example.com", UrlResolver.resolve("example.com", 3));
        // the engines in BrowserSettingsFragment's list order: default (Google), Google, Bing, Baidu
        int[] labels = {R.string.label_search_engine_google, R.string.label_search_engine_google,
                R.string.label_search_engine_bing, R.string.label_search_engine_baidu};
        for (int i = 0; i < labels.length; i++) {
            String url = UrlResolver.resolve("two words", i);
            String engine = RuntimeEnvironment.getApplication().getString(labels[i]).toLowerCase();
            assertTrue(url, url.startsWith("https://www." + engine + ".com/"));
            assertTrue(url, url.endsWith("two%20words"));
        }
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl carries data: each request is a GET sub-frame request without headers,
        // redirect or gesture.
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
