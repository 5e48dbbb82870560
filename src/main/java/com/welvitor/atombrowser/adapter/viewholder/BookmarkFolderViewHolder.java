/*
 * Renders one row for choosing a bookmark folder: the folder name, a radio button checked when the
 * folder's id matches the selected id, and a left space that indents the row by tree depth.
 * setDepth and setSelectedFolderId must be called before onBind, which reads both.
 */
package com.welvitor.atombrowser.adapter.viewholder;

import android.widget.RadioButton;
import android.widget.Space;
import android.widget.TextView;

import butterknife.BindView;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.model.BookmarkFolder;

public class BookmarkFolderViewHolder extends BaseViewHolder<BookmarkFolder>
{
    @BindView(2131230826)
    TextView mNameTextView;
    @BindView(R.id.radio_button)
    RadioButton mRadioButton;
    @BindView(R.id.left_space)
    Space mLeftSpace;

    private int depth;
    private int indentWidth;
    private String selectedFolderId;

    @Override
    protected void onInflated() {
        super.onInflated();
        indentWidth =
            getItemView().getResources().getDimensionPixelSize(2131099731);
    }

    @Override
    public void onBind() {
        // The root folder is recognised by a fixed id and shows a resource string instead of its
        // stored name.
        String folderName = getItem().getId().equals("ATOM_BOOKMARK_ROOT_FOLDER") ?
            getItemView().getResources().getString(2131623992) :
            getItem().getName();
        mNameTextView.setText(folderName);
        // If selectedFolderId is null, no row is checked, since equals with null returns false.
        mRadioButton.setChecked(getItem().getId().equals(selectedFolderId));
        // The indent grows linearly with depth. For example, depth 2 with a 24 px indent gives a
        // 48 px minimum width, and depth 0 gives no indent.
        mLeftSpace.setMinimumWidth(depth * indentWidth);
    }

    public BookmarkFolderViewHolder setDepth(int depth) {
        this.depth = depth;
        return this;
    }

    public BookmarkFolderViewHolder setSelectedFolderId(String selectedFolderId) {
        this.selectedFolderId = selectedFolderId;
        return this;
    }

    @Override
    protected int getLayoutRes(ViewOptions options) {
        return 2131427472;
    }
}
