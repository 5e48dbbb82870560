/*
 * Binds BookmarkActivity's toolbar, list, empty-state group and ad view from the given root view,
 * failing when a required id is missing, and sends list item clicks to the activity's onItemClick
 * with only the position. unbind reverses this once: it clears the activity's view fields and
 * detaches the click listener.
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

public class BookmarkActivity_ViewBinding implements Unbinder {
  private BookmarkActivity target;

  /**
   * Kept so unbind can detach the item click listener.
   */
  private View listView;

  public BookmarkActivity_ViewBinding(BookmarkActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.mToolbar, "field 'mToolbar'", Toolbar.class);
    View listView;
    target.mListView = Utils.castView(listView = Utils.findRequiredView(source, R.id.mListView, "field 'mListView' and method 'onItemClick'"), R.id.mListView, "field 'mListView'", ListView.class);
    this.listView = listView;
    ((AdapterView<?>) listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        target.onItemClick(position);
      }
    });
    target.mEmptyGroup = Utils.findRequiredViewAsType(source, R.id.mEmptyGroup, "field 'mEmptyGroup'", Group.class);
    target.mAdView = Utils.findRequiredViewAsType(source, R.id.mAdView, "field 'mAdView'", AdView.class);
  }

  @Override
  public void unbind() {
    BookmarkActivity target = this.target;
    // A null target marks bindings already cleared, so a second unbind throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mListView = null;
    target.mEmptyGroup = null;
    target.mAdView = null;

    ((AdapterView<?>) listView).setOnItemClickListener(null);
    listView = null;
  }
}
