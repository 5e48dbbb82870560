/*
 * Shows the browsing history stored in Realm as a newest-first list, lets the user filter it by
 * title or URL or clear it, and returns a picked entry to the caller. onCreate binds the views and
 * opens a Realm that onDestroy closes; initViews then builds the popup menu and adapter and runs
 * the first query. refreshHistory uses searchQuery to choose between loadAllHistory and
 * searchHistory, and each of them swaps in new async results whose change listener fills the
 * adapter and shows or hides the empty-state group.
 */
package com.welvitor.atombrowser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.adapter.HistoryAdapter;
import com.welvitor.atombrowser.model.HistoryItem;
import com.welvitor.atombrowser.util.AdLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

public class HistoryActivity extends SecureActivity implements View.OnClickListener {

    @BindView(R.id.history_list) ListView  mListView;
    @BindView(R.id.toolbar)      Toolbar   mToolbar;
    @BindView(R.id.group_empty)  Group     mEmptyGroup;
    @BindView(R.id.ad_view)      AdView    mAdView;
    private MenuItem   moreMenuItem;
    private MenuItem   searchMenuItem;
    private SearchView searchView;
    private HistoryAdapter adapter;
    /**
     * Replaced on every refresh; both change listeners read this field rather than their callback
     * argument.
     */
    private RealmResults<HistoryItem> results;
    private Realm realm;
    private PopupWindow     popupWindow;
    /**
     * Null or empty means no filter; submitting a query sets it and closing the search view clears
     * it.
     */
    private String searchQuery;
    /**
     * While true, list taps are ignored, the adapter is locked, and back or up leaves search mode
     * instead of closing the screen.
     */
    private boolean inSearchMode;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        ButterKnife.bind(this);
        // Every query and the clear-history transaction use this one instance, so it must stay
        // open until onDestroy.
        realm = Realm.getDefaultInstance();
        initViews();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        com.mikepenz.iconics.utils.IconicsMenuInflaterUtil.inflate(getMenuInflater(), this, R.menu.toolbar_history, menu);
        // Kept for setSearchMode and resetSearch; both stay null until the menu is created, which
        // is why resetSearch and hideMoreMenuItem check for null.
        moreMenuItem   = menu.findItem(R.id.menu_more);
        searchMenuItem = menu.findItem(R.id.menu_search);
        setupSearchView(menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_more:
                // Opens the popup built in setupPopupWindow below the toolbar, aligned to its end
                // edge.
                popupWindow.showAsDropDown(mToolbar, 0,0, Gravity.END);
                return true;
            default:
                return false;
        }
    }

    @Override public boolean onSupportNavigateUp() {
        // The first back or up press only leaves search mode; a second one closes the screen.
        if (inSearchMode) {
            setSearchMode(false);
        } else {
            finish();
        }
        return true;
    }

    @Override public void onBackPressed() {
        if (inSearchMode) {
            setSearchMode(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Receives clicks from the two buttons inside the popup, which setupPopupWindow wires to this
     * activity.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                openSearch();
                break;
            case R.id.btn_clear_history:
                showClearHistoryDialog();
                break;
        }
    }

    @OnItemClick(R.id.history_list)
    void onItemClick(int position) {
        if (inSearchMode) return;
        HistoryItem item = adapter.getItem(position);
        Intent intent = new Intent();
        // The chosen URL goes back under this key along with RESULT_OK.
        intent.putExtra("EXTRA_RETURN_HISTORY_URL", item.getUrl());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initViews() {
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.history);
        }

        // Opening the ad closes this screen with RESULT_CANCELED, so the result carries the ad
        // flag instead of a URL.
        AdLoader.loadAd(realm, mAdView, new AdListener() {
            @Override public void onAdOpened() {
                super.onAdOpened();
                Intent intent = new Intent();
                intent.putExtra("EXTRA_RETURN_IS_ADS_OPENED", true);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        setupPopupWindow();
        adapter = new HistoryAdapter();
        mListView.setAdapter(adapter);
        // searchQuery is still null at this point, so the first load shows the full history.
        refreshHistory();
    }

    private void setupPopupWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_history, null);
        contentView.findViewById(R.id.btn_search).setOnClickListener(this);
        contentView.findViewById(R.id.btn_clear_history).setOnClickListener(this);

        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(contentView);

        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable with a background lets a touch outside the popup or a back press dismiss
        // it.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.bg_popup));
    }

    private void refreshHistory() {
        // Covers both null, as set by resetSearch, and the empty string.
        if (TextUtils.isEmpty(searchQuery)) {
            loadAllHistory();
        } else {
            searchHistory();
        }
    }

    private void applySearchQuery(String query) {
        searchQuery = query;
        refreshHistory();
    }

    /**
     * Changes only UI state; the filter in searchQuery changes only through applySearchQuery and
     * resetSearch.
     */
    private void setSearchMode(boolean search) {
        inSearchMode = search;
        adapter.setLocked(search);
        popupWindow.dismiss();

        moreMenuItem.setVisible(!search);
        searchMenuItem.setVisible(!search);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(search ? R.string.search : R.string.history);
        }
    }

    private void loadAllHistory() {
        RealmQuery<HistoryItem> query = realm.where(HistoryItem.class);
        query.sort("historyTimeMs", Sort.DESCENDING);

        // findAllAsync returns at once; the listener runs when the query finishes and again after
        // each later change, so clearing the history ends up in the empty branch.
        results = query.findAllAsync();
        results.addChangeListener(changedResults -> {
            // The bound views are null-checked because the binding's unbind sets them to null.
            if (mListView != null && !results.isEmpty()) {
                adapter.setRecords(results);
                mEmptyGroup.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            } else if (mEmptyGroup != null) {
                mEmptyGroup.setVisibility(View.VISIBLE);
            }
        });
    }

    private void searchHistory() {
        // With searchQuery "wiki", an entry titled "Wiki Home" matches through its title, and one
        // whose URL contains "WIKI" matches through its URL.
        RealmQuery<HistoryItem> query = realm.where(HistoryItem.class);
        query.sort("historyTimeMs", Sort.DESCENDING);

        // The query matches when title OR url contains the query, ignoring case; or() is the OR
        // between the two conditions.
        query.contains("title", searchQuery, Case.INSENSITIVE);
        query.or();
        query.contains("url", searchQuery, Case.INSENSITIVE);

        results = query.findAllAsync();
        results.addChangeListener(changedResults -> {
            if (mListView != null && !results.isEmpty()) {
                adapter.setRecords(results);
                mEmptyGroup.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            } else {
                if (mEmptyGroup != null) {
                    mEmptyGroup.setVisibility(View.VISIBLE);
                }
                if (mListView != null) {
                    mListView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setupSearchView(Menu menu) {
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Closing clears the filter and reloads everything; returning false keeps the SearchView's
        // own close behavior.
        searchView.setOnCloseListener(() -> {
            resetSearch();
            return false;
        });

        // Expanding the search field hides the more item; resetSearch shows it again.
        searchView.setOnSearchClickListener(v -> hideMoreMenuItem());

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) {
                // Filtering happens only on submit; typed text is consumed without running a
                // query.
                applySearchQuery(query);
                return true;
            }

            @Override public boolean onQueryTextChange(String newText) {
                return true;
            }
        });
    }

    private void resetSearch() {
        if (moreMenuItem != null) {
            moreMenuItem.setVisible(true);
        }
        searchQuery = null; // reset search query
        refreshHistory();
    }

    private void hideMoreMenuItem() {
        if (moreMenuItem != null) {
            moreMenuItem.setVisible(false);
        }
    }

    private void showClearHistoryDialog() {
        popupWindow.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.clear_confirm_title);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Deletes every HistoryItem in one synchronous transaction; the listener on the
            // current results then updates the list.
            Realm.Transaction transaction = realm -> realm.where(HistoryItem.class)
                .findAll()
                .deleteAllFromRealm();
            realm.executeTransaction(transaction);
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void openSearch() {
        popupWindow.dismiss();
        // Switches only the UI state through setSearchMode and runs no query.
        setSearchMode(true);
    }

}
