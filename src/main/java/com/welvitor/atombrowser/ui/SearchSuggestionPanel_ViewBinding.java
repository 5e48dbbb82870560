/*
 * Connects SearchSuggestionPanel's bound fields to the views with matching ids in source and
 * routes clicks on the root layout to onRootLayoutClick. unbind undoes both and may run only once.
 */
package com.welvitor.atombrowser.ui;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;
import com.google.android.gms.ads.AdView;

public class SearchSuggestionPanel_ViewBinding implements Unbinder {
  private SearchSuggestionPanel target;

  private View rootView;

  public SearchSuggestionPanel_ViewBinding(SearchSuggestionPanel target, View source) {
    this.target = target;

    target.mHistoryLayout = Utils.findRequiredViewAsType(source, R.id.search_panel_history_layout, "field 'mHistoryLayout'", LinearLayout.class);
    target.mWebLayout = Utils.findRequiredViewAsType(source, R.id.search_panel_web_layout, "field 'mWebLayout'", LinearLayout.class);
    target.mAdView = Utils.findRequiredViewAsType(source, R.id.search_panel_ad_view, "field 'mAdView'", AdView.class);
    // Kept so unbind can remove the click listener. If no view has this id, the lookup throws with
    // the quoted name in its message.
    rootView = Utils.findRequiredView(source, R.id.search_panel_root_layout, "method 'onRootLayoutClick'");
    // The debouncing listener passes one click and drops rapid repeats.
    rootView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRootLayoutClick();
      }
    });
  }

  @Override
  public void unbind() {
    SearchSuggestionPanel target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHistoryLayout = null;
    target.mWebLayout = null;
    target.mAdView = null;

    rootView.setOnClickListener(null);
    rootView = null;
  }
}
