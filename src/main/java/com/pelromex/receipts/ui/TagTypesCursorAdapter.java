/*
 * Binds tag type rows (thumbnail, name and description) from a cursor, loading thumbnails through
 * the shared Cache. A bitmap already in the cache is shown at once. Otherwise a placeholder is
 * shown, the file is queued, and an UpdateImagesRunnable is registered. When the load completes,
 * that runnable notifies the adapter, and the rebind then looks up the cache again. getItemId
 * reports the row's server_id instead of the row id.
 */
package com.pelromex.receipts.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.Cache.FileDescriptor;

public class TagTypesCursorAdapter extends SimpleCursorAdapter {
	Cache mCache = Cache.getInstance();
	/**
	 * The same cursor given to the superclass, kept so getItemId can read server_id.
	 */
	private Cursor mCursor;
	/**
	 * Created on the thread that builds the adapter, so cache callbacks posted through it run on
	 * that thread.
	 */
	private Handler mHandler = new Handler();
	int mLogoWidth, mLogoHeight;

	public TagTypesCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int logoWidth, int logoHeight) {
		super(context, layout, c, from, to);
		mCursor = c;
		mLogoWidth = logoWidth;
		mLogoHeight = logoHeight;
	}
	
	private void loadBitmap(Context context, String url, ImageView imageView) {
		// Logo width and height are part of the descriptor, so the cached bitmap matches the row's
		// thumbnail size.
		FileDescriptor fileDescriptor = FileDescriptor.forUrl("temp", url, mLogoWidth,
				mLogoHeight, Cache.INTERNAL, true);
		
		Bitmap bitmap = mCache.getBitmapIfExists(fileDescriptor);
		if (bitmap == null) { // will load async
			fileDescriptor.registerForCallback(mHandler, new UpdateImagesRunnable(this));
			mCache.addFileToQueue(fileDescriptor);
			// The placeholder stays until the registered runnable triggers a rebind.
			imageView.setImageResource(R.drawable.default_thumb);
		}
		else { // will load sync
			imageView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Load the image from the cache if it has already been downloaded, otherwise download it.
		ImageView imageView = (ImageView) view.findViewById(R.id.tag_type_thumbnail);
		if (imageView != null) {
			try {
				// If image_url is not a column, getColumnIndex gives -1 and getString throws. The
				// catch keeps the row binding.
				String url = cursor.getString(cursor.getColumnIndex("image_url"));
				if (url != null) {
					loadBitmap(context, url, imageView);
				} else {
					// A recycled row keeps no other tag type's image.
					imageView.setImageDrawable(null);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		TextView tv = (TextView) view.findViewById(R.id.tag_type_name);
		if (tv != null) {
			try {
				String tagTypeName = cursor.getString(cursor.getColumnIndex("name"));
				tv.setText(tagTypeName);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		tv = (TextView) view.findViewById(R.id.tag_type_description);
		if (tv != null) {
			try {
				String tagTypeDesc = cursor.getString(cursor.getColumnIndex("description"));
				tv.setText(tagTypeDesc);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The from/to mapping in the superclass then sets tag_type_description again from the same
		// description column.
		super.bindView(view, context, cursor);
	}
	
	@Override
	public long getItemId(int position) {
		// Moves the cursor the superclass also binds from. getColumnIndexOrThrow throws if
		// server_id is missing.
		mCursor.moveToPosition(position);
		long itemId = mCursor.getLong(mCursor.getColumnIndexOrThrow("server_id"));
		return itemId;
	}

	public static class UpdateImagesRunnable implements Cache.BitmapLoadedRunnable {
		SimpleCursorAdapter mCursorAdapter;
		UpdateImagesRunnable(SimpleCursorAdapter adapter) {
			this.mCursorAdapter = adapter;
		}
		
		@Override
		public void run() {
			// Makes the list rebind its visible rows, which then query the cache again for their
			// bitmaps.
			this.mCursorAdapter.notifyDataSetChanged();
		}

		@Override
		public void setBitmapLoaded(Bitmap bitmap) {
		}
	}

}
