/*
 * Wires MenuPanel's bound fields and click handlers to the views found under the source view. The
 * three toggle items are only assigned to fields. The share, bookmarks, history, search, media and
 * settings items each also get a DebouncingOnClickListener that calls the matching MenuPanel
 * method, and the binding keeps each of those six views so unbind can remove the listener later.
 * unbind clears the eight fields, detaches and forgets the six views, and throws
 * IllegalStateException if run twice.
 */
package com.welvitor.atombrowser.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;

public class MenuPanel_ViewBinding implements Unbinder {
    private MenuPanel target;

    private View shareView;
    private View bookmarksView;
    private View historyView;
    private View searchPageView;
    private View mediaModeView;
    /**
     * Settings has no MenuPanel field, so this reference is the only one the binding holds to that
     * item.
     */
    private View settingsView;

    public MenuPanel_ViewBinding(MenuPanel target, View source) {
        this.target = target;

        // Toggle items get no click binding; their input reaches MenuPanel through the check
        // listeners the panel installs itself.
        target.mDesktopModeBtn = Utils.findRequiredViewAsType(source, R.id.btnDesktopMode_MenuPanelToggleItem, "field 'mDesktopModeBtn'", MenuPanelToggleItem.class);

        // The lookup and the cast are split so the same view serves both the field and the click
        // listener; the description names both for the error raised on a missing id.
        View shareBtn = Utils.findRequiredView(source, R.id.btnShare_MenuPanelItem, "field 'mShareBtn' and method 'onShareClick'");
        target.mShareBtn = Utils.castView(shareBtn, R.id.btnShare_MenuPanelItem, "field 'mShareBtn'", MenuPanelItem.class);
        shareView = shareBtn;
        // DebouncingOnClickListener drops further clicks until the main thread runs the re-enable
        // step it posts, so a rapid double tap reaches onShareClick once.
        shareBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Uses the constructor's target parameter captured by the listener, which stays
                // set even after unbind nulls this.target; that is why unbind removes the listener
                // itself.
                target.onShareClick();
            }
        });

        View bookmarksBtn = Utils.findRequiredView(source, R.id.btnBookmarks_MenuPanelItem, "field 'mBookmarksBtn' and method 'onBookmarksClick'");
        target.mBookmarksBtn = Utils.castView(bookmarksBtn, R.id.btnBookmarks_MenuPanelItem, "field 'mBookmarksBtn'", MenuPanelItem.class);
        bookmarksView = bookmarksBtn;
        bookmarksBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBookmarksClick();
            }
        });

        View historyBtn = Utils.findRequiredView(source, R.id.btnHistory_MenuPanelItem, "field 'mHistoryBtn' and method 'onHistoryClick'");
        target.mHistoryBtn = Utils.castView(historyBtn, R.id.btnHistory_MenuPanelItem, "field 'mHistoryBtn'", MenuPanelItem.class);
        historyView = historyBtn;
        historyBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onHistoryClick();
            }
        });

        View searchPageBtn = Utils.findRequiredView(source, R.id.btnSearchPage_MenuPanelItem, "field 'mSearchPageBtn' and method 'onSearchPageClick'");
        target.mSearchPageBtn = Utils.castView(searchPageBtn, R.id.btnSearchPage_MenuPanelItem, "field 'mSearchPageBtn'", MenuPanelItem.class);
        searchPageView = searchPageBtn;
        searchPageBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSearchPageClick();
            }
        });

        // Like the desktop toggle, the night and ad toggles are bound as fields only.
        target.mNightModeBtn = Utils.findRequiredViewAsType(source, R.id.btnNightMode_MenuPanelToggleItem, "field 'mNightModeBtn'", MenuPanelToggleItem.class);

        target.mAdBlockerBtn = Utils.findRequiredViewAsType(source, R.id.btnAdBlocker_MenuPanelToggleItem, "field 'mAdBlockerBtn'", MenuPanelToggleItem.class);

        View mediaModeBtn = Utils.findRequiredView(source, R.id.btnMediaMode_MenuPanelItem, "field 'mMediaModeBtn' and method 'onMediaModeClick'");
        target.mMediaModeBtn = Utils.castView(mediaModeBtn, R.id.btnMediaMode_MenuPanelItem, "field 'mMediaModeBtn'", MenuPanelItem.class);
        mediaModeView = mediaModeBtn;
        mediaModeBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onMediaModeClick();
            }
        });

        // Settings has only a click binding and no field, so its description names the method
        // alone.
        View settingsBtn = Utils.findRequiredView(source, R.id.btnSettings_MenuPanelItem, "method 'onSettingsClick'");
        settingsView = settingsBtn;
        settingsBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSettingsClick();
            }
        });
    }

    @Override
    public void unbind() {
        // The local copy lets the fields be cleared after this.target is nulled, and nulling it
        // first makes a repeat call throw.
        MenuPanel target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mDesktopModeBtn = null;
        target.mShareBtn = null;
        target.mBookmarksBtn = null;
        target.mHistoryBtn = null;
        target.mSearchPageBtn = null;
        target.mNightModeBtn = null;
        target.mAdBlockerBtn = null;
        target.mMediaModeBtn = null;

        // Each stored view has its listener removed so a later click cannot call back into the
        // unbound panel.
        shareView.setOnClickListener(null);
        shareView = null;
        bookmarksView.setOnClickListener(null);
        bookmarksView = null;
        historyView.setOnClickListener(null);
        historyView = null;
        searchPageView.setOnClickListener(null);
        searchPageView = null;
        mediaModeView.setOnClickListener(null);
        mediaModeView = null;
        settingsView.setOnClickListener(null);
        settingsView = null;
    }
}
