/*
 * Hosts the browser's main screen. It keeps the tabs and app state in a Realm database, shows
 * either a home fragment or a web-view fragment in the fragment container, and handles the actions
 * from the top, bottom, menu and suggestion panels. A tab is a BrowserSettings record holding an
 * ordered list of TabScreen pages, and AppSettings points at the current tab. Most actions change
 * that pointer in a transaction and then open the matching fragment through showFragment. onCreate
 * must open Realm and load AppSettings before the theme, layout binding and initialize run. The
 * tabs, bookmarks, history, settings and media screens are started for a result, and their replies
 * come back through onActivityResult.
 */
package com.welvitor.atombrowser.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.fragment.AtomWebViewFragment;
import com.welvitor.atombrowser.fragment.HomeFragment;
import com.welvitor.atombrowser.model.AppSettings;
import com.welvitor.atombrowser.model.Bookmark;
import com.welvitor.atombrowser.model.BookmarkFolder;
import com.welvitor.atombrowser.model.BrowserSettings;
import com.welvitor.atombrowser.model.TabScreen;
import com.welvitor.atombrowser.ui.BottomPanel;
import com.welvitor.atombrowser.ui.MenuPanel;
import com.welvitor.atombrowser.ui.SearchSuggestionPanel;
import com.welvitor.atombrowser.ui.TopPanel;
import com.welvitor.atombrowser.util.FlagHolder;
import com.welvitor.atombrowser.util.Logger;
import com.welvitor.atombrowser.util.UrlResolver;
import com.google.android.gms.ads.MobileAds;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MainActivity extends SecureActivity
        implements TopPanel.TopPanelListener, BottomPanel.BottomPanelActionListener,
        MenuPanel.OnMenuPanelActionListener, SearchSuggestionPanel.SearchSuggestionListener {

    /**
     * Opened in onCreate and closed in onDestroy; the transactions in this class run on this
     * instance.
     */
    private Realm realm;
    /**
     * The first AppSettings record, loaded in onCreate. The code expects it to exist, because
     * applyTheme reads it right away; it holds the current-tab link, theme, ad-block and
     * search-engine settings that the panels act on.
     */
    private AppSettings appState;
    //use to finish the app on back press when opened from a view intent
    private boolean finishOnBack;
    //use to store whether the activity has been paused for a while
    private boolean pausedRecently;
    //use to store on activity recreated status
    private boolean recreated;
    //use to force show menu panel on activity recreated
    private boolean showMenuOnRecreate;
    //use to store the menu visibility
    private boolean menuVisible;

    /**
     * Used only to post the delayed runnable that sets pausedRecently; onResume removes every
     * pending callback on it.
     */
    private Handler handler;
    /**
     * Both panels arrive later through setSearchSuggestionPanel and setTopPanel, which also
     * register this activity as their listener; the suggestion panel is null-checked before each
     * use.
     */
    private SearchSuggestionPanel searchSuggestionPanel;
    private TopPanel topPanel;
    /**
     * The async query of all tabs is kept in a field so the results, and the change listener
     * attached in observeTabCount, stay referenced while the activity lives.
     */
    RealmResults<BrowserSettings> tabs;
    @BindView(R.id.dim_layer)
    View mDimLayer;
    @BindView(R.id.full_dim_layer)
    View mFullDimLayer;
    @BindView(R.id.root_layout)
    View mRootLayout;
    @BindView(R.id.menu_panel)
    MenuPanel mMenuPanel;
    @BindView(R.id.bottom_panel)
    BottomPanel mBottomPanel;
    /**
     * Set when the bookmark or history screen reports that an ad was opened; onNewIntent then
     * keeps finishOnBack off, and handleViewIntent resets it.
     */
    private boolean adsOpened;

    /**
     * Tapping the dim layer behind the open menu toggles the menu, which here closes it.
     */
    @OnClick(R.id.dim_layer)
    void onDimLayerClick() {
        onMenuClicked();
    }

    /**
     * Opens the data URI of a VIEW intent in a new tab and records whether back should finish the
     * activity; any other action, or missing data, leaves finishOnBack as it was. adsOpened is
     * cleared first, after the caller has already read it to build the argument.
     */
    private void handleViewIntent(boolean finishOnBack) {
        adsOpened = false;
        if ("android.intent.action.VIEW".equals(getIntent().getAction())) {
            Uri data = getIntent().getData();
            if (data != null) {
                this.finishOnBack = finishOnBack;
                openUrlInNewTab(data.toString());
            }
        }
    }

    /**
     * Applies the reply from TabsActivity, checking the extras in this order: new tab, then clear
     * incognito, then switch to the selected tab. The window's secure flag is set from FlagHolder
     * before any tab opens.
     */
    private void handleReturnFromTabs(Intent data) {
        boolean newTab = data.getBooleanExtra("EXTRA_RETURN_IS_NEW_TAB", false);
        boolean newTabIncognito = data.getBooleanExtra("EXTRA_RETURN_IS_NEW_TAB_INCOGNITO", false);
        boolean clearIncognito = data.getBooleanExtra("EXTRA_RETURN_IS_CLEAR_INCOGNITO", false);
        setSecure(FlagHolder.isEnabled());
        if (newTab) {
            // newTabIncognito decides whether the new home tab is incognito.
            openHomeTabWithIncognito(appState, newTabIncognito);
        } else if (clearIncognito) {
            clearIncognitoTabs();

            // clearIncognitoTabs leaves no current tab when every tab was incognito, so a fresh
            // home tab is opened in that case.
            if (appState.getCurrentTab() == null) {
                openHomeTab(appState);
            } else {
                openCurrentTab(appState);
            }
        } else {
            String selectedTabId = data.getStringExtra("EXTRA_RETURN_SELECTED_TAB_ID");
            BrowserSettings currentTab = appState.getCurrentTab();
            // Only a tab other than the current one is reopened; picking the tab already shown
            // leaves the fragment as it is.
            if (currentTab == null || !selectedTabId.equals(currentTab.getId())) {
                realm.beginTransaction();
                RealmQuery<BrowserSettings> query = realm.where(BrowserSettings.class);
                query.equalTo("id", selectedTabId);
                BrowserSettings selectedTab = query.findFirst();
                if (selectedTab != null) {
                    // Stamping the switch time makes this tab the newest, so later queries sorted
                    // by lastSwitchTimeMs descending find it first.
                    selectedTab.setLastSwitchTimeMs(System.currentTimeMillis());
                    appState.setCurrentTab(selectedTab);
                }

                realm.commitTransaction();
                openCurrentTab(appState);
            }
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token; with nothing focused there is
     * no token and nothing happens.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Runs once per onCreate, after the views are bound. The current tab is chosen only after
     * clearIncognitoTabs, because that call can reset the current tab, and tab counting starts
     * last.
     */
    private void initialize() {
        Logger.error("init");
        createDefaultBookmarks();

        //remove all incognito tabs if not recreating on switching theme
        if (!recreated) {
            // A theme switch recreates the activity with recreated true, so incognito tabs survive
            // it; on a normal start they are all deleted.
            clearIncognitoTabs();
        }
        //setup ads
        MobileAds.initialize(this);

        //setup bottom panel
        getBottomPanel().setOnBottomPanelActionListener(this);
        //setup menu panel
        mMenuPanel.setOnMenuPanelActionListener(this);
        // After a theme switch the menu is placed in its open position at once, with no animation
        // and at the bottom panel's offset, so the menu used to toggle the theme stays open.
        if (showMenuOnRecreate) {
            mMenuPanel.setTranslationY(mBottomPanel.getTranslationY() + 0.0F);
            mDimLayer.setAlpha(1);
            mMenuPanel.setVisibility(View.VISIBLE);
            mDimLayer.setVisibility(View.VISIBLE);
            menuVisible = true;
        }
        if (appState.getCurrentTab() == null) {
            openHomeTab(appState);
        } else {
            openCurrentTab(appState);
        }

        observeTabCount();
    }

    /**
     * Must run before setContentView so the inflated views take the chosen theme.
     */
    private void applyTheme() {
        setTheme(appState.isNightMode() ? R.style.AtomTheme_Dark : R.style.AtomTheme_Light);
    }

    /**
     * Shows on the bottom panel how many tabs belong to the current mode: incognito tabs while
     * FlagHolder is enabled, normal tabs otherwise. For example, 3 normal and 2 incognito tabs
     * show 2 in incognito mode and 3 outside it. The count is redone each time the BrowserSettings
     * results change.
     */
    private void observeTabCount() {
        tabs = realm.where(BrowserSettings.class).findAllAsync();
        tabs.addChangeListener(tabResults -> {
            if (getBottomPanel() != null) {
                final int tabCount = tabResults.where()
                        .equalTo("isIncognito", FlagHolder.isEnabled())
                        .findAll()
                        .size();
                getBottomPanel().setTabCount(tabCount);
            }
        });
    }

    /**
     * Used on back when the activity was opened by a VIEW intent. It deletes that tab, points
     * AppSettings at the most recently switched remaining tab so the next launch resumes there,
     * and then finishes.
     */
    private void exitApp() {
        realm.beginTransaction();
        BrowserSettings settings = appState.getCurrentTab();
        settings.deleteFromRealm();
        //we switch to previous viewed tab
        RealmQuery<BrowserSettings> query = realm.where(BrowserSettings.class);
        // Sorting descending by lastSwitchTimeMs puts the most recently viewed tab first; the tab
        // deleted above no longer appears in the query.
        query.sort("lastSwitchTimeMs", Sort.DESCENDING);
        BrowserSettings lastSettings = query.findFirst();
        if (lastSettings != null) {
            lastSettings.setLastSwitchTimeMs(System.currentTimeMillis());
            appState.setCurrentTab(lastSettings);
        }
        realm.commitTransaction();

        finish();
    }

    /**
     * Deletes the current tab and selects the next one the same way exitApp does, but stays open:
     * it shows the chosen tab, or a new home tab when none remain.
     */
    private void switchToLastTab() {
        realm.beginTransaction();
        BrowserSettings settings = appState.getCurrentTab();
        settings.deleteFromRealm();
        //we switch to previous viewed tab
        RealmQuery<BrowserSettings> query = realm.where(BrowserSettings.class);
        query.sort("lastSwitchTimeMs", Sort.DESCENDING);
        BrowserSettings lastSettings = query.findFirst();
        if (lastSettings != null) {
            lastSettings.setLastSwitchTimeMs(System.currentTimeMillis());
            appState.setCurrentTab(lastSettings);
        }
        realm.commitTransaction();

        if (lastSettings == null) {
            openHomeTab(appState);
        } else {
            openCurrentTab(appState);
        }
    }

    /**
     * Deletes the current tab along with all its page records. The caller must open another tab
     * afterwards, as clearHistoryAndOpenHome does, because the current tab is gone.
     */
    private void clearTabHistory(AppSettings appState) {
        realm.beginTransaction();
        BrowserSettings settings = appState.getCurrentTab();
        // The pages are deleted while the tab is still valid and its list can still be reached.
        settings.getScreens().deleteAllFromRealm();
        settings.deleteFromRealm();
        realm.commitTransaction();
    }

    /**
     * Reopens the current tab at its current page; a tab with no current page returns without
     * changing the fragment.
     */
    private void openCurrentTab(AppSettings appState) {
        BrowserSettings tab = appState.getCurrentTab();
        TabScreen currentPage = tab.getCurrentScreen();
        if (currentPage == null) {
            return;
        }
        openTabPage(tab, currentPage);
    }

    /**
     * Saves the theme choice and marks the night-mode dialog as seen, then recreates the activity.
     * Both flags are set before recreate() so onSaveInstanceState stores them, and the new
     * instance keeps incognito tabs and reopens the menu.
     */
    private void switchTheme(final boolean isDarkTheme) {
        realm.beginTransaction();
        appState.setNightMode(isDarkTheme);
        appState.setNightModeDialogShown(true);
        realm.commitTransaction();
        //recreate the activity
        recreated = true;
        showMenuOnRecreate = true;
        recreate();
    }

    /**
     * Creates an empty tab, makes it current and shows a web fragment built by newWindowInstance
     * with the given Message; no page record is added here.
     */
    public void openTabFromMessage(Message msg) {
        final String tabId = "tab_" + System.currentTimeMillis();
        realm.beginTransaction();
        BrowserSettings newSettings = realm.createObject(BrowserSettings.class, tabId);
        newSettings.setLastSwitchTimeMs(System.currentTimeMillis());
        appState.setCurrentTab(newSettings);
        realm.commitTransaction();

        showFragment(AtomWebViewFragment.newWindowInstance(tabId, "", msg), false);
    }

    /**
     * Creates an empty tab, makes it current and opens url in a web fragment with an empty page
     * id. The tab id is "tab_" followed by the current time in milliseconds.
     */
    public void openUrlInNewTab(String url) {
        final String tabId = "tab_" + System.currentTimeMillis();
        realm.beginTransaction();
        BrowserSettings newSettings = realm.createObject(BrowserSettings.class, tabId);
        newSettings.setLastSwitchTimeMs(System.currentTimeMillis());
        appState.setCurrentTab(newSettings);
        realm.commitTransaction();

        showFragment(AtomWebViewFragment.newInstance(tabId, "", url), false);
    }

    /**
     * Leaves incognito mode and deletes every incognito tab in one transaction, then makes the
     * most recently switched remaining tab current. With no tab left, the current tab stays null.
     * The link is cleared first so AppSettings never points at a deleted tab.
     */
    private void clearIncognitoTabs() {
        FlagHolder.setEnabled(false);

        realm.executeTransaction(transactionRealm -> {
            appState.setCurrentTab(null);
            transactionRealm.where(BrowserSettings.class)
                    .equalTo("isIncognito", Boolean.TRUE)
                    .findAll()
                    .deleteAllFromRealm();

            //we switch to previous viewed tab
            RealmQuery<BrowserSettings> query = realm.where(BrowserSettings.class);
            query.sort("lastSwitchTimeMs", Sort.DESCENDING);
            BrowserSettings lastSettings = query.findFirst();
            if (lastSettings != null) {
                lastSettings.setLastSwitchTimeMs(System.currentTimeMillis());
                appState.setCurrentTab(lastSettings);
            }
        });
    }

    /**
     * Guarded by the AppSettings flag, it adds five starter bookmarks to the fast-access folder,
     * but only if that folder already exists. The flag is set even when the folder is missing, so
     * the bookmarks are then not added on a later start.
     */
    private void createDefaultBookmarks() {
        if (!appState.isDefaultBookmarksCreated()) {
            realm.executeTransaction(transactionRealm -> {
                RealmQuery<BookmarkFolder> bookmarkFolderQuery = realm.where(BookmarkFolder.class);
                bookmarkFolderQuery.equalTo("id", "ATOM_BOOKMARK_FAST_ACCESS_FOLDER");
                BookmarkFolder defaultFolder = bookmarkFolderQuery.findFirst();

                // The ids are consecutive offsets of one timestamp, so the five primary keys
                // differ even though all are made in the same millisecond; for example, 5000 gives
                // bookmark_5000 through bookmark_5004.
                long itemId = System.currentTimeMillis();
                Bookmark item;
                if (defaultFolder != null) {
                    item = realm.createObject(Bookmark.class, "bookmark_" + itemId);
                    item.setUrl("https://www.google.com");
                    item.setTitle("Google");
                    item.setFavicon(getPngBytes(R.drawable.icon_favicon_google));
                    defaultFolder.getBookmarks().add(item);

                    item = realm.createObject(Bookmark.class, "bookmark_" + (itemId + 1));
                    item.setUrl("https://www.facebook.com");
                    item.setTitle("Facebook");
                    item.setFavicon(getPngBytes(R.drawable.icon_favicon_facebook));
                    defaultFolder.getBookmarks().add(item);

                    item = realm.createObject(Bookmark.class, "bookmark_" + (itemId + 2));
                    item.setUrl("https://www.yahoo.com");
                    item.setTitle("Yahoo");
                    item.setFavicon(getPngBytes(R.drawable.icon_favicon_yahoo));
                    defaultFolder.getBookmarks().add(item);

                    item = realm.createObject(Bookmark.class, "bookmark_" + (itemId + 3));
                    item.setUrl("https://www.wikipedia.org");
                    item.setTitle("Wikipedia");
                    item.setFavicon(getPngBytes(R.drawable.icon_favicon_wikipedia));
                    defaultFolder.getBookmarks().add(item);

                    item = realm.createObject(Bookmark.class, "bookmark_" + (itemId + 4));
                    item.setUrl("https://www.youtube.com");
                    item.setTitle("Youtube");
                    item.setFavicon(getPngBytes(R.drawable.icon_favicon_youtube));
                    defaultFolder.getBookmarks().add(item);
                }
                appState.setDefaultBookmarksCreated(true);
            });
        }
    }

    private void openHomeTab(AppSettings appState) {
        openHomeTabWithIncognito(appState, false);
    }

    /**
     * Creates a tab holding one page of type 1, which openTabPage maps to HomeFragment, and makes
     * that page the tab's current page and the tab the app's current tab. It then shows
     * HomeFragment for the tab. The tab id and page id come from separate clock readings.
     */
    private void openHomeTabWithIncognito(AppSettings appState, boolean isIncognitoTab) {
        final String tabId = "tab_" + System.currentTimeMillis();
        String pageId = "home_" + System.currentTimeMillis();

        realm.beginTransaction();
        TabScreen page = realm.createObject(TabScreen.class, pageId);
        page.setType(1);
        BrowserSettings newSettings = realm.createObject(BrowserSettings.class, tabId);
        newSettings.getScreens().add(page);
        newSettings.setCurrentScreenId(pageId);
        newSettings.setLastSwitchTimeMs(System.currentTimeMillis());
        newSettings.setIncognito(isIncognitoTab);
        appState.setCurrentTab(newSettings);
        realm.commitTransaction();

        showFragment(HomeFragment.newInstance(tabId, pageId), false);
    }

    /**
     * Decodes a drawable resource into a bitmap and returns it encoded as PNG bytes, which are
     * stored as favicons. PNG is lossless, so the quality value 100 does not change the output.
     */
    private byte[] getPngBytes(final int resourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        ByteArrayOutputStream stream = null;
        byte[] byteArray;
        try {
            stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    Logger.warn(e);
                }
            }
        }
        return byteArray;
    }

    /**
     * Returns the fragment now in the container; callers check its type with instanceof before
     * casting.
     */
    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Opens the tab list with request code 1, and handleReturnFromTabs handles its reply;
     * overridePendingTransition(0, 0) turns off the switch animation.
     */
    @Override
    public void onTabClicked() {
        Intent intent = new Intent(this, TabsActivity.class);
        startActivityForResult(intent, 1);
        overridePendingTransition(0, 0);
    }

    /**
     * Fades the full-screen dim layer out and hides it when the fade ends; the null check in the
     * callback covers a view that is no longer bound.
     */
    public void hideFullDimLayer() {
        mFullDimLayer.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mFullDimLayer != null) {
                    mFullDimLayer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shares the current page URL as plain text through the system chooser and then closes the
     * menu. On the home page, or with an empty URL, nothing happens and the menu stays open.
     */
    @Override
    public void onShare() {
        if (currentFragment() instanceof AtomWebViewFragment) {
            String url = ((AtomWebViewFragment) currentFragment()).getCurrentUrl();

            if (TextUtils.isEmpty(url)) {
                return;
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            shareIntent.setType("text/plain");

            startActivity(Intent.createChooser(shareIntent, getString(R.string.string_share_using)));
            onMenuClicked();
        }
    }

    /**
     * On a web page this moves forward in web history; on the home page it moves to the next tab.
     */
    @Override
    public void onNextClicked() {
        Fragment currentFragment = currentFragment();
        if (currentFragment instanceof AtomWebViewFragment) {
            ((AtomWebViewFragment) currentFragment).goForward();
        } else if (currentFragment instanceof HomeFragment) {
            ((HomeFragment) currentFragment).goToNextTab();
        }
    }

    /**
     * Uses request code 2; onActivityResult then refreshes the bookmark star and may load the
     * chosen bookmark.
     */
    @Override
    public void onBookmarks() {
        Intent i = new Intent(MainActivity.this, BookmarkActivity.class);
        startActivityForResult(i, 2);
        onMenuClicked();
    }

    public boolean getMenuVisible() {
        return menuVisible;
    }

    /**
     * Loads typed text or a chosen URL after dismissing the keyboard, address focus and suggestion
     * popup. On the home page it reuses the current tab: history after the current page is cut,
     * and a new web fragment for the same tab replaces the home fragment. On a web page, the
     * existing fragment loads the URL itself.
     */
    @Override
    public void loadUrl(String url) {
        hideKeyboard();
        getTopPanel().clearAddressFocus();
        if (searchSuggestionPanel != null) {
            //close the suggestion popup
            searchSuggestionPanel.search(null, appState.getSearchEngine());
        }
        Fragment currentFragment = currentFragment();
        final String actualUrl = UrlResolver.resolve(url, appState.getSearchEngine());

        if (!(currentFragment instanceof AtomWebViewFragment)) {
            final BrowserSettings currentTab = appState.getCurrentTab();
            String tabId = currentTab.getId();
            RealmList<TabScreen> tabPages = currentTab.getScreens();
            String currentPageId = currentTab.getCurrentScreenId();

            // Stays -1 when the current page id is not in the list, and the history is then left
            // whole. For example, pages [home, a, b] with home current give index 0, so only home
            // is kept and the new page follows it.
            int currentPageIndex = -1;
            //find which position we are at
            for (int i = 0; i < tabPages.size(); i++) {
                TabScreen tabPage = tabPages.get(i);
                if (tabPage != null && tabPage.getId().equals(currentPageId)) {
                    // found the current page index
                    currentPageIndex = i;
                    break;
                }
            }

            //we truncate history
            if (currentPageIndex != -1) {
                realm.beginTransaction();
                // subList end is exclusive, so index 2 keeps pages 0 to 2; the pages are copied
                // into a new list before setScreens.
                List<TabScreen> truncatedTabPages = tabPages.subList(0, currentPageIndex + 1);
                RealmList<TabScreen> temp = new RealmList<>();
                temp.addAll(truncatedTabPages);
                currentTab.setScreens(temp);
                realm.commitTransaction();
            }
            showFragment(AtomWebViewFragment.newInstance(tabId, "", actualUrl), false);
        } else {
            ((AtomWebViewFragment) currentFragment).openUrl(actualUrl);
        }
        // The address bar shows the resolved URL rather than the raw input.
        getTopPanel().setAddressText(actualUrl);
    }

    /**
     * On a web page this moves back in web history; on the home page it moves to the previous tab.
     */
    @Override
    public void onPrevClicked() {
        Fragment currentFragment = currentFragment();
        if (currentFragment instanceof AtomWebViewFragment) {
            ((AtomWebViewFragment) currentFragment).goBack();
        } else if (currentFragment instanceof HomeFragment) {
            ((HomeFragment) currentFragment).goToPreviousTab();
        }
    }

    /**
     * Empties the address text and drops focus, then asks a web fragment to refresh its address
     * bar.
     */
    @Override
    public void clearSearch() {
        getTopPanel().setAddressText("");
        getTopPanel().clearAddressFocus();
        if (currentFragment() instanceof AtomWebViewFragment) {
            ((AtomWebViewFragment) currentFragment()).refreshAddressBar();
        }
        hideKeyboard();
    }

    /**
     * Stores desktop mode on the current tab only and rebuilds the web view so the change applies
     * to the page shown; without a current tab nothing happens.
     */
    @Override
    public void onDesktopMode(boolean checked) {
        final BrowserSettings currentTab = appState.getCurrentTab();
        if (currentTab == null) {
            return;
        }
        realm.beginTransaction();
        currentTab.setDesktopMode(checked);
        realm.commitTransaction();

        //notify menu
        mMenuPanel.refreshMenuState();
        if (currentFragment() instanceof AtomWebViewFragment) {
            ((AtomWebViewFragment) currentFragment()).rebuildWebView();
        }
    }

    /**
     * Uses request code 4; a RESULT_OK reply recreates the activity so changed settings take
     * effect.
     */
    @Override
    public void onSettings() {
        Intent i = new Intent(MainActivity.this, SettingsActivity.class);
        startActivityForResult(i, 4);
        onMenuClicked();
    }

    // Truncates the current tab's page history after the current page and returns the tab id
    public String truncateTabHistory() {
        // The transaction starts before the search, so the early null return commits it unchanged.
        realm.beginTransaction();
        final BrowserSettings currentTab = appState.getCurrentTab();
        RealmList<TabScreen> tabPages = currentTab.getScreens();

        // For example, pages [p0, p1, p2, p3] with p1 current give index 1, and subList(0, 2)
        // keeps p0 and p1 while dropping p2 and p3.
        int currentPageIndex = -1;
        //find which position we are at
        for (int i = 0; i < tabPages.size(); i++) {
            TabScreen tabPage = tabPages.get(i);
            if (tabPage != null && tabPage.getId().equals(currentTab.getCurrentScreenId())) {
                currentPageIndex = i;
                break;
            }
        }
        if (currentPageIndex == -1) {
            realm.commitTransaction();
            return null;
        }
        // setScreens receives a new RealmList holding the kept pages; the dropped page records are
        // only unlinked here, not deleted.
        List<TabScreen> truncatedTabPages = tabPages.subList(0, currentPageIndex + 1);
        RealmList<TabScreen> temp = new RealmList<>();
        temp.addAll(truncatedTabPages);
        currentTab.setScreens(temp);
        String tabId = currentTab.getId();
        realm.commitTransaction();
        return tabId;
    }

    /**
     * Toggles the menu. Closing slides the menu down by its own height and fades the dim layer
     * out, hiding both when the animations end. Opening first places the menu one height below,
     * then slides it to the bottom panel's offset while the dim layer fades in. menuVisible flips
     * at once, before the animation ends, so back presses see the new state.
     */
    @Override
    public void onMenuClicked() {
        if (mMenuPanel.getVisibility() == View.VISIBLE) {
            mMenuPanel.animate()
                    .translationYBy(mMenuPanel.getHeight())
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mMenuPanel.setVisibility(View.INVISIBLE);
                        }
                    });

            mDimLayer.animate()
                    .alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mDimLayer.setVisibility(View.GONE);
                        }
                    });
            menuVisible = false;
        } else {
            mMenuPanel.setVisibility(View.VISIBLE);
            mMenuPanel.setTranslationY(mMenuPanel.getHeight());
            mDimLayer.setVisibility(View.VISIBLE);
            mDimLayer.setAlpha(0);
            // View.animate() reuses one animator per view, so setListener(null) removes the
            // hide-on-end listener set by the close branch; without it, the opening animation
            // would hide the view when it finishes.
            mMenuPanel.animate()
                    .translationY(mBottomPanel.getTranslationY() + 0.0F)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(null);
            mDimLayer.animate()
                    .alpha(1)
                    .setListener(null);
            menuVisible = true;
        }
    }

    /**
     * On a web page this shows in-page search; the menu closes in every case.
     */
    @Override
    public void onSearchPage() {
        if (currentFragment() instanceof AtomWebViewFragment) {
            ((AtomWebViewFragment) currentFragment()).showSearchPanel();
        }
        onMenuClicked();
    }

    /**
     * Only on the home page does the search button move focus into the top panel; elsewhere it
     * does nothing.
     */
    @Override
    public void onSearchClicked() {
        Fragment currentFragment = currentFragment();
        if (currentFragment instanceof HomeFragment) {
            ((HomeFragment) currentFragment).focusTopPanel();
        }
    }

    @Override
    public void onRefreshClicked() {
        Fragment currentFragment = currentFragment();
        if (currentFragment instanceof AtomWebViewFragment) {
            ((AtomWebViewFragment) currentFragment).reload();
        }
    }

    @Override
    public void goForward() {
        if (currentFragment() instanceof AtomWebViewFragment) {
            ((AtomWebViewFragment) currentFragment()).goForward();
        }
    }

    /**
     * Uses request code 3; a RESULT_OK reply loads the chosen history URL.
     */
    @Override
    public void onHistory() {
        Intent i = new Intent(MainActivity.this, HistoryActivity.class);
        startActivityForResult(i, 3);
        onMenuClicked();
    }

    /**
     * Copies the image URLs gathered by the web fragment into an ArrayList extra and opens
     * MediaModeActivity with request code 5; nothing happens on the home page.
     */
    @Override
    public void onMediaMode() {
        if (currentFragment() instanceof AtomWebViewFragment) {
            Set<String> setMediaUrls = ((AtomWebViewFragment) currentFragment()).getImageUrls();
            ArrayList<String> mediaUrls = new ArrayList(setMediaUrls);
            Intent intent = new Intent(MainActivity.this, MediaModeActivity.class);
            intent.putExtra("EXTRA_IMAGE_MEDIA_URLS", new ArrayList<>(mediaUrls));
            startActivityForResult(intent, 5);
        }
    }

    @Override
    public void onStopClicked() {
        Fragment currentFragment = currentFragment();
        if (currentFragment instanceof AtomWebViewFragment) {
            ((AtomWebViewFragment) currentFragment).stopPageLoading();
        }
    }

    /**
     * The first time night mode is turned on, a dialog that cannot be cancelled appears, and the
     * theme changes only when OK is pressed; switchTheme then records the dialog as shown. Turning
     * night mode off, or on again later, switches right away.
     */
    @Override
    public void onNightMode(boolean checked) {
        if (checked && !appState.isNightModeDialogShown()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.string_night_mode);
            alert.setMessage(R.string.string_night_mode_dialog_message);
            alert.setPositiveButton(R.string.string_okay, (dialog, which) -> switchTheme(checked));
            alert.setCancelable(false);
            alert.show();
        } else {
            switchTheme(checked);
        }
    }

    /**
     * Stores the ad-block setting for the whole app rather than per tab, then refreshes the menu
     * and rebuilds a shown web view so the setting applies now.
     */
    @Override
    public void onAdBlocker(boolean checked) {
        realm.beginTransaction();
        appState.setAdBlockEnabled(checked);
        realm.commitTransaction();

        mMenuPanel.refreshMenuState();
        if (currentFragment() instanceof AtomWebViewFragment) {
            ((AtomWebViewFragment) currentFragment()).rebuildWebView();
        }
    }

    @Override
    public void onSearchTextChanged(String searchTerm) {
        if (searchSuggestionPanel != null) {
            if (!getTopPanel().isAddressFocused()) {
                searchTerm = null; //close the suggestion popup
            }
            searchSuggestionPanel.search(searchTerm, appState.getSearchEngine());
        }
    }

    public TopPanel getTopPanel() {
        return topPanel;
    }

    public BottomPanel getBottomPanel() {
        return mBottomPanel;
    }

    /**
     * Drops the current tab with its pages and replaces it with a new home tab.
     */
    public void clearHistoryAndOpenHome() {
        clearTabHistory(appState);
        openHomeTab(appState);
    }

    @Override
    public void pauseMedia() {
        if (currentFragment() instanceof AtomWebViewFragment) {
            ((AtomWebViewFragment) currentFragment()).pauseMedia();
        }
    }

    @Override
    public void saveTabState() {
        if (currentFragment() instanceof AtomWebViewFragment) {
            ((AtomWebViewFragment) currentFragment()).saveState();
        }
    }

    @Override
    public void onBookmarkAdd() {
        if (currentFragment() instanceof AtomWebViewFragment) {
            ((AtomWebViewFragment) currentFragment()).addBookmark();
        }
    }

    @Override
    public void onBookmarkRemove() {
        if (currentFragment() instanceof AtomWebViewFragment) {
            ((AtomWebViewFragment) currentFragment()).removeBookmark();
        }
    }

    @Override
    public void onPopupDismiss() {
    }

    @Override
    public void submitSearch(String url) {
        loadUrl(url);
        getTopPanel().clearAddressFocus();
        hideKeyboard();
    }

    /**
     * Routes replies by request code: 1 for tabs, 2 for bookmarks, 3 for history and 4 for
     * settings; code 5 from media mode has no branch. The tabs and settings branches act only on
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == RESULT_OK) {
            //return from tabs
            handleReturnFromTabs(data);
        } else if (requestCode == 2) {
            //return from bookmark
            if (currentFragment() instanceof AtomWebViewFragment) {
                // The star is refreshed after the bookmark screen whatever its result, since
                // bookmarks may have been added or removed there.
                String url = ((AtomWebViewFragment) currentFragment()).getCurrentUrl();
                getTopPanel().updateStarState(realm, url);
            }
            //open the bookmark if user click on it
            if (resultCode == RESULT_OK) {
                // RESULT_OK carries the URL to open; a cancelled reply may instead report that an
                // ad was opened, which onNewIntent reads later.
                loadUrl(data.getStringExtra("EXTRA_RETURN_BOOKMARK_URL"));
            } else if (data != null && data.getBooleanExtra("EXTRA_RETURN_IS_ADS_OPENED", false)) {
                adsOpened = true;
            }
        } else if (requestCode == 3) {
            //return from history
            if (resultCode == RESULT_OK) {
                loadUrl(data.getStringExtra("EXTRA_RETURN_HISTORY_URL"));
            } else if (data != null && data.getBooleanExtra("EXTRA_RETURN_IS_ADS_OPENED", false)) {
                adsOpened = true;
            }
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            //return from settings and recreating the activity
            // notify that we are recreating the activity
            recreated = true;
            recreate();
        }
    }

    /**
     * Back is handled in priority order: close the menu, step back through the bottom panel's
     * history, finish when opened by a VIEW intent, drop a web tab with no history left and show
     * the previous tab, and otherwise use the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (menuVisible) {
            onMenuClicked();
        } else if (getBottomPanel().canGoBack()) {
            //go back in the current web view history
            onPrevClicked();
        } else if (finishOnBack) {
            exitApp();
        } else if (currentFragment() instanceof AtomWebViewFragment) {
            // no more web page in history
            switchToLastTab();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // Realm and AppSettings must load first, because everything below reads them.
        realm = Realm.getDefaultInstance();
        appState = realm.where(AppSettings.class).findFirst();
        // The recreate flags are read from the saved state before initialize, which checks them to
        // decide on clearing incognito tabs and reopening the menu.
        recreated = savedInstanceState != null && savedInstanceState.getBoolean("EXTRA_IS_RECREATED", false);
        showMenuOnRecreate = savedInstanceState != null && savedInstanceState.getBoolean("EXTRA_IS_RECREATE_SHOW_MENU", false);
        applyTheme();
        setContentView(R.layout.activity_main);
        // Binding must come before initialize, which uses the bound menu, bottom panel and dim
        // layer.
        ButterKnife.bind(this);
        initialize();

        // Handle view intent
        if (savedInstanceState == null) {
            // A VIEW intent is handled only on a fresh start, with back set to finish the
            // activity; after a recreate it is not opened again.
            handleViewIntent(true);
        }

        // The flags are reset so a later save records false, unless switchTheme or a settings
        // reply sets them again.
        recreated = false;
        showMenuOnRecreate = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which handleViewIntent reads.
        setIntent(intent);

        //finish on back only if the activity has been paused for a while and no ad was opened
        handleViewIntent(pausedRecently && !adsOpened);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen clears finishOnBack, so back exits a VIEW-opened tab only until the
        // user leaves; after 500 ms paused, pausedRecently becomes true.
        finishOnBack = false;

        //delay 500ms and indicate that activity has been paused
        handler.postDelayed(() -> pausedRecently = true, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //cancel the runnable and reset the pausedRecently state
        handler.removeCallbacksAndMessages(null);
        // Resuming cancels the pending runnable, so pausedRecently is true only if the pause
        // lasted at least 500 ms. onNewIntent runs before onResume and still sees the value: a 200
        // ms pause leaves it false, and a 2 s pause makes it true.
        pausedRecently = false;
    }

    /**
     * Saves the two recreate flags so the next instance's onCreate can read them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EXTRA_IS_RECREATED", recreated);
        outState.putBoolean("EXTRA_IS_RECREATE_SHOW_MENU", showMenuOnRecreate);
    }

    /**
     * Maps a page type to its fragment: 1 to HomeFragment, and 0 to a web fragment restoring that
     * page with no URL; any other type shows nothing.
     */
    public void openTabPage(final BrowserSettings tab, final TabScreen tabPage) {
        if (tabPage.getType() == 1) {
            showFragment(HomeFragment.newInstance(tab.getId(), tabPage.getId()), false);
        } else if (tabPage.getType() == 0) {
            showFragment(AtomWebViewFragment.newInstance(tab.getId(), tabPage.getId(), ""), false);
        }
    }

    public void setSearchSuggestionPanel(SearchSuggestionPanel searchSuggestionPanel) {
        this.searchSuggestionPanel = searchSuggestionPanel;
        searchSuggestionPanel.setOnSearchSuggestionPanelActionListener(this);
    }

    public void setTopPanel(TopPanel topPanel) {
        this.topPanel = topPanel;
        topPanel.setOnTopPanelActionListener(this);
    }

    /**
     * Makes the full dim layer visible at alpha 0 and fades it in; setListener(null) clears the
     * end listener left by hideFullDimLayer, which would otherwise hide the layer again.
     */
    public void showFullDimLayer() {
        mFullDimLayer.setVisibility(View.VISIBLE);
        mFullDimLayer.setAlpha(0);
        mFullDimLayer.animate().alpha(1).setListener(null);
    }

    /**
     * Replaces the container's fragment and runs the transaction at once, so currentFragment() and
     * the menu state reflect the new fragment right after. The share, in-page search and media
     * buttons are enabled only for a web fragment. The fade transition is used only when the back
     * stack already has entries, and every caller here passes addToBack false.
     */
    public void showFragment(final Fragment fragment, boolean addToBack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        if (addToBack) {
            transaction.addToBackStack("");
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        transaction.commit();

        getSupportFragmentManager().executePendingTransactions();
        boolean isWebPage = fragment instanceof AtomWebViewFragment;
        mMenuPanel.setShareBtnEnabled(isWebPage);
        mMenuPanel.setSearchPageBtnEnable(isWebPage);
        mMenuPanel.setMediaModeBtnEnable(isWebPage);
        mMenuPanel.refreshMenuState();
    }
}
