/*
 * Shows Realm history records in a list and gives each row the record just above it as its
 * previous item. The locked flag turns off row clicks and is passed to each row as its deletable
 * state. Both setters refresh the list.
 */
package com.welvitor.atombrowser.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvitor.atombrowser.model.HistoryItem;
import com.welvitor.atombrowser.adapter.viewholder.BaseViewHolder;
import com.welvitor.atombrowser.adapter.viewholder.HistoryViewHolder;

import io.realm.RealmResults;

public class HistoryAdapter extends BaseAdapter {

  private RealmResults<HistoryItem> records;
  private boolean locked;

  @Override
  public HistoryItem getItem(int i) {
    // A negative index gives null so that getView can ask for the record before row 0: for i = 0,
    // getItem(-1) is null and the first row has no previous item.
    if (i < 0) {
      return null;
    } else {
      return records == null ? null : records.get(i);
    }
  }

  public void setRecords(RealmResults<HistoryItem> records) {
    this.records = records;
    notifyDataSetChanged();
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return records == null ? 0 : records.size();
  }

  @Override
  public long getItemId(int i) {
    // Position-based ids change whenever the underlying results change.
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    HistoryViewHolder vh = BaseViewHolder.create(HistoryViewHolder.class, viewGroup, view);
    HistoryItem item = getItem(i);
    vh.setDeletable(locked);
    // The row before this one, or null for the first row.
    vh.setPreviousItem(getItem(i - 1));
    vh.setItem(item, i, getCount());
    vh.onBind();
    return vh.getItemView();
  }

  @Override
  public boolean isEnabled(int i) {
    return !locked;
  }

}
