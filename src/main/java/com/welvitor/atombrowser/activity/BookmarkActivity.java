/*
 * Lists one bookmark folder's bookmarks and subfolders, or bookmarks from every folder that match
 * a search, and returns a chosen bookmark's URL to the caller as the activity result. Tapping a
 * subfolder opens another instance of this screen for result, and a URL that comes back is passed
 * further up. refreshList is the single reload path: it picks a folder query or a search query
 * from searchQuery, and both sort by the field and order stored in the AppSettings row that the
 * sort popup updates. Every query runs on the Realm opened in onCreate and closed in onDestroy.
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
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.adapter.BookmarkAdapter;
import com.welvitor.atombrowser.model.AppSettings;
import com.welvitor.atombrowser.model.Bookmark;
import com.welvitor.atombrowser.model.BookmarkFolder;
import com.welvitor.atombrowser.util.AdLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.RealmObject;

/**
 * Serves as the click listener for every button in both popups, so onClick dispatches on the
 * clicked view id.
 */
public class BookmarkActivity extends SecureActivity implements View.OnClickListener {

    /**
     * Request code for a subfolder opened in a nested instance of this screen; onActivityResult
     * acts only on results carrying it.
     */
    private static final int REQUEST_OPEN_FOLDER = 1;

    @BindView(R.id.mListView)
    ListView mListView;

    @BindView(R.id.mEmptyGroup)
    Group mEmptyGroup;

    @BindView(R.id.mToolbar)
    Toolbar mToolbar;

    @BindView(R.id.mAdView)
    AdView mAdView;

    /**
     * Opened in onCreate before setupViews and closed in onDestroy; all queries and transactions
     * in this screen run on it.
     */
    private Realm realm;
    /**
     * First AppSettings row, or null when none exists; the sort setters and the radio update check
     * that it is non-null and valid before use.
     */
    private AppSettings settings;
    /**
     * Result set last given to the adapter: an async query over all bookmarks while searching,
     * otherwise the viewed folder's bookmark list, sorted.
     */
    private RealmResults<Bookmark> bookmarks;
    /**
     * Async query for the viewed folder; each reload removes its listeners and drops it first, so
     * only the newest query's listener fills the adapter.
     */
    private RealmResults<BookmarkFolder> folders;
    /**
     * Bookmarks of the fast-access folder, or null if that folder does not exist; passed to the
     * adapter only for search results.
     */
    private RealmList<Bookmark> fastAccessBookmarks;
    private MenuItem searchMenuItem;
    private MenuItem sortMenuItem;
    private MenuItem moreMenuItem;
    private SearchView searchView;
    private BookmarkAdapter bookmarkAdapter;

    private RadioButton sortByTimeButton;
    private RadioButton sortByTitleButton;
    private RadioButton ascendingButton;
    private RadioButton descendingButton;
    private PopupWindow sortPopup;
    private PopupWindow morePopup;
    /**
     * Null or empty selects the folder view in refreshList; any other text selects a search over
     * title and URL.
     */
    private String searchQuery;
    /**
     * Title restored when selection mode ends; starts as the bookmark string resource and becomes
     * the folder name when a non-root folder loads.
     */
    private String defaultTitle;
    /**
     * Reads the intent extra on each call instead of caching it; a missing or empty extra yields
     * the root folder id.
     */
    private String getViewingFolderId() {
        String folderId = getIntent().getStringExtra("EXTRA_VIEWING_FOLDER_ID");
        if (TextUtils.isEmpty(folderId)) {
            folderId = "ATOM_BOOKMARK_ROOT_FOLDER";
        }
        return folderId;
    }

    /**
     * While true, list taps are ignored and up or back leave the mode instead of closing the
     * screen.
     */
    private boolean selectionMode;

    /**
     * Each text change reruns refreshList, which replaces any pending query and its listener.
     */
    private void setSearchQuery(String query) {
        searchQuery = query;
        refreshList();
    }

    /**
     * Order matters: settings are loaded before the sort popup so its radio buttons show the
     * stored values, and both settings and the adapter must exist before refreshList, because the
     * sort helpers read settings and the query listeners call the adapter.
     */
    private void setupViews() {
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            defaultTitle = getString(R.string.bookmark_title_bookmark);
            getSupportActionBar().setTitle(defaultTitle);
        }

        // When the listener's onAdOpened callback fires, the screen finishes with RESULT_CANCELED plus
        // EXTRA_RETURN_IS_ADS_OPENED. This lets the caller tell it apart from a plain back press,
        // which sets no result data.
        AdLoader.loadAd(realm, mAdView, new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Intent intent = new Intent();
                intent.putExtra("EXTRA_RETURN_IS_ADS_OPENED", true);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        loadSettings();

        setupSortPopup();
        setupMorePopup();

        loadFastAccessFolder();

        bookmarkAdapter = new BookmarkAdapter(getSupportFragmentManager(), getViewingFolderId());
        mListView.setAdapter(bookmarkAdapter);

        refreshList();
    }

    /**
     * Undoes hideMenuItems and clears the query, so refreshList falls back to the folder contents;
     * the null checks cover calls made before onCreateOptionsMenu has stored the items.
     */
    private void exitSearch() {
        if (sortMenuItem != null) {
            sortMenuItem.setVisible(true);
        }
        if (moreMenuItem != null) {
            moreMenuItem.setVisible(true);
        }
        searchQuery = null;
        refreshList();
    }

    /**
     * Runs when the search field opens, so sort and more are hidden for the whole search.
     */
    private void hideMenuItems() {
        if (sortMenuItem != null) {
            sortMenuItem.setVisible(false);
        }
        if (moreMenuItem != null) {
            moreMenuItem.setVisible(false);
        }
    }

    private void loadSettings() {
        settings = realm.where(AppSettings.class).findFirst();
    }

    /**
     * Both buttons route to this activity's onClick; a focusable popup takes focus, so a touch
     * outside it or the back key dismisses it.
     */
    private void setupMorePopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_bookmark_more, null);
        popupView.findViewById(R.id.mSelectButton).setOnClickListener(this);
        popupView.findViewById(R.id.mFolderManagerButton).setOnClickListener(this);
        morePopup = new PopupWindow(this);
        morePopup.setContentView(popupView);
        morePopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        morePopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        morePopup.setFocusable(true);
        morePopup.setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.bg_popup_menu));
    }

    /**
     * Opening the search field hides sort and more; closing it restores them. Only the
     * onQueryTextChange callback changes the query; onQueryTextSubmit ignores its text.
     */
    private void setupSearchView(Menu menu) {
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnCloseListener(() -> {
            exitSearch();
            return false;
        });
        searchView.setOnSearchClickListener(v -> hideMenuItems());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                setSearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });
    }

    /**
     * The clickable rows carry the listener, while the radio buttons only show state;
     * updateSortRadioButtons syncs them from settings right after inflation.
     */
    private void setupSortPopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_bookmark_sort, null);
        popupView.findViewById(R.id.mSortByTimeLayout).setOnClickListener(this);
        popupView.findViewById(R.id.mSortByTitleLayout).setOnClickListener(this);

        popupView.findViewById(R.id.mAscendingLayout).setOnClickListener(this);
        popupView.findViewById(R.id.mDescendingLayout).setOnClickListener(this);

        sortByTimeButton = popupView.findViewById(R.id.mSortByTimeButton);
        sortByTitleButton = popupView.findViewById(R.id.mSortByTitleButton);
        ascendingButton = popupView.findViewById(R.id.mAscendingButton);
        descendingButton = popupView.findViewById(R.id.mDescendingButton);
        updateSortRadioButtons();

        sortPopup = new PopupWindow(this);
        sortPopup.setContentView(popupView);
        sortPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        sortPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        sortPopup.setFocusable(true);
        sortPopup.setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.bg_popup_menu));
    }

    /**
     * Does nothing when settings is missing, invalid or already holds the value; otherwise stores
     * the field in a transaction, reloads the list in the new order and updates the radios. Field
     * 0 sorts by bookmarkTimeMs, 1 by title.
     */
    private void setSortField(int field) {
        if (settings != null && settings.isValid() && settings.getSortField() != field) {
            realm.executeTransaction(r -> settings.setSortField(field));
            refreshList();
            updateSortRadioButtons();
        }
    }

    /**
     * Same pattern as setSortField for the direction: order 0 is ascending, 1 descending.
     */
    private void setSortOrder(int order) {
        if (settings != null && settings.isValid() && settings.getSortOrder() != order) {
            realm.executeTransaction(r -> settings.setSortOrder(order));
            refreshList();
            updateSortRadioButtons();
        }
    }

    /**
     * Both buttons of a pair are set explicitly so that one shows checked and the other clear; a
     * stored value other than 0 or 1 leaves that pair as it was.
     */
    private void updateSortRadioButtons() {
        if (settings != null && settings.isValid()) {
            if (settings.getSortField() == 0) {
                sortByTimeButton.setChecked(true);
                sortByTitleButton.setChecked(false);
            }
            if (settings.getSortField() == 1) {
                sortByTimeButton.setChecked(false);
                sortByTitleButton.setChecked(true);
            }
            if (settings.getSortOrder() == 0) {
                ascendingButton.setChecked(true);
                descendingButton.setChecked(false);
            }
            if (settings.getSortOrder() == 1) {
                ascendingButton.setChecked(false);
                descendingButton.setChecked(true);
            }
        }
    }

    /**
     * Looks the folder up by its fixed id; when it is absent, fastAccessBookmarks keeps its
     * previous value, null on first setup.
     */
    private void loadFastAccessFolder() {
        RealmQuery<BookmarkFolder> query = realm.where(BookmarkFolder.class);
        query.equalTo("id", "ATOM_BOOKMARK_FAST_ACCESS_FOLDER");
        BookmarkFolder fastAccessFolder = query.findFirst();
        if (fastAccessFolder != null) {
            fastAccessBookmarks = fastAccessFolder.getBookmarks();
        }
    }

    /**
     * Opens the folder screen in mode 0 (create a folder) with the viewed folder preselected as
     * the parent, without requesting a result.
     */
    private void openFolderManager() {
        morePopup.dismiss();

        Intent intent = new Intent(this, BookmarkFolderActivity.class);
        intent.putExtra(BookmarkFolderActivity.EXTRA_MODE, 0);
        intent.putExtra(BookmarkFolderActivity.EXTRA_PRE_SELECTED_FOLDER_ID, getViewingFolderId());
        startActivity(intent);
    }

    private void startSelectionMode() {
        morePopup.dismiss();
        setSelectionMode(true);
    }

    /**
     * Locks the adapter and hides sort, more and search together, or restores them. sortMenuItem
     * and searchMenuItem are used without null checks, so this must run after onCreateOptionsMenu;
     * leaving the mode restores defaultTitle, which may be the folder's name.
     */
    private void setSelectionMode(boolean mode) {
        selectionMode = mode;
        bookmarkAdapter.setLocked(mode);

        morePopup.dismiss();
        sortMenuItem.setVisible(!mode);
        moreMenuItem.setVisible(!mode);
        searchMenuItem.setVisible(!mode);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mode ? getString(R.string.select) : defaultTitle);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up mirrors back's first step: it ends selection mode before it closes the screen.
        if (selectionMode) {
            setSelectionMode(false);
        } else {
            finish();
        }
        return true;
    }

    // Called back from sub screen or when user clicks bookmark item
    private void returnBookmark(String url) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_RETURN_BOOKMARK_URL", url);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A nested folder screen gives RESULT_OK only after a bookmark was picked, so the URL is
        // forwarded and this screen finishes too, unwinding every folder level; cancelled results
        // leave this screen open.
        if (requestCode == REQUEST_OPEN_FOLDER && resultCode == RESULT_OK) {
            String url = data.getStringExtra("EXTRA_RETURN_BOOKMARK_URL");
            returnBookmark(url);
        }
    }

    /**
     * Back first leaves selection mode, then collapses search while the search view's isIconified() is
     * false, and only then closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (selectionMode) {
            setSelectionMode(false);
        } else if (searchView != null && !searchView.isIconified()) {
            // Collapsing makes isIconified true again, and exitSearch then restores the menu items
            // and reloads the folder view.
            searchView.onActionViewCollapsed();
            exitSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Searches all bookmarks in the database, not just the viewed folder. Earlier folder and
     * search listeners are removed first, so a late result cannot replace this one.
     */
    private void loadSearchResults() {
        if (folders != null) {
            folders.removeAllChangeListeners();
            folders = null;
        }
        if (bookmarks != null) {
            bookmarks.removeAllChangeListeners();
        }

        RealmQuery<Bookmark> query = realm.where(Bookmark.class);
        query.sort(getSortFieldName(), getSortDirection());
        query.contains("title", searchQuery, Case.INSENSITIVE);
        // or() joins the two predicates: with query "wiki", a bookmark titled "Wikipedia" or one
        // whose URL contains "wiki" matches, in any letter case.
        query.or();
        query.contains("url", searchQuery, Case.INSENSITIVE);
        bookmarks = query.findAllAsync();
        bookmarks.addChangeListener(changes -> {
            // Skips a late callback that arrives when the list view is no longer bound.
            if (mListView == null) {
                return;
            }
            // Search results carry no subfolders; this is the only place the fast-access list is
            // passed.
            bookmarkAdapter.setData(bookmarks, null, fastAccessBookmarks);

            mEmptyGroup.setVisibility(bookmarkAdapter.getCount() <= 0 ?
                    View.VISIBLE : View.GONE);

            // Stop listening when display
            bookmarks.removeAllChangeListeners();
        });
    }

    /**
     * Maps the stored field to a Realm field name: 0 gives bookmarkTimeMs and 1 gives title.
     */
    private String getSortFieldName() {
        return settings.getSortField() == 0 ? "bookmarkTimeMs" :
                settings.getSortField() == 1 ? "title" : "";
    }

    /**
     * Order 0 maps to ascending and 1 to descending; any other stored value falls back to
     * ascending.
     */
    private Sort getSortDirection() {
        Sort direction = Sort.ASCENDING;
        if (settings.getSortOrder() == 0) {
            direction = Sort.ASCENDING;
        } else if (settings.getSortOrder() == 1) {
            direction = Sort.DESCENDING;
        }
        return direction;
    }

    private void refreshList() {
        // Null or empty text shows the folder: typing "a" starts a search, and deleting back to ""
        // returns to the folder contents.
        if (TextUtils.isEmpty(searchQuery)) {
            loadFolderContents();
        } else {
            loadSearchResults();
        }
    }

    /**
     * Unlike a search, this keeps its listener attached, so later Realm changes to the viewed
     * folder's results reload the list again.
     */
    private void loadFolderContents() {
        if (folders != null) {
            folders.removeAllChangeListeners();
            folders = null;
        }
        if (bookmarks != null) {
            bookmarks.removeAllChangeListeners();
        }

        RealmQuery<BookmarkFolder> query = realm.where(BookmarkFolder.class);
        query.equalTo("id", getViewingFolderId());
        folders = query.findAllAsync();
        folders.addChangeListener(changes -> {
            // No matching folder, or no list view, shows the empty state and leaves the adapter as
            // it was.
            if (mListView == null || folders.isEmpty()) {
                if (mEmptyGroup != null) {
                    mEmptyGroup.setVisibility(View.VISIBLE);
                }
                return;
            }

            BookmarkFolder folder = folders.get(0);
            if (folder == null) {
                return;
            }

            // The root keeps the generic title. During selection mode the title stays on the
            // select text and defaultTitle is not updated.
            if (!folder.getId().equals("ATOM_BOOKMARK_ROOT_FOLDER") &&
                    getSupportActionBar() != null && !selectionMode) {
                defaultTitle = folder.getName();
                getSupportActionBar().setTitle(defaultTitle);
            }

            // Bookmarks follow the stored sort settings on every reload, while subfolders are
            // always sorted by name ascending, whatever the sort popup says.
            bookmarks = folder.getBookmarks()
                    .sort(getSortFieldName(), getSortDirection());

            RealmResults<BookmarkFolder> subFolders = folder.getFolders().sort("name");
            bookmarkAdapter.setData(bookmarks, subFolders, null);

            // The empty state shows only when the folder has neither bookmarks nor subfolders.
            mEmptyGroup.setVisibility(!bookmarks.isEmpty() ||
                    !subFolders.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }

    @Override
    public void onClick(View v) {
        // Sort rows dismiss the popup even when the value did not change; the select and folder
        // manager buttons dismiss the more popup in their own handlers.
        switch (v.getId()) {
            case R.id.mSelectButton:
                startSelectionMode();
                break;
            case R.id.mFolderManagerButton:
                openFolderManager();
                break;
            case R.id.mSortByTimeLayout:
                setSortField(0);
                sortPopup.dismiss();
                break;
            case R.id.mSortByTitleLayout:
                setSortField(1);
                sortPopup.dismiss();
                break;
            case R.id.mAscendingLayout:
                setSortOrder(0);
                sortPopup.dismiss();
                break;
            case R.id.mDescendingLayout:
                setSortOrder(1);
                sortPopup.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        ButterKnife.bind(this);
        // Opened before setupViews, because loadSettings, the fast-access lookup and the first
        // refreshList all query it.
        realm = Realm.getDefaultInstance();

        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        com.mikepenz.iconics.utils.IconicsMenuInflaterUtil.inflate(getMenuInflater(), this,
                R.menu.menu_bookmark, menu);

        // Stored for the visibility toggles in search and selection mode; they stay null until
        // this runs.
        sortMenuItem = menu.findItem(R.id.menu_sort);
        moreMenuItem = menu.findItem(R.id.menu_more);
        searchMenuItem = menu.findItem(R.id.menu_search);
        setupSearchView(menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Taps are ignored in selection mode. A Bookmark returns its URL at once; any other item is
     * treated as a BookmarkFolder and opened in a nested instance, whose result returns through
     * onActivityResult.
     */
    @OnItemClick(R.id.mListView)
    void onItemClick(int position) {
        if (selectionMode) {
            return;
        }

        RealmObject data = bookmarkAdapter.getItem(position);
        if (data instanceof Bookmark) {
            returnBookmark(((Bookmark)data).getUrl());

        } else {
            Intent intent = new Intent(this, BookmarkActivity.class);
            intent.putExtra(
                    "EXTRA_VIEWING_FOLDER_ID", ((BookmarkFolder)data).getId());
            startActivityForResult(intent, REQUEST_OPEN_FOLDER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sort:
                // Both popups drop down from the toolbar, aligned to its end edge; ids not handled
                // here return false.
                sortPopup.showAsDropDown(mToolbar, 0, 0, Gravity.END);
                return true;
            case R.id.menu_more:
                morePopup.showAsDropDown(mToolbar, 0, 0, Gravity.END);
                return true;
        }
        return false;
    }
}
