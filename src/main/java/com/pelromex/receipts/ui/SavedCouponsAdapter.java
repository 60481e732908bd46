/*
 * Feeds the saved-coupons grid from a cursor, giving each cell the store name and a thumbnail.
 * Thumbnails come from a shared cache. If one is missing, the cell shows a default image, the
 * thumbnail is queued with a callback, and the coupon and barcode images are requested in the
 * background. When the callback runs, it requeries the cursor and redraws the grid so cells can
 * pick up loaded thumbnails. Rows are read by moving the one shared cursor, so getView and
 * getItemId leave it on the last row they used.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.UserCouponsModel;

public class SavedCouponsAdapter extends BaseAdapter {
    
	Activity mActivity;
	Cursor mCursor;
	int mCouponThumbnailWidth;	
	GridView mGridView;
    Cache mCache = Cache.getInstance();
    /**
     * Created on the thread that builds the adapter, and handed to the cache with each thumbnail
     * callback.
     */
    private Handler mHandler = new Handler();

	public SavedCouponsAdapter(Activity activity, int resource, Cursor cursor,
			String[] from, int[] to, int couponThumbnailWidth, GridView gridView) { 
        mActivity = activity;
        mCursor = cursor;
        mCouponThumbnailWidth = couponThumbnailWidth;
        mGridView = gridView;
	}

    private void loadBitmap(Context context, Cursor userCouponCursor, ImageView imageView, GridView grid) {
		String url = userCouponCursor.getString(userCouponCursor.getColumnIndex("coupon_img_source"));
        // Asks for a square thumbnail, with width and height both set to mCouponThumbnailWidth.
        Cache.FileDescriptor fileDescriptor = Cache.FileDescriptor.forUrl("coupon_thumbs", url, mCouponThumbnailWidth, mCouponThumbnailWidth, Cache.INTERNAL, true);
        Bitmap image = mCache.getBitmapIfExists(fileDescriptor);
        // On a cache miss the cell shows the default image right away, and the callback redraws
        // the grid once loading finishes.
        if (image == null) {
        	//queue the thumbnail for loading, we register for a callback when we finish getting it
    		fileDescriptor.registerForCallback(mHandler, new UpdateImagesRunnable(this,grid,userCouponCursor));
        	mCache.addFileToQueue(fileDescriptor);
            imageView.setImageResource(R.drawable.default_thumb);
            //request the coupon / barcode images in the background
            UserCouponsModel.getInstance().requestCouponAndBarcodeImageAsync(userCouponCursor);
        } else {
            imageView.setImageBitmap(image);
        }
    }
    
	public int getCount() {
		return mCursor.getCount();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
	     mCursor.moveToPosition(position);
	     return mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		// A new cell is inflated on every call; convertView is not used.
		view = mActivity.getLayoutInflater().inflate(R.layout.coupon_grid_cell,null);
		
		// The cursor must sit on this row before loadBitmap and the name lookup read from it.
		mCursor.moveToPosition(position);
		
		
		ImageView imageView = (ImageView) view.findViewById(R.id.coupon_image);
        if (imageView != null) {
        	loadBitmap(mActivity, mCursor, imageView, mGridView);
        }
        
		TextView tv = (TextView) view.findViewById(R.id.coupon_text);
		if (tv != null) {
	        String label = mCursor.getString(mCursor.getColumnIndex("name"));
	        tv.setText(label);
	    }
                
	    return view;
	}
	
	public static class UpdateImagesRunnable implements Cache.BitmapLoadedRunnable {
		BaseAdapter mAdapter;
		GridView mGridView;
		Cursor mCursor;
		UpdateImagesRunnable (BaseAdapter adapter, GridView grid, Cursor cursor) {
			mAdapter = adapter;
			mGridView = grid;
			mCursor = cursor;
		}
		/**
		 * The bitmap passed in is ignored; run() redraws all visible cells instead.
		 */
		public void setBitmapLoaded(Bitmap b) {	
		}
		public void run() {
			try {
				// Any exception from the requery or redraw is logged as a warning and does not
				// propagate to the caller that runs this callback.
				mCursor.requery();
				mGridView.invalidateViews();		
			}
			catch (Exception e) {
				Log.w("PROX_RECEIPTS","Exception in SavedCoupons run method: " + e.toString());
			}

		}
	}
}
