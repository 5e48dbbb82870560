/*
 * Shows page media in a RecyclerView and hides images smaller than a minimum size. setItems fills
 * both the full list and the displayed list. Each bind checks the image size in the background
 * and, on the main thread, either removes the item from the displayed list or loads the image with
 * the page's cookies. setMinimumSize restores the full list and sets new limits, and the limits
 * take effect as rows are bound again. A click opens ImageViewerActivity with a copy of the
 * displayed list and the clicked position.
 */
package com.welvitor.atombrowser.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.activity.ImageViewerActivity;
import com.welvitor.atombrowser.util.GlideUtils;
import com.welvitor.atombrowser.util.Logger;
import com.welvitor.atombrowser.util.StringUtils;
import com.welvitor.atombrowser.util.image.ImageFiles;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class MediaModeAdapter extends RecyclerView.Adapter<MediaModeAdapter.MediaModeViewHolder> {

  /**
   * allItems holds what setItems was given, while displayedItems starts as a copy and shrinks as
   * bound rows turn out to be too small.
   */
  private List<MediaItem> allItems;
  private List<MediaItem> displayedItems;
  /**
   * Both limits stay 0 until setMinimumSize sets them.
   */
  private int minWidth;
  private int minHeight;


  public MediaModeAdapter() {
    allItems = new ArrayList<>();
    displayedItems = new ArrayList<>();
  }

  /**
   * Blocks on Future.get, so it is only called from the io scheduler. Integer.MIN_VALUE is Glide's
   * original-size marker, so the file is fetched at full size, and any failure is logged and
   * yields null.
   */
  private File loadCachedFile(Context context, String path) {
    Future<File> fuFile = com.bumptech.glide.Glide.with(context)
        .asFile()
        .load(path)
        .submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
    try {
      return fuFile.get();
    } catch (Exception e) {
      Logger.warn(e);
    }
    return null;
  }

  private boolean isImageTooSmall(Context context, String path) {
    File f = loadCachedFile(context, path);
    // An image that cannot be fetched is kept as if it were large enough.
    if (f == null) {
      return false;
    }
    int[] size = ImageFiles.getImageSize(f);
    // Failing either limit is enough: with limits of 100 by 100, an image of 120 by 80 is too
    // small because 80 < 100.
    return size[0] < minWidth || size[1] < minHeight;
  }

  public List<MediaItem> getDisplayedItems() {
    // A copy, so callers cannot change the adapter's list.
    return new ArrayList<>(displayedItems);
  }

  @Override
  public void onBindViewHolder(@NonNull MediaModeViewHolder holder, int position) {
    holder.setItem(displayedItems.get(position));
    holder.bind();
  }

  @NonNull
  @Override
  public MediaModeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View v = inflater.inflate(R.layout.listitem_media, parent, false);
    return new MediaModeViewHolder(v);
  }

  public void setMinimumSize(int minWidth, int minHeight) {
    // Restores items removed under earlier limits, and each is checked against the new limits when
    // its row is bound again.
    displayedItems.clear();
    displayedItems.addAll(allItems);
    this.minWidth = minWidth;
    this.minHeight = minHeight;
    notifyDataSetChanged();
  }

  public void setItems(List<MediaItem> items) {
    allItems.clear();
    allItems.addAll(items);
    displayedItems.clear();
    displayedItems.addAll(items);
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return displayedItems.size();
  }

  class MediaModeViewHolder extends RecyclerView.ViewHolder {

    /**
     * Disposed on each rebind, so a size check still running for the old item cannot act on the
     * holder's new item.
     */
    private io.reactivex.disposables.Disposable disposable;
    MediaItem item;

    @BindView(R.id.mm_image_view)
    ImageView mmImageView;

    MediaModeViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }

    private void loadImage() {
      if (disposable != null) {
        disposable.dispose();
      }
      String url = item.getPath();
      // Sends the WebView's cookies for the image URL, or an empty value if there are none, so
      // images that need the page session can load.
      String cookie = StringUtils.nullToEmpty(CookieManager.getInstance().getCookie(url));
      LazyHeaders.Builder mediaHeader = new LazyHeaders.Builder();
      mediaHeader.addHeader("cookie", cookie);
      GlideUrl urlModel = new GlideUrl(url, mediaHeader.build());

      // The size check reads a file, so it runs on the io thread, and the result is handled on the
      // main thread because it changes the list and the views.
      disposable = io.reactivex.Observable.fromCallable(() -> isImageTooSmall(mmImageView.getContext(), url))
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
          .subscribe(tooSmall -> {
            // Skips the result if the image view is no longer bound.
            if (mmImageView == null) {
              return;
            }
            if (tooSmall) { // image is too small, remove from list
              // MediaItem keeps Object's equals, so this removes this exact item object.
              displayedItems.remove(item);
              MediaModeAdapter.this.notifyDataSetChanged();
            } else {
              GlideUtils.withView(itemView).loadObject(urlModel)
                  .centerCrop()
                  .into(mmImageView);
            }
          }, Logger::warnThrowable);
    }

    void bind() {
      loadImage();
    }

    void setItem(MediaItem item) {
      this.item = item;
    }

    @OnClick(R.id.image_view_container)
    void onItemClick(View v) {
      Intent intent = new Intent(v.getContext(), ImageViewerActivity.class);
      // Sends a copy of the displayed list, so the viewer shows the same filtered items, and
      // MediaItem being Serializable lets the list go into the extra.
      intent.putExtra("EXTRA_MEDIA_MODE_ITEMS", new ArrayList<>(displayedItems));
      // The adapter position indexes the same displayed list passed above.
      intent.putExtra("EXTRA_INIT_POSITION", getAdapterPosition());
      v.getContext().startActivity(intent);
    }

  }

  /**
   * Must stay Serializable because lists of items travel as Intent extras to the image viewer.
   */
  public static class MediaItem implements Serializable{

    private String path;

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }

  }

}
