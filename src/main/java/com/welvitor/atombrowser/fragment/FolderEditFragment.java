/*
 * Shows a dialog that cannot be cancelled, for renaming a bookmark folder and moving it under
 * another parent. newInstance stores the folder and parent ids. onCreate loads the folder, its
 * current parent and the target parent from Realm, and onCreateDialog shows the name and the
 * target parent's title. Tapping the parent row opens a folder picker, passing this folder's id as
 * the one to exclude, and its result replaces the target parent. OK saves the trimmed name and, if
 * the parent changed, moves the folder between the parents' subfolder lists in one transaction.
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
import com.welvitor.atombrowser.model.BookmarkFolder;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

public class FolderEditFragment extends AppCompatDialogFragment implements View.OnClickListener {
  /**
   * Owned by this fragment from onCreate to onDestroy; all three folder fields are managed objects
   * from it.
   */
  private Realm realm;

  private EditText nameField;
  private TextView folderView;

  private BookmarkFolder folder;
  /**
   * originalParent holds the folder now; targetParent is where saving puts it.
   */
  private BookmarkFolder originalParent;
  private BookmarkFolder targetParent;

  /**
   * The root folder is matched by its fixed id and gets a localized title instead of its stored
   * name.
   */
  private String getFolderTitle() {
    if (targetParent.getId().equals("ATOM_BOOKMARK_ROOT_FOLDER")) {
      return getString(R.string.bookmark_root_folder_title);
    }
    return targetParent.getName();
  }

  /**
   * Only the name field is watched, so checking just this field is enough to enable or disable OK.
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
        // Skips the call made when onCreateDialog sets the initial name, because the dialog does
        // not exist yet.
        if (getDialog() != null && editText != null) {
          boolean enabled = !(TextUtils.isEmpty(editText.getText().toString().trim()));
          ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
  }

  /**
   * Arguments are set only here, and onCreate reads them back, so the fragment must be built
   * through this method; no target id is stored at first.
   */
  public static FolderEditFragment newInstance(String bookmarkFolderId, String parentFolderId) {
    FolderEditFragment fragment = new FolderEditFragment();
    Bundle args = new Bundle();
    args.putString("EXTRA_BOOKMARK_FOLDER_ID", bookmarkFolderId);
    args.putString("EXTRA_PARENT_FOLDER_ID", parentFolderId);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Preselects the current target; the result returns under request code 1202, which
   * onActivityResult checks.
   */
  private void openFolderPicker() {
    Intent intent = new Intent(getContext(), BookmarkFolderActivity.class);
    intent.putExtra("EXTRA_MODE", 1);
    intent.putExtra("EXTRA_PRE_SELECTED_FOLDER_ID", targetParent.getId());
    intent.putExtra("EXTRA_EXCLUDE_FOLDER_ID", folder.getId());
    startActivityForResult(intent, 1202);
  }

  /**
   * Reloads the picked parent by id from this fragment's realm and refreshes the parent row.
   */
  private void onFolderSelected(String folderId) {
    RealmQuery<BookmarkFolder> query = realm.where(BookmarkFolder.class);
    query.equalTo("id", folderId);
    targetParent = query.findFirst();
    folderView.setText(getFolderTitle());
    if (getArguments() != null) {
      // Storing the pick in the arguments lets a recreated fragment's onCreate load it as the
      // target parent.
      getArguments().putString("EXTRA_TARGET_FOLDER_ID", folderId);
    }
  }

  /**
   * Runs on OK. If the folder moves from parent A to parent B, it is found by id in A's subfolders
   * and removed, then appended last to B's; with the same parent only the name is updated.
   */
  private void saveFolder() {
    realm.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        folder.setName(nameField.getText().toString().trim());
        if (!originalParent.getId().equals(targetParent.getId())) {
          RealmList<BookmarkFolder> subFolders = originalParent.getFolders();
          for (BookmarkFolder existing : subFolders) {
            if (existing.getId().equals(folder.getId())) {
              subFolders.remove(existing);
              // Leaving right after the removal keeps the for-each loop from stepping over the
              // list it just changed.
              break;
            }
          }
          targetParent.getFolders().add(folder);
        }
      }
    });
    // Reached only if the transaction committed, because executeTransaction rethrows on failure.
    Toast.makeText(getContext(), R.string.message_saved, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Closes the realm opened in onCreate; managed objects from it must not be used after this.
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
    realm = Realm.getDefaultInstance();
    RealmQuery<BookmarkFolder> query1 = realm.where(BookmarkFolder.class);
    query1.equalTo("id", getArguments().getString("EXTRA_BOOKMARK_FOLDER_ID"));
    folder = query1.findFirst();
    RealmQuery<BookmarkFolder> query2 = realm.where(BookmarkFolder.class);
    query2.equalTo("id", getArguments().getString("EXTRA_PARENT_FOLDER_ID"));
    originalParent = query2.findFirst();
    RealmQuery<BookmarkFolder> query3 = realm.where(BookmarkFolder.class);
    // Without a pick both parents are the same folder, so saving moves nothing.
    query3.equalTo("id", getArguments().getString("EXTRA_TARGET_FOLDER_ID",
        getArguments().getString("EXTRA_PARENT_FOLDER_ID")));
    targetParent = query3.findFirst();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Without a context the custom layout cannot be inflated, so the default dialog is returned.
    if (getContext() == null) {
      return super.onCreateDialog(savedInstanceState);
    }

    LayoutInflater inflater = LayoutInflater.from(getContext());
    ViewGroup container = (ViewGroup) getView();
    View dialogView = inflater
        .inflate(R.layout.fragment_bookmark_folder_edit_dialog, container, false);
    nameField = dialogView.findViewById(R.id.edittext_folder_name);
    folderView = dialogView.findViewById(R.id.textview_folder);
    folderView.setOnClickListener(this);

    nameField.addTextChangedListener(createTextWatcher(nameField));

    nameField.setText(folder.getName());

    IconicsDrawable icon = new IconicsDrawable(getContext());
    icon.icon(GoogleMaterial.Icon.gmd_folder_open);
    icon.colorRes(R.color.colorDarkIcon);
    icon.sizeRes(R.dimen.toolbar_icon_size);
    folderView.setCompoundDrawables(icon, null, null, null);
    folderView.setText(getFolderTitle());

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setView(dialogView);
    builder.setTitle(R.string.title_edit_folder);
    // Cancel has no listener; it only dismisses and leaves the stored folder as it was.
    builder.setPositiveButton(R.string.button_ok, (dialog, i) -> saveFolder());
    builder.setNegativeButton(R.string.button_cancel, null);
    builder.setCancelable(false);
    return builder.create();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.textview_folder) {
      openFolderPicker();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes and cancelled picks leave the target parent unchanged.
    if (requestCode == 1202
        && resultCode == Activity.RESULT_OK) {
      onFolderSelected(data.getStringExtra("EXTRA_RETURN_SELECT_FOLDER_ID"));
    }
  }
}
