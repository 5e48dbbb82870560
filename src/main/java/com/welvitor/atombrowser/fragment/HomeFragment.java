/*
 * Shows the browser's home page inside a tab: a grid of fast-access bookmarks, an ad, and top and
 * bottom panels set up for searching. The fragment owns a Realm opened in onCreateView and closed
 * in onDestroyView. onActivityCreated reads the tab and screen ids from its arguments, loads the
 * tab's BrowserSettings and records the home page as a TabScreen in that tab, creating the screen
 * when no id was given. onPause records it again with a fresh screenshot. The screen's position in
 * the tab's list decides which navigation buttons are enabled and which screen previous and next
 * open.
 */
package com.welvitor.atombrowser.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.Group;
import androidx.gridlayout.widget.GridLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.model.AppSettings;
import com.welvitor.atombrowser.model.Bookmark;
import com.welvitor.atombrowser.model.BookmarkFolder;
import com.welvitor.atombrowser.model.BrowserSettings;
import com.welvitor.atombrowser.model.TabScreen;
import com.welvitor.atombrowser.ui.HomeWebItem;
import com.welvitor.atombrowser.ui.SearchSuggestionPanel;
import com.welvitor.atombrowser.ui.TopPanel;
import com.welvitor.atombrowser.util.AdLoader;
import com.welvitor.atombrowser.util.DisplayUtils;
import com.welvitor.atombrowser.util.FlagHolder;
import com.welvitor.atombrowser.util.Logger;
import com.google.android.gms.ads.AdView;

import io.realm.RealmQuery;
import io.realm.RealmList;
import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HomeFragment extends BasePanelFragment implements HomeWebItem.HomeWebItemListener,
        SearchSuggestionPanel.UiListener {

    /**
     * Id of the BrowserSettings row this home page belongs to, read from EXTRA_TAB_ID.
     */
    private String tabId;
    /**
     * Id of this page's TabScreen; null or empty until createOrUpdateTabScreen creates a screen
     * and writes its id back into the arguments.
     */
    private String screenId;
    /**
     * Realm-managed object tied to realm, so it can be used only while that instance is open,
     * between onCreateView and onDestroyView.
     */
    private BrowserSettings tabGroup;
    private Realm realm;

    @BindView(R.id.normal_mode_group)
    Group mNormalModeGroup;

    @BindView(R.id.incognito_mode_group)
    Group mIncognitoModeGroup;

    @BindView(R.id.root_container)
    ViewGroup mRootContainer;

    @BindView(R.id.top_panel)
    TopPanel mTopPanel;

    @BindView(R.id.search_suggestion_panel)
    SearchSuggestionPanel mSearchSuggestionPanel;

    @BindView(R.id.adView)
    AdView mAdView;

    @BindView(R.id.fast_access_grid)
    GridLayout mGridLayout;

    private Unbinder unbinder;

    public HomeFragment() {
    }

    /**
     * Reads both ids from the arguments as newInstance stored them; it is called again after the
     * screen id changes so the fields follow the arguments.
     */
    private void readArguments() {
        tabId = getArguments().getString("EXTRA_TAB_ID");
        screenId = getArguments().getString("EXTRA_SCREEN_ID");
    }

    /**
     * An undefined start index and weight 1 on both axes let GridLayout put each item in the next
     * free cell and share spare space evenly, so all cells stretch to the same size.
     */
    private GridLayout.LayoutParams createItemLayoutParams() {
        GridLayout.Spec rowSpec = GridLayout.spec(Integer.MIN_VALUE, GridLayout.FILL, 1f);
        GridLayout.Spec columnSpec = GridLayout.spec(Integer.MIN_VALUE, GridLayout.FILL, 1f);
        return new GridLayout.LayoutParams(rowSpec, columnSpec);
    }

    /**
     * Draws the fragment's view onto a bitmap filled with the background colour and returns it as
     * JPEG bytes at quality 60. Returns null while there is no view or its measured height is
     * still 0.
     */
    private byte[] captureScreenshot() {
        if (getView() != null && getView().getMeasuredHeight() > 0) {
            Bitmap screenshot = Bitmap.createBitmap(getView().getMeasuredWidth(), getView().getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screenshot);
            // JPEG has no alpha channel, so this fill decides what transparent parts of the view
            // turn into.
            canvas.drawColor(getBackgroundColor()); //set the color
            getView().draw(canvas);
            canvas.drawBitmap(screenshot, 0, 0, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            screenshot.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            byte[] arr = baos.toByteArray();
            try {
                baos.close();
            } catch (IOException e) {
                Logger.warn(e);
            }

            return arr;
        }

        return null;
    }

    /**
     * Black in night mode, otherwise white, and also white when no AppSettings row exists.
     */
    private int getBackgroundColor() {
        AppSettings appSettings = realm.where(AppSettings.class).findFirst();
        if (appSettings == null) {
            return Color.WHITE;
        }
        return appSettings.isNightMode() ? Color.BLACK : Color.WHITE;
    }

    /**
     * Finds this screen's index in the tab's screen list and opens the screen just before or after
     * it; nothing happens if the id is not in the list. A neighbour must exist in that direction,
     * and updateNavigationButtons disables the matching bottom-panel button at either end.
     */
    private void switchToAdjacentTab(boolean previousTabMode) {
        RealmList<TabScreen> tabScreens = tabGroup.getScreens();
        int i = 0;
        while (i < tabScreens.size()) {
            if (tabScreens.get(i).getId().equals(screenId)) {
                TabScreen tabScreen;
                if (previousTabMode) {
                    tabScreen = tabScreens.get(i - 1);
                } else {
                    tabScreen = tabScreens.get(i + 1);
                }
                getMainActivity().openTabPage(tabGroup, tabScreen);
                break;
            }
            i++;
        }
    }

    /**
     * Passing a null or empty screenId makes the fragment create a new home TabScreen; a non-empty
     * id makes it update that existing screen.
     */
    public static HomeFragment newInstance(String tabId, String screenId) {
        HomeFragment fragment = new HomeFragment();

        Bundle args = new Bundle();
        args.putString("EXTRA_TAB_ID", tabId);
        args.putString("EXTRA_SCREEN_ID", screenId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Realm instance opened here is closed in onDestroyView, so its lifetime matches the fragment's
        // view.
        realm = Realm.getDefaultInstance();

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        realm.close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        readArguments();

        // Must come after readArguments, since tabId is only set there.
        tabGroup = realm.where(BrowserSettings.class).equalTo("id", tabId).findFirst();

        getMainActivity().setTopPanel(mTopPanel);
        mTopPanel.setSearchIcon();

        mSearchSuggestionPanel.setSearchSuggestionPanelUiListener(this);
        getMainActivity().setSearchSuggestionPanel(mSearchSuggestionPanel);

        AdLoader.loadAd(realm, mAdView, null);

        getTopPanel().setAddressText("");
        getTopPanel().clearAddressFocus();
        getTopPanel().setProgressBarVisible(false);
        getTopPanel().setTranslationY(0f);
        getBottomPanel().setTranslationY(0f);
        getBottomPanel().setSearchBtnVisible(true);
        getBottomPanel().setRefreshBtnVisible(false);
        getBottomPanel().setStopBtnVisible(false);
        // The screen is created or updated before updateNavigationButtons, which needs the screen
        // id that a new screen only gets here.
        createOrUpdateTabScreen();
        updateNavigationButtons();
        mNormalModeGroup.setVisibility(tabGroup.isIncognito() ? View.GONE : View.VISIBLE);
        mIncognitoModeGroup.setVisibility(tabGroup.isIncognito() ? View.VISIBLE : View.GONE);

        if (tabGroup.isIncognito()) {
            mRootContainer.setBackgroundColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.darkPrimary));
        } else {
            reloadFastAccessGrid();
        }
    }

    /**
     * Resets the screen to the home page: no title, the default homepage URL from resources and a
     * fresh screenshot. It writes managed fields, so it must run inside an open Realm transaction.
     */
    private void fillTabScreen(TabScreen newItem) {
        newItem.setTitle(null);
        newItem.setUrl(getString(R.string.pref_default_homepage));
        newItem.setScreenshot(captureScreenshot());
    }

    /**
     * Records this home page in Realm within one transaction. With no screen id it creates a
     * TabScreen of type 1 whose id is "home_" plus the current time in milliseconds, appends it to
     * the tab's screens and makes it current. Otherwise it refreshes the existing screen and makes
     * that one current.
     */
    private void createOrUpdateTabScreen() {
        realm.beginTransaction();

        String newScreenId = screenId;
        if (TextUtils.isEmpty(newScreenId)) {
            // create new
            Logger.debug("create tab screen and add to tab");

            String homeScreenId = "home_" + System.currentTimeMillis();
            TabScreen homeScreen = realm.createObject(TabScreen.class, homeScreenId);
            // home screen type
            homeScreen.setType(1);
            fillTabScreen(homeScreen);

            tabGroup.getScreens().add(homeScreen);
            tabGroup.setCurrentScreenId(homeScreenId);
            newScreenId = homeScreenId;
        } else {
            // update
            Logger.debug("update tab screen");
            TabScreen tabScreen = realm.where(TabScreen.class).equalTo("id", screenId).findFirst();
            fillTabScreen(tabScreen);
            tabGroup.setCurrentScreenId(screenId);
        }

        // The new id is written back into the arguments and re-read, so later calls such as onPause
        // update this screen instead of creating another.
        realm.commitTransaction();
        getArguments().putString("EXTRA_SCREEN_ID", newScreenId);

        readArguments();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isValid() is checked before isIncognito() is read on the Realm-backed tabGroup.
        if (tabGroup != null && tabGroup.isValid()) {
            FlagHolder.setEnabled(tabGroup.isIncognito());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        createOrUpdateTabScreen();
    }

    public void goToPreviousTab() {
        switchToAdjacentTab(true);
    }

    public void goToNextTab() {
        switchToAdjacentTab(false);
    }

    /**
     * Enables back unless this screen is first in the tab's list and forward unless it is last, so
     * a single screen disables both. If the screen id is not in the list, the buttons stay as they
     * were.
     */
    private void updateNavigationButtons() {
        RealmList<TabScreen> tabScreens = tabGroup.getScreens();
        int tabIndex = -1;
        for (int i = 0; i < tabScreens.size(); i++) {
            if (tabScreens.get(i).getId().equals(screenId)) {
                tabIndex = i;
                break;
            }
        }

        if (tabIndex == -1) {
            return;
        }

        getBottomPanel().setBackBtnEnabled(tabIndex != 0);
        getBottomPanel().setForwardBtnEnabled(tabIndex != tabScreens.size() - 1);
    }

    public void focusTopPanel() {
        getTopPanel().requestAddressFocus();
    }

    @Override
    public void onVisibilityChanged() {
        if (mAdView == null) {
            return;
        }

        if (mSearchSuggestionPanel.getVisibility() == View.VISIBLE) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the grid from the bookmarks in the fast-access folder, with the column count set by
     * the activity width. Each item is an icon container plus a horizontal margin on both sides;
     * for example, a 1080-pixel width with 216-pixel items gives 5 columns. When the folder does
     * not exist, the method returns with the grid left empty.
     */
    private void reloadFastAccessGrid() {
        mGridLayout.removeAllViews();

        int miniSize = getResources().getDimensionPixelSize(R.dimen.home_item_icon_size);
        int itemSize = getResources().getDimensionPixelSize(R.dimen.home_item_icon_container_size)
                + getResources().getDimensionPixelSize(R.dimen.horizontal_margin) * 2 /*padding, left + right*/;

        RealmQuery<BookmarkFolder> query = realm.where(BookmarkFolder.class).equalTo("id", "ATOM_BOOKMARK_FAST_ACCESS_FOLDER");
        BookmarkFolder fastAccessFolder = query.findFirst();
        if (fastAccessFolder == null) {
            return;
        }

        RealmList<Bookmark> itemList = fastAccessFolder.getBookmarks();

        int panelWidth = DisplayUtils.getActivityWidth(requireActivity());
        // The grid width is set to the same activity width the columns are computed from, so the
        // computed columns fill it.
        mGridLayout.getLayoutParams().width = panelWidth;

        int itemPerRow = (int) Math.floor(panelWidth / (itemSize * 1.0f));

        mGridLayout.setColumnCount(itemPerRow);

        for (Bookmark bookmark : itemList) {
            HomeWebItem homeWebItem = new HomeWebItem(getContext());
            homeWebItem.setTitle(bookmark.getTitle());
            homeWebItem.setImageBytes(bookmark.getFavicon(), miniSize, miniSize);
            homeWebItem.setBookmarkId(bookmark.getId());
            homeWebItem.setListener(this);
            homeWebItem.setLayoutParams(createItemLayoutParams());
            mGridLayout.addView(homeWebItem);
        }

        // Pads the last row with empty cells. When the count is an exact multiple, e.g. 10 items
        // over 5 columns, this is 0 and adds no empty row. A zero column count would make
        // this division fail.
        int remaining = (itemPerRow - itemList.size() % itemPerRow) % itemPerRow;

        for (int i = 0; i < remaining; i++) {
            HomeWebItem homeWebItem = new HomeWebItem(getContext());
            homeWebItem.setEmpty();
            homeWebItem.setLayoutParams(createItemLayoutParams());
            mGridLayout.addView(homeWebItem);
        }
    }

    @Override
    public void onItemClick(String bookmarkId) {
        RealmQuery<Bookmark> query = realm.where(Bookmark.class).equalTo("id", bookmarkId);
        Bookmark bookmark = query.findFirst();
        if (bookmark == null) {
            return;
        }

        getMainActivity().loadUrl(bookmark.getUrl());
    }

    @Override
    public void onItemLongClick(HomeWebItem anchor, String bookmarkId) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        PopupMenu optionsPopup = new PopupMenu(context, anchor);
        optionsPopup.inflate(R.menu.home_shortcut_options);
        optionsPopup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_open:
                    openBookmark(bookmarkId);
                    break;

                case R.id.action_delete:
                    deleteBookmark(bookmarkId);
                    break;
            }
            // Returns true for any item, so the click counts as handled.
            return true;
        });
        optionsPopup.show();
    }

    private void openBookmark(String bookmarkId) {
        RealmQuery<Bookmark> query = realm.where(Bookmark.class).equalTo("id", bookmarkId);
        Bookmark bookmark = query.findFirst();
        if (bookmark == null) {
            return;
        }

        getMainActivity().loadUrl(bookmark.getUrl());
    }

    /**
     * Deletes in a synchronous transaction on the fragment's realm and rebuilds the grid inside
     * it, so the removed item disappears at once; an unknown id changes nothing.
     */
    private void deleteBookmark(String bookmarkId) {
        Realm.Transaction transaction = r -> {
            Bookmark bookmark = realm.where(Bookmark.class).equalTo("id", bookmarkId).findFirst();
            if (bookmark != null) {
                bookmark.deleteFromRealm();
                reloadFastAccessGrid();
            }
        };

        realm.executeTransaction(transaction);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reloadFastAccessGrid();
    }
}
