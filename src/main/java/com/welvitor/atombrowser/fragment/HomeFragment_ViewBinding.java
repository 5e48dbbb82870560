package com.welvitor.atombrowser.fragment;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.Group;
import androidx.gridlayout.widget.GridLayout;

import butterknife.Unbinder;
import butterknife.c.c_2;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.ui.SearchSuggestionPanel;
import com.welvitor.atombrowser.ui.TopPanel;
import com.google.android.gms.ads.AdView;

/**
 * Binds HomeFragment's view fields to views in the inflated layout by id.
 */
public class HomeFragment_ViewBinding implements Unbinder {
  private HomeFragment target;

  public HomeFragment_ViewBinding(HomeFragment target, View source) {
    this.target = target;

    // Each lookup names the field and checks its type, so a missing view fails with a message
    // naming it.
    target.mAdView = c_2.c(source, R.id.adView, "field 'mAdView'", AdView.class);
    target.mGridLayout = c_2.c(source, R.id.fast_access_grid, "field 'mGridLayout'", GridLayout.class);
    target.mTopPanel = c_2.c(source, R.id.top_panel, "field 'mTopPanel'", TopPanel.class);
    target.mSearchSuggestionPanel = c_2.c(source, R.id.search_suggestion_panel, "field 'mSearchSuggestionPanel'", SearchSuggestionPanel.class);
    target.mNormalModeGroup = c_2.c(source, R.id.normal_mode_group, "field 'mNormalModeGroup'", Group.class);
    target.mRootContainer = c_2.c(source, R.id.root_container, "field 'mRootContainer'", ViewGroup.class);
    target.mIncognitoModeGroup = c_2.c(source, R.id.incognito_mode_group, "field 'mIncognitoModeGroup'", Group.class);
  }

  /**
   * Clears every bound field after the view is destroyed; a second call throws instead of doing
   * nothing.
   */
  @Override
  public void a() {
    HomeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAdView = null;
    target.mGridLayout = null;
    target.mTopPanel = null;
    target.mSearchSuggestionPanel = null;
    target.mNormalModeGroup = null;
    target.mRootContainer = null;
    target.mIncognitoModeGroup = null;
  }
}
