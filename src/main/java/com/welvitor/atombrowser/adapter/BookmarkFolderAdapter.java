package com.welvitor.atombrowser.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvitor.atombrowser.model.BookmarkFolder;
import com.welvitor.atombrowser.adapter.viewholder.BaseViewHolder;
import com.welvitor.atombrowser.adapter.viewholder.BookmarkFolderViewHolder;

import java.util.List;

/**
 * Lists bookmark folders with a depth for each; folderDepths must be at least as long as folders,
 * index for index.
 */
public class BookmarkFolderAdapter extends BaseAdapter {

  private List<BookmarkFolder> folders;
  private List<Integer> folderDepths;
  private String currentPath;

  @Override
  public BookmarkFolder getItem(int i) {
    if (folders == null) return null;
    return folders.get(i);
  }

  public String getCurrentPath() {
    return currentPath;
  }

  public void setData(List<BookmarkFolder> folders, List<Integer> folderDepths) {
    this.folders = folders;
    this.folderDepths = folderDepths;
    notifyDataSetChanged();
  }

  public void setCurrentPath(String currentPath) {
    this.currentPath = currentPath;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return folders == null ? 0 : folders.size();
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    BookmarkFolderViewHolder vh = BaseViewHolder.create(BookmarkFolderViewHolder.class, viewGroup, view);
    BookmarkFolder item = getItem(i);
    vh.setSelectedFolderId(currentPath);
    // Assumes that setData set folderDepths together with folders; a shorter list throws here.
    vh.setDepth(folderDepths.get(i));
    vh.setItem(item, i, getCount());
    vh.onBind();
    return vh.getItemView();
  }

}
