/*
 * Shows one row of a bookmark list whose item may be either a bookmark or a folder, and handles
 * the row's delete and edit buttons. onBind chooses by the item's runtime type: a bookmark shows
 * its title, URL and decoded favicon, while a folder shows its name and a folder icon with no URL.
 * Delete asks for confirmation, then removes the item from the default Realm in one transaction,
 * first clearing a folder's bookmarks and subfolders recursively. Edit opens the matching edit
 * fragment, so setFragmentManager and setParentId must be called beforehand.
 */
package com.welvitor.atombrowser.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.OnClick;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.fragment.BookmarkEditFragment;
import com.welvitor.atombrowser.fragment.FolderEditFragment;
import com.welvitor.atombrowser.model.Bookmark;
import com.welvitor.atombrowser.model.BookmarkFolder;
import com.welvitor.atombrowser.util.BitmapDecoder;
import com.welvitor.atombrowser.util.Logger;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;

/**
 * Items are typed as RealmObject so one holder serves both kinds, and every item that is not a
 * Bookmark is cast to BookmarkFolder.
 */
public class BookmarkViewHolder extends BaseViewHolder<RealmObject> {
    @BindView(2131230838)
    ImageView mIcoImageView;
    @BindView(2131230839)
    TextView mNameTextView;
    @BindView(R.id.bookmark_url)
    TextView mUrlTextView;
    @BindView(2131230836)
    ImageView mDeleteImageView;
    @BindView(R.id.edit)
    ImageView mEditImageView;

    private int iconSize;
    /**
     * A single flag shows or hides both the delete and the edit button together.
     */
    private boolean deletable;
    private String parentId;
    private FragmentManager fragmentManager;

    @Override
    protected void onInflated() {
        super.onInflated();

        // This pixel size is used as both the target width and height when sampling the favicon.
        iconSize = getItemView().getResources().getDimensionPixelSize(2131099737);
    }

    @Override
    public void onBind() {
        if (getItem() instanceof Bookmark) {
            mNameTextView.setText(((Bookmark) getItem()).getTitle());
            mUrlTextView.setText(((Bookmark) getItem()).getUrl());
            mUrlTextView.setVisibility(View.VISIBLE);
            mIcoImageView.setImageBitmap(BitmapDecoder.decodeSampledBitmap(iconSize, iconSize,
                                                                           ((Bookmark) getItem()).getFavicon()));
        } else {
            mNameTextView.setText(((BookmarkFolder) getItem()).getName());
            // The URL text is cleared so a recycled row does not keep a URL from an earlier
            // bookmark, even though the view is also hidden.
            mUrlTextView.setText("");
            mUrlTextView.setVisibility(View.GONE);

            IconicsDrawable icon = new IconicsDrawable(getItemView().getContext());
            icon.icon(GoogleMaterial.Icon.gmd_folder_open);
            icon.colorRes(2131034151);
            icon.paddingRes(2131099835);
            icon.sizeRes(2131099737);
            mIcoImageView.setImageDrawable(icon);
        }

        mDeleteImageView.setVisibility(deletable ? View.VISIBLE : View.GONE);
        mEditImageView.setVisibility(deletable ? View.VISIBLE : View.GONE);
    }

    public BookmarkViewHolder setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public BookmarkViewHolder setDeletable(boolean deletable) {
        this.deletable = deletable;
        return this;
    }

    @OnClick(2131230836)
    void onDeleteClicked() {
        // For a folder, an extra warning string becomes the second line of the message; for a
        // bookmark the second line stays empty.
        String deleteItemName = "";
        String confirmMessage = "";
        if (getItem() instanceof Bookmark) {
            deleteItemName = ((Bookmark) getItem()).getTitle();
        } else {
            deleteItemName = ((BookmarkFolder) getItem()).getName();
            confirmMessage +=
                getItemView().getResources().getString(2131623999);
        }

        String dialogMessage = getItemView().getResources().getString(2131623998, deleteItemName)
                               + "\n" + confirmMessage;

        AlertDialog.Builder builder = new AlertDialog.Builder(getItemView().getContext());
        builder.setMessage(dialogMessage);
        // Deletion happens only from the positive button, and the negative button just closes the
        // dialog.
        builder.setPositiveButton(2131624051, (dialogInterface, i) -> deleteBookmark());
        builder.setNegativeButton(2131624050, null);
        builder.show();
    }

    private void deleteBookmark() {
        Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(realmTr -> {
            if (getItem() instanceof BookmarkFolder) {
                // The folder's contents are removed before the folder itself, because after
                // deleteFromRealm the object is invalid and its lists can no longer be read.
                deleteFolderRecursively((BookmarkFolder) getItem());
            }
            getItem().deleteFromRealm();
        });
        realm.close();

        Toast.makeText(getItemView().getContext(), 2131624000, Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes depth-first: the folder's own bookmarks first, then each subfolder is emptied
     * recursively before it is deleted, and the caller deletes the top folder. For example, with A
     * containing B containing C, the order is A's bookmarks, B's bookmarks, C's bookmarks, C, B,
     * and then the caller deletes A.
     */
    private void deleteFolderRecursively(BookmarkFolder folder) {
        folder.getBookmarks().deleteAllFromRealm();
        RealmList<BookmarkFolder> subFolders = folder.getFolders();
        try {
            // A copy is walked, since each deletion also removes the subfolder from the live list.
            for (BookmarkFolder subFolder : new ArrayList<>(subFolders)) {
                deleteFolderRecursively(subFolder);
                subFolder.deleteFromRealm();
            }
        } catch (Exception se) {
            Logger.warn(se);
        }
    }

    @OnClick(R.id.edit)
    void onEditClicked() {
        if (getItem() instanceof Bookmark) {
            // fragmentManager must have been set before a click, because show uses it; the
            // fragment's simple class name serves as the tag.
            BookmarkEditFragment.newInstance(((Bookmark) getItem()).getId(), parentId).show(
                fragmentManager, BookmarkEditFragment.class.getSimpleName());
        } else {
            FolderEditFragment.newInstance(((BookmarkFolder) getItem()).getId(), parentId).show(
                fragmentManager, FolderEditFragment.class.getSimpleName());
        }
    }

    public BookmarkViewHolder setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    @Override
    protected int getLayoutRes(ViewOptions options) {
        return 2131427473;
    }
}
