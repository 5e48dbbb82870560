/*
 * Binds BookmarkFolderActivity's toolbar, folder list, name field, name label and new-folder row
 * from the given root view, failing when a required id is missing. List item clicks reach the
 * activity's onItemClick with the position, and new-folder row clicks reach
 * onCreateNewFolderClick. unbind clears the activity's view fields and both listeners, and may run
 * only once.
 */
package com.welvitor.atombrowser.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;

public class BookmarkFolderActivity_ViewBinding implements Unbinder {
  private BookmarkFolderActivity target;

  /**
   * Held so unbind can remove the item click listener.
   */
  private View listView;

  /**
   * Held so unbind can remove the click listener on the new-folder row.
   */
  private View newFolderView;

  public BookmarkFolderActivity_ViewBinding(BookmarkFolderActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.mFolderToolbar, "field 'mToolbar'", Toolbar.class);
    View listView;
    target.mListView = Utils.castView(listView = Utils.findRequiredView(source, R.id.mFolderListView, "field 'mListView' and method 'onItemClick'"), R.id.mFolderListView, "field 'mListView'", ListView.class);
    this.listView = listView;
    ((AdapterView<?>) listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        target.onItemClick(position);
      }
    });
    target.mNameEditText = Utils.findRequiredViewAsType(source, R.id.mNameEditText, "field 'mNameEditText'", EditText.class);
    target.mNameTextView = Utils.findRequiredViewAsType(source, R.id.mNameTextView, "field 'mNameTextView'", TextView.class);
    View newFolderView;
    // The same view is stored in the activity field and kept here as the click source.
    target.mNewFolderTextView = Utils.castView(newFolderView = Utils.findRequiredView(source, R.id.mNewFolderTextView, "field 'mNewFolderTextView' and method 'onCreateNewFolderClick'"), R.id.mNewFolderTextView, "field 'mNewFolderTextView'", TextView.class);
    this.newFolderView = newFolderView;
    // The doClick callback of this DebouncingOnClickListener forwards the click to the target.
    newFolderView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onCreateNewFolderClick();
      }
    });
  }

  @Override
  public void unbind() {
    BookmarkFolderActivity target = this.target;
    // A null target marks bindings already cleared, so a second unbind throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mListView = null;
    target.mNameEditText = null;
    target.mNameTextView = null;
    target.mNewFolderTextView = null;

    ((AdapterView<?>) listView).setOnItemClickListener(null);
    listView = null;
    newFolderView.setOnClickListener(null);
    newFolderView = null;
  }
}
