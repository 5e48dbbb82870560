/*
 * Subclasses Glide's RequestOptions so that each chained option call returns AtomRequestOptions
 * and not the parent type. AtomRequestManager wraps any other options in this class, so request
 * defaults always end up in this type.
 */
package com.welvitor.atombrowser.util;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Final, so no further subclass can break the casts below.
 */
public final class AtomRequestOptions extends RequestOptions implements Cloneable {
	@Override
	public AtomRequestOptions sizeMultiplier(float value) {
		return (AtomRequestOptions) super.sizeMultiplier(value);
	}

	@Override
	public AtomRequestOptions skipMemoryCache(boolean skip) {
		return (AtomRequestOptions) super.skipMemoryCache(skip);
	}

	@Override
	public AtomRequestOptions transform(Transformation<Bitmap> transformation) {
		return (AtomRequestOptions) super.transform(transformation);
	}

	@Override
	public AtomRequestOptions useAnimationPool(boolean value) {
		return (AtomRequestOptions) super.useAnimationPool(value);
	}

	@Override
	public AtomRequestOptions apply(BaseRequestOptions<?> other) {
		// Copies the other options into this one; the result keeps this class because the parent
		// returns this object or its clone.
		return (AtomRequestOptions) super.apply(other);
	}

	@Override
	public AtomRequestOptions autoClone() {
		// With auto-clone on, later option calls work on copies, and those copies are still
		// AtomRequestOptions because cloning keeps the runtime class.
		return (AtomRequestOptions) super.autoClone();
	}

	@Override
	public AtomRequestOptions clone() {
		return (AtomRequestOptions) super.clone();
	}

	@Override
	public AtomRequestOptions decode(Class<?> clazz) {
		return (AtomRequestOptions) super.decode(clazz);
	}

	@Override
	public AtomRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
		return (AtomRequestOptions) super.diskCacheStrategy(strategy);
	}

	@Override
	public AtomRequestOptions downsample(DownsampleStrategy strategy) {
		return (AtomRequestOptions) super.downsample(strategy);
	}

	@Override
	public AtomRequestOptions lock() {
		// Returns this without a cast, since locking changes this object in place.
		super.lock();
		return this;
	}

	@Override
	public AtomRequestOptions optionalCenterCrop() {
		return (AtomRequestOptions) super.optionalCenterCrop();
	}

	@Override
	public AtomRequestOptions optionalCenterInside() {
		return (AtomRequestOptions) super.optionalCenterInside();
	}

	@Override
	public AtomRequestOptions optionalFitCenter() {
		return (AtomRequestOptions) super.optionalFitCenter();
	}

	@Override
	public AtomRequestOptions override(int width, int height) {
		return (AtomRequestOptions) super.override(width, height);
	}

	@Override
	public AtomRequestOptions priority(Priority priority) {
		return (AtomRequestOptions) super.priority(priority);
	}

	@Override
	public <Y> AtomRequestOptions set(Option<Y> option, Y value) {
		return (AtomRequestOptions) super.set(option, value);
	}

	@Override
	public AtomRequestOptions signature(Key key) {
		return (AtomRequestOptions) super.signature(key);
	}
}
