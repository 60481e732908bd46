/*
 * Shows the user's saved coupons in a grid backed by a provider query. A search box re-queries by
 * store name, and a context menu deletes, views or shares a coupon. onCreate wires the views and
 * starts a background pull of the latest coupons from the server. onResume runs the unfiltered
 * query, builds a new adapter and toggles the empty screen. mCursor is shared by the adapter, the
 * context menu and viewCoupon. It is replaced on resume and on every search keystroke, each time
 * followed by a new adapter. Viewing a coupon opens a detail screen, using a cached local image
 * when one exists.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.provider.UserCouponsModel;
import com.pelromex.util.PelromexUtils;
import com.pelromex.util.ShareMessagesJSONUtil;

public class SavedCouponsActivity extends Activity {
	
	GridView mGridview;
	SavedCouponsAdapter mAdapter;
	private Cursor mCursor;
	private String shareWeb;
	private Context mContext;
	private EditText mSearchText = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.saved_coupons);
		ActivityHelper.setHeaderTitle(this, R.string.saved_coupons);
        mContext = this;
		mSearchText = (EditText)findViewById(R.id.search_box);
        if (mSearchText != null) {
        	mSearchText.addTextChangedListener(mFilterTextWatcher);
        }
		mGridview = (GridView) findViewById(R.id.gridview);
		// Registering the grid gives each long-pressed cell the menu inflated in
		// onCreateContextMenu.
		registerForContextMenu(mGridview);
		// The server pull runs on a background thread. The task defines no completion step, so
		// nothing here redraws the grid when it ends.
		new ASyncSavedCouponsActivity().execute();
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
								
				try {
					// The message fetch runs before the coupon opens. An exception from either is
					// printed and the click does nothing more.
					PelromexUtils.getMessageFromServer(SavedCouponsActivity.this);
					viewCoupon(id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// managedQuery ties the cursor to the activity lifecycle. Each resume runs a fresh
		// unfiltered query, replacing any filtered cursor left from the search box.
		mCursor = managedQuery(ReceiptsProviderDefs.USER_COUPONS_URI, null, null, null, null);
		connectAdapter();
		ActivityHelper.showHideEmptyScreen(this, mCursor.getCount() == 0);
        Utility.SharedPrefs.saveCurrentActivity(this, Utility.SharedPrefs.ACTIVITY_SAVED_COUPONS);
	}
	
   
    private void connectAdapter() {
		// Of the arguments, the adapter constructor keeps only the activity, the cursor, the width
		// and the grid. getDimension returns pixels as a float, and the cast truncates it, so
		// 90.75 becomes 90.
		mAdapter = new SavedCouponsAdapter(this, R.layout.coupon_grid_cell, mCursor,
				new String[] {"server_store_id"},
				new int[] {R.id.coupon_text}, (int) getResources().getDimension(R.dimen.coupon_thumbnail_width_dp)
				,mGridview);    	

		mGridview.setAdapter(mAdapter);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    mSearchText.removeTextChangedListener(mFilterTextWatcher);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.saved_coupons_context_menu, menu);
	} 

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position and info.id come from the long-pressed cell. Moving mCursor to that
		// position lets the share case read that row's name and image columns.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean changesMade = true;
		mCursor.moveToPosition(info.position);
        switch (item.getItemId()) {
        case R.id.delete:
                ActivityHelper.deleteItemAndSyncIfNecessary(
                		this, 
                		UserCouponsModel.getInstance(), 
                		ContentUris.withAppendedId(ReceiptsProviderDefs.USER_COUPONS_URI,info.id),
                		R.string.confirm_delete_saved_coupon, 
                		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// When this callback runs, the shared cursor is requeried and the
								// grid redrawn, so it reflects the provider's current rows.
								mCursor.requery();
								mAdapter.notifyDataSetChanged();
								mGridview.invalidateViews();
							}
                		}
                );
            break;
       case R.id.view: {
	            viewCoupon(info.id);
	            break;
       }
       case R.id.share: {
    	   String storeName = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
    	   String emailSubject = String.format(getResources().getString(R.string.emailSubjectForCoupon), storeName);
    	   String url = mCursor.getString(mCursor.getColumnIndexOrThrow("coupon_img_source"));
    	   String shareCoupon = ShareMessagesJSONUtil.formatMessage(Utility.SharedPrefs.getShareMessage(this, "share_coupon"), "", url);
    	   // With a non-empty image URL, the coupon share message carries that URL. Otherwise a
    	   // generic share-URL message is sent with an empty image argument.
    	   if(url!=null && !url.equals(""))
    	   {
               //To start share coupon
           	   ActivityHelper.shareCoupon(this,shareCoupon, url);
    	   }
    	   else
    	   {
    		   // Start share URL
	    	   shareWeb = ShareMessagesJSONUtil.formatMessage(Utility.SharedPrefs.getShareMessage(this, "share_url"), "","");
	    	   ActivityHelper.shareCoupon(this,shareWeb, "");
    	   }
    	   break;
       }
        default:
            changesMade = super.onContextItemSelected(item);
        }
        return changesMade;
	} //onContextItemSelected
	
   @Override
   public void onBackPressed() {
	   ActivityHelper.launchHomeAndFinish(this);
   }
   
   /**
    * The image URL comes from a separate query by this id. The store name is read from mCursor at
    * whatever row it currently points to.
    */
   private void viewCoupon(long id) {
        Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.USER_COUPONS_URI, id);        
        Cursor c = managedQuery(ContentUris.withAppendedId(ReceiptsProviderDefs.USER_COUPONS_URI, id), null, null, null, null);
        c.moveToFirst();
		Intent intent = new Intent(this, ViewSavedCouponActivity.class);
		intent.setData(uri);
		
		String storeName = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
		intent.putExtra("store_name", storeName);
		String url = c.getString(c.getColumnIndexOrThrow("coupon_img_source"));
		Cache.FileDescriptor fd = Cache.FileDescriptor.forUrl("coupon_images",url, true);
		if (Cache.getInstance().alreadyExistsAndNonempty(fd)) {
			url = "file://" + fd.getDestinationPath();
		}
		intent.putExtra("url", url);
		intent.putExtra("layout_id", R.layout.view_coupon);
		int scale = ActivityHelper.getInitialScaleForCoupons(this);
		intent.putExtra("initial_scale", scale);		
		startActivity(intent);
   
   		
   }
   
   private TextWatcher mFilterTextWatcher = new TextWatcher() {
   		@Override
   		public void beforeTextChanged(CharSequence s, int start, int count,
   				int after) {
   		}

   		@Override
   		public void onTextChanged(CharSequence inputText, int start, int before,
   				int count) {
   		 	String selection;
		    String[] selectionArgs;
		    selection = "name LIKE ?";
		    // Example: typing "mar" queries name LIKE "%mar%", matching any name that contains
		    // those letters. The text is bound as a selection argument rather than spliced into
		    // the SQL, though a typed % or _ still acts as a LIKE wildcard.
		    selectionArgs = new String[] {"%" + (inputText.toString()) + "%"};
	        // Every keystroke runs a new managed query and builds a new adapter over it.
	        mCursor = managedQuery(ReceiptsProviderDefs.USER_COUPONS_URI, null, selection, selectionArgs, null);
	        connectAdapter();
   		}

   		@Override
   		public void afterTextChanged(Editable s) {
   		}
   };
   
	/**
	 * Only pulls data in the background; it takes no input, returns nothing and has no step on the
	 * UI thread.
	 */
	private class ASyncSavedCouponsActivity extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			UserCouponsModel.getInstance().syncLatestFromServer(mContext, 0);
			return null;
		}
	}  //ASyncSavedCouponsActivity class
	
}
