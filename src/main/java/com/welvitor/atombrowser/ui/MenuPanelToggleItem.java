/*
 * A menu entry with an icon, a title and a switch, built like MenuPanelItem from the MenuPanel
 * styleable attributes in XML. The owner drives the switch only through this view: it registers a
 * check listener, sets the checked state and replaces the title, which is what MenuPanel does when
 * it refreshes from stored settings.
 */
package com.welvitor.atombrowser.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welvitor.atombrowser.R;
import com.mikepenz.iconics.IconicsDrawable;

public class MenuPanelToggleItem extends LinearLayout {
    public MenuPanelToggleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @BindView(2131231072)
    ImageView mImageView;
    @BindView(2131231074)
    TextView mTitleTextView;
    @BindView(R.id.swToggle)
    SwitchCompat mSwitch;

    private void init(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(2131427489, this, true);
        ButterKnife.bind(this);

        if (attrs != null) {
            // Index 0 holds the icon name and index 1 the title resource, the same as in
            // MenuPanelItem.
            TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MenuPanel, 0, 0);

            int titleStrRes = array.getResourceId(1, 0);
            String iconName = array.getString(0);
            array.recycle();

            IconicsDrawable drawable = new IconicsDrawable(getContext());
            drawable.icon(iconName);
            drawable.colorListRes(2131034301);
            drawable.sizeRes(2131099880);

            mImageView.setImageDrawable(drawable);

            mTitleTextView.setText(titleStrRes);
        }
    }

    public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Replaces any earlier listener; the listener receives the switch itself as its
        // CompoundButton, so isPressed there reflects touches on the switch.
        mSwitch.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean isChecked) {
        // Fires the registered check listener only when the state actually changes; MenuPanel uses
        // isPressed to tell these calls apart from touches.
        mSwitch.setChecked(isChecked);
    }

    public void setTitle(String title) {
        // Replaces the title that was set from the attribute resource.
        mTitleTextView.setText(title);
    }
}
