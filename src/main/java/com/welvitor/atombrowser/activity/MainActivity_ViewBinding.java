/*
 * Connects MainActivity's view fields to the views with matching ids in the source view. It also
 * sends clicks on the dim layer to onDimLayerClick through a debouncing listener. The constructor
 * fills every field and unbind clears them. unbind may run once per binding, and a second call
 * throws IllegalStateException.
 */
package com.welvitor.atombrowser.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.ui.BottomPanel;
import com.welvitor.atombrowser.ui.MenuPanel;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Holds its own reference to the dim layer so unbind can still detach the click listener after
   * the target's mDimLayer has been set to null.
   */
  private View dimLayerView;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.mBottomPanel = Utils.findRequiredViewAsType(source, R.id.bottom_panel, "field 'mBottomPanel'", BottomPanel.class);
    // findRequiredView throws when the id is not in the layout, so a layout without dim_layer
    // fails when the binding is made, not when the field is first used.
    view = Utils.findRequiredView(source, R.id.dim_layer, "field 'mDimLayer' and method 'onDimLayerClick'");
    target.mDimLayer = view;
    dimLayerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDimLayerClick();
      }
    });
    target.mMenuPanel = Utils.findRequiredViewAsType(source, R.id.menu_panel, "field 'mMenuPanel'", MenuPanel.class);
    target.mFullDimLayer = Utils.findRequiredView(source, R.id.full_dim_layer, "field 'mFullDimLayer'");
    target.mRootLayout = Utils.findRequiredView(source, R.id.root_layout, "field 'mRootLayout'");
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBottomPanel = null;
    target.mDimLayer = null;
    target.mMenuPanel = null;
    target.mFullDimLayer = null;
    target.mRootLayout = null;

    dimLayerView.setOnClickListener(null);
    dimLayerView = null;
  }
}
