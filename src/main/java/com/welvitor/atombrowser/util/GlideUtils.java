/*
 * Returns Glide request managers cast to AtomRequestManager for a view or a fragment.
 */
package com.welvitor.atombrowser.util;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public final class GlideUtils {
	public static AtomRequestManager withView(View view) {
		// The cast succeeds only if Glide is set up to create AtomRequestManager instances;
		// otherwise it throws ClassCastException.
		return (AtomRequestManager) Glide.with(view);
	}

	public static AtomRequestManager withFragment(Fragment fragment) {
		return (AtomRequestManager) Glide.with(fragment);
	}
}
