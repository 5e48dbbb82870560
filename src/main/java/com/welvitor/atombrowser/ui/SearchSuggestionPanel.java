/*
 * Shows up to three past-visit matches and up to three web search suggestions for the text being
 * typed, and hides itself when both lists are empty. search stores the query as currentQuery and
 * starts an asynchronous Realm query on the history and an HTTP request for suggestions; each
 * reply fills its own list and recomputes visibility. History replies for any query other than
 * currentQuery are ignored. An empty query clears both lists, cancels the request and drops the
 * history listeners. Choosing a row passes it to SearchSuggestionListener and clears the panel;
 * clicking the root area clears it and asks the listener to clear the search.
 */
package com.welvitor.atombrowser.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.model.HistoryItem;
import com.welvitor.atombrowser.util.AdLoader;
import com.welvitor.atombrowser.util.Logger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.view.IconicsImageView;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("ConstantConditions")
public class SearchSuggestionPanel extends LinearLayout {

    /**
     * Opened in the constructor and closed when the panel is detached, so it serves every history
     * query in between.
     */
    private final Realm realm;

    /**
     * Latest query passed to search. History replies are applied only while it still equals their
     * own query.
     */
    private String currentQuery;

    private SearchSuggestionListener actionListener;

    private UiListener uiListener;

    @BindView(R.id.search_panel_history_layout)
    LinearLayout mHistoryLayout;

    @BindView(R.id.search_panel_web_layout)
    LinearLayout mWebLayout;

    @BindView(R.id.search_panel_ad_view)
    AdView mAdView;

    private ANRequest suggestRequest;

    /**
     * Live results of the latest history query, kept so clearSuggestions can remove their change
     * listeners.
     */
    private RealmResults<HistoryItem> historyResults;

    public interface SearchSuggestionListener {
        void loadUrl(String suggestion);

        void clearSearch();
    }

    public SearchSuggestionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        realm = Realm.getDefaultInstance();
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_search_suggestion_panel, this);

        ButterKnife.bind(this, this);

        AdLoader.loadAd(realm, mAdView, new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The ad view is made visible only once an ad has loaded.
                if (mAdView != null) {
                    mAdView.setVisibility(VISIBLE);
                }
            }
        });
    }

    public void setOnSearchSuggestionPanelActionListener(SearchSuggestionListener listener) {
        this.actionListener = listener;
    }

    public void setSearchSuggestionPanelUiListener(UiListener listener) {
        this.uiListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (uiListener != null) {
            uiListener.onVisibilityChanged();
        }
    }

    public void search(String query, final int searchType) {
        currentQuery = query;
        if (TextUtils.isEmpty(query))
            clearSuggestions();
        else {
            queryHistory(query);
            fetchWebSuggestions(query, searchType);
            // Runs right away on the rows already shown. The history and web callbacks run it
            // again once their results arrive.
            updateVisibility();
        }
    }

    private void queryHistory(final String query) {
        if (TextUtils.isEmpty(query)) {
            mHistoryLayout.removeAllViews();
            return;
        }

        RealmQuery<HistoryItem> historyQuery = realm.where(HistoryItem.class);
        // Newest visits come first, matching the query anywhere in title or url regardless of
        // case, so the three rows shown are the most recent matches.
        historyQuery.sort("historyTimeMs", Sort.DESCENDING);
        historyQuery.contains("title", query, Case.INSENSITIVE);
        historyQuery.or();
        historyQuery.contains("url", query, Case.INSENSITIVE);

        historyResults = historyQuery.findAllAsync();
        historyResults.addChangeListener(items -> {
            // A reply for an older query, such as "ab" arriving after the user has typed "abc", is
            // dropped so it cannot overwrite the newer rows.
            if (getContext() == null || !query.equals(currentQuery)) {
                return;
            }
            mHistoryLayout.removeAllViews();
            if (!items.isEmpty())
                addHistoryItems(items);
            updateVisibility();
        });
    }

    private void addHistoryItems(RealmResults<HistoryItem> historyItems) {
        mHistoryLayout.removeAllViews();
        for (HistoryItem historyItem : historyItems) {
            addSuggestionView(mHistoryLayout, historyItem.getTitle(), historyItem.getUrl(), GoogleMaterial.Icon.gmd_history);
            // The check comes after adding, so the loop stops once three rows are shown.
            if (mHistoryLayout.getChildCount() > 2) {
                break;
            }
        }
    }

    private void updateVisibility() {
        boolean visible = mHistoryLayout.getChildCount() != 0 || mWebLayout.getChildCount() != 0;
        if (visible)
            setVisibility(VISIBLE);
        else
            setVisibility(GONE);
    }

    private void clearSuggestions() {
        mHistoryLayout.removeAllViews();
        mWebLayout.removeAllViews();
        setVisibility(GONE);
        // A reply still on its way would refill the list for a query that is gone.
        if (suggestRequest != null) {
            suggestRequest.cancel(true);
        }

        // Once its listeners are removed, a pending history result no longer touches the list.
        if (historyResults != null) {
            historyResults.removeAllChangeListeners();
        }
        historyResults = null;
    }

    private void fetchWebSuggestions(String query, int searchType) {
        if (suggestRequest != null) {
            // Any earlier request is cancelled, even when this search type fetches nothing.
            suggestRequest.cancel(true);
        }

        // Web suggestions are only fetched for search type 0
        if (searchType != 0) {
            return;
        }
        String url = buildSuggestUrl(query);
        suggestRequest = AndroidNetworking.get(url).build();
        suggestRequest.getAsJSONArray(new JSONArrayRequestListener() {
            @Override
            public void onError(ANError anError) {
                Logger.warn(anError);
            }

            @Override
            public void onResponse(JSONArray response) {
                if (getContext() == null) {
                    return;
                }
                try {
                    // The reply is a JSON array whose element at index 1 holds the suggestion
                    // strings. A reply of another shape is logged instead of shown.
                    JSONArray sugg = response.getJSONArray(1);
                    addWebSuggestions(sugg);
                    updateVisibility();
                } catch (Exception e) {
                    Logger.warn(e);
                }
            }
        });
    }

    private void addWebSuggestions(JSONArray data) throws JSONException {
        mWebLayout.removeAllViews();
        for (int i = 0; i < data.length(); i++) {
            // Each element must be a string; otherwise the cast fails and the caller logs it.
            String text = (String) data.get(i);
            addSuggestionView(mWebLayout, text, null, GoogleMaterial.Icon.gmd_search);
            if (mWebLayout.getChildCount() > 2)
                break;
        }
    }

    private void addSuggestionView(LinearLayout parent, String title, String url, IIcon leadIcon) {
        // Inflated with this panel as parent for its layout params but not attached; the row is
        // added to the given list at the end.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_history_list_item, this, false);

        final TextView urlTextView = view.findViewById(R.id.url_text_view);
        urlTextView.setText(url);
        // Web suggestions have no url, so only their title line shows. A history item with an
        // empty title shows its url as the title instead.
        urlTextView.setVisibility(TextUtils.isEmpty(url) ? GONE : VISIBLE);

        TextView titleTextView = view.findViewById(R.id.title_text_view);
        if (TextUtils.isEmpty(title)) {
            titleTextView.setText(url);
            urlTextView.setVisibility(GONE);
        } else {
            titleTextView.setText(title);
        }

        final IconicsImageView iconView = view.findViewById(R.id.icon_image_view);
        IconicsDrawable icon = new IconicsDrawable(getContext());
        icon.icon(leadIcon);
        icon.colorRes(2131034393);
        icon.sizeRes(2131100082);
        iconView.setIcon(icon);

        view.setOnClickListener(v -> {
            if (actionListener != null) {
                // History rows load their url; web suggestions load their own text.
                String selected = TextUtils.isEmpty(url) ? title : url;
                actionListener.loadUrl(selected);
            }
            // A null query clears both lists, cancels the request and hides the panel.
            search(null, -1);
        });

        parent.addView(view);
    }

    private String buildSuggestUrl(String query) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://suggestqueries.google.com/complete/search?client=chrome&q=");
        // The query is percent-encoded, so "a b" is sent as "a%20b".
        sb.append(Uri.encode(query));
        return sb.toString();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // search must not be called after this, since history queries need the Realm closed here.
        realm.close();
    }

    @OnClick(R.id.search_panel_root_layout)
    void onRootLayoutClick() {
        clearSuggestions();
        if (actionListener != null) {
            actionListener.clearSearch();
        }
    }

    public interface UiListener {
        void onVisibilityChanged();
    }
}
