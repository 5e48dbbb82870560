/*
 * A bookmarked page stored as a Realm row with title, url and favicon bytes, keyed by a string id
 * set at creation, with bookmarkTimeMs stamped from the system clock when the object is
 * constructed.
 */
package com.welvitor.atombrowser.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Bookmark extends RealmObject {
    @PrimaryKey
    private String id;
    private String title;
    private String url;
    /**
     * Null until an icon is stored.
     */
    private byte[] favicon;
    // The bookmarks screen sorts on this field by name.
    private long bookmarkTimeMs = System.currentTimeMillis();

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getFavicon() {
        return favicon;
    }

    public void setFavicon(byte[] favicon) {
        this.favicon = favicon;
    }
}
