/*
 * Binds MenuPanelToggleItem's icon, title and switch fields by id under the source view. Each view
 * is cast to its field's type, with a failure that names the field if the id is missing or the
 * type differs. unbind clears the three fields and the target reference, and a second call throws
 * IllegalStateException.
 */
package com.welvitor.atombrowser.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;

public class MenuPanelToggleItem_ViewBinding implements Unbinder {
  private MenuPanelToggleItem target;

  public MenuPanelToggleItem_ViewBinding(MenuPanelToggleItem target, View source) {
    this.target = target;

    target.mImageView = Utils.findRequiredViewAsType(source, 2131231072, "field 'mImageView'", ImageView.class);
    target.mTitleTextView = Utils.findRequiredViewAsType(source, 2131231074, "field 'mTitleTextView'", TextView.class);
    // The switch is the view that MenuPanelToggleItem hands listeners and the checked state to, so
    // it must exist in the inflated layout.
    target.mSwitch = Utils.findRequiredViewAsType(source, R.id.swToggle, "field 'mSwitch'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    MenuPanelToggleItem target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields are cleared, so a repeat call throws at the check above.
    this.target = null;

    target.mImageView = null;
    target.mTitleTextView = null;
    target.mSwitch = null;
  }
}
