/*
 * A visited page stored as a Realm row with title, url and favicon bytes; historyTimeMs is stamped
 * from the clock when the object is constructed and can be overwritten through setHistoryTimeMs.
 */
package com.welvitor.atombrowser.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class HistoryItem extends RealmObject {
    @PrimaryKey
    private String id;
    private String title;
    private String url;
    private byte[] favicon;
    // Time of the last visit; a new row is created at its first visit.
    private long historyTimeMs = System.currentTimeMillis();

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

    public long getHistoryTimeMs() {
        return historyTimeMs;
    }

    /**
     * Overwrites the stamp; nothing here checks that the new time is later than the old one.
     */
    public void setHistoryTimeMs(long historyTimeMs) {
        this.historyTimeMs = historyTimeMs;
    }
}
