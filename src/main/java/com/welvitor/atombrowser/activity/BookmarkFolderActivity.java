/*
 * Shows the whole bookmark folder tree as a flat list with depths and lets the user pick one
 * folder, either as the parent of a new folder (mode 0) or as a move target returned to the caller
 * (mode 1). folders and folderDepths are filled in parallel by a depth-first walk from the root
 * that skips an excluded folder and its subtree. The adapter's current path holds the selection: a
 * row tap sets it, and the create menu item commits it in confirmSelection. In mode 1 a new-folder
 * row opens a mode 0 instance and reloads the tree when it returns.
 */
package com.welvitor.atombrowser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.adapter.BookmarkFolderAdapter;
import com.welvitor.atombrowser.model.BookmarkFolder;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

public class BookmarkFolderActivity extends SecureActivity {
    /**
     * Value 0 creates a folder and 1 picks a target folder; a missing extra defaults to 0.
     */
    public static final String EXTRA_MODE = "EXTRA_MODE";
    public static final String EXTRA_PRE_SELECTED_FOLDER_ID = "EXTRA_PRE_SELECTED_FOLDER_ID";
    /**
     * Folder left out of the tree together with all its descendants, because collectFolders does
     * not descend into it.
     */
    public static final String EXTRA_EXCLUDE_FOLDER_ID = "EXTRA_EXCLUDE_FOLDER_ID";

    @BindView(R.id.mFolderListView)
    ListView mListView;

    @BindView(R.id.mNameEditText)
    EditText mNameEditText;

    @BindView(R.id.mNameTextView)
    TextView mNameTextView;

    @BindView(R.id.mNewFolderTextView)
    TextView mNewFolderTextView;

    @BindView(R.id.mFolderToolbar)
    Toolbar mToolbar;
    private int mode;

    private MenuItem createMenuItem;
    private Realm realm;
    /**
     * Parallel to folderDepths: folderDepths.get(i) is the nesting depth of folders.get(i), with
     * the root at 0.
     */
    private List<BookmarkFolder> folders = new ArrayList<>();
    private List<Integer> folderDepths = new ArrayList<>();
    private BookmarkFolderAdapter folderAdapter;
    private String preSelectedFolderId;
    private String excludedFolderId;

    /**
     * Pre-order walk, so each folder's descendants follow it directly. With root holding A (which
     * holds A1) and B, the lists become root 0, A 1, A1 2, B 1.
     */
    private void collectFolders(BookmarkFolder parent, int depth) {
        if (parent == null) {
            return;
        }
        RealmList<BookmarkFolder> subFolders = parent.getFolders();
        for (BookmarkFolder subFolder : subFolders) {
            if (subFolder.getId().equals(excludedFolderId)) {
                continue;
            }
            folders.add(subFolder);
            folderDepths.add(depth);
            collectFolders(subFolder, depth + 1);
        }
    }

    private void loadFolders() {
        // Cleared first so a reload after a nested create does not duplicate rows.
        folders.clear();
        folderDepths.clear();

        RealmQuery<BookmarkFolder> query = realm.where(BookmarkFolder.class);
        query.equalTo("id", "ATOM_BOOKMARK_ROOT_FOLDER");
        BookmarkFolder rootFolder = query.findFirst();

        folders.add(rootFolder);
        folderDepths.add(0);
        collectFolders(rootFolder, 1);

        folderAdapter.setData(folders, folderDepths);
    }

    private void setupViews() {
        mode = getIntent().getIntExtra(EXTRA_MODE, 0);
        preSelectedFolderId = getIntent().getStringExtra(EXTRA_PRE_SELECTED_FOLDER_ID);
        excludedFolderId = getIntent().getStringExtra(EXTRA_EXCLUDE_FOLDER_ID);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            int title = mode == 0 ? R.string.bookmark_title_create_new_folder :
                        mode == 1 ? R.string.bookmark_title_move_to_folder :
                         0;
            getSupportActionBar().setTitle(title);
        }

        // Move mode hides the name entry and shows a new-folder row with a plus icon instead.
        if (mode == 1) {
            mNameEditText.setVisibility(View.GONE);
            mNameTextView.setVisibility(View.GONE);
            com.mikepenz.iconics.IconicsDrawable addIcon = new com.mikepenz.iconics.IconicsDrawable(this);
            addIcon.icon(GoogleMaterial.Icon.gmd_add);
            addIcon.colorRes(R.color.colorPrimary);
            addIcon.sizeRes(R.dimen.size_icon_toolbar);
            mNewFolderTextView.setCompoundDrawables(addIcon, null, null,  null);
            mNewFolderTextView.setVisibility(View.VISIBLE);
        } else {
            mNewFolderTextView.setVisibility(View.GONE);
        }

        // The preselected folder starts selected, or the root when none is given.
        String initialPath = TextUtils.isEmpty(preSelectedFolderId) ?
                "ATOM_BOOKMARK_ROOT_FOLDER" : preSelectedFolderId;

        folderAdapter = new BookmarkFolderAdapter();
        folderAdapter.setCurrentPath(initialPath);
        mListView.setAdapter(folderAdapter);

        addNameTextWatcher();

        loadFolders();
    }

    /**
     * In mode 0 the new id is "folder_" plus the current epoch milliseconds, e.g. 12345 gives
     * folder_12345, and the name is the trimmed text; the folder is attached to the selected
     * parent only if that parent is found. Mode 1 returns the selected id with RESULT_OK.
     */
    private void confirmSelection() {
        if (mode == 0) { // Creating new folder
            realm.executeTransaction(r -> {
                long now = System.currentTimeMillis();
                BookmarkFolder folder = realm.createObject(BookmarkFolder.class,
                        "folder_" + now);
                folder.setName(mNameEditText.getText().toString().trim());

                BookmarkFolder toFolder = realm.where(BookmarkFolder.class)
                        .equalTo("id", folderAdapter.getCurrentPath()).findFirst();
                if (toFolder != null) {
                    toFolder.getFolders().add(folder);
                }
            });

            Toast.makeText(this,
                    R.string.create_new_folder_successful_message, Toast.LENGTH_SHORT).show();
            finish();

        } else if (mode == 1) { // Selecting target folder
            Intent intent = new Intent();
            intent.putExtra("EXTRA_RETURN_SELECT_FOLDER_ID", folderAdapter.getCurrentPath());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the nested create screen from onCreateNewFolderClick; the tree is
        // reloaded whatever the result code, so a newly created folder shows up.
        if (requestCode == 1) {
            loadFolders();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_folder);
        ButterKnife.bind(this);

        realm = Realm.getDefaultInstance();

        setupViews();
    }

    @OnClick(R.id.mNewFolderTextView)
    void onCreateNewFolderClick() {
        Intent intent = new Intent(this, BookmarkFolderActivity.class);
        intent.putExtra(EXTRA_MODE, 0);
        intent.putExtra(EXTRA_PRE_SELECTED_FOLDER_ID, "ATOM_BOOKMARK_ROOT_FOLDER");
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.mikepenz.iconics.utils.IconicsMenuInflaterUtil.inflate(getMenuInflater(), this,
                R.menu.menu_bookmark_folder, menu);

        createMenuItem = menu.findItem(R.id.menu_create);
        // In create mode the item starts hidden until the name has non-blank text; in move mode it
        // is visible from the start.
        createMenuItem.setVisible(mode != 0);

        return true;
    }

    private void addNameTextWatcher() {
        mNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                // Whitespace-only names count as empty, matching the trim applied when the folder
                // is saved.
                boolean enable = !TextUtils.isEmpty(mNameEditText.getText().toString().trim());
                // The menu may not be created yet, e.g. while restoring state
                if (createMenuItem != null) {
                    createMenuItem.setVisible(enable);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @OnItemClick(R.id.mFolderListView)
    void onItemClick(int position) {
        folderAdapter.setCurrentPath(folderAdapter.getItem(position).getId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_create:
                confirmSelection();
                return true;
        }
        return false;
    }
}
