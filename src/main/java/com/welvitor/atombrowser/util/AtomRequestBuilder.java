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
 * Overrides narrow return types so chained builder calls stay AtomRequestBuilder.
 */
public class AtomRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

	/**
	 * Package-private; instances come from AtomRequestManager.as.
	 */
	AtomRequestBuilder(
			Glide glide,
			RequestManager requestManager,
			Class<TranscodeType> transcodeClass,
			Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	/**
	 * Mutates and returns this builder; it does not copy it.
	 */
	@Override
	public AtomRequestBuilder<TranscodeType> j0(RequestListener<TranscodeType> requestListener) {
		super.j0(requestListener);
		return this;
	}

	@Override
	public AtomRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
		return (AtomRequestBuilder<TranscodeType>) super.apply(requestOptions);
	}

	/**
	 * Delegates to the parent's d(), returning an independent builder copy.
	 */
	public AtomRequestBuilder<TranscodeType> copyBuilder() {
		return (AtomRequestBuilder<TranscodeType>) super.d();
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

	/**
	 * Both load overloads return this so the narrowed type is kept without a cast.
	 */
	@Override
	public AtomRequestBuilder<TranscodeType> load(Object model) {
		super.load(model);
		return this;
	}

	@Override
	public AtomRequestBuilder<TranscodeType> load(String url) {
		super.load(url);
		return this;
	}

	@Override
	public AtomRequestBuilder<TranscodeType> Q() {
		return (AtomRequestBuilder<TranscodeType>) super.Q();
	}

	@Override
	public AtomRequestBuilder<TranscodeType> R() {
		return (AtomRequestBuilder<TranscodeType>) super.R();
	}

	@Override
	public AtomRequestBuilder<TranscodeType> S() {
		return (AtomRequestBuilder<TranscodeType>) super.S();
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
	public AtomRequestBuilder<TranscodeType> d0(boolean skip) {
		return (AtomRequestBuilder<TranscodeType>) super.d0(skip);
	}

	@Override
	public AtomRequestBuilder<TranscodeType> e0(Transformation<Bitmap> transformation) {
		return (AtomRequestBuilder<TranscodeType>) super.e0(transformation);
	}

	@Override
	public AtomRequestBuilder<TranscodeType> i0(boolean toTransform) {
		return (AtomRequestBuilder<TranscodeType>) super.i0(toTransform);
	}
}
