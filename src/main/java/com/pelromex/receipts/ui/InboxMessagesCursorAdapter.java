/*
 * Binds inbox message rows from a cursor, adding to the base adapter's column mapping a selection
 * checkbox, a store logo, read-state styling, and reminder and coupon icons. Logos come from the
 * shared cache; on a miss the row shows a default thumbnail and the request is queued with a
 * callback that calls notifyDataSetChanged on the adapter's handler, so rows rebind and pick up
 * the cached bitmap. Selected ids live in a caller-owned list that this adapter only reads, and
 * edit mode decides whether checkboxes appear.
 */
package com.pelromex.receipts.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.provider.Cache;

import java.util.ArrayList;

public class InboxMessagesCursorAdapter extends SimpleCursorAdapter {

    boolean mInEditMode = false;
    int mLogoWidth;
    int mLogoHeight;
    Cache mCache = Cache.getInstance();
    /**
     * Shared with the caller, not copied, so checks and unchecks made elsewhere show on the next
     * bind.
     */
    private ArrayList<Long> mItemsCheckedArrayRef;
    /**
     * Created on the constructing thread's looper, so cache callbacks registered with it run
     * there.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Constructor
     * @param context
     * @param layout
     * @param c
     * @param from
     * @param to
     * @param logoWidth - the width of the store logo
     * @param logoHeight - the height of the store logo
     * @param itemsChecked - the ids of the selected messages
     */
    public InboxMessagesCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int logoWidth, int logoHeight, ArrayList<Long> itemsChecked) {
        super(context, layout, c, from, to);
        mItemsCheckedArrayRef = itemsChecked;
        mLogoWidth = logoWidth;
        mLogoHeight = logoHeight;
    }
    
    private void loadBitmap(Context context, String url, ImageView imageView) {
        // The descriptor carries the requested logo size, so the cached bitmap is fetched at the
        // dimensions passed to the constructor.
        Cache.FileDescriptor fd = Cache.FileDescriptor.forUrl("store_logo", url, mLogoWidth, mLogoHeight, Cache.INTERNAL, true);
                
        // Get the bitmap from the cache
        Bitmap bitmap = this.mCache.getBitmapIfExists(fd);
        if (bitmap == null) {
            
            // Queue up for fetching
            fd.registerForCallback(mHandler, new UpdateImagesRunnable(this));
            this.mCache.addFileToQueue(fd);
            
            // Show the default thumbnail until the image loads
            imageView.setImageResource(R.drawable.default_thumb);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    public static class UpdateImagesRunnable implements Cache.BitmapLoadedRunnable {
        SimpleCursorAdapter mCursorAdapter;
        /**
         * Keeps the adapter so a finished load can trigger a rebind of every visible row.
         */
        UpdateImagesRunnable(SimpleCursorAdapter adapter) { super(); this.mCursorAdapter = adapter; }
        @Override
        public void run() {
            mCursorAdapter.notifyDataSetChanged();
        }
        @Override
        public void setBitmapLoaded(Bitmap bitmap) {
            
        }
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        boolean isChecked = false;
        
        CheckBox selectCheckBox = (CheckBox) view.findViewById(R.id.select);
        if (selectCheckBox != null) {
            
            if (mInEditMode) {
                Long id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                // The id is boxed so contains compares by value: a cursor id of 42 matches a list
                // entry of 42L.
                isChecked = mItemsCheckedArrayRef.contains(id);
                
                selectCheckBox.setVisibility(View.VISIBLE);
                selectCheckBox.setChecked(isChecked);
                
            } else {
                // GONE rather than INVISIBLE lets the row reclaim the checkbox's space outside
                // edit mode.
                selectCheckBox.setVisibility(View.GONE);
            }
        }
        
        ImageView logoImageView = (ImageView) view.findViewById(R.id.store_thumbnail);
        if (logoImageView != null) {
            // Get logo url from the cursor
            int urlIndex = cursor.getColumnIndex("logo");
            String url = cursor.getString(urlIndex);
            
            loadBitmap(context, url, logoImageView);
        }
        
        // Update the text based on if the message has been read or not
        if (view.getId() == R.id.inbox_row_bg) {
            TextView messageTextView = (TextView) view.findViewById(R.id.message);
            int isReadIdx = cursor.getColumnIndex("is_read");
            // Any nonzero is_read counts as read: 1 gives normal weight with alter_selector2, 0
            // gives bold black text with alter_selector1.
            if (cursor.getInt(isReadIdx) != 0) {
                messageTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
                view.setBackgroundResource(R.drawable.alter_selector2);
            } else {
                messageTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
                messageTextView.setTextColor(Color.BLACK);
                view.setBackgroundResource(R.drawable.alter_selector1);
            }
        }
        
        // Update the icon based on if the user has a reminder created
        ImageView reminderIconImageView = (ImageView) view.findViewById(R.id.reminder_icon);
        if (reminderIconImageView != null) {
            int reminderIdColumnIdx = cursor.getColumnIndex("reminder_id");
            int reminderIdVal = cursor.getInt(reminderIdColumnIdx);
            // A reminder_id of 0 means no reminder; INVISIBLE keeps the icon's space so rows stay
            // aligned.
            reminderIconImageView.setVisibility(reminderIdVal == 0 ? View.INVISIBLE : View.VISIBLE);
        }
        
        // Update the icon that indicates whether this message has a coupon or receipt
        ImageView typeIconImageView = (ImageView) view.findViewById(R.id.inbox_type_icon);
        if (typeIconImageView != null) {
            int isCouponIndex = cursor.getColumnIndex("is_coupon");
            int isCoupon = cursor.getInt(isCouponIndex);
            // Only a value of exactly 1 shows the coupon icon; any other value hides it.
            typeIconImageView.setVisibility(isCoupon == 1 ? View.VISIBLE : View.INVISIBLE);
        }
        
        // Runs last, so the mapped from/to columns are filled in after the custom styling above.
        super.bindView(view, context, cursor);
    }
    
    public void setInEditMode(boolean inEditMode) {
        // Does not notify the adapter, so the new mode shows only once rows are bound again.
        this.mInEditMode = inEditMode;
    }

}
