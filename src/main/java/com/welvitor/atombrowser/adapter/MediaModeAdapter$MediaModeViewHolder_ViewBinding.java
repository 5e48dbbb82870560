/*
 * Binds a media row's image view into its holder and sends clicks on the surrounding container to
 * onItemClick with the clicked view. unbind clears the field and the listener and throws if called
 * a second time.
 */
package com.welvitor.atombrowser.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;

public class MediaModeAdapter$MediaModeViewHolder_ViewBinding implements Unbinder {
    private MediaModeAdapter.MediaModeViewHolder target;

    private View clickView;

    public MediaModeAdapter$MediaModeViewHolder_ViewBinding(final MediaModeAdapter.MediaModeViewHolder target, View source) {
        this.target = target;

        target.mmImageView = Utils.findRequiredViewAsType(source, R.id.mm_image_view, "field 'mmImageView'", ImageView.class);
        View view;
        // The click is taken on the container, not on the image view itself.
        view = Utils.findRequiredView(source, R.id.image_view_container, "method 'onItemClick'");
        clickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onItemClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        MediaModeAdapter.MediaModeViewHolder target = this.target;
        // Clearing target first makes a repeated unbind fail loudly.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mmImageView = null;

        // Detaching the listener stops the view from keeping the holder alive.
        clickView.setOnClickListener(null);
        clickView = null;

    }
}
