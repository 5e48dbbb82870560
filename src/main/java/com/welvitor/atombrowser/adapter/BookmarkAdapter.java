/*
 * Fills a list view with bookmark folders followed by bookmarks taken from Realm results, leaving
 * out bookmarks marked for removal. Each row is drawn by a BookmarkViewHolder that gets the item,
 * its position, the row count, the fragment manager and the folder id. The locked flag is shared
 * by two paths: it turns off row clicks and it is passed to each row as its deletable state. Both
 * setData and setLocked refresh the list.
 */
package com.welvitor.atombrowser.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentManager;

import com.welvitor.atombrowser.model.Bookmark;
import com.welvitor.atombrowser.model.BookmarkFolder;
import com.welvitor.atombrowser.adapter.viewholder.BaseViewHolder;
import com.welvitor.atombrowser.adapter.viewholder.BookmarkViewHolder;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends BaseAdapter {

  private FragmentManager fragmentManager;
  private List<RealmObject> items;
  /**
   * When true, isEnabled returns false for every row, and each row is told it is deletable.
   */
  private boolean locked;
  private String folderId;

  public BookmarkAdapter(FragmentManager fragmentManager, String folderId) {
    super();
    this.fragmentManager = fragmentManager;
    this.folderId = folderId;
  }

  @Override
  public RealmObject getItem(int i) {
    // Before the first setData there are no items, and getCount reports 0.
    if (items == null) return null;
    return items.get(i);
  }

  public void setData(RealmResults<Bookmark> bookmarks, RealmResults<BookmarkFolder> folders,
                      RealmList<Bookmark> bookmarksToRemove) {
    // A new list on each call drops the old contents, with folders placed ahead of bookmarks.
    items = new ArrayList<>();
    if (folders != null) items.addAll(folders);
    if (bookmarks != null) items.addAll(bookmarks);
    // removeAll matches by equals and drops every occurrence of each bookmark in
    // bookmarksToRemove.
    if (bookmarksToRemove != null) items.removeAll(bookmarksToRemove);
    notifyDataSetChanged();
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return items == null ? 0 : items.size();
  }

  @Override
  public long getItemId(int i) {
    // The id is just the position, so ids change whenever setData reorders or removes items.
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    BookmarkViewHolder vh = BaseViewHolder.create(BookmarkViewHolder.class, viewGroup, view);
    RealmObject item = getItem(i);
    vh.setDeletable(locked);
    vh.setFragmentManager(fragmentManager);
    // The folder id is handed to each row as its parent id.
    vh.setParentId(folderId);
    // The row also gets the total count, for example to style the last row of 5 when i is 4.
    vh.setItem(item, i, getCount());
    vh.onBind();
    return vh.getItemView();
  }

  @Override
  public boolean isEnabled(int i) {
    return !locked;
  }
}
