package com.welvitor.atombrowser.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.util.BitmapDecoder;

/**
 * One cell of the home page's fast-access grid: a bookmark's icon and title, or an empty cell
 * that fills up the last row.
 */
public class HomeWebItem extends FrameLayout {

    private ImageView mIconImageView;

    private TextView mTitleTextView;

    private String bookmarkId;

    public interface HomeWebItemListener {
        void onItemClick(String bookmarkId);

        void onItemLongClick(HomeWebItem anchor, String bookmarkId);
    }

    public HomeWebItem(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_home_web_item, this);
        mIconImageView = findViewById(R.id.home_web_item_icon_image_view);
        mTitleTextView = findViewById(R.id.home_web_item_title_text_view);
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    /**
     * Null or unreadable bytes leave the cell without an icon.
     */
    public void setImageBytes(byte[] imageBytes, int width, int height) {
        mIconImageView.setImageBitmap(BitmapDecoder.decodeSampledBitmap(width, height, imageBytes));
    }

    public void setBookmarkId(String bookmarkId) {
        this.bookmarkId = bookmarkId;
    }

    /**
     * Only cells given a listener react to taps, so empty cells stay inert.
     */
    public void setListener(HomeWebItemListener listener) {
        setOnClickListener(v -> listener.onItemClick(bookmarkId));
        setOnLongClickListener(v -> {
            listener.onItemLongClick(this, bookmarkId);
            return true;
        });
    }

    public void setEmpty() {
        bookmarkId = null;
        mTitleTextView.setText(null);
        mIconImageView.setImageDrawable(null);
    }
}
