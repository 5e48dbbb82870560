/*
 * Connects BookmarkViewHolder's five view fields to the inflated row and routes clicks on the
 * delete and edit views to onDeleteClicked and onEditClicked. The two clickable views are kept in
 * fields so unbind can remove their listeners after clearing the holder's references. unbind works
 * once and throws on a repeat call.
 */
package com.welvitor.atombrowser.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;

public class BookmarkViewHolder_ViewBinding implements Unbinder {
    private BookmarkViewHolder target;

    private View deleteView;
    private View editView;

    public BookmarkViewHolder_ViewBinding(BookmarkViewHolder target, View source) {
        this.target = target;

        target.mIcoImageView = Utils.findRequiredViewAsType(source, 2131230838, "field \'mIcoImageView\'", ImageView.class);
        target.mNameTextView = Utils.findRequiredViewAsType(source, 2131230839, "field \'mNameTextView\'", TextView.class);
        target.mUrlTextView = Utils.findRequiredViewAsType(source, R.id.bookmark_url, "field \'mUrlTextView\'", TextView.class);

        View view;
        // The view is looked up once without a type, so the same reference serves as the listener
        // host and, after the type check, as the ImageView field.
        view = Utils.findRequiredView(source, 2131230836, "field \'mDeleteImageView\' and method \'onDeleteClicked\'");
        target.mDeleteImageView = Utils.castView(view, 2131230836, "field \'mDeleteImageView\'", ImageView.class);
        deleteView = view;
        // ButterKnife's debouncing listener collapses rapid repeated clicks, so a quick double tap
        // does not open two confirmation dialogs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onDeleteClicked();
            }
        });

        view = Utils.findRequiredView(source, R.id.edit, "field \'mEditImageView\' and method \'onEditClicked\'");
        target.mEditImageView = Utils.castView(view, R.id.edit, "field \'mEditImageView\'", ImageView.class);
        editView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onEditClicked();
            }
        });
    }

    @Override
    public void unbind() {
        BookmarkViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mIcoImageView = null;
        target.mNameTextView = null;
        target.mUrlTextView = null;
        target.mDeleteImageView = null;
        target.mEditImageView = null;

        // Removing the listeners releases the anonymous classes, which captured the target.
        deleteView.setOnClickListener(null);
        deleteView = null;

        editView.setOnClickListener(null);
        editView = null;
    }
}
