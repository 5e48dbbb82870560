/*
 * Binds the views of the web view fragment's layout into AtomWebViewFragment's fields and later
 * clears them. The constructor looks up each view by resource id in the given root view and casts
 * it to the field's type. A missing id or wrong type makes the lookup throw with the field named
 * in the message. unbind nulls every field the constructor set and may run only once per binding.
 */
package com.welvitor.atombrowser.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.ui.AtomWebView;
import com.welvitor.atombrowser.ui.MdBannerView;
import com.welvitor.atombrowser.ui.SearchPagePanel;
import com.welvitor.atombrowser.ui.SearchSuggestionPanel;
import com.welvitor.atombrowser.ui.TopPanel;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Holds the fragment only between construction and unbind; a null target marks the binding as
 * cleared.
 */
public class AtomWebViewFragment_ViewBinding implements Unbinder {
  private AtomWebViewFragment target;

  /**
   * source must be the fragment's inflated root view, so the binding has to be created after
   * inflation and before any bound field is used. The invalid-SSL and page-unavailable layouts are
   * looked up as plain Views, with no cast.
   */
  public AtomWebViewFragment_ViewBinding(AtomWebViewFragment target, View source) {
    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", AtomWebView.class);
    target.mMdBannerView = Utils.findRequiredViewAsType(source, R.id.bannerView, "field 'mMdBannerView'", MdBannerView.class);
    target.mInvalidSslLayout = Utils.findRequiredView(source, R.id.layout_invalid_ssl, "field 'mInvalidSslLayout'");
    target.mInvalidSslDescTextView = Utils.findRequiredViewAsType(source, R.id.text_view_desc, "field 'mInvalidSslDescTextView'", TextView.class);
    target.mInvalidSslContinueButton = Utils.findRequiredViewAsType(source, R.id.btn_continue, "field 'mInvalidSslContinueButton'", Button.class);
    target.mInvalidSslErrorTextView = Utils.findRequiredViewAsType(source, R.id.text_view_error, "field 'mInvalidSslErrorTextView'", TextView.class);
    target.mPageNaLayout = Utils.findRequiredView(source, R.id.layout_page_na, "field 'mPageNaLayout'");
    target.mPageNaDescTextView = Utils.findRequiredViewAsType(source, R.id.text_view_desc_page_na, "field 'mPageNaDescTextView'", TextView.class);
    target.mPageNaErrorTextView = Utils.findRequiredViewAsType(source, R.id.text_view_error_page_na, "field 'mPageNaErrorTextView'", TextView.class);
    target.mTopPanel = Utils.findRequiredViewAsType(source, R.id.web_view_top_panel, "field 'mTopPanel'", TopPanel.class);
    target.mSearchSuggestionPanel = Utils.findRequiredViewAsType(source, R.id.web_view_search_suggestion_panel, "field 'mSearchSuggestionPanel'", SearchSuggestionPanel.class);
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mSerachSuggestionPanelLayout = Utils.findRequiredViewAsType(source, R.id.layout_search_suggestion_panel, "field 'mSerachSuggestionPanelLayout'", ViewGroup.class);
    target.mSearchPagePanel = Utils.findRequiredViewAsType(source, R.id.search_page_panel, "field 'mSearchPagePanel'", SearchPagePanel.class);
    target.mRootContainer = Utils.findRequiredViewAsType(source, R.id.web_view_root_container, "field 'mRootContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    // target is copied to a local before this.target is cleared, so the fields can still be nulled
    // afterwards; a second call finds null and throws IllegalStateException.
    AtomWebViewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the destroyed view hierarchy while the
    // fragment object itself may live on.
    target.mWebView = null;
    target.mMdBannerView = null;
    target.mInvalidSslLayout = null;
    target.mInvalidSslDescTextView = null;
    target.mInvalidSslContinueButton = null;
    target.mInvalidSslErrorTextView = null;
    target.mPageNaLayout = null;
    target.mPageNaDescTextView = null;
    target.mPageNaErrorTextView = null;
    target.mTopPanel = null;
    target.mSearchSuggestionPanel = null;
    target.mAppBarLayout = null;
    target.mSerachSuggestionPanelLayout = null;
    target.mSearchPagePanel = null;
    target.mRootContainer = null;
  }
}
