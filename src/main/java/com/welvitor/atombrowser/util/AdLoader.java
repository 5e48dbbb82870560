/*
 * Loads a banner ad into an AdView, but only once the Realm history store holds at least 40
 * HistoryItem rows. Below that count the listener is not attached and no request is made.
 */
package com.welvitor.atombrowser.util;

import com.welvitor.atombrowser.model.HistoryItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.realm.Realm;

public class AdLoader {
    public static void loadAd(Realm realm, AdView adView, AdListener adListener) {
        // Counts every stored history row, not distinct sites.
        long totalBrowseTimes = realm.where(HistoryItem.class).count();
        // ads are loaded only once enough browse history exists
        if (totalBrowseTimes < 40) return;
        // set ad listener
        adView.setAdListener(adListener);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
