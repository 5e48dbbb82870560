/*
 * Binds the seven views of the home layout into HomeFragment's fields and clears them in unbind.
 * Each lookup throws, naming the field, when the id is missing or the view has another type, and a
 * second unbind throws IllegalStateException.
 */
package com.welvitor.atombrowser.fragment;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.Group;
import androidx.gridlayout.widget.GridLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.ui.SearchSuggestionPanel;
import com.welvitor.atombrowser.ui.TopPanel;
import com.google.android.gms.ads.AdView;

/**
 * Keeps the fragment only until unbind; the null target is what marks the binding as cleared.
 */
public class HomeFragment_ViewBinding implements Unbinder {
  private HomeFragment target;

  public HomeFragment_ViewBinding(HomeFragment target, View source) {
    this.target = target;

    target.mAdView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'mAdView'", AdView.class);
    target.mGridLayout = Utils.findRequiredViewAsType(source, R.id.fast_access_grid, "field 'mGridLayout'", GridLayout.class);
    target.mTopPanel = Utils.findRequiredViewAsType(source, R.id.top_panel, "field 'mTopPanel'", TopPanel.class);
    target.mSearchSuggestionPanel = Utils.findRequiredViewAsType(source, R.id.search_suggestion_panel, "field 'mSearchSuggestionPanel'", SearchSuggestionPanel.class);
    target.mNormalModeGroup = Utils.findRequiredViewAsType(source, R.id.normal_mode_group, "field 'mNormalModeGroup'", Group.class);
    target.mRootContainer = Utils.findRequiredViewAsType(source, R.id.root_container, "field 'mRootContainer'", ViewGroup.class);
    target.mIncognitoModeGroup = Utils.findRequiredViewAsType(source, R.id.incognito_mode_group, "field 'mIncognitoModeGroup'", Group.class);
  }

  @Override
  public void unbind() {
    HomeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Because these fields become null, HomeFragment.onVisibilityChanged checks mAdView before
    // using it.
    target.mAdView = null;
    target.mGridLayout = null;
    target.mTopPanel = null;
    target.mSearchSuggestionPanel = null;
    target.mNormalModeGroup = null;
    target.mRootContainer = null;
    target.mIncognitoModeGroup = null;
  }
}
