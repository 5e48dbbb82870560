/*
 * Binds and releases the photo view of an ImageViewerImageFragment: the constructor looks up the
 * required view with id photoView in the given source view and stores it in the fragment's
 * mPhotoView, and unbind clears that field.
 */
package com.welvitor.atombrowser.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;
import com.github.chrisbanes.photoview.PhotoView;

public class ImageViewerImageFragment_ViewBinding implements Unbinder {
  private ImageViewerImageFragment target;

  public ImageViewerImageFragment_ViewBinding(ImageViewerImageFragment target, View source) {
    this.target = target;

    target.mPhotoView = Utils.findRequiredViewAsType(source, R.id.photoView, "field 'mPhotoView'", PhotoView.class);
  }

  @Override
  public void unbind() {
    ImageViewerImageFragment target = this.target;
    // On a second unbind target is already null, so the call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPhotoView = null;
  }
}
