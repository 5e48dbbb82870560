/*
 * Drives the main activity under Robolectric on a fixed 360x640dp screen and checks the home tab,
 * the address bar's suggestion panel, view intents and pages that open new windows. Each test
 * builds the activity through start, which runs its lifecycle and then drains the main looper so
 * posted work has landed before any assertion. Web suggestions come from a local HTTP server.
 * serveSuggestions reinitialises the networking library with an OkHttp interceptor that redirects
 * every request to that server, and each hit is counted in suggestCalls. The server is stopped
 * after each test.
 */
package com.welvitor.atombrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.fragment.app.Fragment;

import com.androidnetworking.AndroidNetworking;
import com.sun.net.httpserver.HttpServer;
import com.welvitor.atombrowser.activity.MainActivity;
import com.welvitor.atombrowser.fragment.*;
import com.welvitor.atombrowser.model.*;

import io.realm.Realm;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {
    /**
     * Set only by serveSuggestions. It stays null in tests that never call it, which is why
     * stopServer checks it before stopping.
     */
    private HttpServer server;
    /**
     * Counts the requests the local server has answered, so a test can show that an action caused
     * no new suggestion request.
     */
    private final AtomicInteger suggestCalls = new AtomicInteger();

    @After
    public void stopServer() {
        // stop(0) shuts the server down with no grace delay, so its listener does not carry over
        // into the next test.
        if (server != null) server.stop(0);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper, so UI work the app posted takes effect
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible. The idle
        // afterwards runs whatever those callbacks posted.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static Fragment screen(MainActivity a) {
        // Whatever fragment sits in the container is the current tab's screen. Tests tell the home
        // screen from a web page by its class.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String tabCount(MainActivity a) {
        // Appending an empty string turns the CharSequence into a String, so the count compares as
        // text, for example "1".
        return ((TextView) a.findViewById(R.id.bottom_panel_tab_count_text_view)).getText() + "";
    }

    private static <T extends View> T find(MainActivity a, int id) {
        // Searches only inside the current fragment's view, so an equal id elsewhere in the
        // activity is not matched. The generic return lets callers assign the result without a
        // cast.
        return screen(a).getView().findViewById(id);
    }

    private void serveSuggestions() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below for the interceptor.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same reply: the query echoed, then four suggestions. The tests wait
        // for and assert three web rows out of these four.
        server.createContext("/", exchange -> {
            suggestCalls.incrementAndGet();
            byte[] body = "[\"q\",[\"a\",\"b\",\"c\",\"d\"]]".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // Replaces the networking library's HTTP client, so the app's suggestion request reaches
        // the local server whatever URL the app builds.
        AndroidNetworking.initialize(RuntimeEnvironment.getApplication(), new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // Keeps the path and query of the app's request and swaps only scheme, host
                    // and port. The scheme becomes http because the local server speaks plain
                    // HTTP.
                    HttpUrl url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                    return chain.proceed(chain.request().newBuilder().url(url).build());
                }).build());
    }

    /**
     * Focuses the address field and sets its text, then polls until the web layout holds webRows
     * children or 150 rounds of 20 ms (about 3 seconds) pass. The suggestion reply arrives on
     * another thread, so a single idle would not see it.
     */
    private static void type(MainActivity a, String text, ViewGroup web, int webRows) throws Exception {
        EditText address = find(a, R.id.top_panel_address_text_view);
        address.requestFocus();
        address.setText(text);
        // With webRows 0 the condition is false at once, so no round runs and only the final idle
        // applies.
        for (int i = 0; i < 150 && web.getChildCount() < webRows; i++) {
            idle();
            Thread.sleep(20);
        }
        // A last idle applies work posted after the final check, or when the loop never ran.
        idle();
    }

    @Test
    public void startOpensHomeTabWithFastAccessGrid() {
        // A launcher intent with no URL opens the home screen with an empty address and one tab.
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(screen(a) instanceof HomeFragment);
        assertEquals("", ((TextView) find(a, R.id.top_panel_address_text_view)).getText().toString());
        ViewGroup grid = find(a, R.id.fast_access_grid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView t = grid.getChildAt(i).findViewById(R.id.home_web_item_title_text_view);
            // Grid cells with empty titles are skipped, so only filled fast access entries are
            // compared, in grid order.
            if (t.length() > 0) titles.add(t.getText().toString());
        }
        assertEquals(List.of("Google", "Facebook", "Yahoo", "Wikipedia", "Youtube"), titles);
        assertEquals("1", tabCount(a));
    }

    @Test
    public void typingShowsHistoryAndWebSuggestionsAndTapLoadsOne() throws Exception {
        serveSuggestions();
        // Four history rows whose titles and URLs contain the typed text. Only three are shown, so
        // history rows stop at three.
        Realm.getDefaultInstance().executeTransaction(r -> {
            for (int i = 0; i < 4; i++) {
                HistoryItem item = r.createObject(HistoryItem.class, "h" + i);
                item.setTitle("Example " + i);
                item.setUrl("https://example.com/" + i);
            }
        });
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        View panel = find(a, R.id.search_suggestion_panel);
        ViewGroup history = panel.findViewById(R.id.search_panel_history_layout);
        ViewGroup web = panel.findViewById(R.id.search_panel_web_layout);

        type(a, "exam", web, 3);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(3, history.getChildCount());
        assertEquals(3, web.getChildCount());

        // Tapping the first web row, suggestion "a", hides the panel, switches to a web page
        // screen and searches that suggestion.
        web.getChildAt(0).performClick();
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(screen(a) instanceof AtomWebViewFragment);
        assertEquals("https://www.google.com/search?q=a", shadowOf((WebView) find(a, R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void suggestionRules() throws Exception {
        serveSuggestions();
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        View panel = find(a, R.id.search_suggestion_panel);
        ViewGroup history = panel.findViewById(R.id.search_panel_history_layout);
        ViewGroup web = panel.findViewById(R.id.search_panel_web_layout);
        EditText address = find(a, R.id.top_panel_address_text_view);

        // No history match: web rows alone show the panel.
        type(a, "zz", web, 3);
        assertEquals(0, history.getChildCount());
        assertEquals(3, web.getChildCount());
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Tapping outside dismisses it and clears the address.
        panel.findViewById(R.id.search_panel_root_layout).performClick();
        idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("", address.getText().toString());
        assertEquals(0, web.getChildCount());

        // Empty text: no suggestions.
        type(a, "zz", web, 3);
        type(a, "", web, 0);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(0, web.getChildCount() + history.getChildCount());

        // Another search engine: no web request.
        Realm.getDefaultInstance().executeTransaction(r -> r.where(AppSettings.class).findFirst().setSearchEngine(2));
        int calls = suggestCalls.get();
        type(a, "yy", web, 1);
        assertEquals(calls, suggestCalls.get());
        assertEquals(0, web.getChildCount());
    }

    @Test
    public void viewIntentOpensNewTabAndBackLeaves() {
        // A VIEW intent with a URL loads it in a new tab beside the home tab, so the count reads
        // 2.
        MainActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page")));
        assertTrue(screen(a) instanceof AtomWebViewFragment);
        assertEquals("https://example.com/page", shadowOf((WebView) find(a, R.id.webView)).getLastLoadedUrl());
        assertEquals("2", tabCount(a));

        // Back on a tab opened from an intent finishes the activity instead of returning home. The
        // BrowserSettings table still holds one row.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(1, Realm.getDefaultInstance().where(BrowserSettings.class).count());

        // recreating the screen (theme, settings) keeps the same intent but opens no further tab
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, a.getIntent()).setup();
        again.recreate();
        idle();
        assertEquals("2", tabCount(again.get()));
    }

    @Test
    public void pageNewWindowBecomesNewTab() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        // loadUrl swaps the home screen for a web page, which becomes the opener below.
        a.loadUrl("https://example.com/");
        idle();
        Fragment opener = screen(a);
        WebView openerView = find(a, R.id.webView);
        List<WebView> delivered = new ArrayList<>();
        // When the message is delivered, records the WebView that the app placed in its transport.
        Handler handler = new Handler(Looper.getMainLooper(),
                m -> delivered.add(((WebView.WebViewTransport) m.obj).getWebView()));
        // Message what 1 carries an empty transport. The app must fill it with the new tab's
        // WebView and send it.
        Message msg = handler.obtainMessage(1, openerView.new WebViewTransport());

        // The arguments mean not a dialog and started by a user gesture. Returning true tells the
        // caller that the app handles the new window.
        assertTrue(shadowOf(openerView).getWebChromeClient().onCreateWindow(openerView, false, true, msg));
        idle();
        assertTrue(screen(a) instanceof AtomWebViewFragment);
        assertNotSame(opener, screen(a));
        // Exactly one delivery, carrying the new tab's WebView, so the message went out once and
        // the opener's view was not reused.
        assertEquals(List.of((WebView) find(a, R.id.webView)), delivered);
        assertEquals("2", tabCount(a));
    }
}
