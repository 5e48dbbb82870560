/*
 * Pages through media items and builds an ImageViewerImageFragment from each item's path only when
 * the pager asks for that page.
 */
package com.welvitor.atombrowser.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.welvitor.atombrowser.fragment.ImageViewerImageFragment;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

  /**
   * The constructor copies the caller's list here, so later changes to that list do not alter the
   * page count.
   */
  private List<MediaModeAdapter.MediaItem> items = new ArrayList<>();

  public ImagePagerAdapter(FragmentManager fm, List<MediaModeAdapter.MediaItem> items) {
    super(fm);
    this.items.addAll(items);
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Fragment getItem(int position) {
    return ImageViewerImageFragment.newInstance(items.get(position).getPath());
  }

}
