/*
 * An in-page search bar that reports each edit of its text field to a listener and shows the
 * current match position. Every text change sends the whole current text, not just the edit,
 * through onSearchTextChanged, and the host answers by calling updateSearchResult with the active
 * match and the count. The close button clears both text views before telling the listener, and
 * the next and previous buttons pass straight through.
 */
package com.welvitor.atombrowser.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welvitor.atombrowser.R;

public class SearchPagePanel extends LinearLayout {
    @BindView(R.id.etSearch)
    EditText mSearchEditText;
    @BindView(R.id.tvSearchResult)
    TextView mSearchResultTextView;

    /**
     * Null until set; each callback checks it before forwarding.
     */
    private OnSearchPagePanelActionListener actionListener;

    public interface OnSearchPagePanelActionListener {
        void onClose();

        void onSearchTextChanged(String newText);

        void onNext();

        void onPrev();
    }

    public SearchPagePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(2131427491, this);
        ButterKnife.bind(this, this);

        // Only onTextChanged acts, and it sends the field's full current text each time.
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (actionListener != null) {
                    actionListener.onSearchTextChanged(mSearchEditText.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void updateSearchResult(int activeMatchOrdinal, int matchCount) {
        // A count of 0 blanks the label; otherwise it shows 'ordinal/count', so 2 and 5 give
        // '2/5', with the ordinal shown exactly as passed.
        if (matchCount == 0) {
            mSearchResultTextView.setText("");
        } else {
            String format = activeMatchOrdinal + "/" + matchCount;
            mSearchResultTextView.setText(format);
        }
    }

    public void setOnSearchPagePanelActionListener(OnSearchPagePanelActionListener listener) {
        actionListener = listener;
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnClose)
    void onCloseClick() {
        mSearchResultTextView.setText("");
        // Clearing the field also runs the text watcher, so the listener receives
        // onSearchTextChanged with an empty string before onClose.
        mSearchEditText.setText("");
        if (actionListener != null) {
            actionListener.onClose();
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnNext)
    void onNextClick() {
        if (actionListener != null) {
            actionListener.onNext();
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnPrev)
    void onPrevClick() {
        if (actionListener != null) {
            actionListener.onPrev();
        }
    }
}
