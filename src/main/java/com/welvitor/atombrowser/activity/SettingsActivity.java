/*
 * Settings screen that sets its toolbar as the action bar, with an up arrow and the settings
 * title. It then puts a BrowserSettingsFragment into setting_container, and navigating up just
 * finishes the activity.
 */
package com.welvitor.atombrowser.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.fragment.BrowserSettingsFragment;

public class SettingsActivity extends SecureActivity {
  @BindView(R.id.settings_toolbar)
  Toolbar mToolbar;

  private void setUpViews() {
    setSupportActionBar(mToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(R.string.settings);
    }

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.setting_container, new BrowserSettingsFragment());
    transaction.commit();
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    // Binding must follow setContentView so mToolbar is found before setUpViews uses it.
    ButterKnife.bind(this);
    setUpViews();
  }
}
