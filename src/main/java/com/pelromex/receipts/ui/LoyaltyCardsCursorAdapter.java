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
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.CommonModel;
import com.pelromex.receipts.provider.LoyaltyProgramsModel;

import java.math.BigDecimal;

/**
 * Binds loyalty rows: the logo from the shared image cache, the franchise name, and a progress
 * line whose text depends on the program type. Row ids come from server_loyalty_id rather than
 * _id.
 */
public class LoyaltyCardsCursorAdapter extends SimpleCursorAdapter {

	// This is to cache images that have been fetched
	Cache mCache = Cache.getInstance();
	private Handler mHandler = new Handler();
	private Cursor mCursor;
	int mLogoWidth;
	int mLogoHeight;
	


	public LoyaltyCardsCursorAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to, int logoWidth, int logoHeight) {
		super(context, layout, c, from, to);
		mCursor = c;
		mLogoWidth = logoWidth;
		mLogoHeight = logoHeight;
	}
	
	
    /**
     * A cache hit sets the logo at once. A miss shows the default thumbnail, queues the download,
     * and registers a callback that redraws the list when the file arrives.
     */
    private void loadBitmap(Context context, String url, ImageView imageView) {
        
         Cache.FileDescriptor fileDescriptor =
        		 Cache.FileDescriptor.forUrl("store_logo", url, mLogoWidth, mLogoHeight, Cache.INTERNAL, true);

         // Does the image we want exist in the cache? If not, we add it to the cache queue, so that the
         // application will fetch in background thread, and then call registered callback to load the
         // bitmap, and then we use default resource for the moment      

		Bitmap bitmap = mCache.getBitmapIfExists(fileDescriptor);
        if (bitmap == null) {
        	// The callback is posted through mHandler, which belongs to the thread that built the
        	// adapter, so the redraw runs on that thread.
        	fileDescriptor.registerForCallback(mHandler, new UpdateImagesRunnable(this));
        	mCache.addFileToQueue(fileDescriptor);
            imageView.setImageResource(R.drawable.default_thumb);
        } else {
            imageView.setImageBitmap(bitmap);
        }
        
    }

    
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// Read once per row; it chooses between the stamps text and the cashback text below.
		boolean isStampsProgramType = LoyaltyProgramsModel.isStampsProgramType( cursor );
		
		String fieldValue = null;
		
		ImageView imageView = (ImageView)view.findViewById(R.id.store_thumbnail);
		if( imageView!=null ) {
			try {
				fieldValue = cursor.getString(cursor.getColumnIndex("franchise_logo_url"));
				// A null logo url shows the default thumbnail, so a reused row view does not keep
				// another program's logo.
				if (fieldValue !=null ) {
					 loadBitmap(context, fieldValue, imageView );
				} else {
					 imageView.setImageResource(R.drawable.default_thumb);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		TextView tv = (TextView) view.findViewById(R.id.franchise_name);
		if( tv!=null ) {
			try {
				fieldValue = cursor.getString(cursor.getColumnIndex("franchise_name"));
				tv.setText(fieldValue);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		String progressString = null;

		tv = (TextView) view.findViewById(R.id.progress);  
		if( tv!=null ) {
			try {
				if( isStampsProgramType ) {
					int numStamps = cursor.getInt(cursor.getColumnIndex("stamps_earned"));
					int numStampsNeeded = cursor.getInt(cursor.getColumnIndex("stamps_needed"));
					
					// Earned at or beyond needed shows the redeem text instead of a count. For
					// example, 10 of 10 and 11 of 10 both read as ready, while 3 of 10 reads as a
					// count.
					if ( numStamps >= numStampsNeeded ) {
						progressString = context.getResources().getString( R.string.loyalty_ready_to_redeem);
					} else {
					
						progressString = String.format( 
								context.getResources().getString(R.string.loyalty_stamps_of_total),
								Integer.toString(numStamps),
								Integer.toString(numStampsNeeded) );				
					}
				} else {
					BigDecimal cashbackEarnedAt10thDecimalPlace = CommonModel.getBigDecimalValue(cursor, "cashback_earned");
					fieldValue = cursor.getString(cursor.getColumnIndex("currency"));
					// The cashback value is formatted with the row's own currency column.
					String cashbackEarnedAsString = Utility.getCurrencyValueAsString(cashbackEarnedAt10thDecimalPlace, fieldValue);
					progressString = String.format(
							context.getResources().getString(R.string.cashback_balance_plus_value), 
							cashbackEarnedAsString);
				}
				
				tv.setText(progressString);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		
		
		// Runs after the custom binding, so any view also named in the from/to mapping ends up
		// with the base class's plain column value.
		super.bindView(view, context, cursor);
		
		
		}



	/**
	 * This class is used to force update images due to callback from a separate thread after file download.
	 */
	public static class UpdateImagesRunnable implements Cache.BitmapLoadedRunnable {

		SimpleCursorAdapter mCursorAdapter;

		UpdateImagesRunnable( SimpleCursorAdapter adapter) {
			mCursorAdapter = adapter;
		}

		public void setBitmapLoaded( Bitmap bitmap) {};

		/**
		 * Rebinding the visible rows makes them pick up the bitmap that is now in the cache.
		 */
		public void run() {

			mCursorAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the id of the item at the given position.  Instead of the _id from the backing
	 * cursor, this returns the server_loyalty_id, which is what we use to uniquely identify an item.
	 * 
	 * @param position  The position of the item in the cursor
	 */
	 @Override
	 public long getItemId(int position) {
	     // Moves the adapter's own cursor, which stays at this position afterwards. Throws if the
	     // column is missing.
	     mCursor.moveToPosition(position);
	     return mCursor.getLong(mCursor.getColumnIndexOrThrow("server_loyalty_id"));
	 }

}
