/*
 * A banner view that inflates its own layout, binds an icon, a text and two buttons through
 * ButterKnife, and animates itself in and out whenever its visibility changes. The constructor
 * sets full-width, wrap-content layout params, a background and an elevation before inflating, so
 * the bound fields are ready once construction finishes. Callers fill it through the chainable
 * setters, each of which returns the same view, and then show or hide it with setVisibility.
 */
package com.welvitor.atombrowser.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welvitor.atombrowser.R;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import com.mikepenz.iconics.typeface.IIcon;

public class MdBannerView extends ConstraintLayout {
    public MdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @BindView(R.id.ivIcon)
    IconicsImageView mIconImageView;
    @BindView(R.id.tvContent)
    TextView mContentTextView;
    @BindView(R.id.btnPositive)
    Button mPositiveButton;
    @BindView(R.id.btnNegative)
    Button mNegativeButton;

    private void init() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(2131165319);
        ViewCompat.setElevation(this, getResources().getDimensionPixelSize(2131099875));

        // Inflates with this view as the root so the layout's children join this ConstraintLayout;
        // ButterKnife.bind must run after this, because it looks the views up by id and fails when
        // a required one is absent.
        LayoutInflater.from(getContext()).inflate(2131427484, this);
        ButterKnife.bind(this);
    }

    /**
     * 显示时从上方滑入并淡入, 其他情况滑出淡出后设为 GONE.
     */
    @Override
    public void setVisibility(int visibility) {
        // Show path: the view is made visible first so it can animate, then starts fully
        // transparent and one full height above its place. Before the first layout getHeight is 0,
        // so a first show only fades in.
        if (visibility == View.VISIBLE) {
            super.setVisibility(View.VISIBLE);
            setAlpha(0);
            setTranslationY(-getHeight());
            animate()
                    .translationY(0)
                    .alpha(1)
                    .setListener(null);
        } else {
            // Hide path: the view stays VISIBLE while it slides up and fades out, and becomes GONE
            // only when the animation ends.
            animate()
                    .translationY(-getHeight())
                    .alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Calls the parent's setVisibility directly; going through this
                            // class's override would start the hide animation again.
                            MdBannerView.super.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Puts a new glyph in the current icon and sets it again so the view picks up the change; an
     * icon must already be set.
     */
    public MdBannerView setIcon(IIcon icon) {
        IconicsDrawable iconDrawable = mIconImageView.getIcon();
        iconDrawable.icon(icon);
        mIconImageView.setIcon(iconDrawable);
        return this;
    }

    public MdBannerView setContentText(SpannableString contentText) {
        // Spans in the SpannableString keep their styling in the TextView.
        mContentTextView.setText(contentText);
        return this;
    }

    public MdBannerView setPositiveButton(int textResId, View.OnClickListener listener) {
        // textResId is a string resource id; the listener replaces any earlier one on the button.
        mPositiveButton.setText(textResId);
        mPositiveButton.setOnClickListener(listener);
        return this;
    }

    public MdBannerView setNegativeButton(int textResId, View.OnClickListener listener) {
        mNegativeButton.setText(textResId);
        mNegativeButton.setOnClickListener(listener);
        return this;
    }
}
