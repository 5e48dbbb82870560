/*
 * Gives panel fragments access to their host: getActivity() is cast to MainActivity, and the top
 * and bottom panels come from it, or are null while no activity is attached.
 */
package com.welvitor.atombrowser.fragment;

import androidx.fragment.app.Fragment;

import com.welvitor.atombrowser.activity.MainActivity;
import com.welvitor.atombrowser.ui.BottomPanel;
import com.welvitor.atombrowser.ui.TopPanel;

public abstract class BasePanelFragment extends Fragment {
  public MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }

  public BottomPanel getBottomPanel() {
    return getMainActivity() == null ? null : getMainActivity().getBottomPanel();
  }

  public TopPanel getTopPanel() {
    return getMainActivity() == null ? null : getMainActivity().getTopPanel();
  }
}
