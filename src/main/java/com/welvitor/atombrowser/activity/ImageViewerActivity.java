/*
 * Shows images passed in by intent as a swipeable pager and saves the current one to storage on
 * request. loadMediaItems reads the item list and start position, closes the screen when there are
 * no items, and keeps the toolbar title as "n/total". The download action first checks storage
 * permission, then shows a dialog the user can't cancel and runs downloadImage on an io thread.
 * downloadImage fetches the image through Glide with the page's cookies, copies it to the download
 * path and has it scanned. The outcome is shown on the main thread, and onDestroy disposes the
 * subscription, which also dismisses the dialog.
 */
package com.welvitor.atombrowser.activity;

import android.Manifest;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.adapter.ImagePagerAdapter;
import com.welvitor.atombrowser.adapter.MediaModeAdapter.MediaItem;
import com.welvitor.atombrowser.util.Logger;
import com.welvitor.atombrowser.util.StringUtils;
import com.welvitor.atombrowser.util.image.ImageFiles;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import io.reactivex.Observable;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class ImageViewerActivity extends SecureActivity {

    @BindView(R.id.image_viewer_toolbar) Toolbar    mToolbar;
    @BindView(R.id.viewpager)   ViewPager  mViewPager;
    private ImagePagerAdapter pagerAdapter;
    private List<MediaItem>  items;
    private io.reactivex.disposables.Disposable downloadSubscription;

    /**
     * EasyPermissions calls this method again once request code 1 is granted, so the download goes
     * on without a second tap; the code must match the one passed to requestPermissions.
     */
    @AfterPermissionGranted(1)
    private void downloadCurrentImage() {
        int pos = mViewPager.getCurrentItem();
        // The pager position indexes items directly because the adapter was built on this same
        // list.
        MediaItem item = items.get(pos);
        if (item == null) {
            return;
        }

        boolean hasPermission = EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!hasPermission) {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.rationale_storage),
                    1,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            );
            return;
        }

        Logger.info("Download image: " + item.getPath());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.downloading);
        // The progress dialog can't be cancelled, so it stays until the download either succeeds
        // or fails, or the screen closes.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

        // fromCallable runs the blocking download off the main thread, and the dialogs are built
        // back on the main thread; the subscription is kept so onDestroy can dispose it, and
        // doOnDispose then dismisses the progress dialog.
        downloadSubscription = Observable.fromCallable(() -> downloadImage(item.getPath()))
                               .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                               .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                               .doOnDispose(dialog::dismiss)
                               .subscribe(file -> {
                                           dialog.dismiss();
                                           String msg;
                                           // downloadImage returns the target file even when
                                           // copying failed, so the file's existence decides the
                                           // message: if the file exists, its path is shown, and
                                           // otherwise the failure text.
                                           if (file.exists()) {
                                               msg = getString(R.string.image_downloaded, file.getPath());
                                           } else {
                                               msg = getString(R.string.image_download_failed);
                                           }
                                           AlertDialog.Builder alert = new AlertDialog.Builder(this);
                                           alert.setMessage(msg);
                                           alert.setCancelable(false);
                                           alert.setPositiveButton(R.string.ok, null);
                                           alert.show();
                                       },
                                       error -> {
                                           // Reached only by exceptions that escape
                                           // downloadImage's own try block, raised in the steps
                                           // before it.
                                           Logger.warnThrowable(error);
                                           dialog.dismiss();
                                           AlertDialog.Builder alert = new AlertDialog.Builder(this);
                                           alert.setMessage(R.string.image_download_failed);
                                           alert.setPositiveButton(R.string.ok, null);
                                           alert.setCancelable(false);
                                           alert.show();
                                       }
                               );
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (downloadSubscription != null) {
            // Disposing stops delivery to a destroyed screen and, through doOnDispose, dismisses a
            // dialog that is still open.
            downloadSubscription.dispose();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        ButterKnife.bind(this);
        loadMediaItems();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        com.mikepenz.iconics.utils.IconicsMenuInflaterUtil.inflate(getMenuInflater(), this, R.menu.toolbar_image_viewer, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_download:
                downloadCurrentImage();
                return true;

            default:
                return false;
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions rerun the method annotated with the granted
        // request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void loadMediaItems() {
        // The extra must be a serialized list of MediaItem; the cast is unchecked.
        items = (List<MediaItem>) getIntent().getSerializableExtra("EXTRA_MEDIA_MODE_ITEMS");
        // With no items there is nothing to page through, so the screen closes; later code can
        // rely on a non-empty list.
        if (items == null || items.isEmpty()) {
            finish();
            return;
        }

        // Defaults to 0; callers must pass an index below items.size(). For example, an index of 2
        // with five items gives the title "3/5".
        int initPosition = getIntent().getIntExtra("EXTRA_INIT_POSITION", 0);

        // Init action bar
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle((initPosition + 1) + "/" + items.size());
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override public void onPageScrollStateChanged(int state) {
            }

            @Override public void onPageSelected(int position) {
                if (getSupportActionBar() != null) {
                    // Keeps the "n/total" title in step with swipes, using the same one-based
                    // numbering as the initial title.
                    getSupportActionBar().setTitle((position + 1) + "/" + items.size());
                }
            }
        });
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), items);
        mViewPager.setAdapter(pagerAdapter);
        // Called after setAdapter so the pager has pages to select.
        mViewPager.setCurrentItem(initPosition);
    }

    private File downloadImage(String url) {
        // Sends the WebView's cookies for this URL so the image request carries the same session;
        // a null cookie string becomes empty.
        String cookies = CookieManager.getInstance().getCookie(url);
        LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
        headersBuilder.addHeader("cookie", StringUtils.nullToEmpty(cookies));
        GlideUrl glideUrl = new GlideUrl(url, headersBuilder.build());

        File targetFile = new File(ImageFiles.getDownloadFilePath(url));
        Logger.debug("file download path: " + targetFile);

        // Integer.MIN_VALUE is Glide's marker for original size, so the file is the full image
        // rather than a resized copy.
        Future future = Glide.with(this)
            .asFile()
            .load(glideUrl)
            .submit(Integer.MIN_VALUE, Integer.MIN_VALUE);

        try {
            // get() blocks until the load finishes, which is why this method runs only on the io
            // scheduler.
            File cacheFile = (File) future.get();
            ImageFiles.copyFile(cacheFile, targetFile);
            ImageFiles.scanFiles(this, new String[]{targetFile.getPath()}, null);
        } catch (Exception e) {
            // Failures are logged and swallowed; the caller learns of them only because the target
            // file doesn't exist.
            Logger.warn(e);
        }

        return targetFile;
    }

}
