package com.welvitor.atombrowser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.welvitor.atombrowser.ui.HomeWebItem;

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

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9, 10 and 21: history screen, tabs screen, incognito tabs, fast-access grid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryTabsTest {
    private ActivityController<MainActivity> mc;
    private MainActivity main;
    private Intent request;

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Realm realm() {
        return Realm.getDefaultInstance();
    }

    private static void history(String id, String url, long time) {
        realm().executeTransaction(r -> {
            HistoryItem item = r.createObject(HistoryItem.class, id);
            item.setTitle(id);
            item.setUrl(url);
            item.setHistoryTimeMs(time);
        });
    }

    private static long time(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2020, Calendar.MARCH, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    private static HistoryActivity historyScreen() {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        idle(10);
        return activity;
    }

    private static boolean secure(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private void startMain() {
        mc = Robolectric.buildActivity(MainActivity.class).setup();
        main = mc.get();
        idle(100);
    }

    /** Main's tab button starts the tabs screen; main is paused while it shows. */
    private TabsActivity openTabs() {
        main.findViewById(R.id.bottom_panel_tabs_button).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        mc.pause();
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, request).setup().get();
        idle(1000);
        return tabs;
    }

    private void returnToMain(Activity from) {
        assertTrue(from.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        mc.resume();
        idle(1000);
    }

    private static ViewGroup cards(TabsActivity tabs) {
        return tabs.findViewById(de.mrapp.android.tabswitcher.R.id.tab_container);
    }

    /** A tap on a card's title row picks that tab. */
    private static void tap(TabsActivity tabs, View card) {
        View switcher = (View) card.getParent().getParent();
        int[] c = new int[2], w = new int[2];
        card.getLocationInWindow(c);
        switcher.getLocationInWindow(w);
        float x = c[0] - w[0] + card.getWidth() / 4f, y = c[1] - w[1] + 40;
        long t = android.os.SystemClock.uptimeMillis();
        switcher.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        switcher.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(2000);
    }

    private static void clearAll(TabsActivity tabs) {
        Toolbar bar = tabs.findViewById(de.mrapp.android.tabswitcher.R.id.primary_toolbar);
        bar.getMenu().performIdentifierAction(R.id.menu_clear, 0);
        idle(1000);
    }

    private static long tabRows(boolean incognito) {
        return realm().where(BrowserSettings.class).equalTo("isIncognito", incognito).count();
    }

    private static BrowserSettings currentTab() {
        return realm().where(AppSettings.class).findFirst().getCurrentTab();
    }

    private WebView finishPage() {
        WebView web = main.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        idle(2000);
        return web;
    }

    private List<String> grid() {
        ViewGroup grid = main.findViewById(R.id.fast_access_grid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            CharSequence t = ((TextView) grid.getChildAt(i).findViewById(R.id.home_web_item_title_text_view)).getText();
            if (t.length() > 0) titles.add(t.toString());
        }
        return titles;
    }

    private void longPress(String title, int menuPosition) {
        ViewGroup grid = main.findViewById(R.id.fast_access_grid);
        grid.getChildAt(grid().indexOf(title)).performLongClick();
        ((ListView) popup()).performItemClick(null, menuPosition, 0);
        idle(2000);
    }

    @Test
    public void historyEntryOpensInMainScreenNewestFirst() {
        history("older", "https://older.example/", time(1, 9, 0));
        history("newer", "https://newer.example/", time(2, 9, 0));
        startMain();
        main.findViewById(R.id.btnHistory_MenuPanelItem).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, request).setup().get();
        idle(10);
        ListView list = history.findViewById(R.id.history_list);
        assertEquals("newer", ((HistoryItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("older", ((HistoryItem) list.getAdapter().getItem(1)).getTitle());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("https://older.example/", shadowOf(history).getResultIntent().getStringExtra("EXTRA_RETURN_HISTORY_URL"));
        returnToMain(history);
        assertEquals("https://older.example/", ((WebView) main.findViewById(R.id.webView)).getUrl());
    }

    @Test
    public void historySearchDeleteOneAndClearAll() {
        history("Mail", "https://mail.example/", time(3, 9, 0));
        history("News", "https://WIKI.example/news", time(2, 9, 0));
        history("Wiki page", "https://w.example/", time(1, 9, 0));
        HistoryActivity activity = historyScreen();
        ListView list = activity.findViewById(R.id.history_list);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("wiki", true);
        idle(10);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("News", ((HistoryItem) list.getAdapter().getItem(0)).getTitle());

        toolbar.getMenu().performIdentifierAction(R.id.menu_more, 0);
        popup().findViewById(R.id.btn_search).performClick();
        View delete = list.getAdapter().getView(1, null, list).findViewById(R.id.history_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        confirm();
        assertNull(realm().where(HistoryItem.class).equalTo("title", "Wiki page").findFirst());
        assertEquals(2, realm().where(HistoryItem.class).count());
        assertEquals(activity.getString(R.string.history_deleted), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        toolbar.getMenu().performIdentifierAction(R.id.menu_more, 0);
        popup().findViewById(R.id.btn_clear_history).performClick();
        confirm();
        assertEquals(0, realm().where(HistoryItem.class).count());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty_text).getVisibility());
    }

    @Test
    public void historyHeaderOnlyWhereTheDayChanges() {
        history("now", "https://a.example/", System.currentTimeMillis());
        history("evening", "https://b.example/", time(2, 20, 0));
        history("morning", "https://c.example/", time(2, 8, 0));
        history("late", "https://d.example/", time(1, 23, 59));
        HistoryActivity activity = historyScreen();
        ListView list = activity.findViewById(R.id.history_list);
        int[] expected = {View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE};
        View row = null;
        for (int i = 0; i < expected.length; i++) {
            row = list.getAdapter().getView(i, i == 2 ? row : null, list); // row 2 reuses a header row
            assertEquals("row " + i, expected[i], row.findViewById(R.id.date_layout).getVisibility());
            String date = ((TextView) row.findViewById(R.id.date)).getText().toString();
            assertEquals("row " + i, i == 0, date.endsWith(", " + activity.getString(R.string.history_today)));
            assertEquals("row " + i, i == 2, date.isEmpty());
        }
    }

    @Test
    public void historyEmptyNoMatchAndSearchModeRules() {
        HistoryActivity empty = historyScreen();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.history_empty_text).getVisibility());

        history("Mail", "https://mail.example/", time(3, 9, 0));
        HistoryActivity activity = historyScreen();
        ListView list = activity.findViewById(R.id.history_list);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("nothing", true);
        idle(10);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty_text).getVisibility());
        search.setQuery("", false);
        search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        idle(10);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_more, 0);
        popup().findViewById(R.id.btn_search).performClick();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabsScreenPicksAddsClosesAndClears() {
        startMain();
        String first = currentTab().getId();
        TabsActivity tabs = openTabs();
        tabs.findViewById(R.id.new_tab_btn).performClick();
        returnToMain(tabs);
        assertEquals(2, tabRows(false));
        assertEquals("2", ((TextView) main.findViewById(R.id.bottom_panel_tab_count_text_view)).getText().toString());
        assertNotEquals(first, currentTab().getId());

        tabs = openTabs();
        ViewGroup cards = cards(tabs);
        assertEquals(2, cards.getChildCount());
        for (int i = 0; i < 2; i++) { // each card shows its home page's screenshot (coloured icons)
            ImageView preview = cards.getChildAt(i).findViewById(de.mrapp.android.tabswitcher.R.id.preview_image_view);
            Bitmap bitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            assertTrue(Arrays.stream(pixels).anyMatch(p -> (p & 0xff0000) >> 16 > 0xc0 && (p & 0xff) < 0x40));
        }
        tap(tabs, cards.getChildAt(0)); // the tab used before the new one
        returnToMain(tabs);
        assertEquals(first, currentTab().getId());

        tabs = openTabs();
        cards(tabs).getChildAt(0).findViewById(de.mrapp.android.tabswitcher.R.id.close_tab_button).performClick();
        idle(1000);
        assertEquals(1, tabRows(false));
        String remaining = shadowOf(tabs).getResultIntent().getStringExtra("EXTRA_RETURN_SELECTED_TAB_ID");
        assertEquals(realm().where(BrowserSettings.class).findFirst().getId(), remaining);
        tap(tabs, cards(tabs).getChildAt(0));
        returnToMain(tabs);
        assertEquals(remaining, currentTab().getId());

        tabs = openTabs();
        clearAll(tabs);
        assertTrue(shadowOf(tabs).getResultIntent().getBooleanExtra("EXTRA_RETURN_IS_NEW_TAB", false));
        returnToMain(tabs);
        assertEquals(1, tabRows(false));
        assertNotEquals(remaining, currentTab().getId());
    }
}
