/*
 * Shows a grid of image URLs passed in the launching intent and lets the user set a minimum width
 * and height filter, which is saved in the stored AppSettings. It also downloads every displayed
 * image into the download folder. onCreate opens Realm, then setUpViews reads the settings, builds
 * the grid and adapter, starts loading the URL list on an io thread and prepares the size popup.
 * The settings must be read before the adapter and popup use them. Downloads go through Glide one
 * by one on an io thread, while a progress dialog is updated on the main thread, and onDestroy
 * disposes both subscriptions and closes Realm.
 */
package com.welvitor.atombrowser.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.adapter.MediaModeAdapter;
import com.welvitor.atombrowser.model.AppSettings;
import com.welvitor.atombrowser.util.DisplayUtils;
import com.welvitor.atombrowser.util.Logger;
import com.welvitor.atombrowser.util.image.ImageFiles;
import com.welvitor.atombrowser.util.StringUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import io.realm.Realm;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class MediaModeActivity extends SecureActivity {
    @BindView(R.id.media_mode_toolbar)
    Toolbar mToolbar;
    @BindView(R.id.media_mode_recycler_view)
    RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MediaModeAdapter adapter;
    /**
     * Both disposables are disposed in onDestroy, so no load or download result is delivered after
     * the activity is destroyed.
     */
    private Disposable loadSubscription;
    private Disposable downloadSubscription;
    /**
     * The first stored AppSettings row, holding the minimum image size in pixels; the size popup
     * changes it only inside Realm transactions.
     */
    private AppSettings settings;
    private Realm realm;
    private PopupWindow sizePopup;

    private void subscribeToImages() {
        // The intent is read on an io thread and the items reach the adapter on the main thread.
        // An error is only logged, and the adapter keeps whatever it had.
        loadSubscription = Observable.fromCallable(this::readImageUrlsFromIntent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mediaItemList -> {
                    adapter.setItems(mediaItemList);
                }, Logger::warnThrowable);
    }

    /**
     * Returns the target path. A failed download or copy is logged and thrown, so the caller
     * reports it.
     */
    private File downloadImage(String imageUrl) {
        // Cookies that the shared CookieManager holds for this URL go into a cookie header.
        // nullToEmpty covers getCookie returning null when there are none.
        String cookie = StringUtils.nullToEmpty(CookieManager
                .getInstance()
                .getCookie(imageUrl));
        LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
        headersBuilder.addHeader("cookie", cookie);
        GlideUrl glideUrl = new GlideUrl(imageUrl, headersBuilder.build());

        // The destination path is derived from the URL, and Glide's downloaded file is copied
        // there after the fetch.
        File imageFile = new File(ImageFiles.getDownloadFilePath(imageUrl));

        Logger.debug("file download path: " + imageFile);

        // Integer.MIN_VALUE for both sizes is Glide's Target.SIZE_ORIGINAL, which asks for the
        // file at its original size. The get() below blocks, so this method must run off the main
        // thread.
        Future futureTarget = Glide.with(MediaModeActivity.this)
                .asFile()
                .load(glideUrl)
                .submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
        try {
            File targetFile = (File) futureTarget.get();
            ImageFiles.copyFile(targetFile, imageFile);
        } catch (Exception e) {
            Logger.warn(e);
            // Rethrown unchecked so the emitter loop stops at this item and the subscriber's error
            // path shows the failure dialog.
            throw new RuntimeException(e);
        }

        return imageFile;
    }

    private void initSettings() {
        // Must run before the adapter and the size popup are built, because both read the stored
        // minimum sizes.
        settings = realm.where(AppSettings.class).findFirst();
    }

    private void setUpSizePopup() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_size, null);
        SeekBar widthSeekBar = popupView.findViewById(R.id.width_seek_bar);
        SeekBar heightSeekBar = popupView.findViewById(R.id.height_seek_bar);
        TextView widthText = popupView.findViewById(R.id.width_text);
        TextView heightText = popupView.findViewById(R.id.height_text);
        // Each seek bar step is 20 px, so progress 7 shows 140px. When a drag ends, each listener
        // gives the adapter both width and height, but saves only its own dimension.
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the drag; filtering and saving wait for
                // onStopTrackingTouch.
                widthText.setText(formatPixels(progress * 20));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Both values are passed so that changing one dimension keeps the other filter in
                // effect.
                adapter.setMinimumSize(widthSeekBar.getProgress() * 20,
                        heightSeekBar.getProgress() * 20);
                // Realm objects can only be changed inside a transaction, so the setter sits
                // between begin and commit.
                realm.beginTransaction();
                settings.setMinImageWidth(widthSeekBar.getProgress() * 20);
                realm.commitTransaction();
            }
        });
        heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                heightText.setText(formatPixels(progress * 20));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                adapter.setMinimumSize(widthSeekBar.getProgress() * 20,
                        heightSeekBar.getProgress() * 20);
                realm.beginTransaction();
                settings.setMinImageHeight(heightSeekBar.getProgress() * 20);
                realm.commitTransaction();
            }
        });

        // Stored pixels are turned back into steps by integer division. For example, a stored 150
        // becomes progress 7, and the label shows 140px.
        int widthProgress = settings.getMinImageWidth() / 20;
        widthSeekBar.setProgress(widthProgress);
        widthText.setText(formatPixels(widthProgress * 20));

        int heightProgress = settings.getMinImageHeight() / 20;
        heightSeekBar.setProgress(heightProgress);
        heightText.setText(formatPixels(heightProgress * 20));

        sizePopup = new PopupWindow(this);
        sizePopup.setContentView(popupView);
        sizePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        sizePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable, with a background drawable set, lets a touch outside the popup or the
        // back key dismiss it.
        sizePopup.setFocusable(true);
        sizePopup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.shadow_bg));
    }

    private void showDownloadFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.failed_to_download_media);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.show();
    }

    private void showSavedPathDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.saved_path_formatter,
                ImageFiles.getDownloadDir().getPath()));
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * EasyPermissions calls this method again once request code 1 is granted, so the download
     * continues after the permission prompt. This works because onRequestPermissionsResult
     * forwards the result to it.
     */
    @AfterPermissionGranted(1)
    private void downloadAllImages() {
        // Nothing happens when the adapter displays no items.
        final List<MediaModeAdapter.MediaItem> mediaItems = adapter.getDisplayedItems();
        if (mediaItems != null && !mediaItems.isEmpty()) {
            if (EasyPermissions.hasPermissions(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.now_downloading);
                builder.setCancelable(false);
                final AlertDialog dialog = builder.create();
                dialog.show();

                // Downloads run one after another on an io thread. After each item its list
                // position is emitted, and the dialog text is updated on the main thread.
                downloadSubscription = Observable.<Integer>create(
                        emitter -> {
                            // Paths are gathered so the files can be scanned once after the loop.
                            String[] filenames = new String[mediaItems.size()];
                            int index = 0;
                            for (MediaModeAdapter.MediaItem item : mediaItems) {
                                filenames[index] = downloadImage(item.getPath()).getPath();
                                index++;
                                emitter.onNext(mediaItems.indexOf(item));
                            }

                            ImageFiles.scanFiles(MediaModeActivity.this, filenames,
                                    null);
                            emitter.onComplete();
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnDispose(dialog::dismiss)
                        .doOnComplete(
                                () -> {
                                    dialog.dismiss();
                                    showSavedPathDialog();
                                })
                        .subscribe(
                                index -> {
                                    // With 5 items, after the third finishes the message ends in
                                    // 3/5.
                                    String message = getString(R.string.now_downloading)
                                            + " " + (index + 1) + "/" + mediaItems.size();
                                    dialog.setMessage(message);
                                },
                                throwable -> {
                                    // A failed download stops the loop and ends here.
                                    Logger.warnThrowable(throwable);
                                    dialog.dismiss();
                                    showDownloadFailedDialog();
                                });
            } else {
                // Do not have permissions, request them now
                EasyPermissions.requestPermissions(this, getString(R.string
                        .media_mode_file_permission_title), 1, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Asks for confirmation first; OK leads into downloadAllImages, which then checks the storage
     * permission.
     */
    private void confirmDownloadAll() {
        List<MediaModeAdapter.MediaItem> mediaItems = adapter.getDisplayedItems();
        if (mediaItems != null && !mediaItems.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm_download_all_message);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                downloadAllImages();
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.setCancelable(false);
            builder.show();
        }
    }

    private String formatPixels(int pixels) {
        return pixels + "px";
    }

    /**
     * Each URL in the EXTRA_IMAGE_MEDIA_URLS list becomes one MediaItem whose path is that URL.
     * Without the extra, getStringArrayListExtra returns null and the size call throws, which the
     * load subscription only logs.
     */
    private List<MediaModeAdapter.MediaItem> readImageUrlsFromIntent() {
        Intent intent = getIntent();
        ArrayList<String> imageUrls = intent.getStringArrayListExtra("EXTRA_IMAGE_MEDIA_URLS");

        List<MediaModeAdapter.MediaItem> mediaItems = new ArrayList<>(imageUrls.size());

        for (String imageUrl : imageUrls) {
            MediaModeAdapter.MediaItem item = new MediaModeAdapter.MediaItem();
            item.setPath(imageUrl);
            mediaItems.add(item);
        }

        return mediaItems;
    }

    private void setUpViews() {
        initSettings();

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.media_mode);
        }

        int screenWidth = DisplayUtils.getActivityWidth(this);
        int singleImageWidth = getResources().getDimensionPixelSize(R.dimen
                .media_mode_image_size);
        // The column count is the whole number of image widths that fit the activity width. For
        // example, 1080 px over 320 px is 3.375, which gives 3 columns.
        int imageColumns = (int) Math.floor(1f * screenWidth / singleImageWidth);

        layoutManager = new GridLayoutManager(this, imageColumns);
        adapter = new MediaModeAdapter();
        adapter.setMinimumSize(settings.getMinImageWidth(), settings.getMinImageHeight());

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);

        // Loading starts after the adapter is attached, since the loaded list is handed to it.
        subscribeToImages();

        setUpSizePopup();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_mode);
        ButterKnife.bind(this);

        // Opened before setUpViews, which queries it, and closed in onDestroy.
        realm = Realm.getDefaultInstance();

        setUpViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // IconicsMenuInflaterUtil inflates the menu and resolves the Iconics icons it names.
        com.mikepenz.iconics.utils.IconicsMenuInflaterUtil.inflate(getMenuInflater(), this, R.menu
                .menu_media_mode, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadSubscription != null)
            loadSubscription.dispose();
        if (downloadSubscription != null)
            downloadSubscription.dispose();
        realm.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_download_all:
                confirmDownloadAll();
                return true;
            case R.id.menu_size:
                // Shows the size popup under the toolbar, aligned to its end edge.
                sizePopup.showAsDropDown(mToolbar, 0, 0, Gravity.END);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
