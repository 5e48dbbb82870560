/*
 * Binds a TabsActivity's layout views into its fields and sends taps on the new-tab button to
 * onNewTabBtnClick. The constructor looks up each view by id in the source view, and the quoted
 * strings name the field or method in the error raised when a required view is missing. unbind
 * undoes every assignment and can run only once per binding.
 */
package com.welvitor.atombrowser.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;
import com.mikepenz.iconics.view.IconicsImageView;

public class TabsActivity_ViewBinding implements Unbinder {
    private TabsActivity target;

    /**
     * Kept only so that unbind can detach the click listener from the same view.
     */
    private View newTabButton;

    public TabsActivity_ViewBinding(TabsActivity target, View source) {
        this.target = target;

        target.mNewTabTextView = Utils.findRequiredViewAsType(source, R.id.new_tab_btn_tv, "field 'mNewTabTextView'", TextView.class);
        target.mIncognitoSwitch = Utils.findRequiredViewAsType(source, R.id.swc_incognito, "field 'mIncognitoSwitch'", SwitchCompat.class);
        target.mNewTabImageView = Utils.findRequiredViewAsType(source, R.id.new_tab_btn_iv, "field 'mNewTabImageView'", IconicsImageView.class);
        target.mTabSwitcherContainer = Utils.findRequiredViewAsType(source, R.id.tab_switcher_container, "field 'mTabSwitcherContainer'", ViewGroup.class);
        View view;
        view = Utils.findRequiredView(source, R.id.new_tab_btn, "method 'onNewTabBtnClick'");
        newTabButton = view;
        // The debouncing listener drops a second click that arrives before the first has been
        // handled, so a double tap does not open two tabs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onNewTabBtnClick();
            }
        });
    }

    @Override
    public void unbind() {
        TabsActivity target = this.target;
        // A second call finds target already null and throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so that any later call hits the check above.
        this.target = null;

        target.mNewTabTextView = null;
        target.mIncognitoSwitch = null;
        target.mNewTabImageView = null;
        target.mTabSwitcherContainer = null;

        // Removing the listener stops the anonymous listener from holding the activity through the
        // view.
        newTabButton.setOnClickListener(null);
        newTabButton = null;

    }
}
