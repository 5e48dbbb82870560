/*
 * An address bar with a page-load progress bar and a bookmark star, reporting user actions to one
 * TopPanelListener. Every change to the address text, typed or set in code, is forwarded as
 * onSearchTextChanged. The trimmed text is submitted when Enter is released or the keyboard's Go
 * action fires, unless it is empty. The star's selected state comes from updateStarState. A
 * selected star asks the listener to remove the bookmark, and an unselected one opens a popup,
 * built once in initViews, whose buttons request adding or only dismiss it.
 */
package com.welvitor.atombrowser.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.model.Bookmark;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import io.realm.Realm;
import io.realm.RealmQuery;

public class TopPanel extends LinearLayout implements View.OnClickListener {

    /**
     * Created once by createPopup and reused for every click on an unselected star.
     */
    private PopupWindow bookmarkPopup;

    @BindView(R.id.top_panel_address_text_view)
    EditText mAddressEditText;

    @BindView(R.id.top_panel_star_image_view)
    ImageView mStarImageView;

    @BindView(R.id.top_panel_progress_bar)
    ProgressBar mProgressBar;

    /**
     * onPopupDismiss reports only the popup's dismiss button, not other ways the popup closes.
     */
    public interface TopPanelListener {
        void onSearchTextChanged(String query);

        void submitSearch(String query);

        void onBookmarkAdd();

        void onBookmarkRemove();

        void onPopupDismiss();
    }

    private TopPanelListener listener;

    public TopPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_top_panel, this);
        ButterKnife.bind(this, this);

        // The views exist only after inflating and binding, so listeners are attached after
        // ButterKnife.bind.
        mAddressEditText.setOnEditorActionListener(new AddressEditorListener());
        mAddressEditText.setOnKeyListener(new AddressKeyListener());
        mAddressEditText.addTextChangedListener(new AddressTextWatcher());
        createPopup();
    }

    /**
     * Create popup for bookmark options
     */
    private void createPopup() {
        // Inflate popup layout to contextView
        View view = LayoutInflater.from(getContext()).inflate(R.layout.popup_bookmark_add_remove, null);
        view.findViewById(R.id.popup_bookmark_add).setOnClickListener(this);
        view.findViewById(R.id.popup_bookmark_dismiss).setOnClickListener(this);
        // Create new popup within layout
        bookmarkPopup = new PopupWindow(getContext());
        bookmarkPopup.setContentView(view);
        bookmarkPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        bookmarkPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup receives key input, such as Back, while open.
        bookmarkPopup.setFocusable(true);
        bookmarkPopup.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.round_bg_top_panel));
    }

    /**
     * Setting text fires AddressTextWatcher, so the listener also gets onSearchTextChanged for
     * programmatic changes.
     */
    public void setAddressText(String address) {
        mAddressEditText.setText(address);
    }

    public void clearAddressFocus() {
        mAddressEditText.clearFocus();
    }

    public void requestAddressFocus() {
        mAddressEditText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(mAddressEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public boolean isAddressFocused() {
        return mAddressEditText.isFocused();
    }

    public void setSearchIcon() {
        IconicsDrawable icon = new IconicsDrawable(getContext());
        icon.icon(GoogleMaterial.Icon.gmd_search);
        icon.colorRes(2131034437);
        icon.sizeRes(2131100136);
        // Replaces every compound drawable with the search icon on the left.
        mAddressEditText.setCompoundDrawables(icon, null, null, null);
    }

    /**
     * Incognito mode replaces the left icon. Leaving incognito removes all compound drawables,
     * including a search icon set by setSearchIcon.
     */
    public void setIsIncognitoMode(boolean isIncognitoMode) {
        if (isIncognitoMode) {
            IconicsDrawable incognitoIcon = new IconicsDrawable(getContext());
            incognitoIcon.icon(CommunityMaterial.Icon.cmd_incognito);
            incognitoIcon.colorRes(2131034436);
            incognitoIcon.sizeRes(2131100134);
            mAddressEditText.setCompoundDrawables(incognitoIcon, null, null, null);
            mAddressEditText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.incognito_drawable_padding));
        } else {
            mAddressEditText.setCompoundDrawables(null, null, null, null);
        }
    }

    public void setOnTopPanelActionListener(TopPanelListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    public void setProgressBarVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so the bar takes no space while hidden.
        mProgressBar.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setStarVisible(boolean isVisible) {
        mStarImageView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void updateStarState(Realm realm, String url) {
        if (realm == null) {
            // Without a Realm the star keeps its current state.
            return;
        }

        RealmQuery<Bookmark> bookmarkRealmQuery = realm.where(Bookmark.class);
        bookmarkRealmQuery.equalTo("url", url);
        Bookmark item = bookmarkRealmQuery.findFirst();
        // Selected means a Bookmark with exactly this url exists. onStarClick reads this state to
        // choose between removing and offering to add.
        mStarImageView.setSelected(item != null);
    }

    @Override
    public void onClick(View v) {
        // Both popup buttons share this handler and are told apart by id.
        switch (v.getId()) {
            case R.id.popup_bookmark_add:
                // For both buttons, the popup is dismissed before the listener runs.
                bookmarkPopup.dismiss();
                notifyBookmarkAdd();
                break;
            case R.id.popup_bookmark_dismiss:
                bookmarkPopup.dismiss();
                notifyPopupDismiss();
        }
    }

    @OnClick(R.id.top_panel_star_image_view)
    void onStarClick() {
        if (mStarImageView.isSelected()) {
            notifyBookmarkRemove();
        } else {
            // The popup opens below the star.
            bookmarkPopup.showAsDropDown(mStarImageView);
        }
    }

    private void notifyPopupDismiss() {
        if (listener != null)
            listener.onPopupDismiss();
    }

    private void notifyBookmarkAdd() {
        if (listener != null)
            listener.onBookmarkAdd();
    }

    private void notifyBookmarkRemove() {
        if (listener != null)
            listener.onBookmarkRemove();
    }

    private class AddressKeyListener implements OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key release counts, so one press submits once rather than on both down and
            // up.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (listener != null) {
                        String text = ((EditText) v).getText().toString().trim();
                        // Empty or blank text returns false so the key goes on to the field's
                        // default handling.
                        if (TextUtils.isEmpty(text)) {
                            return false;
                        }
                        listener.submitSearch(text);
                    }
                    // The Enter release is reported as handled even when no listener is set.
                    return true;
                }
            }
            return false;
        }
    }

    private class AddressEditorListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Go action submits. Other IME actions and blank text fall through by
            // returning false.
            if (actionId == EditorInfo.IME_ACTION_GO) {
                String text = v.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    return false;
                }
                if (listener != null) {
                    listener.submitSearch(text);
                }
                return true;
            }
            return false;
        }
    }

    private class AddressTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (listener != null) {
                // Sends the whole current text, not just the changed range, so the listener always
                // gets the full query.
                listener.onSearchTextChanged(mAddressEditText.getText().toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
