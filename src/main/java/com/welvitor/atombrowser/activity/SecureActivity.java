package com.welvitor.atombrowser.activity;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Secure activity disables taking screenshot of the opened page.
 */

public abstract class SecureActivity extends AppCompatActivity {

  /**
   * Adds or clears the window's secure flag; when set, the window content is kept out of
   * screenshots and non-secure displays.
   */
  protected void setSecure(boolean secure) {
    if (secure) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

}
