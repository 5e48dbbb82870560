/*
 * Supplies the factory that GeneratedAppGlideModuleImpl.getRequestManagerFactory returns, so
 * Glide's request manager retriever receives an AtomRequestManager built from the same glide,
 * lifecycle, tree node and context it passes in.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.welvitor.atombrowser.util.AtomRequestManager;

/**
 * Builds the app's AtomRequestManager wherever Glide creates a request manager.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @Override
    public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        return new AtomRequestManager(glide, lifecycle, treeNode, context);
    }
}
