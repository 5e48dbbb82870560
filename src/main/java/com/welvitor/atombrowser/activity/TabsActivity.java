/*
 * Shows the stored tabs of the current mode, normal or incognito according to FlagHolder, in a
 * TabSwitcher, and returns the user's choice to the caller as result extras. Tabs are
 * BrowserSettings rows read from Realm, sorted by the latest switch time first. The tabs list and
 * the switcher share indices, so a removal must happen in both. Toggling incognito discards and
 * rebuilds the whole switcher. Selecting a tab, asking for a new tab, closing tabs or clearing
 * incognito each sets a result and finishes; hiding the switcher returns the selected tab's id.
 */
package com.welvitor.atombrowser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.model.BrowserSettings;
import com.welvitor.atombrowser.model.TabScreen;
import com.welvitor.atombrowser.util.BitmapDecoder;
import com.welvitor.atombrowser.util.DisplayUtils;
import com.welvitor.atombrowser.util.FlagHolder;
import com.welvitor.atombrowser.util.Logger;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import de.mrapp.android.tabswitcher.Animation;
import de.mrapp.android.tabswitcher.LayoutPolicy;
import de.mrapp.android.tabswitcher.Tab;
import de.mrapp.android.tabswitcher.TabSwitcher;
import de.mrapp.android.tabswitcher.TabSwitcherDecorator;
import de.mrapp.android.tabswitcher.TabSwitcherListener;
import de.mrapp.android.util.ViewUtil;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class TabsActivity extends SecureActivity implements TabSwitcherListener {

    @BindView(R.id.new_tab_btn_tv)
    TextView mNewTabTextView;
    @BindView(R.id.new_tab_btn_iv)
    IconicsImageView mNewTabImageView;
    @BindView(R.id.tab_switcher_container)
    ViewGroup mTabSwitcherContainer;
    @BindView(R.id.swc_incognito)
    SwitchCompat mIncognitoSwitch;
    private TabSwitcher tabSwitcher;
    /**
     * 1 after the background has made the forward incognito transition, 0 otherwise, so
     * reverseTransition runs only after a forward one.
     */
    private int incognitoState;
    /**
     * Kept in the same order as the tabs added to the switcher, so switcher indices can index this
     * list.
     */
    private List<BrowserSettings> tabs;
    /**
     * Updated by onSelectionChanged and read when the switcher hides; it stays 0 until a selection
     * change arrives.
     */
    private int selectedTabIndex;
    private Realm realm;
    private int thumbnailWidth;
    /**
     * Set only just before finishing on switcher hide, so that finish() skips the exit animation
     * only in that case.
     */
    private boolean finishWithTransition;

    private void initTabs() {
        thumbnailWidth = getResources().getDimensionPixelSize(R.dimen
                .tab_thumbnail_min_width);
        realm = Realm.getDefaultInstance();
        rebuildTabSwitcher();

        setUpIncognitoSwitch();
    }

    private void setUpIncognitoSwitch() {
        // The checked state is set before the listener is attached, so restoring it does not
        // trigger a rebuild.
        mIncognitoSwitch.setChecked(FlagHolder.isEnabled());

        updateIncognitoState();

        mIncognitoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The flag is set first because rebuildTabSwitcher queries tabs by this flag.
            FlagHolder.setEnabled(isChecked);
            rebuildTabSwitcher();
            updateIncognitoState();
        });
    }

    private void relayoutTabSwitcher() {
        // post runs showSwitcher on a later pass of the main thread, after the newly added
        // switcher is in the view hierarchy.
        tabSwitcher.post(() -> tabSwitcher.showSwitcher());
    }

    private void rebuildTabSwitcher() {
        // Any earlier switcher is thrown away, and a new one is built each time instead of being
        // cleared and refilled.
        mTabSwitcherContainer.removeAllViews();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        tabSwitcher = new TabSwitcher(this);
        tabSwitcher.setLayoutParams(layoutParams);
        tabSwitcher.setLayoutPolicy(LayoutPolicy.AUTO);
        tabSwitcher.setTabBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        tabSwitcher.setTabCloseButtonIcon(R.drawable.ic_clear_white_24dp);
        tabSwitcher.setTabIcon(R.drawable.shadow_bg);
        tabSwitcher.setTabTitleTextColor(ContextCompat.getColor(this, R.color.text_dark));

        tabSwitcher.setBackground(null);
        // Pads the switcher by the window insets
        ViewCompat.setOnApplyWindowInsetsListener(tabSwitcher, createInsetsListener());
        tabSwitcher.setDecorator(new TabDecorator());
        tabSwitcher.addListener(this);
        tabSwitcher.showToolbars(true);
        tabSwitcher.inflateToolbarMenu(R.menu.menu_tab_switcher,
                createMenuItemListener());
        // The listener removes itself on its first call, so the toolbar menu is wired once per
        // switcher.
        tabSwitcher.getViewTreeObserver().addOnGlobalLayoutListener(createLayoutListener());
        mTabSwitcherContainer.addView(tabSwitcher);
        loadTabsFromRealm();

        relayoutTabSwitcher();
    }

    private void updateIncognitoState() {
        // The container background must be a TransitionDrawable, or this cast throws. For example,
        // starting in incognito runs the forward transition and later turning incognito off
        // reverses it. Starting in normal mode with state 0 does nothing.
        TransitionDrawable switcherBgDrawable = (TransitionDrawable) mTabSwitcherContainer.getBackground();
        if (FlagHolder.isEnabled()) {
            switcherBgDrawable.startTransition(300);
            incognitoState = 1;
        } else if (incognitoState != 0) {
            switcherBgDrawable.reverseTransition(300);
            incognitoState = 0;
        }

        mNewTabTextView.setText(FlagHolder.isEnabled() ? R.string.tab_new_incognito : R.string
                .tab_new_normal);
        IconicsDrawable iconDrawable = mNewTabImageView.getIcon();
        iconDrawable.icon(FlagHolder.isEnabled() ? CommunityMaterial.Icon.cmd_incognito : CommunityMaterial.Icon.cmd_tab);
        mNewTabImageView.setIcon(iconDrawable);
        setSecure(FlagHolder.isEnabled());
    }

    private void loadTabsFromRealm() {
        RealmQuery<BrowserSettings> query = realm.where(BrowserSettings.class);
        // Only tabs of the current mode are loaded, with the largest lastSwitchTimeMs first, so
        // index 0 is the most recently switched-to tab.
        query.equalTo("isIncognito", FlagHolder.isEnabled());
        query.sort("lastSwitchTimeMs", Sort.DESCENDING);
        RealmResults<BrowserSettings> results = query.findAll();
        // Copied into an ArrayList so that removals change only this list and leave the Realm
        // query results alone.
        tabs = new ArrayList<>(results);

        for (BrowserSettings tab : tabs) {
            tabSwitcher.addTab(createTab(tab));
        }
    }

    private Tab createTab(BrowserSettings settings) {
        String title = settings.getCurrentScreen().getTitle();
        if (TextUtils.isEmpty(title)) {
            title = " ";
        }
        TabScreen screen = settings.getCurrentScreen();
        Tab tab = new Tab(title);
        // Type 1 screens get the home icon. Other screens use the favicon decoded to
        // thumbnailWidth in both dimensions, or a file icon when there is no favicon.
        if (screen.getType() == 1) {
            tab.setIcon(R.drawable.ic_home_white_24dp);
        } else {
            if (screen.getFavicon() != null) {
                tab.setIcon(BitmapDecoder.decodeSampledBitmap
                        (thumbnailWidth, thumbnailWidth, screen.getFavicon()));
            } else
                tab.setIcon(R.drawable.ic_file_grey_24dp);
        }

        // Every tab gets an empty parameter bundle
        tab.setParameters(new Bundle());
        return tab;
    }

    private View.OnClickListener createNewTabClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The new-tab control in the switcher toolbar only toggles visibility; hiding the
                // switcher then leads to onSwitcherHidden.
                tabSwitcher.toggleSwitcherVisibility();
            }

        };
    }

    private ViewTreeObserver.OnGlobalLayoutListener createLayoutListener() {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewUtil.removeOnGlobalLayoutListener(tabSwitcher.getViewTreeObserver(), this);
                Menu toolbarMenu = tabSwitcher.getToolbarMenu();

                if (toolbarMenu != null) {
                    TabSwitcher.setupWithMenu(tabSwitcher, toolbarMenu, createNewTabClickListener());
                }
            }
        };
    }

    private Toolbar.OnMenuItemClickListener createMenuItemListener() {
        return item -> {
            if (item.getItemId() == R.id.menu_clear) {
                // Skipped when there are no tabs; the Realm rows are deleted in onAllTabsRemoved.
                if (tabSwitcher.getCount() > 0) {
                    tabSwitcher.clear();
                }

                return true;
            }

            return false;
        };
    }

    private OnApplyWindowInsetsListener createInsetsListener() {
        return (v, insets) -> {
            // Insets become padding and are returned unconsumed, so other views still receive
            // them.
            tabSwitcher.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets
                    .getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        };
    }

    @Override
    public final void onTabAdded(final TabSwitcher tabSwitcher, final int index,
                                 final Tab tab, final Animation type) {
        Logger.debug("onTabAdded");
    }

    @Override
    public final void onTabRemoved(final TabSwitcher tabSwitcher, final int index,
                                   final Tab tab, final Animation type) {
        Logger.debug("onTabRemoved");

        // The tab's screens and then the tab itself are deleted in one transaction, and a row that
        // is already gone is skipped.
        RealmQuery<BrowserSettings> query = realm.where(BrowserSettings.class);
        query.equalTo("id", tabs.get(index).getId());
        BrowserSettings settings = query.findFirst();
        if (settings != null) {
            realm.beginTransaction();
            settings.getScreens().deleteAllFromRealm();
            settings.deleteFromRealm();
            realm.commitTransaction();
        }

        // Removed from the list only after the lookup, because the id comes from tabs.get(index).
        tabs.remove(index);

        // When the last normal tab closes, a new normal tab is requested at once, while an emptied
        // incognito list stays open. Otherwise the first remaining tab, the most recently used,
        // becomes the returned selection.
        if (tabs.isEmpty()) {
            if (!FlagHolder.isEnabled()) {
                onNewTabBtnClick();
            }
        } else {
            Intent data = new Intent();
            data.putExtra("EXTRA_RETURN_SELECTED_TAB_ID", tabs.get(0).getId());
            setResult(Activity.RESULT_OK, data);
        }
    }

    @Override
    public final void onAllTabsRemoved(final TabSwitcher tabSwitcher,
                                       final Tab[] tabs, final Animation type) {
        Logger.debug("onAllTabsRemoved");

        RealmQuery<BrowserSettings> query = realm.where(BrowserSettings.class);
        query.equalTo("isIncognito", FlagHolder.isEnabled());
        RealmResults<BrowserSettings> settings = query.findAll();

        realm.beginTransaction();
        settings.deleteAllFromRealm();
        realm.commitTransaction();

        // this.tabs is the activity's list; the tabs parameter hides the field in this method.
        this.tabs.clear();

        if (FlagHolder.isEnabled()) {
            // We were in incognito mode, now clear incognito tabs
            FlagHolder.setEnabled(false);
            // The flag is turned off at once, while clearIncognitoTabs, which finishes with the
            // clear-incognito result, runs 300 ms later.
            this.tabSwitcher.postDelayed(
                    this::clearIncognitoTabs, 300);
        } else {
            // We were in normal mode, add a new normal tab now
            this.tabSwitcher.postDelayed(
                    this::onNewTabBtnClick, 300);
        }
    }

    @Override
    public final void onSwitcherShown(final TabSwitcher tabSwitcher) {
        Logger.debug("onSwitcherShown");
    }

    @Override
    public final void onSwitcherHidden(final TabSwitcher tabSwitcher) {
        Logger.debug("onSwitcherHidden");

        // Post a deferred action to finish the activity.
        this.tabSwitcher.post(() -> {
            finishWithTransition = true;

            BrowserSettings tabSettings = tabs.get(selectedTabIndex);

            Intent data = new Intent();
            data.putExtra("EXTRA_RETURN_SELECTED_TAB_ID", tabSettings.getId());

            setResult(Activity.RESULT_OK, data);
            finish();
        });
    }

    @Override
    public void finish() {
        super.finish();

        // Calling overridePendingTransition(0, 0) right after finish removes the exit animation.
        if (finishWithTransition)
            overridePendingTransition(0, 0);
    }

    @Override
    public final void onSelectionChanged(final TabSwitcher tabSwitcher, final int selectedIndex,
                                         final Tab selectedTab) {
        Logger.debug("onSelectionChanged");
        // Stored for onSwitcherHidden, which returns the id of the tab at this index.
        selectedTabIndex = selectedIndex;
    }

    @Override
    public void onBackPressed() {
        // With tabs present, back selects the first, most recently used tab instead of leaving.
        // With no tabs in incognito, it turns incognito off and asks the caller to clear it;
        // otherwise back behaves normally.
        if (tabSwitcher.getCount() > 0) {
            tabSwitcher.selectTab(0);
        } else {
            if (FlagHolder.isEnabled()) {
                FlagHolder.setEnabled(false);
                clearIncognitoTabs();
            } else
                super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        ButterKnife.bind(this);
        initTabs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Returns a new-tab request for the current mode. It is also called when the last normal tab
     * is closed or all normal tabs are cleared.
     */
    @OnClick(R.id.new_tab_btn)
    void onNewTabBtnClick() {
        Intent data = new Intent();
        data.putExtra("EXTRA_RETURN_IS_NEW_TAB", true);
        data.putExtra("EXTRA_RETURN_IS_NEW_TAB_INCOGNITO", FlagHolder.isEnabled());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Asks the caller to clear incognito; used when incognito is left with no tabs.
     */
    void clearIncognitoTabs() {
        Intent data = new Intent();
        data.putExtra("EXTRA_RETURN_IS_CLEAR_INCOGNITO", true);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Every tab uses a single view type and layout, and onShowTab fills its picture from the
     * current screen of the BrowserSettings at the same index.
     */
    private class TabDecorator extends TabSwitcherDecorator {

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View onInflateView(final LayoutInflater inflater, final ViewGroup parent,
                                  final int viewType) {
            return inflater.inflate(R.layout.rich_tab_bottom_page, parent, false);
        }

        @Override
        public int getViewType(final Tab tab, final int index) {
            return 0;
        }

        @Override
        public void onShowTab(final Context context, final TabSwitcher tabSwitcher,
                              final View view, final Tab tab, final int index,
                              final int viewType, final Bundle savedInstanceState) {
            // Nothing to show once the realm is closed
            if (realm.isClosed()) {
                return;
            }

            TabScreen screen = tabs.get(index).getCurrentScreen();

            ImageView imageView = findViewById(R.id.browser_icon_image_view);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView
                    .getLayoutParams();

            // Type 1 screens and other screens take their top margin from different dimension
            // resources.
            if (screen.getType() == 1) {
                layoutParams.topMargin = TabsActivity.this.getResources()
                        .getDimensionPixelSize(R.dimen
                                .tab_home_thumbnail_top_margin);
            } else {
                layoutParams.topMargin = TabsActivity.this.getResources()
                        .getDimensionPixelSize(R.dimen
                                .tab_file_thumbnail_top_margin);
            }

            if (screen.getScreenshot() != null) {
                // The screenshot is decoded for half the screen width and half the screen height,
                // for example 540 by 1200 on a 1080 by 2400 screen.
                imageView.setImageBitmap(BitmapDecoder.decodeSampledBitmap
                        (DisplayUtils.getScreenWidth() / 2, DisplayUtils.getScreenHeight() / 2,
                                screen.getScreenshot()));
            } else {
                imageView.setImageDrawable(null);
            }
        }
    }
}
