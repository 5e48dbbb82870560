/*
 * Binds SearchPagePanel's search field and result label by id, and gives the close, previous and
 * next buttons DebouncingOnClickListeners that call the panel's matching click methods. The three
 * buttons have no panel fields, so the binding keeps them itself to let unbind remove their
 * listeners. unbind clears the two fields, the three listeners and the target, and throws
 * IllegalStateException on a second call.
 */
package com.welvitor.atombrowser.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;

public class SearchPagePanel_ViewBinding implements Unbinder {
  private SearchPagePanel target;

  private View closeView;
  private View prevView;
  private View nextView;

  public SearchPagePanel_ViewBinding(SearchPagePanel target, View source) {
    this.target = target;

    target.mSearchEditText = Utils.findRequiredViewAsType(source, R.id.etSearch, "field 'mSearchEditText'", EditText.class);
    target.mSearchResultTextView = Utils.findRequiredViewAsType(source, R.id.tvSearchResult, "field 'mSearchResultTextView'", TextView.class);

    // The error text names only the method, since the close button has no field in the panel.
    View searchCloseBtn = Utils.findRequiredView(source, R.id.btnClose, "method 'onCloseClick'");
    closeView = searchCloseBtn;
    searchCloseBtn.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // onCloseClick clears both text views before it calls onClose on the listener.
        target.onCloseClick();
      }
    });
    View searchPrevBtn = Utils.findRequiredView(source, R.id.btnPrev, "method 'onPrevClick'");
    prevView = searchPrevBtn;
    searchPrevBtn.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPrevClick();
      }
    });
    View searchNextBtn = Utils.findRequiredView(source, R.id.btnNext, "method 'onNextClick'");
    nextView = searchNextBtn;
    searchNextBtn.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNextClick();
      }
    });
  }

  @Override
  public void unbind() {
    SearchPagePanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before anything else is cleared, so a repeat call throws instead of running twice.
    this.target = null;

    target.mSearchEditText = null;
    target.mSearchResultTextView = null;

    // Each listener holds the panel directly, so removing the listeners is what stops the buttons
    // from calling the panel after unbind.
    closeView.setOnClickListener(null);
    closeView = null;
    prevView.setOnClickListener(null);
    prevView = null;
    nextView.setOnClickListener(null);
    nextView = null;
  }
}
