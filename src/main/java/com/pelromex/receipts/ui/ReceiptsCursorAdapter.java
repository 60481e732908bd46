/*
 * Binds one receipt row of the cursor to its layout: it shows or hides the selection checkbox from
 * the shared list of checked ids, loads the store logo through the bitmap cache, and shows the
 * label and reminder icon from their columns before the plain column mapping runs. A logo that is
 * not cached yet is queued on the cache with a callback, and the row shows a default thumbnail
 * until the callback notifies the adapter, which rebinds rows and finds the bitmap in the cache.
 */
package com.pelromex.receipts.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Cache;

import java.util.ArrayList;

public class ReceiptsCursorAdapter extends SimpleCursorAdapter {
	public ReceiptsCursorAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int logoWidth, int logoHeight,
			ArrayList<Long> itemsCheckedArrayRef, View parentList) {
		super(context, layout, c, from, to);
		this.mItemsCheckedArrayRef = itemsCheckedArrayRef;
		this.mLogoWidth = logoWidth;
		this.mLogoHeight = logoHeight;
		mParentList = parentList;
	}

	@SuppressWarnings("deprecation")
	private void loadBitmap(Context context, String url, ImageView imageView) {
		// The descriptor asks for the logo at the adapter's size in internal storage; the same URL
		// and size map to the same cached file.
		Cache.FileDescriptor fd = Cache.FileDescriptor.forUrl("store_logo", url, mLogoWidth,
				mLogoHeight, Cache.INTERNAL, true);

		Bitmap bitmap = mCache.getBitmapIfExists(fd);
		if (bitmap == null) {
			// The callback runs on this adapter's handler and rebinds all rows, so the placeholder
			// is replaced once the file arrives.
			fd.registerForCallback(mHandler, new UpdateImagesRunnable(this));
			mCache.addFileToQueue(fd);
			imageView.setImageResource(R.drawable.default_thumb);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		CheckBox cb = (CheckBox) v.findViewById(R.id.select);
		if (cb != null) {
			if (mInEditMode) {
				// Checkbox state comes from the shared id list rather than the view, because list
				// rows are recycled and a reused row would otherwise keep another receipt's check.
				Long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				boolean checked = mItemsCheckedArrayRef.contains(id);
				cb.setVisibility(View.VISIBLE);
				cb.setChecked(checked);
			} else {
				cb.setVisibility(View.GONE);
			}
		}

		ImageView imageView = (ImageView) v.findViewById(R.id.store_thumbnail);
		if (imageView != null) {
			try {
				int logoIndex = cursor.getColumnIndex("logo");
				String url = cursor.getString(logoIndex);
				if (TextUtils.isEmpty(url)) {
					// A receipt without its own logo falls back to the unknown-store logo URL from
					// preferences; if that is also empty the default thumbnail is used.
					url = Utility.SharedPrefs.getUnknownStoreLogoUrl(context);
				}
				if (TextUtils.isEmpty(url)) {
					Log.w("PROX_RECEIPTS", "Missing logo url for unknown store");
					imageView.setImageResource(R.drawable.default_thumb);
				} else {
					loadBitmap(context, url, imageView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		TextView label = (TextView) v.findViewById(R.id.label);
		if (label != null) {
			String s = cursor.getString(cursor.getColumnIndex("label"));
			if (!TextUtils.isEmpty(s)) {
				label.setText(s);
				label.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the label's space, so rows with and without
				// labels line up.
				label.setVisibility(View.INVISIBLE);
			}
		}

		ImageView icon = (ImageView) v.findViewById(R.id.reminder_icon);
		if (icon != null) {
			// A non-zero reminder_id means the receipt has a reminder, so the icon is shown; zero
			// hides it entirely.
			int id = cursor.getInt(cursor.getColumnIndex("reminder_id"));
			icon.setVisibility(id != 0 ? View.VISIBLE : View.GONE);
		}

		// The base binding runs last and fills the from/to columns through the view binder, after
		// the custom views above are set.
		super.bindView(v, context, cursor);
	}

	public void setInEditMode(boolean enabled) {
		mInEditMode = enabled;
	 }

	/**
	 * Static, so it holds the adapter only through the field passed in; run refreshes that
	 * adapter's rows and redraws the list stored in the static mParentList.
	 */
	public static class UpdateImagesRunnable implements Cache.BitmapLoadedRunnable {
		SimpleCursorAdapter mCursorAdapter;

		UpdateImagesRunnable(SimpleCursorAdapter adapter) {
			this.mCursorAdapter = adapter;
		}

		@Override
		public void run() {
			mCursorAdapter.notifyDataSetChanged();
			mParentList.refreshDrawableState();
		}

		@Override
		public void setBitmapLoaded(Bitmap bitmap) {
		}

	}

	boolean mInEditMode = false;
	private ArrayList<Long> mItemsCheckedArrayRef;
	int mLogoWidth;
	int mLogoHeight;
	Cache mCache = Cache.getInstance();

	private Handler mHandler = new Handler();
	private static View mParentList;

}
