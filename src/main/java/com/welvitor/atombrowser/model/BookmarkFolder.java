/*
 * A named folder stored as a Realm row; folders link down to their bookmarks and subfolders, never
 * up to a parent, so a folder no other folder lists is reached only by its id.
 */
package com.welvitor.atombrowser.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class BookmarkFolder extends RealmObject {
    @PrimaryKey
    private String id;
    private String name;
    /**
     * Both lists start empty rather than null, so the getters never return null for a new object.
     */
    private RealmList<Bookmark> bookmarks = new RealmList<>();
    private RealmList<BookmarkFolder> folders = new RealmList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RealmList<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public RealmList<BookmarkFolder> getFolders() {
        return folders;
    }
}
