/*
 * Binds MdBannerView's four view fields by looking each id up under the source view and casting
 * the result to the field's type, which fails if a view is absent or of another type. unbind
 * clears those fields and the stored target and may run only once; a second call throws
 * IllegalStateException.
 */
package com.welvitor.atombrowser.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;
import com.mikepenz.iconics.view.IconicsImageView;

public class MdBannerView_ViewBinding implements Unbinder {
  private MdBannerView target;

  public MdBannerView_ViewBinding(MdBannerView target, View source) {
    this.target = target;

    // The quoted text names the field in the error raised when the id is missing or the view has
    // the wrong type.
    target.mIconImageView = Utils.findRequiredViewAsType(source, R.id.ivIcon, "field 'mIconImageView'", IconicsImageView.class);
    target.mContentTextView = Utils.findRequiredViewAsType(source, R.id.tvContent, "field 'mContentTextView'", TextView.class);
    target.mPositiveButton = Utils.findRequiredViewAsType(source, R.id.btnPositive, "field 'mPositiveButton'", Button.class);
    target.mNegativeButton = Utils.findRequiredViewAsType(source, R.id.btnNegative, "field 'mNegativeButton'", Button.class);
  }

  @Override
  public void unbind() {
    MdBannerView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields are cleared makes any repeat call fail at the check above.
    this.target = null;

    target.mIconImageView = null;
    target.mContentTextView = null;
    target.mPositiveButton = null;
    target.mNegativeButton = null;
  }
}
