/*
 * Holds app-wide preferences in one Realm row that screens find with findFirst, since
 * AtomApplication creates it only when no AppSettings row exists. The current tab is a link to a
 * BrowserSettings row; the rest are flags and integer codes with plain accessors. Unset int fields
 * start at 0, so a new row uses search engine 0, the normal page font size, and bookmarks sorted
 * by time ascending.
 */
package com.welvitor.atombrowser.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The single row of app-wide settings, written at first start by AtomApplication.
 */
public class AppSettings extends RealmObject {
    /**
     * Primary key handed to createObject when the row is made; there is no setter for it.
     */
    @PrimaryKey
    private String id;
    /**
     * Null until setCurrentTab links a tab, so readers of getCurrentTab must handle null.
     */
    private BrowserSettings currentTab;
    private boolean nightMode;
    private boolean nightModeDialogShown;
    private boolean defaultBookmarksCreated;
    private boolean adBlockEnabled;
    private boolean readerMode;
    /**
     * Set true here, so a new row starts with JavaScript and cookies on while every other flag
     * starts false.
     */
    private boolean javascriptEnabled = true;
    private boolean cookiesEnabled = true;
    // 0 is the engine that also gives web suggestions
    private int searchEngine;
    // 2 (largest) to -2 (smallest); 0 is the normal size
    private int webPageFontSize;
    // 0 sorts bookmarks by time, 1 by title
    private int sortField;
    // 0 ascending, 1 descending
    private int sortOrder;
    private int minImageWidth;
    private int minImageHeight;

    public BrowserSettings getCurrentTab() {
        return currentTab;
    }

    /**
     * Stores a link to the given tab row; passing null unlinks it without deleting the tab.
     */
    public void setCurrentTab(BrowserSettings currentTab) {
        this.currentTab = currentTab;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public boolean isNightModeDialogShown() {
        return nightModeDialogShown;
    }

    public void setNightModeDialogShown(boolean nightModeDialogShown) {
        this.nightModeDialogShown = nightModeDialogShown;
    }

    public boolean isDefaultBookmarksCreated() {
        return defaultBookmarksCreated;
    }

    public void setDefaultBookmarksCreated(boolean defaultBookmarksCreated) {
        this.defaultBookmarksCreated = defaultBookmarksCreated;
    }

    public boolean isAdBlockEnabled() {
        return adBlockEnabled;
    }

    public void setAdBlockEnabled(boolean adBlockEnabled) {
        this.adBlockEnabled = adBlockEnabled;
    }

    public boolean isReaderMode() {
        return readerMode;
    }

    public boolean isJavascriptEnabled() {
        return javascriptEnabled;
    }

    public void setJavascriptEnabled(boolean javascriptEnabled) {
        this.javascriptEnabled = javascriptEnabled;
    }

    public boolean isCookiesEnabled() {
        return cookiesEnabled;
    }

    public void setCookiesEnabled(boolean cookiesEnabled) {
        this.cookiesEnabled = cookiesEnabled;
    }

    public int getSearchEngine() {
        return searchEngine;
    }

    public void setSearchEngine(int searchEngine) {
        this.searchEngine = searchEngine;
    }

    public int getWebPageFontSize() {
        return webPageFontSize;
    }

    /**
     * Stores any int as given; nothing here holds it to the range from 2 to -2.
     */
    public void setWebPageFontSize(int webPageFontSize) {
        this.webPageFontSize = webPageFontSize;
    }

    public int getSortField() {
        return sortField;
    }

    public void setSortField(int sortField) {
        this.sortField = sortField;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getMinImageWidth() {
        return minImageWidth;
    }

    public void setMinImageWidth(int minImageWidth) {
        this.minImageWidth = minImageWidth;
    }

    public int getMinImageHeight() {
        return minImageHeight;
    }

    public void setMinImageHeight(int minImageHeight) {
        this.minImageHeight = minImageHeight;
    }
}
