/*
 * Renders one browsing-history row with title, URL, favicon, an optional delete button, and a date
 * header shown only when the entry starts a new calendar day. The caller must set the previous
 * entry through setPreviousItem before onBind, because isNewDay compares the two entries'
 * timestamps as day strings. Delete confirms through a dialog, then removes the entry from the
 * default Realm in a transaction.
 */
package com.welvitor.atombrowser.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.OnClick;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.model.HistoryItem;
import com.welvitor.atombrowser.util.BitmapDecoder;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HistoryViewHolder extends BaseViewHolder<HistoryItem> {
    @BindView(2131230978)
    ImageView mIcoImageView;
    @BindView(R.id.history_title)
    TextView mNameTextView;
    @BindView(R.id.history_url)
    TextView mUrlTextView;
    @BindView(2131230977)
    ImageView mDeleteImageView;
    @BindView(R.id.date_layout)
    View mDateLayout;
    @BindView(R.id.date)
    TextView mDateTextView;

    private int iconSize;
    private boolean deletable;
    /**
     * Holds the entry shown in the row above, used only to decide whether this row opens a new
     * day.
     */
    private HistoryItem previousItem;

    @Override
    protected void onInflated() {
        super.onInflated();

        iconSize = getItemView().getResources().getDimensionPixelSize(2131099850);
    }

    @Override
    public void onBind() {
        mNameTextView.setText(getItem().getTitle());
        mUrlTextView.setText(getItem().getUrl());

        mIcoImageView.setImageBitmap(BitmapDecoder.decodeSampledBitmap(iconSize, iconSize, getItem().getFavicon()));

        mDeleteImageView.setVisibility(deletable ? View.VISIBLE : View.GONE);

        if (isNewDay()) {
            String newDateString =
                new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(getItem().getHistoryTimeMs());
            // Today is detected by comparing formatted day strings rather than raw timestamps, so
            // any time on the current day matches and the label gets a comma and a resource string
            // appended.
            boolean today =
                newDateString.equals(
                    new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(System.currentTimeMillis()));
            if (today) {
                newDateString += ", " + getItemView().getResources().getString(2131624057);
            }
            mDateTextView.setText(newDateString);
        } else {
            // The header text is cleared so a recycled row does not keep an older date while the
            // header is hidden.
            mDateTextView.setText("");
        }
        // isNewDay is evaluated a second time here and gives the same answer as above, since
        // nothing changes in between.
        mDateLayout.setVisibility(isNewDay() ? View.VISIBLE : View.GONE);
    }

    public HistoryViewHolder setDeletable(boolean deletable) {
        this.deletable = deletable;
        return this;
    }

    public HistoryViewHolder setPreviousItem(HistoryItem previousItem) {
        this.previousItem = previousItem;
        return this;
    }

    @OnClick(2131230977)
    void onDeleteClicked() {
        String deleteItemTitle = getItem().getTitle();

        // The entry title is filled into the confirmation string resource as its format argument.
        String dialogMessage = getItemView().getResources().getString(2131624058, deleteItemTitle);

        AlertDialog.Builder builder = new AlertDialog.Builder(getItemView().getContext());
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(2131624051, (dialogInterface, i) -> deleteHistoryItem());
        builder.setNegativeButton(2131624050, null);
        builder.show();
    }

    private void deleteHistoryItem() {
        Realm realm = Realm.getDefaultInstance();

        realm.executeTransaction(realmTr -> {
            getItem().deleteFromRealm();
        });
        realm.close();

        Toast.makeText(getItemView().getContext(), 2131624059, Toast.LENGTH_SHORT).show();
    }

    // True when this item falls on another calendar day than the previous one
    private boolean isNewDay() {
        // A missing previous entry, as for the first row, always counts as a new day.
        if (previousItem == null) {
            return true;
        }

        long currentDate = getItem().getHistoryTimeMs();
        long previousDate = previousItem.getHistoryTimeMs();

        // The yyyyMMdd format keeps only the day, so 23:59 and 00:01 compare as different days
        // while 08:00 and 20:00 on one day compare equal. The default time zone decides where a
        // day ends.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        String strCurrentDate = fmt.format(new Date(currentDate));
        String strPreviousDate = fmt.format(new Date(previousDate));

        return !strCurrentDate.equals(strPreviousDate);
    }

    @Override
    protected int getLayoutRes(ViewOptions options) {
        return 2131427479;
    }
}
