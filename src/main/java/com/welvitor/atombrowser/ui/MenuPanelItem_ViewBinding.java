/*
 * Binds MenuPanelItem's icon and title views by id within the source view, failing with the quoted
 * field name if either is absent or of another type. unbind nulls both fields and the target, and
 * it throws IllegalStateException if called a second time.
 */
package com.welvitor.atombrowser.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MenuPanelItem_ViewBinding implements Unbinder {
  private MenuPanelItem target;

  public MenuPanelItem_ViewBinding(MenuPanelItem target, View source) {
    this.target = target;

    target.mImageView = Utils.findRequiredViewAsType(source, 2131231064, "field 'mImageView'", ImageView.class);
    target.mTitleTextView = Utils.findRequiredViewAsType(source, 2131231065, "field 'mTitleTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    MenuPanelItem target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind fail at the check above.
    this.target = null;

    target.mImageView = null;
    target.mTitleTextView = null;
  }
}
