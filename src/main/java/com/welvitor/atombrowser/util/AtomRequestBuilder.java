/*
 * Gives Glide's request builder a subclass whose chained calls keep returning AtomRequestBuilder,
 * so calls built through AtomRequestManager stay in this type from start to finish. Each override
 * only calls the parent and either casts the result or returns this.
 */
package com.welvitor.atombrowser.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * The casts in these overrides hold because Glide's option methods return either this builder or a
 * clone of it, and cloning keeps the runtime class.
 */
public class AtomRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

	/**
	 * Package-private, so builders come from AtomRequestManager.as rather than from other
	 * packages.
	 */
	AtomRequestBuilder(
			Glide glide,
			RequestManager requestManager,
			Class<TranscodeType> transcodeClass,
			Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Override
	public AtomRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
		// Returns this directly instead of casting, because the listener is added to this builder
		// itself.
		super.addListener(requestListener);
		return this;
	}

	@Override
	public AtomRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
		// Merges the given options into this builder; the cast keeps the chain typed as
		// AtomRequestBuilder for the calls that follow.
		return (AtomRequestBuilder<TranscodeType>) super.apply(requestOptions);
	}

	/**
	 * Delegates to the parent's clone(), returning an independent builder copy.
	 */
	public AtomRequestBuilder<TranscodeType> copyBuilder() {
		// Does the same as clone and can be used where a plainly named copy method reads better.
		return (AtomRequestBuilder<TranscodeType>) super.clone();
	}

	@Override
	public AtomRequestBuilder<TranscodeType> clone() {
		return (AtomRequestBuilder<TranscodeType>) super.clone();
	}

	@Override
	public AtomRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
		return (AtomRequestBuilder<TranscodeType>) super.decode(resourceClass);
	}

	@Override
	public AtomRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
		return (AtomRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
	}

	@Override
	public AtomRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
		return (AtomRequestBuilder<TranscodeType>) super.downsample(strategy);
	}

	@Override
	public AtomRequestBuilder<TranscodeType> load(Object model) {
		// Returns this rather than the parent's return value, so the model is set on this same
		// builder.
		super.load(model);
		return this;
	}

	@Override
	public AtomRequestBuilder<TranscodeType> load(String url) {
		// Works the same way as load(Object), for a URL string.
		super.load(url);
		return this;
	}

	@Override
	public AtomRequestBuilder<TranscodeType> optionalCenterCrop() {
		return (AtomRequestBuilder<TranscodeType>) super.optionalCenterCrop();
	}

	@Override
	public AtomRequestBuilder<TranscodeType> optionalCenterInside() {
		return (AtomRequestBuilder<TranscodeType>) super.optionalCenterInside();
	}

	@Override
	public AtomRequestBuilder<TranscodeType> optionalFitCenter() {
		return (AtomRequestBuilder<TranscodeType>) super.optionalFitCenter();
	}

	@Override
	public AtomRequestBuilder<TranscodeType> override(int width, int height) {
		return (AtomRequestBuilder<TranscodeType>) super.override(width, height);
	}

	@Override
	public AtomRequestBuilder<TranscodeType> priority(Priority priority) {
		return (AtomRequestBuilder<TranscodeType>) super.priority(priority);
	}

	@Override
	public <Y> AtomRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
		return (AtomRequestBuilder<TranscodeType>) super.set(option, value);
	}

	@Override
	public AtomRequestBuilder<TranscodeType> signature(Key key) {
		return (AtomRequestBuilder<TranscodeType>) super.signature(key);
	}

	@Override
	public AtomRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
		return (AtomRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
	}

	@Override
	public AtomRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
		return (AtomRequestBuilder<TranscodeType>) super.skipMemoryCache(skip);
	}

	@Override
	public AtomRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
		// Only a Bitmap transformation is accepted here, matching the parent's signature.
		return (AtomRequestBuilder<TranscodeType>) super.transform(transformation);
	}

	@Override
	public AtomRequestBuilder<TranscodeType> useAnimationPool(boolean toTransform) {
		return (AtomRequestBuilder<TranscodeType>) super.useAnimationPool(toTransform);
	}
}
