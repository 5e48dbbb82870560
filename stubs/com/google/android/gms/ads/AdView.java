// Stand-in for Google Mobile Ads' AdView (not served by Maven Central): a view that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** Takes the request and serves no ad: the listener hears nothing. */
    public void loadAd(AdRequest request) {
        lastRequest = request;
    }

    public boolean isLoading() {
        return lastRequest != null;
    }
}
