/*
 * Screen for creating or editing one receipt: an intent with no data URI starts a new receipt, and
 * otherwise the URI names the row to edit. Photo parts come back from CameraActivity2 as file
 * paths plus an overlap height. They are held in mImagesTempPaths, previewed in a WebView and
 * stitched into one bitmap by generateCombinedBitmap. onResume reloads the receipt row into
 * ReceiptInfoTableHelper, and updateUI then fills the image list from the database if it is still
 * empty. save checks the form, writes the stitched image and the receipt row through the content
 * provider, reconciles the image-part rows, moves new parts into place and flags the receipt for
 * sync.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.ReceiptsModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.service.LocationTracker;
import com.pelromex.receipts.service.SyncService;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class EditReceiptActivity extends Activity {
    
    private static final String TAG = EditReceiptActivity.class.getSimpleName();
    
    /**
     * Set only in onCreate, when the intent carries no data URI; it picks insert over update in
     * save and skips the row lookup in onResume.
     */
    private boolean mIsNewReceipt = false;
    private Uri mUri;
    
    private Cursor mStoresCursor; 
    
    /**
     * The single receipt row being edited; it is reopened on every onResume and read again in save
     * for its rid and _id, so it must still sit on that row when save runs.
     */
    private Cursor mReceiptCursor;
    private ReceiptInfoTableHelper mReceiptInfoTableHelper;
    
    /**
     * Paths of the image parts shown and saved. Each camera result replaces the whole list,
     * updateUI fills it from the database only when it is empty, and save shrinks it as stored
     * parts are matched.
     */
    private ArrayList<String> mImagesTempPaths = new ArrayList<String>();
    /**
     * Pixel rows shared by consecutive parts, as reported by the camera screen;
     * generateCombinedBitmap drops this many rows from the top of every part after the first.
     */
    private int mOverlapHeight;
    
    protected static final int GET_IMAGES_REQUEST = 0;

	/**
	 * Shown while a worker thread stitches the image, and dismissed from that thread in its
	 * finally block.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Created on the first view of the full image and reused afterwards, so repeated views write
	 * to one path instead of making new ones.
	 */
	private String mTempPathForReceiptImage = null;
	/**
	 * Becomes true once a preview file is loaded; together with receiptId it decides which top
	 * banner updateUI shows.
	 */
	private boolean mHasReceiptImage = false;
    
    /**
     * Created with the activity on the main thread, so its toasts appear there even when
     * sendNoImageMessage is called from the image-combining worker thread; the text comes from the
     * "data" key of the message bundle.
     */
    public Handler imageHandler = new Handler(){
    	@Override
    	public void handleMessage(Message message){
    		super.handleMessage(message);            				
    		Toast.makeText(EditReceiptActivity.this, message.getData().getString("data"), Toast.LENGTH_LONG).show();           		
    	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.edit_receipt);
        
        ActivityHelper.setHeaderTitle(this, R.string.new_receipt);
        
        Intent intent = getIntent();
        mUri = intent.getData();
        if (mUri == null) {
            mIsNewReceipt = true;
        }
        
        // Managed query over all stores, handed to the helper for the store field; as a managed
        // cursor its lifecycle follows the activity.
        mStoresCursor = managedQuery(ReceiptsProviderDefs.STORES_URI, null, null, null, null);
        
        mReceiptInfoTableHelper = new ReceiptInfoTableHelper(this, mStoresCursor);
    	
        addClickListeners();
        
        setWebViewSettings();
        
		// Opens the camera at once on every launch, whether the receipt is new or edited, when
		// either camera exists and the API level is above 7. The add-photo button repeats the same
		// checks and shows a toast for each failing case.
		boolean systemHasCamera = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)
				|| getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FRONT);

		if (systemHasCamera && Build.VERSION.SDK_INT > 7) {
			Intent i = new Intent(EditReceiptActivity.this, CameraActivity2.class);
			startActivityForResult(i, GET_IMAGES_REQUEST);
        }
    }
    
    private void setWebViewSettings() {
		final WebView webview = (WebView) this.findViewById(R.id.image_receipt);
	    webview.getSettings().setBuiltInZoomControls(true);
	    webview.setInitialScale(60);
	    webview.getSettings().setUseWideViewPort(true);
		
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the captured part paths across recreation, such as a rotation, under the key read
		// back in onRestoreInstanceState.
		outState.putStringArrayList("imagesTempPaths", this.mImagesTempPaths);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.mImagesTempPaths = savedInstanceState.getStringArrayList("imagesTempPaths");
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Drops the cursor from the previous resume before querying again, so each resume holds
        // just one open receipt cursor.
        if (mReceiptCursor != null) {
            stopManagingCursor(mReceiptCursor);
            mReceiptCursor.close();
        }
        if (!mIsNewReceipt) {
            mReceiptCursor = managedQuery(mUri, null, null, null, null);
            if (mReceiptCursor.getCount() != 1) {
                Log.e(TAG, "Cursor retrieved when looking up receipt does not have one item");
                Utility.showErrorScreen(this, getString(R.string.unexpected_error),
                        getString(R.string.failed_to_load_receipt));
                // There is no row to show; the error's OK closes the screen.
                return;
            } else {
                mReceiptCursor.moveToFirst();
            }
            mReceiptInfoTableHelper.updateUiFromReceiptCursor(mReceiptCursor);
        }
        // Runs for new receipts too, after any camera result has already replaced
        // mImagesTempPaths, because onActivityResult is delivered before onResume.
        updateUI();
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiptCursor != null) {
        	mReceiptCursor.close();
        }
    }
	
	private void addClickListeners() {
        final Button buttonSave = (Button) findViewById(R.id.save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	handleSave();
            }
        });
        
        final Button buttonSaveAndEmail = (Button) findViewById(R.id.save_and_email);
        buttonSaveAndEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// handleSave returns 0 when validation fails, so sharing happens only after a
            	// successful save.
            	long id = handleSave();
            	if (id > 0) {
            		ActivityHelper.shareReceipt(EditReceiptActivity.this, id);
            	}
            }
        });
        
        final Button buttonCancel = (Button) findViewById(R.id.cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
        
        findViewById(R.id.add_photo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Make sure the device has a camera
						boolean systemHasCamera = getPackageManager()
								.hasSystemFeature(
										PackageManager.FEATURE_CAMERA)
								|| getPackageManager().hasSystemFeature(
										PackageManager.FEATURE_CAMERA_FRONT);
						if (!systemHasCamera) {
							Toast.makeText(
									EditReceiptActivity.this,
									getResources().getString(R.string.need_a_camera),
									Toast.LENGTH_LONG).show();
						} else if (Build.VERSION.SDK_INT <= 7) {
							Toast.makeText(
									EditReceiptActivity.this,
									getResources().getString(R.string.need_to_upgrade_android),
									Toast.LENGTH_LONG).show();
						} else {
							Intent i = new Intent(EditReceiptActivity.this,
									CameraActivity2.class);
							startActivityForResult(i, GET_IMAGES_REQUEST);
	                    }
	            }
	        });
        
        findViewById(R.id.retake).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(EditReceiptActivity.this,
								CameraActivity2.class);
						startActivityForResult(i, GET_IMAGES_REQUEST);
					}
				});
        
        findViewById(R.id.date_in_table).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is turned into the date dialog by onCreateDialog.
                        EditReceiptActivity.this.showDialog(DATE_DIALOG_ID);
                    }
                });
	}
	
	/**
	 * Saves, and on success closes this screen and opens the receipts list; the id is returned so
	 * callers can act on the saved receipt.
	 */
	protected long handleSave() {
		long receiptId = save();
    	if (receiptId > 0) {
    		EditReceiptActivity.this.finish();
    		Intent intent = new Intent(EditReceiptActivity.this,
    				ReceiptsActivity.class);
    		EditReceiptActivity.this.startActivity(intent);
    	}
    	return receiptId;
	}
    
    /**
     * Loads every path through Cache and stops at the first failure, returning null so a partial
     * set of parts is never stitched.
     */
    protected Bitmap generateCombinedBitmapFromPaths(ArrayList<String> partPaths) {
    	ArrayList<Bitmap> partBitmaps = new ArrayList<Bitmap>();
        for (String partPath: partPaths) {
        	Bitmap bitmap = Cache.loadBitmap(partPath);
        	if (bitmap == null) {
        		Log.e(TAG, "generateCombinedBitmapFromPaths failed to load bitmap: " + partPath);
        		return null;
        	}
        	partBitmaps.add(bitmap);
        }
    	return generateCombinedBitmap(partBitmaps);
    }
    
    /**
     * Stacks the parts top to bottom at the first part's width, cutting mOverlapHeight rows off
     * the top of each later part. With heights 1000, 1000 and 800 and an overlap of 100, the
     * canvas is 1000+900+700 = 2600 tall. Part two copies source rows 100..1000 into 1000..1900,
     * and part three copies rows 100..800 into 1900..2600. Null or empty input gives null.
     */
    protected Bitmap generateCombinedBitmap(ArrayList<Bitmap> bitmapParts) {
		if (bitmapParts == null || bitmapParts.size() < 1) {
			Log.e(TAG, "generateCombinedBitmap passed empty parts");
			return null;
		}

		Bitmap firstBitmap = bitmapParts.get(0);
		int cumulativeHeight = 0;
		int fullWidth = firstBitmap.getWidth();

		for (int i = 0; i < bitmapParts.size(); ++i) {
			Bitmap sourceBitmap = bitmapParts.get(i);

			cumulativeHeight += sourceBitmap.getHeight();

			if (i != 0) {
				cumulativeHeight -= mOverlapHeight;
			}
		}

		// RGB_565 takes two bytes per pixel, half of ARGB_8888, and has no alpha channel.
		Bitmap newBitmap = Bitmap.createBitmap(fullWidth, cumulativeHeight,
				Bitmap.Config.RGB_565);
		Canvas comboImage = new Canvas(newBitmap);

		cumulativeHeight = 0;

		for (int i = 0; i < bitmapParts.size(); ++i) {

			Bitmap sourceBitmap = bitmapParts.get(i);
			int originalHeight = sourceBitmap.getHeight();
			int heightAdjustedForOverlap = sourceBitmap.getHeight();
			int srcRectTopAdjustedForOverlap = 0;

			if (i != 0) {
				srcRectTopAdjustedForOverlap += mOverlapHeight;
				heightAdjustedForOverlap -= mOverlapHeight;
			}

			Rect srcRect = new Rect(0, srcRectTopAdjustedForOverlap, fullWidth,
					originalHeight);
			Rect dstRect = new Rect(0, cumulativeHeight, fullWidth,
					cumulativeHeight + heightAdjustedForOverlap);

			comboImage.drawBitmap(sourceBitmap, srcRect, dstRect, null);
			// Advances by the drawn height, the same sum as the first pass, so the last part ends
			// exactly at the canvas bottom.
			cumulativeHeight += sourceBitmap.getHeight();
			if (i != 0) {
				cumulativeHeight -= mOverlapHeight;
			}
		}
		return newBitmap;
	}
    
    private void updateUI() {
        // Stays -1 unless image paths are read from the database below, so for an edited receipt
        // whose parts are already in memory the banner depends on mHasReceiptImage alone.
        long receiptId = -1;
        // Only an empty list is refilled from the stored rows, so parts just returned by the
        // camera take the place of the stored ones.
        if (mImagesTempPaths.size() == 0 && mReceiptCursor != null) {
        	receiptId = mReceiptCursor.getLong(mReceiptCursor.getColumnIndex("_id"));
	        // Load image from Db
	        String where = "receipt_client_id=" + receiptId;
			Cursor receiptImages = getContentResolver().query(ReceiptsProviderDefs.RECEIPT_IMAGES_URI, null,
					where, null, null);
			if (receiptImages != null && receiptImages.getCount() > 0) {
				receiptImages.moveToFirst();
				while (!receiptImages.isAfterLast()) {
					mImagesTempPaths.add(receiptImages
							.getString(receiptImages
									.getColumnIndex("filepath")));
					receiptImages.moveToNext();
				}
			}
        }
        
        // Only the first part is previewed, and the preview is that raw part file, not the
        // stitched image.
        if (mImagesTempPaths.size() > 0) {
        	String partPath = mImagesTempPaths.get(0);
            File file = new File(partPath);
            if (file.exists()) {
                readyForShowingReceiptImage(file);
            } else {
                Log.e(TAG, "Receipt image file does not exist: " + partPath);
            }
        }
        
        boolean showImageBanner;
        if (receiptId == -1 && !mHasReceiptImage) {
        	showImageBanner = false;
        } else {
        	showImageBanner = true;
        }
        int bannerVisibility = showImageBanner ? View.VISIBLE : View.GONE;
        int noImageBannerVisibility = showImageBanner ? View.GONE : View.VISIBLE;
        findViewById(R.id.top_banner_when_has_image).setVisibility(bannerVisibility);
        findViewById(R.id.top_banner_when_no_image).setVisibility(noImageBannerVisibility);
    }
    
    /**
     * 
     * @return if 0 then save failed, else the id of saved receipt
     */
    private long save() {
    	String label = mReceiptInfoTableHelper.getLabel();
    	String storeName = mReceiptInfoTableHelper.getStoreName();
    	// Rejects the save only when every field is blank: no parts, no store, no total, and a
    	// label that is empty or equal, ignoring case, to the none string. Any one of them is
    	// enough to go on.
    	if (mImagesTempPaths.size() == 0 && storeName.length() == 0
    			&& mReceiptInfoTableHelper.getTotalString().length() == 0
    			&& (TextUtils.isEmpty(label)
    					|| label.compareToIgnoreCase(getText(R.string.none).toString()) == 0)) {
    		Toast.makeText(this, R.string.receipt_needs_more_info, Toast.LENGTH_LONG).show();
    		return 0;
    	}
    	
    	ContentValues values = new ContentValues();
    	values.put("modified", System.currentTimeMillis());
    	    	
    	// An edited receipt keeps its own rid, under which its image is read.
    	String rid = mIsNewReceipt ? getNewRid() : mReceiptCursor.getString(mReceiptCursor.getColumnIndex("rid"));
        
        // The stitched image is written under a path built from the rid, before the row values are
        // filled in.
        if (!mImagesTempPaths.isEmpty()) {
            Bitmap combinedBitmap = generateCombinedBitmapFromPaths(mImagesTempPaths);
            if (combinedBitmap == null) {
            	Toast.makeText(this, R.string.problem_saving_image, Toast.LENGTH_LONG).show();
            	return 0;
            }
        	Cache.FileDescriptor imageFileDesc = Cache.FileDescriptor.forApi("receipts/" + rid + "/imgs/", 
        			"image", -1, -1, Cache.INTERNAL, true);
            String permPath = imageFileDesc.getDestinationPath();
            
            Cache.getInstance().saveBitmap(permPath, combinedBitmap);
            values.put("has_image", true);
		}
        
        mReceiptInfoTableHelper.fillInContentValues(values);

        Uri resultUri = null;
        
        if (mIsNewReceipt) {
        	// Only a new row gets rid, source and subtotal; subtotal is the same total string the
        	// helper supplies.
        	values.put("rid", rid);
        	values.put("source", "PHONE");
        	values.put("subtotal", mReceiptInfoTableHelper.getTotalString());
        	
        	try {
                // Any exception from the tracker is logged, and the row is then inserted without
                // coordinates.
                Bundle locationBundle = LocationTracker.getInstance().getLocation(this);
                if (locationBundle == null) {
                    // fall back to a dummy location
                	locationBundle = new Bundle();
                	locationBundle.putDouble("latitude", 123.45);
                	locationBundle.putDouble("longitude", 100.010);
                }
                if (locationBundle != null) {
                	values.put("receipt_latitude", locationBundle.getDouble("latitude"));
                	values.put("receipt_longitude", locationBundle.getDouble("longitude"));
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception trying to get location for receipt upload: " + e.getMessage());
            }
	        
	        resultUri = getContentResolver().insert(ReceiptsProviderDefs.RECEIPTS_URI, values);
        } else {
            // resultUri stays null when no row was updated.
            int count = getContentResolver().update(mUri, values, null, null);
            if (count > 0) {
            	int id = mReceiptCursor.getInt(mReceiptCursor.getColumnIndex("_id"));
            	resultUri = ActivityHelper.getReceiptUri(EditReceiptActivity.this, id);
            }
        }
        
    	long receiptId = Utility.getIdFromContentUri(resultUri);
    	
    	// Each stored image row for this receipt is checked against the current list. List.remove
    	// both tests for the path and removes it, so a matched part is left in place and dropped
    	// from the list, while an unmatched row loses its file and its row. After the loop the
    	// list holds only parts not yet stored.
    	String where = "receipt_client_id=" + receiptId;
        Cursor dbReceiptImages = getContentResolver().query(ReceiptsProviderDefs.RECEIPT_IMAGES_URI, null,
                where, null, null);
        if (dbReceiptImages != null && dbReceiptImages.getCount() > 0) {
            dbReceiptImages.moveToFirst();
            while (!dbReceiptImages.isAfterLast()) {
                String filepath = dbReceiptImages.getString(
                		dbReceiptImages.getColumnIndex("filepath"));
                // delete the file and its row, unless it is a stored part being saved again: it
                // stays as it is
                if (!mImagesTempPaths.remove(filepath)) {
                    new File(filepath).delete();
                    getContentResolver().delete(ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPT_IMAGES_URI,
                            dbReceiptImages.getLong(dbReceiptImages.getColumnIndex("_id"))), null, null);
                }
                dbReceiptImages.moveToNext();
            }
        }
        // move the new images to final location
        for (String partPath: mImagesTempPaths) {
        	// move temp file to permanent location
        	String newLocation = Cache.getInstance().generateUniquePath(
        			"receipt_image_parts", Cache.INTERNAL);
        	Cache.getInstance().moveFile(partPath, newLocation);
        	// create receipt image entry
        	ContentValues imageValues = new ContentValues();
            imageValues.put("filepath",
            		newLocation);
            imageValues.put("receipt_client_id",
            		receiptId);
        	getContentResolver().insert(ReceiptsProviderDefs.RECEIPT_IMAGES_URI,
                    imageValues);
        }
        
        // Runs only after every remaining part has been moved.
        Cache.getInstance().cleanTempDir();

        if (resultUri != null) {
        	ReceiptsModel.getInstance().setNeedsSynchedOut(
        			this, resultUri, true);
        }
        
        // if a store name was entered that doesn't match a local store,
        // launch store matching in the sync service
        if (!TextUtils.isEmpty(storeName)) {
			
			long storeId = mReceiptInfoTableHelper.matchNameToStoreIdLocal(storeName);
			if (storeId == -1) { // no matching store id
				Intent intent = new Intent("android.intent.action.SYNC", null, 
					this, SyncService.class);
				intent.putExtra("category", "store_match");
				intent.putExtra("store_name", storeName);
				startService(intent);
			}
        	
		}
        return receiptId;
    }
    
    /**
     * Builds the id as the user id, a dash and the random UUID's 32 hex digits with their dashes
     * removed; user 42 gives "42-" followed by 32 hex digits.
     */
    private String getNewRid() {
        String userId = Integer.toString(Utility.SharedPrefs.getUserId(this));
        
        UUID uuid = UUID.randomUUID();
        String uuidString = uuid.toString().replace("-", "");
        return userId+"-"+uuidString;
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK result replaces the whole part list and the overlap height, and
        // RESULT_FIRST_USER closes this screen. Other codes, such as a cancel, leave the current
        // parts untouched.
        if (requestCode == GET_IMAGES_REQUEST) {          
            if (resultCode == Activity.RESULT_OK) {
				Bundle b = data.getExtras();
				mImagesTempPaths = b
						.getStringArrayList("extra_image_part_paths");
				mOverlapHeight = b
						.getInt("extra_overlap_height");
            } else if (resultCode == Activity.RESULT_FIRST_USER)  {
                finish();
            }
        }
    }
    
    /**
     * Shows the file through its file URI in the WebView configured by setWebViewSettings.
     */
    protected void setImagePreview(File file) {
    	WebView webview = (WebView) findViewById(R.id.image_receipt);
    	Uri targetUri = Uri.fromFile(file);    	
    	webview.loadUrl(targetUri.toString());   	
    }
    
    /**
     * Builds a fresh listener on each call. Each click shows a progress dialog, then on a new
     * thread stitches the parts, saves them to mTempPathForReceiptImage and opens
     * ReceiptImageActivity with that path. Any exception ends in a toast through imageHandler, and
     * the dialog is dismissed in every case.
     */
    View.OnClickListener showReceiptImageViewClickHandler() {
    	
    	return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mProgressDialog = ProgressDialog.show(EditReceiptActivity.this, "", 
		                getResources().getString(R.string.please_wait), true);
				Thread t = new Thread(new Runnable() {
	        		public void run() {
	        			try {
	        				Intent i = new Intent(EditReceiptActivity.this, ReceiptImageActivity.class);

	            			Bitmap combinedBitmap = generateCombinedBitmapFromPaths(mImagesTempPaths);
	            			
	            			if (mTempPathForReceiptImage == null) {
	            				mTempPathForReceiptImage = Cache.getInstance().generateUniquePath("temp", Cache.INTERNAL);
	            			}
	            			Cache.getInstance().saveBitmap(mTempPathForReceiptImage, combinedBitmap);
	            			i.putExtra("image_path", mTempPathForReceiptImage);
	            			startActivity(i);
	            		} catch (Exception e) {
	            			sendNoImageMessage(getResources().getString(R.string.problem_viewing_image));
	            		} finally {
	            			mProgressDialog.dismiss();
	            		}
	            	}
	            });
	            t.start();		
			}
		};
    }
    
    /**
     * Returns whether the file exists. Only then is the preview loaded, mHasReceiptImage set, and
     * both the preview and the view-image button wired to open the full image.
     */
    protected boolean readyForShowingReceiptImage(File file) {
    	boolean fileExists = file.exists();
    	if (fileExists) {
            setImagePreview(file);
            mHasReceiptImage = true;
            findViewById(R.id.image_receipt).setOnClickListener(showReceiptImageViewClickHandler());
            findViewById(R.id.view_receipt_image).setOnClickListener(showReceiptImageViewClickHandler());
            
    	}
    	return fileExists;
    }
    
    static final int DATE_DIALOG_ID = 0;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Only DATE_DIALOG_ID gets a dialog, built by the helper; any other id returns null.
        switch (id) {
        case DATE_DIALOG_ID:
            dialog = mReceiptInfoTableHelper.handleCreateDateDialog();
            break;
        }
        return dialog;
    }
    
    @Override
    public void onBackPressed() {
    	// Saves if any field has content, where a nonempty comment also counts, and then always
    	// finishes. It calls save directly, so a rejected save still closes the screen and a
    	// successful one does not open the receipts list.
    	String storeName = mReceiptInfoTableHelper.getStoreName();
    	if (this.mImagesTempPaths.size() > 0
    			|| storeName.length() > 0
    			|| mReceiptInfoTableHelper.getTotalString().length() > 0
    			|| mReceiptInfoTableHelper.getComment().length() > 0
    			|| mReceiptInfoTableHelper.getLabel().compareToIgnoreCase(
    				getText(R.string.none).toString()) != 0) {
    		save();
    	}
    	finish();
    }
    
    /**
     * Posts the text to imageHandler under the "data" key, so the toast is shown on the main
     * thread.
     */
    public void sendNoImageMessage(String errorMessage) {
		Message message = new Message();
        Bundle bundle = new Bundle();
		bundle.putString("data", errorMessage);
        message.setData(bundle);
		imageHandler.sendMessage(message);
	}
}
