/*
 * A menu entry made of an icon and a title, inflated from its own layout and filled from the
 * MenuPanel styleable attributes given in XML. The icon is an IconicsDrawable built from a name,
 * with a color list and a size taken from resources, and setEnabled passes the row's state on to
 * both children so that state-based colors can follow it.
 */
package com.welvitor.atombrowser.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welvitor.atombrowser.R;
import com.mikepenz.iconics.IconicsDrawable;

public class MenuPanelItem extends LinearLayout {
    public MenuPanelItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @BindView(2131231064)
    ImageView mImageView;
    @BindView(2131231065)
    TextView mTitleTextView;

    private void init(AttributeSet attrs) {
        // attachToRoot true adds the layout's children to this LinearLayout before they are bound.
        LayoutInflater.from(getContext()).inflate(2131427488, this, true);
        ButterKnife.bind(this);

        // When attrs is null, the icon and title keep whatever the inflated layout gives them.
        if (attrs != null) {
            // Index 0 is the icon name and index 1 the title resource; a missing title leaves 0,
            // and setText(0) then fails.
            TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MenuPanel, 0, 0);

            int titleStrRes = array.getResourceId(1, 0);
            String iconName = array.getString(0);
            // Recycled as soon as both values have been read; the TypedArray must not be used
            // after this.
            array.recycle();

            IconicsDrawable drawable = new IconicsDrawable(getContext());
            drawable.icon(iconName);
            drawable.colorListRes(2131034301);
            drawable.sizeRes(2131099880);

            mImageView.setImageDrawable(drawable);

            mTitleTextView.setText(titleStrRes);
        }
    }

    public void setTitle(String title) {
        // Replaces the title that was set from the attribute resource.
        mTitleTextView.setText(title);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state to the icon and title too, so any state-based colors on them change
        // along with the row.
        super.setEnabled(enabled);
        mImageView.setEnabled(enabled);
        mTitleTextView.setEnabled(enabled);
    }
}
