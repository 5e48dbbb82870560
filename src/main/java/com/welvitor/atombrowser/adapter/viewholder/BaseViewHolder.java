/*
 * Provides a base for list-row holders that either creates a new holder and inflates its row, or
 * returns the holder already stored as the tag of a recycled view. createWithOptions instantiates
 * the subclass by reflection, so each subclass needs an accessible no-argument constructor.
 * inflate asks the subclass for its layout, binds annotated fields through ButterKnife and then
 * calls onInflated. Callers then pass data through setItem and call onBind to fill the views.
 */
package com.welvitor.atombrowser.adapter.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.welvitor.atombrowser.util.Logger;

public abstract class BaseViewHolder<T> {
    public static class ViewOptions {
    }

    private T item;
    private View itemView;

    protected BaseViewHolder() {
    }

    public static <VH extends BaseViewHolder> VH create(Class<VH> viewHolderClazz, ViewGroup parent,
        View view) {
        return createWithOptions(viewHolderClazz, parent, view, null);
    }

    public static <VH extends BaseViewHolder> VH createWithOptions(Class<VH> viewHolderClazz, ViewGroup parent,
        View view, ViewOptions options) {
        // A recycled view already carries its holder as tag
        if (view == null) {
            try {
                VH holder = viewHolderClazz.newInstance();
                // The holder is stored as the view's tag, so passing this view back later returns
                // the same holder instead of inflating again.
                holder.inflate(parent, options).setTag(holder);
                return holder;
            } catch (Exception e) {
                Logger.warn(e);
                // Any reflection or inflation failure is logged and rethrown as an
                // IllegalArgumentException carrying only the message.
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        // This is an unchecked cast, so the recycled view must have been created by this same
        // holder class for its tag to be the right type.
        return (VH)view.getTag();
    }

    public View inflate(ViewGroup parent, ViewOptions options) {
        // The view is inflated with attachToRoot false, so the parent supplies the layout params
        // and the caller adds the view itself. itemView is set and bound before onInflated, so
        // subclasses can already read getItemView and the bound fields there.
        itemView = LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(options), parent, false);
        ButterKnife.bind(this, itemView);
        onInflated();
        return itemView;
    }

    protected void onInflated() {
    }

    public View getItemView() {
        return itemView;
    }

    protected abstract int getLayoutRes(ViewOptions options);

    protected T getItem() {
        return item;
    }

    /**
     * Returns this so the call can be chained with the subclass setters before onBind.
     */
    public BaseViewHolder setItem(T item, int position, int max) {
        this.item = item;
        return this;
    }

    public abstract void onBind();
}
