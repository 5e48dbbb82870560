/*
 * A menu panel of plain items and toggle items that forwards each user action to a single
 * listener. It opens a Realm instance when built and closes it when detached from the window, and
 * refreshMenuState reads app and current-tab settings from that instance to set each toggle's
 * title and checked state. Plain items reach the listener through the @OnClick methods that the
 * binding wires, while toggles report through check listeners that pass on only user-pressed
 * changes, after a short delay. The enable setters let the host grey out the search, media and
 * share items.
 */
package com.welvitor.atombrowser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.model.AppSettings;
import com.welvitor.atombrowser.model.BrowserSettings;
import com.welvitor.atombrowser.util.Logger;

import io.realm.Realm;

public class MenuPanel extends LinearLayout {
    public MenuPanel (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @BindView(R.id.btnDesktopMode_MenuPanelToggleItem)
    MenuPanelToggleItem mDesktopModeBtn;
    @BindView(R.id.btnShare_MenuPanelItem)
    MenuPanelItem mShareBtn;
    @BindView(R.id.btnBookmarks_MenuPanelItem)
    MenuPanelItem mBookmarksBtn;
    @BindView(R.id.btnHistory_MenuPanelItem)
    MenuPanelItem mHistoryBtn;
    @BindView(R.id.btnSearchPage_MenuPanelItem)
    MenuPanelItem mSearchPageBtn;
    @BindView(R.id.btnNightMode_MenuPanelToggleItem)
    MenuPanelToggleItem mNightModeBtn;
    @BindView(R.id.btnAdBlocker_MenuPanelToggleItem)
    MenuPanelToggleItem mAdBlockerBtn;
    @BindView(R.id.btnMediaMode_MenuPanelItem)
    MenuPanelItem mMediaModeBtn;

    /**
     * Opened in init and closed in onDetachedFromWindow; refreshMenuState queries it, so it relies
     * on the panel not having been detached yet.
     */
    private Realm realm;
    /**
     * Null until set; each handler checks it before forwarding, so actions that arrive with no
     * listener are dropped.
     */
    private OnMenuPanelActionListener actionListener;

    public interface OnMenuPanelActionListener {
        /**
         * The boolean callbacks carry the switch's new checked state, captured when the change
         * happened.
         */
        void onDesktopMode(boolean isDesktopMode);

        void onShare();

        void onBookmarks();

        void onHistory();

        void onSearchPage();

        void onNightMode(boolean isNightMode);

        void onAdBlocker(boolean isAdBlocker);

        void onMediaMode();

        void onSettings();
    }

    /**
     * 设置行为监听器.
     */
    public void setOnMenuPanelActionListener(OnMenuPanelActionListener listener) {
        // Replaces any previous listener; passing null stops forwarding.
        actionListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Balances the getDefaultInstance call made in init.
        realm.close();
    }

    private void init() {
        realm = Realm.getDefaultInstance();
        LayoutInflater.from(getContext()).inflate(2131427487, this);
        // Must follow the inflate above, since binding finds every required item by id inside this
        // panel.
        ButterKnife.bind(this, this);

        mDesktopModeBtn.setOnCheckChangeListener((compoundButton, isChecked) -> {
            // isPressed is true only while the user is touching the switch, so the setChecked
            // calls made by refreshMenuState do not echo back to the listener. The callback runs
            // 350 ms later on the UI thread with the checked value from this change.
            if (actionListener != null && compoundButton.isPressed()) {
                Logger.debug("onMenuPanelDesktopMode");
                postDelayed(() -> actionListener.onDesktopMode(isChecked), 350L);
            }
        });
        mNightModeBtn.setOnCheckChangeListener((compoundButton, isChecked) -> {
            if (actionListener != null && compoundButton.isPressed()) {
                Logger.debug("onMenuPanelNightMode");
                postDelayed(() -> actionListener.onNightMode(isChecked), 350L);
            }
        });
        mAdBlockerBtn.setOnCheckChangeListener((compoundButton, isChecked) -> {
            if (actionListener != null && compoundButton.isPressed()) {
                Logger.debug("onMenuPanelAdBlocker");
                postDelayed(() -> actionListener.onAdBlocker(isChecked), 350L);
            }
        });

        // View.post on a view that is not yet attached queues the runnable until it is attached,
        // so the first refresh runs after construction rather than inside it.
        mShareBtn.post(this::refreshMenuState);
    }

    /**
     * 刷新模式开关状态, 标题取提示文字中冒号之前的部分.
     */
    public void refreshMenuState() {
        // The bound fields are null before binding or after unbinding; checking one of them lets
        // the method return without touching any.
        if (mDesktopModeBtn == null)
            return;

        // Uses the first AppSettings row; with no row, or with no current tab, the toggles are
        // left as they are.
        AppSettings appSettings = realm.where(AppSettings.class).findFirst();
        if (appSettings == null)
            return;

        BrowserSettings browserSettings = appSettings.getCurrentTab();
        if (browserSettings == null)
            return;

        // Each title is the text before the first colon, so a string such as 'Title: detail' gives
        // 'Title'; every string used here must contain a colon, because indexOf returns -1
        // otherwise and substring throws.
        boolean isNightMode = appSettings.isNightMode();
        int resNightTip = isNightMode ? 2131624127 : 2131624126;
        String nightText = getResources().getString(resNightTip);
        int index = nightText.indexOf(":");
        String nightTitle = nightText.substring(0, index);
        mNightModeBtn.setTitle(nightTitle);
        mNightModeBtn.setChecked(isNightMode);
        // Skips the switch's transition so the restored state shows at once instead of animating.
        mNightModeBtn.jumpDrawablesToCurrentState();

        // Desktop mode comes from the current tab, while night mode and ad blocking come from the
        // app-wide settings.
        boolean isDesktopMode = browserSettings.isDesktopMode();
        int resDesktopTip = isDesktopMode ? 2131624121 : 2131624120;
        String desktopText = getResources().getString(resDesktopTip);
        int desktopIndex = desktopText.indexOf(":");
        String desktopTitle = desktopText.substring(0, desktopIndex);
        mDesktopModeBtn.setTitle(desktopTitle);
        mDesktopModeBtn.setChecked(isDesktopMode);
        mDesktopModeBtn.jumpDrawablesToCurrentState();

        boolean isAdBlocker = appSettings.isAdBlockEnabled();
        int resAdTip = isAdBlocker ? 2131624118 : 2131624117;
        String adText = getResources().getString(resAdTip);
        int adIndex = adText.indexOf(":");
        String adTitle = adText.substring(0, adIndex);
        mAdBlockerBtn.setTitle(adTitle);
        mAdBlockerBtn.setChecked(isAdBlocker);
        mAdBlockerBtn.jumpDrawablesToCurrentState();
    }

    public void setSearchPageBtnEnable(boolean isEnabled) {
        // MenuPanelItem.setEnabled passes the state on to its icon and title as well.
        mSearchPageBtn.setEnabled(isEnabled);
    }

    public void setMediaModeBtnEnable(boolean isEnabled) {
        mMediaModeBtn.setEnabled(isEnabled);
    }

    public void setShareBtnEnabled(boolean isEnabled) { mShareBtn.setEnabled(isEnabled); }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnShare_MenuPanelItem)
    void onShareClick() {
        // Plain item clicks reach the listener at once, unlike the toggles, which wait 350 ms.
        if (actionListener != null) {
            actionListener.onShare();
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnBookmarks_MenuPanelItem)
    void onBookmarksClick() {
        if (actionListener != null) {
            actionListener.onBookmarks();
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnHistory_MenuPanelItem)
    void onHistoryClick() {
        if (actionListener != null) {
            actionListener.onHistory();
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnSearchPage_MenuPanelItem)
    void onSearchPageClick() {
        if (actionListener != null) {
            actionListener.onSearchPage();
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnMediaMode_MenuPanelItem)
    void onMediaModeClick() {
        if (actionListener != null) {
            actionListener.onMediaMode();
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnSettings_MenuPanelItem)
    void onSettingsClick() {
        // The settings item has no bound field; this handler is the panel's only link to it.
        if (actionListener != null) {
            actionListener.onSettings();
        }
    }
}
