/*
 * Drives the bookmark screens through Robolectric against the default Realm. Each test seeds
 * folders and bookmarks under the root folder, starts activities, clicks menu items, popup rows
 * and dialog buttons, then checks both the views and the stored Realm objects. An activity started
 * for a result is only recorded, not run, so the test builds that activity from the recorded
 * intent and hands its result back with returnResult or receiveResult. Clicks post work to the
 * main looper, so the helpers idle after each step before views or data are read.
 */
package com.welvitor.atombrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.welvitor.atombrowser.activity.BookmarkActivity;
import com.welvitor.atombrowser.activity.BookmarkFolderActivity;
import com.welvitor.atombrowser.activity.MainActivity;
import com.welvitor.atombrowser.model.AppSettings;
import com.welvitor.atombrowser.model.Bookmark;
import com.welvitor.atombrowser.model.BookmarkFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Bookmark a page, the bookmarks screen, the folder screen and the edit dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BookmarkTest {
    /**
     * Id of the root bookmark folder, which must already exist, because addFolder and addBookmark
     * dereference folder(parent) without a null check.
     */
    private static final String ROOT = "ATOM_BOOKMARK_ROOT_FOLDER";
    /**
     * Used on the test thread, which is also the thread the Robolectric activities run on, both to
     * seed data and to read what the screens stored.
     */
    private final Realm realm = Realm.getDefaultInstance();

    /**
     * Runs every task queued on the paused main looper, so posted UI work such as showing a dialog
     * or refreshing a list has happened before the next lookup or assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BookmarkFolder folder(String id) {
        return realm.where(BookmarkFolder.class).equalTo("id", id).findFirst();
    }

    /**
     * The new folder's id and name are both id. It is appended to the parent's child list in the
     * same transaction. A parent that does not exist makes folder(parent) return null and the call
     * throw.
     */
    private void addFolder(String parent, String id) {
        realm.beginTransaction();
        BookmarkFolder f = realm.createObject(BookmarkFolder.class, id);
        f.setName(id);
        folder(parent).getFolders().add(f);
        realm.commitTransaction();
    }

    private Bookmark addBookmark(String parent, String id) throws InterruptedException {
        Thread.sleep(3); // bookmarkTimeMs is the wall clock: give each bookmark its own time
        realm.beginTransaction();
        Bookmark b = realm.createObject(Bookmark.class, id);
        b.setTitle(id);
        b.setUrl("https://" + id + ".test/");
        folder(parent).getBookmarks().add(b);
        realm.commitTransaction();
        return b;
    }

    /**
     * setup() runs create, start, post-create, resume and visible, and idle then drains whatever
     * those lifecycle calls posted.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Looks the id up in the application's latest popup window, so it only works after the click
     * that opened that popup.
     */
    private static View popup(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /**
     * The menu item must be one that opens a popup, and popupButton must be a view inside that
     * popup, for example menu_sort with the sort-by-title row.
     */
    private static void menu(Activity a, int item, int popupButton) {
        shadowOf(a).clickMenuItem(item);
        popup(popupButton).performClick();
        idle();
    }

    /**
     * Idles first so a dialog shown from posted work exists before it is fetched. The cast assumes
     * the latest dialog is an AndroidX AlertDialog.
     */
    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Builds a fresh row view from the adapter instead of reading the ListView's laid-out
     * children. Clicks on it work because the tests rely on the listeners the adapter sets on that
     * view.
     */
    private static View row(ListView list, int i, int id) {
        return list.getAdapter().getView(i, null, list).findViewById(id);
    }

    /**
     * Each title is followed by a comma, so three rows give "Beta,Alpha,Gamma," and an empty list
     * gives an empty string.
     */
    private static String titles(ListView list) {
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s += ((TextView) row(list, i, R.id.bookmark_title)).getText() + ",";
        }
        return s;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.mListView);
    }

    /** In a folder screen: names the new folder (mode 0), picks the row {@code name}, presses create. */
    private static BookmarkFolderActivity pick(Intent intent, String name, String newName) {
        BookmarkFolderActivity picker = start(BookmarkFolderActivity.class, intent);
        // A null newName leaves the name field untouched, which is how the tests pick a folder
        // without creating one.
        if (newName != null) ((EditText) picker.findViewById(R.id.mNameEditText)).setText(newName);
        ListView list = picker.findViewById(R.id.mFolderListView);
        // Clicks every row whose folder name equals name. With unique names that is one row, and
        // an empty name picks any row whose name text is empty.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) row(list, i, R.id.folder_name)).getText().toString().equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
        // The caller reads the resulting code and intent from the returned picker.
        shadowOf(picker).clickMenuItem(R.id.menu_create);
        idle();
        return picker;
    }

    /**
     * Delivers from's result code and intent to to under the request code of request, standing in
     * for the system's delivery after from finishes.
     */
    private static void returnResult(Activity to, IntentForResult request, Activity from) {
        shadowOf(to).callOnActivityResult(request.requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    @Test
    public void starAddsAndRemovesBookmarkAndSnackbarEditsIt() {
        addFolder(ROOT, "Work");
        MainActivity main = start(MainActivity.class, null);
        String url = "https://example.com/";
        main.loadUrl(url);
        idle();
        WebView web = main.findViewById(R.id.webView);
        // The shadow WebView loads nothing, so the page start and finish callbacks are fired by
        // hand to make main treat the URL as the current page before the star is pressed.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        View star = main.findViewById(R.id.top_panel_star_image_view);
        // The star opens a popup. Its add row stores the bookmark in the root folder and leaves
        // the star selected.
        star.performClick();
        popup(R.id.popup_bookmark_add).performClick();
        idle();
        Bookmark b = realm.where(Bookmark.class).equalTo("url", url).findFirst();
        assertTrue(star.isSelected());
        assertTrue(folder(ROOT).getBookmarks().contains(b));

        // The snackbar shown after adding has an action that opens the bookmark edit dialog.
        main.findViewById(R.id.snackbar_action).performClick();
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.edittext_bookmark_name)).setText(" Example ");
        TextView folderView = edit.findViewById(R.id.textview_bookmark_folder);
        folderView.performClick();
        // The folder field starts the folder screen for a result. That screen is run by pick, and
        // its result is fed back into main with the same intent.
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        BookmarkFolderActivity picker = pick(request.intent, "Work", null);
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("Work", folderView.getText().toString());
        // OK trims " Example " to "Example" and moves the bookmark from the root folder to Work in
        // one step.
        ok(edit);
        assertEquals("Example", b.getTitle());
        assertTrue(folder("Work").getBookmarks().contains(b));
        assertFalse(folder(ROOT).getBookmarks().contains(b));

        // A second press on the selected star deletes the bookmark directly, with no popup.
        star.performClick();
        idle();
        assertFalse(star.isSelected());
        assertNull(realm.where(Bookmark.class).equalTo("url", url).findFirst());
    }

    @Test
    public void bookmarksScreenOpensFolderAndPickedBookmarkLoadsInMain() throws Exception {
        addFolder(ROOT, "Work");
        addBookmark(ROOT, "Top");
        addBookmark("Work", "Inner");
        MainActivity main = start(MainActivity.class, null);
        // The bookmarks button starts BookmarkActivity for a result, which the test then builds
        // itself.
        main.findViewById(R.id.btnBookmarks_MenuPanelItem).performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        BookmarkActivity screen = start(BookmarkActivity.class, request.intent);
        // Folders are listed before bookmarks, so Work comes ahead of Top.
        assertEquals("Work,Top,", titles(list(screen)));

        // Tapping a folder row starts a nested BookmarkActivity for that folder, and its toolbar
        // shows the folder's name.
        list(screen).performItemClick(null, 0, 0);
        IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        BookmarkActivity sub = start(BookmarkActivity.class, open.intent);
        assertEquals("Work", ((Toolbar) sub.findViewById(R.id.mToolbar)).getTitle().toString());
        assertEquals("Inner,", titles(list(sub)));
        // Tapping a bookmark row sets that bookmark as the screen's result. The result then
        // travels from the sub screen to the root screen and on to main.
        list(sub).performItemClick(null, 0, 0);
        // both requests hold a BookmarkActivity intent, so results go back by request code
        returnResult(screen, open, sub);
        returnResult(main, request, screen);
        assertEquals("https://Inner.test/", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void sortIsStoredAndAppliedAndSearchFilters() throws Exception {
        addBookmark(ROOT, "Beta");
        addBookmark(ROOT, "Alpha");
        addBookmark(ROOT, "Gamma");
        BookmarkActivity screen = start(BookmarkActivity.class, new Intent());
        // With no stored sort, rows keep the order in which they were added. The sleep in
        // addBookmark gives each bookmark a distinct time.
        assertEquals("Beta,Alpha,Gamma,", titles(list(screen)));
        menu(screen, R.id.menu_sort, R.id.mSortByTitleLayout);
        assertEquals("Alpha,Beta,Gamma,", titles(list(screen)));
        popup(R.id.mDescendingLayout).performClick();
        idle();
        assertEquals("Gamma,Beta,Alpha,", titles(list(screen)));
        // Sort by title is stored as sort field 1, and descending as sort order 1.
        AppSettings settings = realm.where(AppSettings.class).findFirst();
        assertEquals(1, settings.getSortField());
        assertEquals(1, settings.getSortOrder());

        // A new screen reads the stored sort back, both for the list order and for the checked
        // radio buttons of the sort popup.
        screen = start(BookmarkActivity.class, new Intent());
        assertEquals("Gamma,Beta,Alpha,", titles(list(screen)));
        shadowOf(screen).clickMenuItem(R.id.menu_sort);
        assertTrue(((RadioButton) popup(R.id.mSortByTitleButton)).isChecked());
        assertTrue(((RadioButton) popup(R.id.mDescendingButton)).isChecked());

        SearchView search = (SearchView) ((Toolbar) screen.findViewById(R.id.mToolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        search.setQuery("ALPHA.T", false);
        idle();
        assertEquals("Alpha,", titles(list(screen)));
        // An empty query brings back every row in the stored sort order.
        search.setQuery("", false);
        idle();
        assertEquals("Gamma,Beta,Alpha,", titles(list(screen)));
    }

    @Test
    public void selectModeDeletesAndEditsRowsAndFolderManagerCreatesFolder() throws Exception {
        addFolder(ROOT, "Work");
        Bookmark top = addBookmark(ROOT, "Top");
        addBookmark("Work", "Inner");
        addFolder("Work", "Sub1");
        addFolder("Work", "Sub2");
        addBookmark("Sub2", "Deep");
        BookmarkActivity screen = start(BookmarkActivity.class, new Intent());
        ListView list = list(screen);
        // In select mode, a tap on row 1, the bookmark Top, must not finish the screen.
        menu(screen, R.id.menu_more, R.id.mSelectButton);
        list.performItemClick(null, 1, 1);
        assertFalse(screen.isFinishing());

        // Row 1 is Top, because the folder Work is listed first.
        row(list, 1, R.id.edit).performClick();
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.edittext_bookmark_url)).setText("https://new.test/");
        ok(edit);
        assertEquals("https://new.test/", top.getUrl());

        // Deleting the Work row, once confirmed, removes the folder and everything under it:
        // Inner, Sub1, Sub2 and Deep inside Sub2.
        row(list, 0, R.id.bookmark_delete).performClick();
        ok(dialog());
        assertNull(folder("Work"));
        assertNull(realm.where(Bookmark.class).equalTo("id", "Inner").findFirst());
        assertNull(folder("Sub1"));
        assertNull(folder("Sub2"));
        assertNull(realm.where(Bookmark.class).equalTo("id", "Deep").findFirst());
        assertEquals("Top,", titles(list));

        screen.onBackPressed();
        menu(screen, R.id.menu_more, R.id.mFolderManagerButton);
        // The folder manager is started without a request for a result. Creating "New" from it
        // adds a folder that the list shows before Top.
        pick(shadowOf(screen).getNextStartedActivity(), "", "New");
        assertEquals("New,Top,", titles(list));
    }

    @Test
    public void folderScreenCreatesUnderPickedFolderAndFolderEditRenamesAndMoves() {
        addFolder(ROOT, "Work");
        addFolder("Work", "Sub");
        addFolder(ROOT, "Other");
        // A folder screen started with no extras creates " Made " under the picked folder Other,
        // with the name trimmed to "Made".
        pick(new Intent(RuntimeEnvironment.getApplication(), BookmarkFolderActivity.class), "Other", " Made ");
        assertEquals("Made", folder("Other").getFolders().get(0).getName());

        BookmarkActivity screen = start(BookmarkActivity.class, new Intent());
        menu(screen, R.id.menu_more, R.id.mSelectButton);
        // Row 1 is Work, as in the rows listed in the recreate test below.
        row(list(screen), 1, R.id.edit).performClick();
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.edittext_folder_name)).setText("Job");
        edit.findViewById(R.id.textview_folder).performClick();
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        BookmarkFolderActivity picker = pick(request.intent, "Other", null);
        // the edited folder and its child can't be picked; root comes first, fast access never
        ListView tree = picker.findViewById(R.id.mFolderListView);
        String ids = "";
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            ids += ((BookmarkFolder) tree.getAdapter().getItem(i)).getId() + ",";
        }
        // The tree holds root, Other and one generated folder_ id, which belongs to the folder
        // made above. Work, the folder being edited, and its child Sub are left out.
        assertTrue(ids, ids.matches(ROOT + ",Other,folder_\\d+,"));
        // The pick only updates the dialog. The rename and the move are checked after OK.
        returnResult(screen, request, picker);
        ok(edit);
        assertEquals("Job", folder("Work").getName());
        assertTrue(folder("Other").getFolders().contains(folder("Work")));
        assertFalse(folder(ROOT).getFolders().contains(folder("Work")));
        assertEquals("Other,", titles(list(screen)));
    }

    /** In select mode: edits row i, picks the folder "Other", and the screen is recreated before OK. */
    private static void moveToOtherAcrossRecreate(int row, int folderView) {
        ActivityController<BookmarkActivity> screen = Robolectric.buildActivity(BookmarkActivity.class, new Intent()).setup();
        idle();
        menu(screen.get(), R.id.menu_more, R.id.mSelectButton);
        row(list(screen.get()), row, R.id.edit).performClick();
        dialog().findViewById(folderView).performClick();
        IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        returnResult(screen.get(), request, pick(request.intent, "Other", null));
        // Recreating the screen after the pick and before OK checks that the dialog keeps the
        // picked folder through the configuration change. dialog() then fetches the dialog shown
        // after recreation.
        screen.recreate();
        ok(dialog());
    }

    @Test
    public void editDialogsMoveToPickedFolderAfterRecreate() throws Exception {
        addFolder(ROOT, "Work");
        addFolder(ROOT, "Other");
        Bookmark top = addBookmark(ROOT, "Top");
        moveToOtherAcrossRecreate(2, R.id.textview_bookmark_folder); // rows: Other, Work, Top
        assertTrue(folder("Other").getBookmarks().contains(top));
        assertFalse(folder(ROOT).getBookmarks().contains(top));
        // Once Top has moved, row 1 is Work. A folder dialog's folder field has a different id
        // from a bookmark dialog's.
        moveToOtherAcrossRecreate(1, R.id.textview_folder); // rows: Other, Work
        assertTrue(folder("Other").getFolders().contains(folder("Work")));
        assertFalse(folder(ROOT).getFolders().contains(folder("Work")));
    }

    @Test
    public void dialogsRejectEmptyTitleUrlAndName() throws Exception {
        addFolder(ROOT, "Work");
        addBookmark(ROOT, "Top");
        BookmarkActivity screen = start(BookmarkActivity.class, new Intent());
        menu(screen, R.id.menu_more, R.id.mSelectButton);
        // Row 0 is the folder Work, so this opens the folder dialog. A name made only of spaces
        // disables OK.
        row(list(screen), 0, R.id.edit).performClick();
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.edittext_folder_name)).setText("  ");
        assertFalse(edit.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        edit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        row(list(screen), 1, R.id.edit).performClick();
        edit = dialog();
        EditText title = edit.findViewById(R.id.edittext_bookmark_name);
        // An empty title disables OK. With the title filled in, a URL of a single space disables
        // it too.
        title.setText("");
        assertFalse(edit.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        title.setText("T");
        ((EditText) edit.findViewById(R.id.edittext_bookmark_url)).setText(" ");
        assertFalse(edit.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // On a folder screen, the create item stays hidden until the name has a non-blank
        // character.
        BookmarkFolderActivity create = start(BookmarkFolderActivity.class, new Intent());
        EditText name = create.findViewById(R.id.mNameEditText);
        android.view.MenuItem item = ((Toolbar) create.findViewById(R.id.mFolderToolbar)).getMenu().findItem(R.id.menu_create);
        assertFalse(item.isVisible());
        name.setText(" ");
        assertFalse(item.isVisible());
        name.setText("A");
        assertTrue(item.isVisible());
    }
}
