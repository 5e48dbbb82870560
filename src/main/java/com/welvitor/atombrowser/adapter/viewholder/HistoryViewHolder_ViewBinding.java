/*
 * Binds HistoryViewHolder's six view fields to the inflated row and routes delete clicks to
 * onDeleteClicked. Binding fails with a message naming the field if a required view is missing or
 * has another type. unbind nulls every field, detaches the one listener, and throws if called
 * twice.
 */
package com.welvitor.atombrowser.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;

public class HistoryViewHolder_ViewBinding implements Unbinder {
    private HistoryViewHolder target;

    private View deleteView;

    public HistoryViewHolder_ViewBinding(HistoryViewHolder target, View source) {
        this.target = target;

        target.mIcoImageView = Utils.findRequiredViewAsType(source, 2131230978, "field \'mIcoImageView\'", ImageView.class);
        target.mNameTextView = Utils.findRequiredViewAsType(source, R.id.history_title, "field \'mNameTextView\'", TextView.class);
        target.mUrlTextView = Utils.findRequiredViewAsType(source, R.id.history_url, "field 'mUrlTextView\'", TextView.class);

        View view;
        // The delete view is fetched untyped first, so one reference serves as both the click host
        // and, after the type check, the ImageView field.
        view = Utils.findRequiredView(source, 2131230977, "field \'mDeleteImageView\' and method \'onDeleteClicked\'");
        target.mDeleteImageView = Utils.castView(view, 2131230977, "field \'mDeleteImageView\'", ImageView.class);
        deleteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onDeleteClicked();
            }
        });

        // The date container needs no type check, because its field is declared as a plain View.
        target.mDateLayout = Utils.findRequiredView(source, R.id.date_layout, "field \'mDateLayout\'");
        target.mDateTextView = Utils.findRequiredViewAsType(source, R.id.date, "field \'mDateTextView\'", TextView.class);
    }

    @Override
    public void unbind() {
        HistoryViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mIcoImageView = null;
        target.mNameTextView = null;
        target.mUrlTextView = null;
        target.mDeleteImageView = null;
        target.mDateLayout = null;
        target.mDateTextView = null;

        // deleteView is the same view as mDeleteImageView. It is kept separately because the
        // holder's field has already been nulled above, and clearing its listener releases the
        // captured target.
        deleteView.setOnClickListener(null);
        deleteView = null;
    }
}
