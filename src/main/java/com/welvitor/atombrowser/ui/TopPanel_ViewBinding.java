/*
 * Connects TopPanel's address field, star and progress bar to the views with matching ids in
 * source, and routes star clicks to onStarClick. unbind clears these and may run only once.
 */
package com.welvitor.atombrowser.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;

public class TopPanel_ViewBinding implements Unbinder {
  private TopPanel target;

  private View starView;

  public TopPanel_ViewBinding(TopPanel target, View source) {
    this.target = target;

    target.mAddressEditText = Utils.findRequiredViewAsType(source, R.id.top_panel_address_text_view, "field 'mAddressEditText'", EditText.class);
    // The star is found once and used both as the typed field and as the click target; starView
    // keeps it so unbind can remove the listener.
    View view = Utils.findRequiredView(source, R.id.top_panel_star_image_view, "field 'mStarImageView' and method 'onStarClick'");
    target.mStarImageView = Utils.castView(view, R.id.top_panel_star_image_view, "field 'mStarImageView'", ImageView.class);
    starView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStarClick();
      }
    });
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.top_panel_progress_bar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    TopPanel target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAddressEditText = null;
    target.mStarImageView = null;
    target.mProgressBar = null;

    starView.setOnClickListener(null);
    starView = null;
  }
}
