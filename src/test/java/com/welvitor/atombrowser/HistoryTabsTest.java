/*
 * Exercises history, the tabs screen, incognito tabs and the home page's fast-access grid through
 * Robolectric and the default Realm. Most tests start MainActivity, open a secondary screen from a
 * main button with open, act on that screen, and hand its result back with returnToMain, which
 * pauses and resumes main around it the way the system would. Instead of running the main looper
 * until it is empty, the helpers advance it by fixed spans, so work delayed within that span runs
 * too. Outcomes are checked in stored rows (HistoryItem, BrowserSettings tab rows, the current tab
 * in AppSettings, Bookmark) as well as in the views.
 */
package com.welvitor.atombrowser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.welvitor.atombrowser.activity.HistoryActivity;
import com.welvitor.atombrowser.activity.MainActivity;
import com.welvitor.atombrowser.activity.TabsActivity;
import com.welvitor.atombrowser.fragment.AtomWebViewFragment;
import com.welvitor.atombrowser.model.AppSettings;
import com.welvitor.atombrowser.model.Bookmark;
import com.welvitor.atombrowser.model.BrowserSettings;
import com.welvitor.atombrowser.model.HistoryItem;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static de.mrapp.android.tabswitcher.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** History, the tabs screen, incognito tabs and the fast-access grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryTabsTest {
    /**
     * open sets these fields and returnToMain reads them, so each open should be followed by its
     * own returnToMain.
     */
    private ActivityController<MainActivity> mc;
    private MainActivity main;
    private Intent request;

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due, including
     * delayed ones.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Realm realm() {
        return Realm.getDefaultInstance();
    }

    private static void history(String title, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2020, Calendar.MARCH, day, hour, minute, 0);
        realm().executeTransaction(r -> {
            HistoryItem item = r.createObject(HistoryItem.class, title);
            item.setTitle(title);
            item.setUrl("https://" + title.replace(' ', '-') + ".example/");
            item.setHistoryTimeMs(day == 0 ? System.currentTimeMillis() : c.getTimeInMillis());
        });
    }

    /**
     * The content view of the application's latest popup window, so this is only valid after the
     * click that showed it.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Opens the overflow popup from the toolbar and clicks button inside it. No idle follows, so
     * callers idle, confirm or read views directly.
     */
    private static void more(Activity a, int button) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_more, 0);
        popup().findViewById(button).performClick();
    }

    /**
     * Presses OK on the latest dialog and lets ten milliseconds of posted work run.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    private static HistoryActivity historyScreen() {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle(10);
        return activity;
    }

    private static SearchView search(Activity a) {
        return (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
    }

    /**
     * The tests expect this flag on windows showing incognito tabs and nowhere else.
     */
    private static boolean secure(Activity a) {
        return (a.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /**
     * Calling this a second time builds a new MainActivity over the same Realm, which is how the
     * incognito test models the next start of the app.
     */
    private void startMain() {
        mc = Robolectric.buildActivity(MainActivity.class).setup();
        main = mc.get();
        idle(100);
    }

    /** A button of main starts a screen for a result; main is paused while it shows. */
    private <T extends Activity> T open(int button, Class<T> type) {
        main.findViewById(button).performClick();
        // Robolectric records the intent without launching it. Keeping it in request lets
        // returnToMain deliver the result under the same intent.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Main is paused before the new screen is set up, as the system would pause it, and
        // returnToMain resumes it.
        mc.pause();
        T screen = Robolectric.buildActivity(type, request).setup().get();
        idle(1000);
        return screen;
    }

    private TabsActivity openTabs() {
        return open(R.id.bottom_panel_tabs_button, TabsActivity.class);
    }

    private void returnToMain(Activity from) {
        // The screen must already have finished itself, for example through a pick, a new tab or
        // clearing. Its result code and intent then go to main.
        assertTrue(from.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        mc.resume();
        idle(1000);
    }

    private static ViewGroup cards(TabsActivity tabs) {
        return tabs.findViewById(tab_container);
    }

    /** A tap on a card's title row picks that tab. */
    private static void tap(View card) {
        // Touch events go to the switcher, which is the card's grandparent. x is a quarter of the
        // card's width in from its left edge. y is 40 pixels below the card's top, shifted by the
        // parent's top so that it is in the switcher's coordinates.
        View switcher = (View) card.getParent().getParent();
        float x = card.getLeft() + card.getWidth() / 4f, y = card.getY() + ((View) card.getParent()).getTop() + 40;
        // A down and an up 50 ms apart at the same point make a tap. The two seconds of idling let
        // the delayed work that follows the tap run.
        switcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        switcher.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(2000);
    }

    private static void clearAll(TabsActivity tabs) {
        ((Toolbar) tabs.findViewById(primary_toolbar)).getMenu().performIdentifierAction(R.id.menu_clear, 0);
        idle(1000);
    }

    private static long tabRows(boolean incognito) {
        // Every tab, normal or incognito, is stored as a BrowserSettings row, so this counts tabs
        // of one kind.
        return realm().where(BrowserSettings.class).equalTo("isIncognito", incognito).count();
    }

    private static BrowserSettings currentTab() {
        // Reads the current tab from the first AppSettings row.
        return realm().where(AppSettings.class).findFirst().getCurrentTab();
    }

    /**
     * The shadow WebView never loads, so the page start and finish callbacks are fired by hand for
     * its current URL. The incognito test relies on this to check that no history row appears.
     */
    private WebView finishPage() {
        WebView web = main.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        idle(2000);
        return web;
    }

    /**
     * Cells with an empty title are skipped, so indexes in this list match grid children only
     * while every empty cell comes after the bookmark cells.
     */
    private List<String> grid() {
        ViewGroup grid = main.findViewById(R.id.fast_access_grid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            CharSequence t = ((TextView) grid.getChildAt(i).findViewById(R.id.home_web_item_title_text_view)).getText();
            if (t.length() > 0) titles.add(t.toString());
        }
        return titles;
    }

    /**
     * A negative popupItem taps the cell. Otherwise the cell is long-pressed and the popup list
     * item at that index is clicked, where the grid test uses 0 to open and 1 to delete.
     */
    private void cell(String title, int popupItem) {
        View cell = ((ViewGroup) main.findViewById(R.id.fast_access_grid)).getChildAt(grid().indexOf(title));
        if (popupItem < 0) {
            cell.performClick();
        } else {
            cell.performLongClick();
            ((ListView) popup()).performItemClick(null, popupItem, 0);
        }
        idle(2000);
    }

    @Test
    public void historyEntryOpensInMainScreenNewestFirst() {
        history("older", 1, 9, 0);
        history("newer", 2, 9, 0);
        startMain();
        HistoryActivity history = open(R.id.btnHistory_MenuPanelItem, HistoryActivity.class);
        ListView list = history.findViewById(R.id.history_list);
        // Rows are newest first, so the day-2 entry comes before the day-1 entry.
        assertEquals("newer", ((HistoryItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("older", ((HistoryItem) list.getAdapter().getItem(1)).getTitle());
        // Picking a row sets EXTRA_RETURN_HISTORY_URL in the result, and main loads that URL once
        // the result arrives.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("https://older.example/", shadowOf(history).getResultIntent().getStringExtra("EXTRA_RETURN_HISTORY_URL"));
        returnToMain(history);
        assertEquals("https://older.example/", ((WebView) main.findViewById(R.id.webView)).getUrl());
    }

    @Test
    public void historySearchDeleteOneAndClearAll() {
        history("Mail", 3, 9, 0);
        history("wiki news", 2, 9, 0);
        history("Wiki page", 1, 9, 0);
        HistoryActivity activity = historyScreen();
        ListView list = activity.findViewById(R.id.history_list);
        // "WIKI" matches both "wiki news" and "Wiki page", ignoring case, and leaves out Mail.
        search(activity).setQuery("WIKI", true);
        idle(10);
        assertEquals(2, list.getAdapter().getCount());
        more(activity, R.id.btn_search); // search mode: rows can be deleted
        // Row 1 is Wiki page, the older of the two matches.
        View delete = list.getAdapter().getView(1, null, list).findViewById(R.id.history_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        confirm();
        assertNull(realm().where(HistoryItem.class).equalTo("title", "Wiki page").findFirst());
        assertEquals(2, realm().where(HistoryItem.class).count());
        assertEquals(activity.getString(R.string.history_deleted), ShadowToast.getTextOfLatestToast());

        // Back is pressed before the overflow is opened again for clearing all history.
        activity.onBackPressed();
        more(activity, R.id.btn_clear_history);
        confirm();
        assertEquals(0, realm().where(HistoryItem.class).count());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty_text).getVisibility());
    }

    @Test
    public void historyHeaderOnlyWhereTheDayChanges() {
        history("now", 0, 0, 0);
        history("evening", 2, 20, 0);
        history("morning", 2, 8, 0);
        history("late", 1, 23, 59);
        HistoryActivity activity = historyScreen();
        ListView list = activity.findViewById(R.id.history_list);
        // Rows run now, evening, morning, late. A row shows a header only when its day differs
        // from the row above, so morning, on the same day as evening, gets none.
        int[] expected = {View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE};
        View row = null;
        for (int i = 0; i < expected.length; i++) {
            // Row 2 is drawn into row 1's view, which had its header shown, so the adapter has to
            // hide the header and clear the date text.
            row = list.getAdapter().getView(i, i == 2 ? row : null, list); // row 2 reuses a header row
            assertEquals("row " + i, expected[i], row.findViewById(R.id.date_layout).getVisibility());
            String date = ((TextView) row.findViewById(R.id.date)).getText().toString();
            // Only the row stamped with the current time has a date ending in the today label.
            assertEquals("row " + i, i == 0, date.endsWith(", " + activity.getString(R.string.history_today)));
            assertEquals("row " + i, i == 2, date.isEmpty());
        }
    }

    @Test
    public void historyEmptyNoMatchAndSearchModeRules() {
        assertEquals(View.VISIBLE, historyScreen().findViewById(R.id.history_empty_text).getVisibility());
        history("Mail", 3, 9, 0);
        HistoryActivity activity = historyScreen();
        ListView list = activity.findViewById(R.id.history_list);
        // A query that matches nothing hides the list and shows the empty text.
        search(activity).setQuery("nothing", true);
        idle(10);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty_text).getVisibility());
        search(activity).setQuery("", false);
        // Emptying the query and pressing the close button brings the full list back.
        search(activity).findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        idle(10);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        more(activity, R.id.btn_search); // rows can't be opened in search mode
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The screen staying open shows that the tap in search mode set no result.
        assertFalse(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabsScreenPicksAddsClosesAndClears() throws InterruptedException {
        startMain();
        String first = currentTab().getId();
        TabsActivity tabs = openTabs();
        // The new-tab button finishes the tabs screen straight away, so returnToMain can follow
        // directly.
        tabs.findViewById(R.id.new_tab_btn).performClick();
        returnToMain(tabs);
        assertEquals(2, tabRows(false));
        // The bottom panel's counter follows the number of normal tabs.
        assertEquals("2", ((TextView) main.findViewById(R.id.bottom_panel_tab_count_text_view)).getText().toString());
        assertNotEquals(first, currentTab().getId());

        tabs = openTabs();
        assertEquals(2, cards(tabs).getChildCount());
        for (int i = 0; i < 2; i++) { // each card shows its home page's screenshot (red Youtube icon)
            ImageView preview = cards(tabs).getChildAt(i).findViewById(preview_image_view);
            // Waits up to 200 rounds of 20 ms, about four seconds, for the preview to appear.
            for (int wait = 0; wait < 200 && preview.getDrawable() == null; wait++) {
                Thread.sleep(20); // the tab switcher renders previews on a thread of its own
                idle(20);
            }
            Bitmap b = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            // p >> 16 & 0xff is the red channel, and p & 0xffff holds green then blue. The check
            // therefore looks for any pixel with red above 0xc0 and green at most 0x40.
            assertTrue(Arrays.stream(px).anyMatch(p -> (p >> 16 & 0xff) > 0xc0 && (p & 0xffff) < 0x4040));
        }
        tap(cards(tabs).getChildAt(0)); // the tab used before the new one
        returnToMain(tabs);
        assertEquals(first, currentTab().getId());

        tabs = openTabs();
        // Closing a card selects the remaining tab at once, and its id is already in the result
        // before any tap.
        cards(tabs).getChildAt(0).findViewById(close_tab_button).performClick();
        idle(1000);
        assertEquals(1, tabRows(false));
        String remaining = realm().where(BrowserSettings.class).findFirst().getId();
        assertEquals(remaining, shadowOf(tabs).getResultIntent().getStringExtra("EXTRA_RETURN_SELECTED_TAB_ID"));
        tap(cards(tabs).getChildAt(0));
        returnToMain(tabs);
        assertEquals(remaining, currentTab().getId());

        tabs = openTabs();
        // Clearing the normal tabs sets EXTRA_RETURN_IS_NEW_TAB. Main then has one fresh tab with
        // a new id.
        clearAll(tabs);
        assertTrue(shadowOf(tabs).getResultIntent().getBooleanExtra("EXTRA_RETURN_IS_NEW_TAB", false));
        returnToMain(tabs);
        assertEquals(1, tabRows(false));
        assertNotEquals(remaining, currentTab().getId());
    }

    @Test
    public void incognitoTabsKeepNoHistoryAreSecureAndGoAway() {
        startMain();
        TabsActivity tabs = openTabs();
        // The incognito switch shows the incognito cards, of which there are none yet, and sets
        // FLAG_SECURE on the tabs screen.
        tabs.findViewById(R.id.swc_incognito).performClick();
        idle(1000);
        assertTrue(secure(tabs));
        assertEquals(tabs.getString(R.string.tab_new_incognito), ((TextView) tabs.findViewById(R.id.new_tab_btn_tv)).getText().toString());
        assertEquals(0, cards(tabs).getChildCount());
        tabs.findViewById(R.id.new_tab_btn).performClick();
        returnToMain(tabs);
        assertTrue(currentTab().isIncognito());
        assertTrue(secure(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.incognito_text).getVisibility());
        main.loadUrl("https://private.example/");
        idle(100);
        finishPage();
        // A page finished in an incognito tab adds no history row.
        assertEquals(0, realm().where(HistoryItem.class).count());

        tabs = openTabs(); // in incognito mode, clearing removes the incognito tabs
        assertEquals(1, cards(tabs).getChildCount());
        clearAll(tabs);
        // With EXTRA_RETURN_IS_CLEAR_INCOGNITO, main deletes the incognito tab rows and returns to
        // a normal tab without FLAG_SECURE.
        assertTrue(shadowOf(tabs).getResultIntent().getBooleanExtra("EXTRA_RETURN_IS_CLEAR_INCOGNITO", false));
        returnToMain(tabs);
        assertEquals(0, tabRows(true));
        assertFalse(currentTab().isIncognito() || secure(main));

        tabs = openTabs();
        tabs.findViewById(R.id.swc_incognito).performClick();
        idle(1000);
        tabs.findViewById(R.id.new_tab_btn).performClick();
        returnToMain(tabs);
        assertEquals(1, tabRows(true));
        startMain(); // the next start
        // Incognito tabs left over from the earlier run are gone once main starts again.
        assertEquals(0, tabRows(true));
        assertFalse(currentTab().isIncognito() || secure(main));
    }

    @Test
    public void fastAccessGridOpensDeletesAndTakesPages() {
        startMain();
        // A fresh start fills the grid with these five bookmarks, in this order.
        assertEquals(Arrays.asList("Google", "Facebook", "Yahoo", "Wikipedia", "Youtube"), grid());
        cell("Facebook", 1); // long-press, delete
        assertEquals(Arrays.asList("Google", "Yahoo", "Wikipedia", "Youtube"), grid());
        assertNull(realm().where(Bookmark.class).equalTo("title", "Facebook").findFirst());
        cell("Yahoo", 0); // long-press, open
        assertEquals("https://www.yahoo.com", ((WebView) main.findViewById(R.id.webView)).getUrl());

        // Back leaves the opened page and shows the home grid again.
        main.findViewById(R.id.bottom_panel_back_button).performClick();
        idle(2000);
        cell("Wikipedia", -1); // tap
        WebView web = finishPage();
        assertEquals("https://www.wikipedia.org", web.getUrl());
        ((AtomWebViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).addFastAccessBookmark();
        String title = web.getTitle(); // leaving the page releases its WebView
        main.findViewById(R.id.bottom_panel_back_button).performClick();
        idle(2000);
        assertEquals(Arrays.asList("Google", "Yahoo", "Wikipedia", "Youtube", title), grid());
    }
}
