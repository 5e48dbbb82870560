/*
 * Drives the browser settings screen: the preferences come from an XML resource, and their
 * summaries and click handlers come from the single AppSettings record in Realm.
 * onCreatePreferences opens the realm and bindPreferences binds each entry. Each choice dialog
 * writes the picked value inside a transaction, then rebinds its preference so the summary shows
 * the new value. Cookie, JavaScript and font size changes also set the activity result to OK,
 * which bindPreferences first resets to canceled. Clear data removes history, cookies or web cache
 * on request; the other entries open system privacy settings or show text.
 */
package com.welvitor.atombrowser.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.model.AppSettings;
import com.welvitor.atombrowser.model.HistoryItem;
import com.welvitor.atombrowser.util.Logger;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class BrowserSettingsFragment extends PreferenceFragmentCompat {
  private static final String CLEAR_DATA_HISTORY = "CLEAR_DATA_HISTORY";
  private static final String CLEAR_DATA_COOKIES = "CLEAR_DATA_COOKIES";
  private static final String CLEAR_DATA_CACHE = "CLEAR_DATA_CACHE";

  /**
   * Each index equals the stored search engine value: picking the entry at index 2 stores 2, and
   * the summary reads label 2 back.
   */
  private static final int[] searchEngineLabelIds = new int[]{
      R.string.label_search_engine_default,
      R.string.label_search_engine_google,
      R.string.label_search_engine_bing,
      R.string.label_search_engine_baidu
  };

  /**
   * Index 1 means enabled, matching the which == 1 tests in the toggle dialogs.
   */
  private static final int[] toggleLabelIds = new int[]{
      R.string.label_disable,
      R.string.label_enable
  };

  private static final int[] clearDataLabelIds = new int[]{
      R.string.label_clear_history,
      R.string.label_clear_cookies,
      R.string.label_clear_cache
  };

  /**
   * Order maps to stored sizes by 2 - index: huge 2, large 1, normal 0, small -1, tiny -2.
   */
  private static final int[] fontSizeLabelIds = new int[]{
      R.string.label_font_size_huge,
      R.string.label_font_size_large,
      R.string.label_font_size_normal,
      R.string.label_font_size_small,
      R.string.label_font_size_tiny
  };

  /**
   * In the same order as clearDataLabelIds, so dialog index i names both the label and the key
   * that the OK handler checks.
   */
  private static final String[] clearDataKeys = new String[]{
      CLEAR_DATA_HISTORY,
      CLEAR_DATA_COOKIES,
      CLEAR_DATA_CACHE
  };

  /**
   * Opened in onCreatePreferences and closed in onDestroy; every AppSettings passed to the methods
   * below comes from it.
   */
  private Realm realm;

  /**
   * Sets the summary from the current flag and installs the click handler; it is called again
   * after each change to refresh the summary.
   */
  private void bindCookiesPreference(final AppSettings appSettings) {
    int summaryResId = appSettings.isCookiesEnabled() ? R.string.label_enabled : R.string.label_disabled;
    Preference cookiesPreference = getPreferenceManager().findPreference("pref_key_cookies");
    cookiesPreference.setSummary(summaryResId);
    // Returning true marks the click as handled.
    cookiesPreference.setOnPreferenceClickListener(preference -> {
      showCookiesDialog(appSettings);
      return true;
    });
  }

  /**
   * Follows the same pattern as the cookies entry, for the JavaScript flag.
   */
  private void bindJavascriptPreference(final AppSettings appSettings) {
    int summaryResId = appSettings.isJavascriptEnabled() ? R.string.label_enabled : R.string.label_disabled;
    Preference jsPreference = getPreferenceManager().findPreference("pref_key_javascript");
    jsPreference.setSummary(summaryResId);
    jsPreference.setOnPreferenceClickListener(preference -> {
      showJavascriptDialog(appSettings);
      return true;
    });
  }

  /**
   * Opens the system privacy settings screen; if starting it throws, the error is logged and the
   * click still counts as handled.
   */
  private void bindBackupPreference() {
    Preference backupPreference = getPreferenceManager().findPreference("pref_key_backup");
    backupPreference.setOnPreferenceClickListener(preference -> {
      try {
        Intent intent = new Intent(android.provider.Settings.ACTION_PRIVACY_SETTINGS);
        startActivity(intent);
      } catch (Exception e) {
        Logger.warn(e);
      }
      return true;
    });
  }

  private void bindClearDataPreference() {
    Preference clearDataPreference = getPreferenceManager().findPreference("pref_key_clear_data");
    clearDataPreference.setOnPreferenceClickListener(preference -> {
      showClearDataDialog();
      return true;
    });
  }

  private void bindSearchEnginePreference(final AppSettings appSettings) {
    // The stored value is used directly as the array index, so it must stay within 0 to 3.
    int summaryResId = searchEngineLabelIds[appSettings.getSearchEngine()];
    Preference searchEnginePreference = getPreferenceManager().findPreference("pref_key_search_engine");
    searchEnginePreference.setOnPreferenceClickListener(preference -> {
      showSearchEngineDialog(appSettings);
      return true;
    });
    searchEnginePreference.setSummary(summaryResId);
  }

  private void bindPolicyPreferences() {
    Preference privacyPolicyPreference = getPreferenceManager().findPreference("pref_key_privacy_policy");
    privacyPolicyPreference.setOnPreferenceClickListener(preference -> {
      showHtmlDialog(R.string.privacy_policy);
      return true;
    });

    Preference tosPreference = getPreferenceManager().findPreference("pref_key_tos");
    tosPreference.setOnPreferenceClickListener(preference -> {
      showHtmlDialog(R.string.tos);
      return true;
    });
  }

  private void bindCopyrightPreference() {
    String version;
    try {
      PackageInfo packageInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
      version = packageInfo.versionName;
    } catch (Exception e) {
      version = "";
      Logger.warn(e);
    }
    Preference copyrightPreference = getPreferenceManager().findPreference("pref_key_copyright");
    copyrightPreference.setSummary(getString(R.string.label_copyright, version));
  }

  private void bindFontSizePreference(final AppSettings appSettings) {
    int fontSize = appSettings.getWebPageFontSize();
    // Stored font size values run opposite to the label order, offset by 2.
    int summaryResId = fontSizeLabelIds[2 - fontSize];
    Preference preference = getPreferenceManager().findPreference("pref_key_web_page_font_size");
    preference.setSummary(summaryResId);
    preference.setOnPreferenceClickListener(pref -> {
      showFontSizeDialog(appSettings);
      return true;
    });
  }

  /**
   * The list shows Disable and then Enable; tapping one writes the flag and closes the list.
   */
  private void showCookiesDialog(final AppSettings appSettings) {
    String[] items = new String[toggleLabelIds.length];
    for (int i = 0; i < items.length; i++) {
      items[i] = getString(toggleLabelIds[i]);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    builder.setTitle(R.string.title_cookies);
    builder.setItems(items, (dialog, which) -> {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          // Re-reads AppSettings through the transaction's realm and skips the write if there is
          // no record.
          AppSettings appSettings = realm.where(AppSettings.class).findFirst();
          if (appSettings != null) {
            appSettings.setCookiesEnabled(which == 1);
          }
        }
      });
      // The activity reports OK to whoever started it only after a setting like this one changed.
      requireActivity().setResult(Activity.RESULT_OK);
      // appSettings is a live object from the same realm, so after the commit it already holds the
      // new flag and the rebind shows it.
      bindCookiesPreference(appSettings);
    });
    builder.show();
  }

  private void showJavascriptDialog(final AppSettings appSettings) {
    String[] items = new String[toggleLabelIds.length];
    for (int i = 0; i < items.length; i++) {
      items[i] = getString(toggleLabelIds[i]);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    builder.setTitle(R.string.title_javascript);
    builder.setItems(items, (dialog, which) -> {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          AppSettings appSettings = realm.where(AppSettings.class).findFirst();
          if (appSettings != null) {
            appSettings.setJavascriptEnabled(which == 1);
          }
        }
      });
      requireActivity().setResult(Activity.RESULT_OK);
      bindJavascriptPreference(appSettings);
    });
    builder.show();
  }

  /**
   * All checkboxes start unchecked. selectedKeys follows the ticks, and OK clears only those;
   * closing the dialog without OK clears nothing.
   */
  private void showClearDataDialog() {
    String[] labels = new String[clearDataLabelIds.length];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = getString(clearDataLabelIds[i]);
    }
    final List<String> selectedKeys = new ArrayList<>();
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    builder.setTitle(R.string.title_clear_data);
    builder.setMultiChoiceItems(labels, null, (dialog, which, isChecked) -> {
      if (isChecked) {
        selectedKeys.add(clearDataKeys[which]);
      } else {
        // Passing a String makes this remove by equality, not by index.
        selectedKeys.remove(clearDataKeys[which]);
      }
    });
    // Unlike the toggles, clearing data leaves the activity result unchanged.
    builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
      if (selectedKeys.contains(CLEAR_DATA_HISTORY)) {
        Logger.info("clear history");
        realm.executeTransaction(new Realm.Transaction() {
          @Override
          public void execute(Realm realm) {
            // Deletes every history row in a single transaction.
            realm.where(HistoryItem.class).findAll().deleteAllFromRealm();
          }
        });
      }
      if (selectedKeys.contains(CLEAR_DATA_COOKIES)) {
        Logger.info("clear cookies");
        // Before Lollipop only the synchronous cookie methods exist; newer versions use the
        // asynchronous ones with no callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          CookieManager.getInstance().removeAllCookie();
          CookieManager.getInstance().removeSessionCookie();
        } else {
          CookieManager.getInstance().removeAllCookies(null);
          CookieManager.getInstance().removeSessionCookies(null);
        }
      }
      if (selectedKeys.contains(CLEAR_DATA_CACHE)) {
        Logger.info("clear cache");
        try {
          // A temporary WebView gives access to clearCache, and true also removes disk files; the
          // two database files are then deleted by name. Any exception is logged and the rest is
          // skipped.
          WebView webView = new WebView(requireContext());
          webView.clearCache(true);
          requireContext().deleteDatabase("webview.db");
          requireContext().deleteDatabase("webviewCache.db");
        } catch (Exception e) {
          Logger.warn(e);
        }
      }
    });
    builder.show();
  }

  /**
   * Renders an HTML string resource as styled text in a dialog that has only an OK button.
   */
  private void showHtmlDialog(int htmlResId) {
    View tosView = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_tos_dialog, null);
    TextView textView = tosView.findViewById(R.id.textview_tos);
    textView.setText(Html.fromHtml(getString(htmlResId)));
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    builder.setView(tosView);
    builder.setPositiveButton(R.string.button_ok, null);
    builder.show();
  }

  private void showSearchEngineDialog(final AppSettings appSettings) {
    String[] searchEngines = new String[searchEngineLabelIds.length];
    for (int i = 0; i < searchEngines.length; i++) {
      searchEngines[i] = getString(searchEngineLabelIds[i]);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    builder.setTitle(R.string.title_search_engine);
    builder.setItems(searchEngines, (dialog, which) -> {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          AppSettings appSettings = realm.where(AppSettings.class).findFirst();
          if (appSettings != null) {
            appSettings.setSearchEngine(which);
          }
        }
      });
      // This dialog does not touch the activity result; the rebind only refreshes the summary.
      bindSearchEnginePreference(appSettings);
    });
    builder.show();
  }

  private void showFontSizeDialog(final AppSettings appSettings) {
    int labelCount = fontSizeLabelIds.length;
    String[] labels = new String[labelCount];
    for (int i = 0; i < labelCount; i++) {
      labels[i] = getString(fontSizeLabelIds[i]);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    builder.setTitle(R.string.title_dialog_select_web_page_font_size);
    builder.setItems(labels, (dialog, which) -> {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          AppSettings appSettings = realm.where(AppSettings.class).findFirst();
          if (appSettings != null) {
            // Picking small at index 3 stores 2 - 3 = -1, and bindFontSizePreference reads that
            // back as index 2 - (-1) = 3.
            appSettings.setWebPageFontSize(2 - which);
          }
        }
      });
      requireActivity().setResult(Activity.RESULT_OK);
      bindFontSizePreference(appSettings);
    });
    builder.show();
  }

  private void bindPreferences() {
    AppSettings appSettings = realm.where(AppSettings.class).findFirst();
    // Without an AppSettings record nothing is bound and the activity result is left as it was.
    if (appSettings == null) {
      return;
    }
    // Starts as canceled; only the cookie, JavaScript and font size dialogs switch it to OK.
    requireActivity().setResult(Activity.RESULT_CANCELED);
    bindCopyrightPreference();
    bindPolicyPreferences();
    bindSearchEnginePreference(appSettings);
    bindJavascriptPreference(appSettings);
    bindCookiesPreference(appSettings);
    bindClearDataPreference();
    bindBackupPreference();
    bindFontSizePreference(appSettings);
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Opened before bindPreferences, which queries it; closed in onDestroy.
    realm = Realm.getDefaultInstance();
    addPreferencesFromResource(R.xml.prefs_browser_settings);

    bindPreferences();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The AppSettings captured by the click handlers comes from this realm and must not be used
    // after it closes.
    realm.close();
  }
}
