/*
 * A page of a tab stored as a Realm row, held in a BrowserSettings screens list and picked as
 * current by matching its id. Besides title and url it keeps three byte arrays, state, screenshot
 * and favicon, each null until set.
 */
package com.welvitor.atombrowser.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A page of a tab: the home page (type 1) or a web page (type 0) with its saved WebView state.
 */
public class TabScreen extends RealmObject {
    @PrimaryKey
    private String id;
    /**
     * Starts at 0, so a newly created screen counts as a web page until setType sets 1.
     */
    private int type;
    private String title;
    private String url;
    private byte[] state;
    private byte[] screenshot;
    private byte[] favicon;

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public byte[] getState() {
        return state;
    }

    public void setState(byte[] state) {
        this.state = state;
    }

    public byte[] getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(byte[] screenshot) {
        this.screenshot = screenshot;
    }

    public byte[] getFavicon() {
        return favicon;
    }

    public void setFavicon(byte[] favicon) {
        this.favicon = favicon;
    }
}
