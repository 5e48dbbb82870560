/*
 * Wires BookmarkFolderViewHolder's three view fields to the views in the inflated row and clears
 * them again on unbind. Binding fails with a message naming the field if a required view is
 * missing or has another type.
 */
package com.welvitor.atombrowser.adapter.viewholder;

import android.view.View;
import android.widget.RadioButton;
import android.widget.Space;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;

public class BookmarkFolderViewHolder_ViewBinding implements Unbinder {
    private BookmarkFolderViewHolder target;

    public BookmarkFolderViewHolder_ViewBinding(BookmarkFolderViewHolder target, View source) {
        this.target = target;

        target.mNameTextView = Utils.findRequiredViewAsType(source, 2131230826, "field \'mNameTextView\'", TextView.class);
        target.mRadioButton = Utils.findRequiredViewAsType(source, R.id.radio_button, "field \'mRadioButton\'", RadioButton.class);
        target.mLeftSpace = Utils.findRequiredViewAsType(source, R.id.left_space, "field \'mLeftSpace\'", Space.class);
    }

    @Override
    public void unbind() {
        BookmarkFolderViewHolder target = this.target;
        // unbind can run only once, because the target is dropped on the first call and a second
        // call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mNameTextView = null;
        target.mRadioButton = null;
        target.mLeftSpace = null;
    }
}
