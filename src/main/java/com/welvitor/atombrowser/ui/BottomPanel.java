/*
 * Inflates its buttons into itself from layout_bottom_panel in the constructor and routes every
 * tap through onClick to one listener. Callers drive the look through the setters: back and
 * forward are enabled or disabled, search, refresh and stop are shown or removed from the layout,
 * and the tab count is written as text. canGoBack reads the back button's enabled state, so it is
 * only as current as the last setBackBtnEnabled call.
 */
package com.welvitor.atombrowser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvitor.atombrowser.R;

/**
 * Bar under the page: back, forward, one of search / refresh / stop, tabs with their count, and
 * menu. The pages decide which buttons show and which are enabled.
 */
public class BottomPanel extends FrameLayout implements View.OnClickListener {

    /**
     * Fields keep the views the setters change later; the tabs and menu buttons are only wired for
     * clicks, so no field holds them.
     */
    private View mBackButton;

    private View mForwardButton;

    private View mSearchButton;

    private View mRefreshButton;

    private View mStopButton;

    private TextView mTabCountTextView;

    /**
     * Every button reports to one listener; with no listener set, taps are ignored.
     */
    public interface BottomPanelActionListener {
        void onPrevClicked();

        void onNextClicked();

        void goForward();

        void onSearchClicked();

        void onRefreshClicked();

        void onStopClicked();

        void onTabClicked();

        void onMenuClicked();

        void pauseMedia();

        void saveTabState();
    }

    private BottomPanelActionListener listener;

    public BottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs in the constructor, so the child views exist before any setter can be called.
        initViews();
    }

    private void initViews() {
        // Attaches the layout's views as children of this FrameLayout; the findViewById lookups
        // below depend on them being present.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bottom_panel, this);

        mBackButton = findViewById(R.id.bottom_panel_back_button);
        mForwardButton = findViewById(R.id.bottom_panel_forward_button);
        mSearchButton = findViewById(R.id.bottom_panel_search_button);
        mRefreshButton = findViewById(R.id.bottom_panel_refresh_button);
        mStopButton = findViewById(R.id.bottom_panel_stop_button);
        mTabCountTextView = findViewById(R.id.bottom_panel_tab_count_text_view);

        mBackButton.setOnClickListener(this);
        mForwardButton.setOnClickListener(this);
        mSearchButton.setOnClickListener(this);
        mRefreshButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
        findViewById(R.id.bottom_panel_tabs_button).setOnClickListener(this);
        findViewById(R.id.bottom_panel_menu_button).setOnClickListener(this);
    }

    /**
     * Replaces any earlier listener; passing null turns every tap into a no-op.
     */
    public void setOnBottomPanelActionListener(BottomPanelActionListener listener) {
        this.listener = listener;
    }

    public void setTabCount(int tabCount) {
        // Writes the number as plain text, so 3 shows "3"; no upper limit is applied.
        mTabCountTextView.setText(String.valueOf(tabCount));
    }

    /**
     * True while the back button is enabled, so back has somewhere to go.
     */
    public boolean canGoBack() {
        return mBackButton.isEnabled();
    }

    public void setBackBtnEnabled(boolean isEnabled) {
        mBackButton.setEnabled(isEnabled);
    }

    public void setForwardBtnEnabled(boolean isEnabled) {
        mForwardButton.setEnabled(isEnabled);
    }

    public void setSearchBtnVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
        mSearchButton.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setRefreshBtnVisible(boolean isVisible) {
        mRefreshButton.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setStopBtnVisible(boolean isVisible) {
        mStopButton.setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        if (listener == null)
            return;

        // Dispatch is by view id; back calls onPrevClicked and forward calls onNextClicked.
        switch (v.getId()) {
            case R.id.bottom_panel_back_button:
                listener.onPrevClicked();
                break;
            case R.id.bottom_panel_forward_button:
                listener.onNextClicked();
                break;
            case R.id.bottom_panel_search_button:
                listener.onSearchClicked();
                break;
            case R.id.bottom_panel_refresh_button:
                listener.onRefreshClicked();
                break;
            case R.id.bottom_panel_stop_button:
                listener.onStopClicked();
                break;
            case R.id.bottom_panel_tabs_button:
                // The page is saved and its media paused before the tabs screen covers it.
                listener.saveTabState();
                listener.pauseMedia();
                listener.onTabClicked();
                break;
            case R.id.bottom_panel_menu_button:
                // Last case, so nothing falls through after it.
                listener.onMenuClicked();
        }
    }
}
