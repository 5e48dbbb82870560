package com.welvitor.atombrowser;

import android.app.Application;

import com.welvitor.atombrowser.model.AppSettings;
import com.welvitor.atombrowser.model.BookmarkFolder;
import com.welvitor.atombrowser.util.AdBlocker;
import com.welvitor.atombrowser.util.DisplayUtils;

import io.realm.Realm;

/**
 * Opens the database and writes the rows every screen reads before any activity starts. The five
 * default fast-access bookmarks are added by MainActivity at its first start.
 */
public class AtomApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        createFirstRows();
        AdBlocker.initBlacklist(this);
        DisplayUtils.init(this);
    }

    /**
     * One settings row, the root folder the bookmarks screens start from, and the fast-access
     * folder of the home grid; that folder sits under no other folder, so the bookmarks screens
     * do not list it.
     */
    private void createFirstRows() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            if (r.where(AppSettings.class).findFirst() == null) {
                r.createObject(AppSettings.class, "ATOM_APP_SETTINGS");
            }
            if (r.where(BookmarkFolder.class).equalTo("id", "ATOM_BOOKMARK_ROOT_FOLDER").findFirst() == null) {
                r.createObject(BookmarkFolder.class, "ATOM_BOOKMARK_ROOT_FOLDER");
            }
            if (r.where(BookmarkFolder.class).equalTo("id", "ATOM_BOOKMARK_FAST_ACCESS_FOLDER").findFirst() == null) {
                r.createObject(BookmarkFolder.class, "ATOM_BOOKMARK_FAST_ACCESS_FOLDER");
            }
        });
        realm.close();
    }
}
