/*
 * Binds MediaModeActivity's toolbar and recycler view fields to the views with matching ids in
 * source. Binding fails at once if either view is missing or of another type. unbind sets both
 * fields to null and may run only once, since a repeat call throws IllegalStateException.
 */
package com.welvitor.atombrowser.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;

public class MediaModeActivity_ViewBinding implements Unbinder {
  private MediaModeActivity target;

  public MediaModeActivity_ViewBinding(MediaModeActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.media_mode_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.media_mode_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MediaModeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mRecyclerView = null;
  }
}
