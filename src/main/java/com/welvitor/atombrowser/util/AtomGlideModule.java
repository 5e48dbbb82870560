/*
 * Extends Glide's AppGlideModule base and adds no options or registrations of its own.
 */
package com.welvitor.atombrowser.util;

import com.bumptech.glide.module.AppGlideModule;

public class AtomGlideModule extends AppGlideModule {
}
