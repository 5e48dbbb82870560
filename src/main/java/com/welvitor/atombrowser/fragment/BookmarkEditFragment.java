/*
 * Shows a dialog that cannot be cancelled, for editing one stored bookmark's title and URL and the
 * folder that holds it. newInstance packs the bookmark and parent folder ids into the arguments.
 * onCreate opens a Realm and loads the bookmark, its current folder and the target folder, and
 * onCreateDialog fills the fields from them. Tapping the folder row launches a folder picker whose
 * result replaces the target folder. OK writes the edits in one transaction and moves the bookmark
 * between folder lists when the target differs.
 */
package com.welvitor.atombrowser.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.activity.BookmarkFolderActivity;
import com.welvitor.atombrowser.model.Bookmark;
import com.welvitor.atombrowser.model.BookmarkFolder;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

public class BookmarkEditFragment extends AppCompatDialogFragment implements View.OnClickListener {
  /**
   * Owned by this fragment from onCreate to onDestroy; the bookmark and both folders below are
   * managed objects from it.
   */
  private Realm realm;

  private EditText nameField;
  private EditText urlField;
  private TextView folderView;

  private Bookmark bookmark;
  /**
   * originalFolder is where the bookmark sits now; targetFolder is where saving puts it, and it
   * equals originalFolder until a different folder is picked.
   */
  private BookmarkFolder originalFolder;
  private BookmarkFolder targetFolder;

  /**
   * The root folder is recognised by its fixed id and shown with a localized title instead of its
   * stored name.
   */
  private String getFolderTitle() {
    if (targetFolder.getId().equals("ATOM_BOOKMARK_ROOT_FOLDER")) {
      return getString(R.string.bookmark_root_folder_title);
    }
    return targetFolder.getName();
  }

  /**
   * One watcher goes on each field, but each one checks both fields, so editing either can enable
   * or disable OK.
   */
  private TextWatcher createTextWatcher(final EditText editText) {
    return new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start,
                                    int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
        if (getDialog() != null && editText != null) {
          // OK is enabled only while neither the title nor the URL is blank.
          boolean enabled = !(TextUtils.isEmpty(nameField.getText().toString().trim()))
              && !(TextUtils.isEmpty(urlField.getText().toString().trim()));
          ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
  }

  /**
   * Arguments are set only here, and onCreate reads both ids back, so the fragment must be built
   * through this method. No target id is stored yet, so the target starts as the parent.
   */
  public static BookmarkEditFragment newInstance(String bookmarkId, String parentFolderId) {
    BookmarkEditFragment fragment = new BookmarkEditFragment();
    Bundle args = new Bundle();
    args.putString("EXTRA_BOOKMARK_ID", bookmarkId);
    args.putString("EXTRA_PARENT_FOLDER_ID", parentFolderId);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Preselects the current target; the pick comes back to onActivityResult under request code
   * 1201.
   */
  private void openFolderPicker() {
    Intent intent = new Intent(getContext(), BookmarkFolderActivity.class);
    intent.putExtra("EXTRA_MODE", 1);
    intent.putExtra("EXTRA_PRE_SELECTED_FOLDER_ID", targetFolder.getId());
    startActivityForResult(intent, 1201);
  }

  /**
   * Reloads the picked folder by id from this fragment's realm and refreshes the folder row.
   */
  private void onFolderSelected(String folderId) {
    RealmQuery<BookmarkFolder> query = realm.where(BookmarkFolder.class);
    query.equalTo("id", folderId);
    targetFolder = query.findFirst();
    folderView.setText(getFolderTitle());
    if (getArguments() != null) {
      // Writing the choice into the arguments makes a recreated dialog reopen with the chosen
      // folder; originalFolder is still loaded from the parent folder id.
      getArguments().putString("EXTRA_TARGET_FOLDER_ID", folderId);
    }
  }

  /**
   * Runs on OK. Title and URL are stored trimmed. If folder A was original and B was picked, the
   * bookmark is found by id in A's list and removed, then appended to the end of B's list; with
   * the same folder only the text changes.
   */
  private void saveBookmark() {
    realm.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        bookmark.setTitle(nameField.getText().toString().trim());
        bookmark.setUrl(urlField.getText().toString().trim());
        if (!originalFolder.getId().equals(targetFolder.getId())) {
          RealmList<Bookmark> bookmarks = originalFolder.getBookmarks();
          for (Bookmark existing : bookmarks) {
            if (existing.getId().equals(bookmark.getId())) {
              bookmarks.remove(existing);
              // Stopping right after the removal keeps the for-each loop from advancing over the
              // list it just changed.
              break;
            }
          }
          targetFolder.getBookmarks().add(bookmark);
        }
      }
    });
    // executeTransaction commits before returning and rethrows on failure, so this toast follows
    // only a successful write.
    Toast.makeText(getContext(), R.string.message_saved, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with getDefaultInstance in onCreate; objects loaded from this realm are unusable afterwards.
    realm.close();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Back presses and outside touches do not dismiss the dialog; only OK or Cancel close it.
    setCancelable(false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Everything is loaded here, before onCreateDialog reads it. The target id falls back to the
    // parent id, so without a stored pick both folder fields hold the same folder.
    realm = Realm.getDefaultInstance();
    RealmQuery<Bookmark> query1 = realm.where(Bookmark.class);
    query1.equalTo("id", getArguments().getString("EXTRA_BOOKMARK_ID"));
    bookmark = query1.findFirst();
    RealmQuery<BookmarkFolder> query2 = realm.where(BookmarkFolder.class);
    query2.equalTo("id", getArguments().getString("EXTRA_PARENT_FOLDER_ID"));
    originalFolder = query2.findFirst();
    RealmQuery<BookmarkFolder> query3 = realm.where(BookmarkFolder.class);
    query3.equalTo("id", getArguments().getString("EXTRA_TARGET_FOLDER_ID",
        getArguments().getString("EXTRA_PARENT_FOLDER_ID")));
    targetFolder = query3.findFirst();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Without a context no custom view can be inflated, so the default dialog is returned instead.
    if (getContext() == null) {
      return super.onCreateDialog(savedInstanceState);
    }

    LayoutInflater inflater = LayoutInflater.from(getContext());
    ViewGroup container = (ViewGroup) getView();
    View dialogView = inflater
        .inflate(R.layout.fragment_bookmark_edit_dialog, container, false);
    nameField = dialogView.findViewById(R.id.edittext_bookmark_name);
    urlField = dialogView.findViewById(R.id.edittext_bookmark_url);
    folderView = dialogView.findViewById(R.id.textview_bookmark_folder);
    folderView.setOnClickListener(this);

    nameField.addTextChangedListener(createTextWatcher(nameField));
    urlField.addTextChangedListener(createTextWatcher(urlField));

    // The watchers are already attached and fire here, but the dialog is not created yet, so their
    // getDialog() check makes them do nothing.
    nameField.setText(bookmark.getTitle());
    urlField.setText(bookmark.getUrl());

    IconicsDrawable icon = new IconicsDrawable(getContext());
    icon.icon(GoogleMaterial.Icon.gmd_folder_open);
    icon.colorRes(R.color.colorDarkIcon);
    icon.sizeRes(R.dimen.toolbar_icon_size);
    folderView.setCompoundDrawables(icon, null, null, null);
    folderView.setText(getFolderTitle());

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setView(dialogView);
    builder.setTitle(R.string.title_edit_bookmark);
    // Cancel has no listener; it only dismisses and leaves the stored bookmark as it was.
    builder.setPositiveButton(R.string.button_ok, (dialog, i) -> saveBookmark());
    builder.setNegativeButton(R.string.button_cancel, null);
    // Matches setCancelable(false) so the dialog itself also ignores cancel gestures.
    builder.setCancelable(false);
    return builder.create();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.textview_bookmark_folder) {
      openFolderPicker();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other requests and cancelled picks are ignored, which keeps the current target.
    if (requestCode == 1201 && resultCode == Activity.RESULT_OK) {
      onFolderSelected(data.getStringExtra("EXTRA_RETURN_SELECT_FOLDER_ID"));
    }
  }
}
