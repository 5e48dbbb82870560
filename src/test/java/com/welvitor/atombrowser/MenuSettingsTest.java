/*
 * Checks the main activity's menu panel, the settings screen, and how stored settings and history
 * size steer the page and the ads. The custom WebView shadow Find takes over the find-in-page
 * calls, so the test can read what was asked and report matches back through the listener it
 * keeps. Field a holds whichever activity the latest page(), settings() or start caller set.
 * click, toggle, next and web all act on it, so each must follow the call that set it. idle moves
 * the main looper clock forward 400 ms, which also runs delayed tasks that a plain idle would
 * leave queued.
 */
package com.welvitor.atombrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.*;
import android.widget.*;
import androidx.appcompat.app.*;
import androidx.preference.PreferenceFragmentCompat;
import com.google.android.gms.ads.AdView;
import com.welvitor.atombrowser.activity.*;
import com.welvitor.atombrowser.model.*;
import io.realm.Realm;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = MenuSettingsTest.Find.class)
public class MenuSettingsTest {
    // The page's find engine: logs the calls, keeps the listener it reports matches to.
    @Implements(WebView.class)
    public static class Find extends ShadowWebView {
        /**
         * Set when the page registers for find results. The test calls it directly to report
         * matches as the engine would.
         */
        WebView.FindListener listener;
        /**
         * Each call appends a token ending in a semicolon, so the whole call sequence is compared
         * as one string.
         */
        String log = "";
        @Implementation protected void setFindListener(WebView.FindListener l) { listener = l; }
        @Implementation protected void findAllAsync(String s) { log += "find " + s + ";"; }
        @Implementation protected void findNext(boolean forward) { log += forward ? "next;" : "prev;"; }
        @Implementation protected void clearMatches() { log += "clear;"; }
    }

    /**
     * The page opened by page(), and the base for history row URLs and the image URL fed to the
     * page.
     */
    static final String URL = "https://example.com/a";
    Activity a;

    /**
     * idleFor moves the clock forward as well as running due tasks, so work posted up to 400 ms
     * later also runs.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); }
    void click(int id) { a.findViewById(id).performClick(); idle(); }
    /**
     * Takes the oldest started-activity intent not yet consumed, so calls must follow the order in
     * which the app started them.
     */
    Intent next() { return shadowOf(a).getNextStartedActivity(); }
    /**
     * The first AppSettings row, read again after each action to see what the app stored.
     */
    AppSettings app() { return Realm.getDefaultInstance().where(AppSettings.class).findFirst(); }
    WebView web() { return a.findViewById(R.id.webView); }

    void toggle(int id) { // as a finger does: pressed, then clicked
        // Finds the switch inside the menu row with the given id.
        View s = a.findViewById(id).findViewById(R.id.swToggle);
        s.setPressed(true);
        s.performClick();
        idle();
    }

    ActivityController<MainActivity> page() {
        // A VIEW intent for URL, so the activity opens straight onto a web page tab.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(URL))).setup();
        a = c.get();
        idle();
        return c;
    }

    static Activity start(Class<? extends Activity> type) {
        Activity x = Robolectric.buildActivity(type).setup().get();
        idle();
        return x;
    }

    PreferenceFragmentCompat settings() {
        a = start(SettingsActivity.class);
        // The preference fragment hosted in the settings activity's container.
        return (PreferenceFragmentCompat) ((AppCompatActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.setting_container);
    }

    /**
     * Clicks the preference, then clicks each listed position in the list dialog it opened, in
     * order. With no positions it only opens the dialog. The dialog is returned so callers can
     * press its buttons or read its views.
     */
    AlertDialog tap(PreferenceFragmentCompat f, String key, int... items) {
        f.findPreference(key).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i : items) d.getListView().performItemClick(null, i, i);
        idle();
        return d;
    }

    /**
     * Tops history up to the given number of rows, continuing ids from the current count. Called
     * with 39 and then 40, it adds one row. A count already at or above the target adds none.
     */
    static void history(int rows) {
        Realm.getDefaultInstance().executeTransaction(r -> {
            for (long n = r.where(HistoryItem.class).count(); n < rows; n++)
                r.createObject(HistoryItem.class, "h" + n).setUrl(URL + n);
        });
    }

    @Test
    public void menuPanel() {
        ActivityController<MainActivity> c = page();
        // Replays a page load with one image request between start and finish, so media mode later
        // has an image URL to receive.
        WebViewClient client = shadowOf(web()).getWebViewClient();
        client.onPageStarted(web(), URL, null);
        client.shouldInterceptRequest(web(), URL + ".png");
        client.onPageFinished(web(), URL);
        click(R.id.bottom_panel_menu_button);
        assertTrue(a.findViewById(R.id.menu_panel).isShown());

        // Desktop mode is stored on the current tab and applied by switching the user agent to a
        // desktop one.
        toggle(R.id.btnDesktopMode_MenuPanelToggleItem);
        assertTrue(app().getCurrentTab().isDesktopMode());
        assertTrue(web().getSettings().getUserAgentString().contains("X11; Linux"));
        toggle(R.id.btnAdBlocker_MenuPanelToggleItem);
        assertTrue(app().isAdBlockEnabled());

        click(R.id.btnShare_MenuPanelItem);
        // Share starts a chooser, and the SEND intent inside it carries the page URL as text.
        // Action and text are joined so both are compared in one assertion.
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + URL, send.getAction() + send.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.btnSearchPage_MenuPanelItem);
        View panel = a.findViewById(R.id.search_page_panel);
        assertTrue(panel.isShown());
        Find find = Shadow.extract(web());
        ((EditText) a.findViewById(R.id.etSearch)).setText("cat");
        // Reports match ordinal 1 of 5. The label shows it one-based, as 2/5.
        find.listener.onFindResultReceived(1, 5, true);
        assertEquals("2/5", ((TextView) a.findViewById(R.id.tvSearchResult)).getText().toString());
        // Next, previous, then close. The last two log entries show that close searched an empty
        // string and cleared the matches.
        for (int id : new int[]{R.id.btnNext, R.id.btnPrev, R.id.btnClose}) click(id);
        assertFalse(panel.isShown());
        assertEquals("find cat;next;prev;find ;clear;", find.log);

        click(R.id.btnMediaMode_MenuPanelItem);
        Intent media = next();
        assertEquals(MediaModeActivity.class.getName(), media.getComponent().getClassName());
        // Media mode receives the image URL intercepted during the replayed load, not the page
        // URL.
        assertEquals(Arrays.asList(URL + ".png"), media.getStringArrayListExtra("EXTRA_IMAGE_MEDIA_URLS"));
        int[] ids = {R.id.btnBookmarks_MenuPanelItem, R.id.btnHistory_MenuPanelItem, R.id.btnSettings_MenuPanelItem};
        Class<?>[] screens = {BookmarkActivity.class, HistoryActivity.class, SettingsActivity.class};
        // Each item starts its own screen, and next() returns the intents in click order.
        for (int i = 0; i < 3; i++) {
            click(ids[i]);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }

        // Toggling only opens a dialog, so the setting stays off until the positive button is
        // pressed. After that the menu is still visible and the dark theme is in use.
        toggle(R.id.btnNightMode_MenuPanelToggleItem);
        assertFalse(app().isNightMode());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app().isNightMode() && app().isNightModeDialogShown() && c.get().getMenuVisible());
        assertEquals(R.style.AtomTheme_Dark, (int) shadowOf(c.get()).callGetThemeResId());
    }

    @Test
    public void settingsScreen() {
        // Two history rows and a cookie give clear data something to remove.
        history(2);
        CookieManager.getInstance().setCookie(URL, "a=b");
        PreferenceFragmentCompat f = settings();
        // Creates an empty webview.db so the test can check that clearing data deletes it.
        a.openOrCreateDatabase("webview.db", 0, null).close();
        // Each tap picks a list position: engine 2, entry 0 for JavaScript and cookies, and font
        // size 1. The next assertion shows that entry 0 stores false.
        tap(f, "pref_key_search_engine", 2);
        tap(f, "pref_key_javascript", 0);
        tap(f, "pref_key_cookies", 0);
        tap(f, "pref_key_web_page_font_size", 1);
        AppSettings s = app();
        assertEquals("2 false false 1", s.getSearchEngine() + " " + s.isJavascriptEnabled() + " "
                + s.isCookiesEnabled() + " " + s.getWebPageFontSize());
        // The settings activity reports RESULT_OK once settings have been changed.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // Checks positions 0, 1 and 2 of the clear-data list and then confirms. History rows, the
        // cookie and the webview database are all gone afterwards.
        tap(f, "pref_key_clear_data", 0, 1, 2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, Realm.getDefaultInstance().where(HistoryItem.class).count());
        assertNull(CookieManager.getInstance().getCookie(URL));
        assertFalse(a.getDatabasePath("webview.db").exists());

        for (String key : new String[]{"pref_key_privacy_policy", "pref_key_tos"})
            assertTrue(((TextView) tap(f, key).findViewById(R.id.textview_tos)).getText().length() > 20);
        assertEquals("Atom Browser 1.0", f.findPreference("pref_key_copyright").getSummary().toString());
        f.findPreference("pref_key_backup").performClick();
        // Backup hands off to the system privacy settings screen.
        assertEquals(android.provider.Settings.ACTION_PRIVACY_SETTINGS, next().getAction());
    }

    // Stored settings are read back alike by the web page and the settings screen.
    @Test
    public void storedSettingsReadBack() {
        // Written before the page opens, so the page reads these values while setting up its
        // WebView.
        Realm.getDefaultInstance().executeTransaction(r -> {
            AppSettings s = r.where(AppSettings.class).findFirst();
            s.setJavascriptEnabled(false);
            s.setCookiesEnabled(false);
            s.setSearchEngine(3);
            s.setWebPageFontSize(2);
        });
        page();
        WebSettings ws = web().getSettings();
        assertFalse(ws.getJavaScriptEnabled() || CookieManager.getInstance().acceptCookie());
        // Font size 2 maps to a default font size of 24.
        assertEquals(24, ws.getDefaultFontSize());
        EditText address = a.findViewById(R.id.top_panel_address_text_view);
        address.setText("red cats");
        // GO submits the typed text. Text that is not a URL becomes a search with stored engine 3,
        // with the space encoded as %20.
        address.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        idle();
        assertEquals("https://www.baidu.com/s?wd=red%20cats", shadowOf(web()).getLastLoadedUrl());

        PreferenceFragmentCompat f = settings();
        String shown = "";
        // Summaries are joined with trailing spaces into one string, showing that the settings
        // screen labels the same stored values.
        for (String key : new String[]{"search_engine", "javascript", "cookies", "web_page_font_size"})
            shown += f.findPreference("pref_key_" + key).getSummary() + " ";
        assertEquals("Baidu Disabled Disabled Huge ", shown);
    }

    @Test
    public void adsAfterFortyHistoryRows() {
        // With 39 rows no ad view loads; with 40 all four do, across the history, bookmark and
        // main screens. The message names the row count of a failing case.
        for (int rows : new int[]{39, 40}) {
            history(rows);
            Activity h = start(HistoryActivity.class), b = start(BookmarkActivity.class), m = start(MainActivity.class);
            for (AdView ad : new AdView[]{h.findViewById(R.id.ad_view), b.findViewById(R.id.mAdView),
                    m.findViewById(R.id.adView), m.findViewById(R.id.search_panel_ad_view)})
                assertEquals(rows + " rows", rows >= 40, ad.isLoading());
        }
    }
}
