/*
 * One tab stored as a Realm row. The page being shown is found by matching currentScreenId against
 * the ids in screens, not through a link, so the id and the list must change together or
 * getCurrentScreen finds nothing.
 */
package com.welvitor.atombrowser.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A tab: its screens (home and web pages) in history order and the one being shown.
 */
public class BrowserSettings extends RealmObject {
    @PrimaryKey
    private String id;
    private RealmList<TabScreen> screens = new RealmList<>();
    private String currentScreenId;
    private long lastSwitchTimeMs;
    private boolean isIncognito;
    private boolean desktopMode;

    public String getId() {
        return id;
    }

    public RealmList<TabScreen> getScreens() {
        return screens;
    }

    /**
     * Replaces the whole list; currentScreenId is left as it was.
     */
    public void setScreens(RealmList<TabScreen> screens) {
        this.screens = screens;
    }

    public String getCurrentScreenId() {
        return currentScreenId;
    }

    public void setCurrentScreenId(String currentScreenId) {
        this.currentScreenId = currentScreenId;
    }

    /**
     * The screen whose id is currentScreenId, or null when the tab holds none.
     */
    public TabScreen getCurrentScreen() {
        // Linear scan in list order; with screens A and B and currentScreenId "B" it returns B
        // after two comparisons.
        for (TabScreen screen : screens) {
            // Null entries are skipped; a null currentScreenId matches nothing, since equals on a
            // non-null id returns false.
            if (screen != null && screen.getId().equals(currentScreenId)) {
                return screen;
            }
        }
        return null;
    }

    public void setLastSwitchTimeMs(long lastSwitchTimeMs) {
        this.lastSwitchTimeMs = lastSwitchTimeMs;
    }

    public boolean isIncognito() {
        return isIncognito;
    }

    public void setIncognito(boolean incognito) {
        isIncognito = incognito;
    }

    public boolean isDesktopMode() {
        return desktopMode;
    }

    public void setDesktopMode(boolean desktopMode) {
        this.desktopMode = desktopMode;
    }
}
