/*
 * Replaces Glide's RequestManager so that every builder it produces is an AtomRequestBuilder and
 * every options object it stores is an AtomRequestOptions. The as override is the single place
 * builders are made; asDrawable, asFile, asBitmap and the load helpers reach it through the parent
 * and then cast.
 */
package com.welvitor.atombrowser.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AtomRequestManager extends RequestManager {
	public AtomRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	public AtomRequestBuilder<Drawable> asDrawable() {
		// The parent creates this builder through as, so the cast holds.
		return (AtomRequestBuilder<Drawable>) super.asDrawable();
	}

	@Override
	public AtomRequestBuilder<File> asFile() {
		return (AtomRequestBuilder<File>) super.asFile();
	}

	public AtomRequestBuilder<Drawable> loadObject(Object model) {
		// The parent loads through asDrawable and therefore through as, so the result is always an
		// AtomRequestBuilder.
		return (AtomRequestBuilder<Drawable>) super.load(model);
	}

	public AtomRequestBuilder<Drawable> loadUrl(String string) {
		return (AtomRequestBuilder<Drawable>) super.load(string);
	}

	// other option types are wrapped so requests always use AtomRequestOptions
	@Override
	protected void setRequestOptions(RequestOptions options) {
		if (options instanceof AtomRequestOptions) {
			super.setRequestOptions(options);
		} else {
			// A plain RequestOptions is copied into a new AtomRequestOptions through apply, so
			// options set on a plain instance are kept while the stored type changes.
			super.setRequestOptions(new AtomRequestOptions().apply(options));
		}
	}

	/**
	 * Every as-based request builder is created here, which makes the casts in asDrawable,
	 * asBitmap and asFile valid.
	 */
	@Override
	public <ResourceType> AtomRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
		return new AtomRequestBuilder<>(glide, this, resourceClass, context);
	}

	@Override
	public AtomRequestBuilder<Bitmap> asBitmap() {
		return (AtomRequestBuilder<Bitmap>) super.asBitmap();
	}
}
