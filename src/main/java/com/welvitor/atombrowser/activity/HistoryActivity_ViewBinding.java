/*
 * Connects HistoryActivity's view fields to views in its layout, sends list item clicks to its
 * onItemClick, and undoes both in unbind. The constructor looks up each required view by id and
 * casts it to the field's type. It keeps the list view so that unbind can remove the click
 * listener later. unbind may run only once: a second call throws IllegalStateException because
 * target is already null.
 */
package com.welvitor.atombrowser.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;
import com.google.android.gms.ads.AdView;

public class HistoryActivity_ViewBinding implements Unbinder {
  private HistoryActivity target;

  private View listViewRoot;

  public HistoryActivity_ViewBinding(HistoryActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    // A single lookup serves both the field and the click handler, and the message names both for
    // the error raised when the view is missing.
    View listView = Utils.findRequiredView(source, R.id.history_list, "field 'mListView' and method 'onItemClick'");
    target.mListView = Utils.castView(listView, R.id.history_list, "field 'mListView'", ListView.class);
    listViewRoot = listView;
    ((AdapterView<?>) listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the position is passed on; the parent, view and row id are dropped.
        target.onItemClick(position);
      }
    });
    target.mEmptyGroup = Utils.findRequiredViewAsType(source, R.id.group_empty, "field 'mEmptyGroup'", Group.class);
    target.mAdView = Utils.findRequiredViewAsType(source, R.id.ad_view, "field 'mAdView'", AdView.class);
  }

  @Override
  public void unbind() {
    HistoryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mListView = null;
    target.mEmptyGroup = null;
    target.mAdView = null;

    ((AdapterView<?>) listViewRoot).setOnItemClickListener(null);
    listViewRoot = null;
  }
}
