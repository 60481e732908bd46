/*
 * Shows a single receipt and lets the user edit its total, store, label and date. The receipt is
 * loaded from the content provider by the intent's URI, or it is first inserted from an NFC tag,
 * and the screen is then filled with the header total, receipt text, loyalty status, store logo
 * and receipt image. mReceiptCursor holds the receipt's row and mReceipt is the model built from
 * it, so each requery is followed by moveToFirst and by rebuilding mReceipt before the UI is
 * redrawn. Images load through FileFetcher, and the store and receipt details are requested from
 * SyncService, whose answers come back through mReceiver to onReceiveResult. Edits are written
 * back when a table field loses focus and again in onPause, which also marks the receipt for sync.
 */
package com.pelromex.receipts.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.FileFetcher;
import com.pelromex.receipts.Preconditions;
import com.pelromex.receipts.PelromexRecord;
import com.pelromex.receipts.R;
import com.pelromex.receipts.TextRecord;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.LoyaltyProgramsModel;
import com.pelromex.receipts.provider.LoyaltyProgressModel;
import com.pelromex.receipts.provider.Receipt;
import com.pelromex.receipts.provider.ReceiptsModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.provider.ResultAddReceipt;
import com.pelromex.receipts.service.SyncService;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/*
 * QuickViewActivity: aka Receipt View. When a receipt is first created,
 * this displays the information that may be helpful in filling out the
 * rest of the receipt data (ex.: total amount purchased). 
 * It is also used to view and edit receipts.
 *
 */
public class QuickViewActivity extends Activity implements DetachableResultReceiver.Receiver 
{
	private static final String TAG = QuickViewActivity.class.getSimpleName();
	/**
	 * Passed to showDialog and matched in onCreateDialog's switch.
	 */
	private static final int LOYALTY_CARD_COMPLETED_DIALOG_ID = 1;
	private static final int DATE_DIALOG_ID = 2;
	
	private Context context;
	/**
	 * Created only for the basic ("phone" source) layout and null otherwise, so updateBasicInfo
	 * and save use it only after a null check.
	 */
	private ReceiptInfoTableHelper mReceiptInfoTableHelper;
	private BannerAdController mBannerAdController;
	/**
	 * Built from the first row of mReceiptCursor, or parsed from an NFC payload; it may be
	 * non-null while the cursor is null.
	 */
	private Receipt mReceipt;
	/**
	 * Null when the lookup found no single matching row; updateForNewData and
	 * onOptionsItemSelected skip their work in that case.
	 */
	private Cursor mReceiptCursor;
	/**
	 * Null until the receipt image fetch reports a file, and handed as-is to ReceiptImageActivity.
	 */
	private String mReceiptImageStoragePath;
	private Cursor mStoresCursor;
	/**
	 * Bound to the Handler of the thread that constructs the activity; setReceiver in onCreate
	 * routes SyncService results to onReceiveResult.
	 */
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	/**
	 * Set once a tag has been handled and never cleared, so for the rest of this activity's life
	 * the QR check is skipped and the back key returns to the receipts list.
	 */
	private boolean mArrivedByNFC = false; 
	private boolean mArrivedByQRCode = false;
	/**
	 * True after onCreate or onNewIntent, so that the next onResume does not resume fetchers and
	 * ads that were just started; onResume sets it back to false.
	 */
	private boolean mIsResumeBeingCalledDuringCreate = false;
	/**
	 * Static, so one pool and one loaded sound id are shared by every instance in the process.
	 */
	private static SoundPool mSoundPool;
	private static int mDataReceivedSoundId;
	/**
	 * The three delays and the retry limit are passed together to each
	 * FileFetcher.loadFileInBackground call; the logo starts sooner than the receipt image.
	 */
	private static final int mDelayBeforeInitialRetrieveAttemptForReceiptImage = 750;
	private static final int mDelayBeforeInitialRetrieveAttemptForLogoImage = 250;
	private static final int mDelayBeforeFirstRetryRetrieveAttempt = 500;
	private static final int mMaxRetries = 10;
	private FileFetcher mReceiptImageFetcher;
	private FileFetcher mLogoImageFetcher;
	/**
	 * A match needs a non-word character on each side, optional brackets around the three-digit
	 * group and an optional dash or space between groups; " (555) 123-4567," matches with groups
	 * 555, 123 and 4567. A number at the very start or end of the text has no character there and
	 * does not match.
	 */
	private static final String phoneRegex = "\\W\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})\\W";
	private static final Pattern phonePattern = Pattern.compile(phoneRegex);
	
	/**
	 * Classifies the arrival as NFC or QR, plays the data-received sound, then, if a receipt row
	 * is loaded, redraws the screen and starts the server request, the ads and the receipt image
	 * fetch.
	 */
	private void updateForNewData(Intent intent) 
	{
		String action = intent.getAction();
		
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
			|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
			|| NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) 
		{
			// May replace mReceipt and mReceiptCursor with the row it has just inserted, which is
			// why the cursor check further down comes after this call.
			handleNfcDataDiscovered(intent);
			mArrivedByNFC = true;

			boolean playSound = Utility.SharedPrefs.getPlaySounds(this);
			
			if (playSound)
			{				
				float volume = 1.0f;
				// The arguments are equal left and right volume, priority 1 and loop 0, so the
				// sound plays once; SoundPool.play returns 0 when it could not play.
				int result = mSoundPool.play(mDataReceivedSoundId, volume, volume, 1, 0, 0f);
				
				if (result == 0)
					Log.i(TAG, "Failed to play sound for NFC tag discovered");
			}
			
			// Don't show image right away: do asynchronously.
			View imageView = findViewById(R.id.view_receipt_image);
			if (imageView != null)
			{
				// Made visible again by readyForShowingReceiptImage once the image file has
				// arrived.
				imageView.setVisibility(View.GONE);
			}
		}

		if (!mArrivedByNFC)
		{
			// A QR arrival is recognised only by this string extra having the value "qrcode".
			String scanType = intent.getStringExtra("com.pelromex.receipts.ScanType");
			if (scanType != null && scanType.equals("qrcode"))
			{
				mArrivedByQRCode = true;
	
				boolean playSound = Utility.SharedPrefs.getPlaySounds(this);
				
				if (playSound)
				{				
					float volume = 1.0f;
					int result = mSoundPool.play(mDataReceivedSoundId, volume, volume, 1, 0, 0f);
					
					if (result == 0)
						Log.i(TAG, "Failed to play sound for NFC tag discovered");
				}
			}
		}	
	
		context = this;
		
		// Without a loaded row there is nothing to draw, so none of the background work starts.
		if (mReceiptCursor != null)
		{
	       	updateReceiptUI();
	        // Asynchronously contact server for info about the store,
	        // or about the receipt when it arrived by QR code.
	        if(mArrivedByQRCode)
	        new ASyncOnQuickView(true).execute();
	        else
	        new ASyncOnQuickView(false).execute();

	        Bundle bundle = new Bundle();
	        bundle.putInt("scale", 100);
	        bundle.putLong("store_id", mReceipt.storeID);
	        bundle.putString("store_name", mReceipt.receiptStoreName);
	        bundle.putString("zone", "qvpos");
	        // Any earlier controller is cancelled before it is replaced, so only one banner
	        // request is active.
	        if (mBannerAdController != null)
	        {
	        	mBannerAdController.cancel();
	        }
	        mBannerAdController = new BannerAdController(this, mReceipt, bundle);
	        mBannerAdController.showAds();	        
	    	
			// In the basic layout onCreate has already started a fetch; this run cancels that
			// fetcher and starts a new one.
			new ASyncReceiptImageAsync().execute();

		}
		
	}
	
	/**
	 * Moves loadReceiptImageAsync off the main thread; the task produces no result.
	 */
	private class ASyncReceiptImageAsync extends AsyncTask<Void, Void, Void>{
		
		protected Void doInBackground(Void... voids) {
			loadReceiptImageAsync();
			return null;
		}
	}
	
	
		

	@Override
	public void onNewIntent(Intent intent)
	{
		// Set before updateForNewData starts new fetchers, so the onResume that follows does not
		// also resume them.
		mIsResumeBeingCalledDuringCreate = true;
		// save reads getIntent().getData(), so the new intent must replace the old one before
		// anything is saved.
		setIntent(intent);
		// A view request names its own receipt, which is loaded in place of the one shown, as in
		// onCreate.
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			updateReceiptFromDB(intent.getData());
		}
		updateForNewData(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Done before any Cache.FileDescriptor is built by the image loaders.
		Cache.initialize(this);
		mReceiver.setReceiver(this);

		// Only the first instance in the process creates the pool and loads the sound.
		if (mSoundPool == null)
		{
			//TODO: release this at some point before process exit
			mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			mDataReceivedSoundId = mSoundPool.load(this, R.raw.data_received, 1);
		}

		final Intent intent = getIntent();
		
		// Check whether it is a VIEW action (in which case the intent will
		// indicate which receipt to show). If it isn't a VIEW action 
		// (which will be the case if an NFC tag was discovered) 
		// then the receipt to be shown is the latest one (which is what we'll default to).
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
		    final Uri uri = intent.getData();
	    	updateReceiptFromDB(uri);			
		}
		
		// When no receipt has been loaded yet, as on an NFC launch where the tag's receipt is
		// inserted later, the full layout is chosen.
		boolean basicReceipt = false;
		if (mReceipt != null)
		{
			basicReceipt = mReceiptCursor.getString(mReceiptCursor.getColumnIndex("source")).equalsIgnoreCase("phone");
		}
		// The layout is set only after the receipt is known because the receipt's source decides
		// which layout to use; every findViewById below depends on it.
		setContentView(basicReceipt ? R.layout.receipt_basic : R.layout.receipt);
		if (basicReceipt)
		{
			ActivityHelper.setHeaderTitle(this, R.string.view_receipt);
			// Safe to start here because basicReceipt is only true when mReceipt was loaded.
			loadReceiptImageAsync();
			// A managed cursor over all stores, handed to ReceiptInfoTableHelper below.
			mStoresCursor = managedQuery(ReceiptsProviderDefs.STORES_URI, null, null, null, null);
		}

		// Runs after setContentView because it looks up and changes views.
		updateForNewData(intent);

		if (basicReceipt)
		{
			mReceiptInfoTableHelper = new ReceiptInfoTableHelper(this, mStoresCursor);
		}
		else
		{
	        RelativeLayout layout = (RelativeLayout) findViewById(R.id.receiptLayout);
	        // Raises the banner above its siblings in the RelativeLayout's drawing order.
	        layout.bringChildToFront(findViewById(R.id.top_banner));
	        // A long press on the receipt text opens the same menu as the options menu.
	        registerForContextMenu(findViewById(R.id.receiptText));
		}
		addViewListeners();

        mIsResumeBeingCalledDuringCreate = true;
	}

	private void readyForShowingReceiptImage()
	{
			// Called from the receipt image fetcher's gotFile; it undoes the GONE that was set for
			// NFC arrivals.
			findViewById(R.id.view_receipt_image).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Every view except view_receipt_image is null-checked because each exists in only one of the
	 * two layouts; view_receipt_image must be in both.
	 */
	private void addViewListeners()
	{
		View view = findViewById(R.id.store_logo);
		if (view != null)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// A store id of 0 or less means no known store, so the tap does nothing; for
					// store 42 the URL is the store locations base followed by "42/", and
					// constructUrl then adds scheme=geo.
					if (mReceipt != null && mReceipt.storeID > 0)
					{
						String url = Utility.SharedPrefs.getStoreLocationsUrl(QuickViewActivity.this) + mReceipt.storeID + "/";
						Bundle arguments = new Bundle();
						arguments.putString("scheme", "geo");
						
						url = Utility.constructUrl(QuickViewActivity.this, url, arguments, false);
						
						Intent i = new Intent(QuickViewActivity.this, SimpleWebViewActivity.class);
					    i.putExtra("layout_id", R.layout.simple_web_view);
					    i.putExtra("url", url);
					    i.putExtra("allow_open_in_browser", true);
					    startActivity(i);
					}
				}
			});
		}

		view = findViewById(R.id.view_receipt_image);
		view.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				goToReceiptImageView();
			}
		});
		
		view = findViewById(R.id.label_in_table);
		if (view != null)
		{
		    view.setOnClickListener(new View.OnClickListener()
		    {
		    	public void onClick(View v)
		    	{
		    		// Reads _id from the current cursor row; the picked label is then put on
		    		// mReceipt and the info is redrawn from it.
		    		long id = mReceiptCursor.getLong(mReceiptCursor.getColumnIndex("_id"));
		    		
		    		ActivityHelper.showLabelPicker(QuickViewActivity.this, id, 
		    									   new ActivityHelper.OnPickLabelListener()
		    									   {
		    										   public void onPick(DialogInterface dialog, String label)
		    										   {
		    										       mReceipt.label = label;
		    										       updateBasicInfo();
		    										   }
		    									   });
		    	}
		    });
		}

		view = findViewById(R.id.total_in_table);
		if (view != null)
		{
		    // Leaving the total field saves at once, so a typed total survives before onPause
		    // runs.
		    view.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		    {
		        public void onFocusChange(View v, boolean hasFocus) 
		        {
		        	if (!hasFocus)
		        	{
		        		handleFocusChange();
		        	}
		        }
		    });
		}
		
		view = findViewById(R.id.date_in_table);
		if (view != null)
		{
		    view.setOnClickListener(new View.OnClickListener()
		    {
		    	public void onClick(View v)
		    	{
		    		// Handled by onCreateDialog's DATE_DIALOG_ID case, which asks the table helper
		    		// for the dialog.
		    		showDialog(DATE_DIALOG_ID);
		    	}
		    });
		}
		
		view = findViewById(R.id.store_name_in_table);
		if (view != null)
		{
		    view.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		    {
		        public void onFocusChange(View v, boolean hasFocus) 
		        {
		        	if (!hasFocus)
		        	{
		        		handleFocusChange();
		        	}
		        }
		    });
		}
	}
	
	/**
	 * Saves silently without asking for a sync (onPause and onResume take care of that), then
	 * rereads the row so the header and store name show what was stored.
	 */
	protected void handleFocusChange() 
	{
		save(true, false);
		
		// requery to get updated data, then fill out info for the user.
		mReceiptCursor.requery();
		// requery leaves the position before the first row, so the cursor must be moved before the
		// receipt is rebuilt from it.
		mReceiptCursor.moveToFirst();

		mReceipt = ReceiptsModel.getReceiptFromCursor(this, mReceiptCursor);
		updateBasicInfo();
		updateStoreUI();
	}
	

	// In here, need to find the receipt in the db.
	private void updateReceiptFromDB(final Uri uri)
	{
		// Find the receipt and use it.
		mReceiptCursor = managedQuery(uri, null, null, null, null);
		if (mReceiptCursor == null)
		{
			Log.e(TAG, "Cursor retrieved when looking up receipt does not have one item");						
		}
		else if (mReceiptCursor.getCount() != 1)
		{
			// No longer managed, closed and nulled so later null checks skip the UI. mReceipt is left
			// as it was.
			stopManagingCursor(mReceiptCursor);
			mReceiptCursor.close();
			mReceiptCursor = null;
			Log.e(TAG, "Could not find receipt in DB: " + uri);			
		}
		else 
		{
			// Exactly one row here, so moving to it lets the receipt be built from it.
			mReceiptCursor.moveToFirst();
			mReceipt = ReceiptsModel.getReceiptFromCursor(this, mReceiptCursor);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		try
		{
			// When no receipt is loaded the cursor is null and this call throws; the catch below
			// only prints the error, so the rest of the refresh is skipped and the flag is still
			// reset.
			mReceiptCursor.requery();
			mReceiptCursor.moveToFirst();
			
			// requery gets the current data, so update UI based on that data
			// to represent the current (probably most updated) state of the receipt.
			mReceipt = ReceiptsModel.getReceiptFromCursor(this, mReceiptCursor);
			
			updateBasicInfo();
			updateStoreUI();
			
			// If this receipt needs to be synched with the server, schedule the process.
			// This will handle if saving a change while on this activity needs to get synched.
			boolean needsSync = (mReceiptCursor.getInt(mReceiptCursor.getColumnIndex("needs_sync")) != 0);
			if (needsSync)
			{
				Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI, mReceiptCursor.getLong(mReceiptCursor.getColumnIndex("_id")));
				boolean urgent = true;
				ReceiptsModel.getInstance().setNeedsSynchedOut(this, uri, urgent); 
			}
			// Restart image fetchers thread because they might have been stopped in onPause().
			if (!mIsResumeBeingCalledDuringCreate)
			{
				if (mReceiptImageFetcher != null)
				{
					mReceiptImageFetcher.resumeIfNeeded();
				}
				if (mLogoImageFetcher != null)
				{
					mLogoImageFetcher.resumeIfNeeded();
				}
				if (mBannerAdController != null)
				{
					mBannerAdController.resume();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Cleared after every resume, so only the first resume after create or a new intent skips
		// restarting the fetchers.
		mIsResumeBeingCalledDuringCreate = false;		
	}

	/**
	 * An empty total makes the label INVISIBLE, which keeps its space, and leaves the total view's
	 * old text untouched; nothing changes when the total_label view is missing.
	 */
	private void updateTotalInHeader(String total)
	{
		// If the receipt has total then it goes in the title bar.
		TextView tv = (TextView) findViewById(R.id.total);
		if (tv != null)
		{
			boolean haveTotal = true;
			if (TextUtils.isEmpty(total))
			{
				haveTotal = false;
			}

			TextView tvl = (TextView) findViewById(R.id.total_label);
			if (tvl != null)
			{
				tvl.setVisibility(haveTotal ? View.VISIBLE : View.INVISIBLE);
				if (haveTotal)
				{
					tv.setText(total);
				}
			}
		}
	}
	
	// Update the basic data about this receipt seen on the screen, including 
	// * total in the title bar (if the receipt has info saying it has a total)
	// * the label (category)
	// * date
	// This is based on mReceipt.
	private void updateBasicInfo()
	{		
		String total = mReceipt.getTotal(this, false);
		updateTotalInHeader(total);
		if (mReceiptInfoTableHelper != null)
		{
			// The helper reads from the cursor rather than mReceipt, so the cursor must already be
			// on the current row.
			mReceiptInfoTableHelper.updateUiFromReceiptCursor(mReceiptCursor);
		}
	}

	@Override
	public void onPause()
	{
		// Fetchers and ads are cancelled before saving so that no new image or ad work starts
		// while paused; onResume restarts them.
		super.onPause();

		// Stops fetcher threads, but does not wait for them to end.
		// They will stop when they get a chance
		if (mBannerAdController != null)
		{
			mBannerAdController.cancel();
		}
		if (mReceiptImageFetcher != null)
		{
			mReceiptImageFetcher.cancel();
		}
		if (mLogoImageFetcher != null)
		{
			mLogoImageFetcher.cancel();
		}
		
		// In all cases where this gets called, we save changes to the DB.
		final boolean requestSyncIfChanged = true;
		// Silent, so an unparseable total never blocks leaving the screen; the stripped text is
		// stored as is.
		save(true, requestSyncIfChanged);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
    /**
     * When the receipt arrived by NFC, back goes to the receipts list.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean result;
    	// Only the first press of a held back key is handled, and only for NFC arrivals; every
    	// other key goes to the default handling.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && mArrivedByNFC)
        {
    		goToManageScreen();
    		
    		result = true;
        } 
    	else
    	{
    		result = super.onKeyDown(keyCode, event);
    	}
         
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	// Every configuration change forces portrait orientation again.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @SuppressLint("NewApi")
    private void handleNfcDataDiscovered(Intent intent) 
    {
        Bundle bundle = intent.getExtras();
        bundle.describeContents();        
        
        // Called only for the three NFC actions, so the array is never null here and holds at
        // least one message.
        NdefMessage[] msgs = getNdefMessages(intent);
        // Only the first message's first record is read; any other records on the tag are ignored.
        if (msgs.length > 0)
        {
        	// Assuming the first tag is useful data 
        	NdefMessage firstMessage = msgs[0];
        	NdefRecord[] records = firstMessage.getRecords();
            // Assuming that the first record is some useful payload 
        	NdefRecord firstRecord = records[0];
        	
        	String payload;
        	// This is constant false, so the payload is always parsed as a PelromexRecord.
        	final boolean useTextRecordsForTesting = false;
        	if (useTextRecordsForTesting)
        	{
        		payload = TextRecord.parse(firstRecord);
            }
        	else
        	{
            	payload = PelromexRecord.parse(firstRecord);
        	}
        	
        	// On a failed parse mReceipt is left as it was, so on an NFC launch the cursor stays
        	// null and updateForNewData draws nothing.
        	if (payload == null)
        	{
        		ActivityHelper.displayError(this, "Failed to read data. Please try again.");
        	}
        	else
        	{
        		mReceipt = ReceiptsModel.getReceiptFromJSON(payload);
        		
            	if (mReceipt == null)
            	{
            		ActivityHelper.displayError(this, "Failed to read receipt data. Please try again.");
            	}
            	else if (mReceipt.version > 200)
        		{        		
        			ActivityHelper.displayError(this, getString(R.string.need_to_upgrade));        		
        		}	
            	else
            	{
            		// Inserts the receipt and may add a loyalty stamp for its store; when that
            		// stamp fills the card the completion dialog is shown.
            		ResultAddReceipt result = ReceiptsModel.getInstance().addReceiptPlusPossiblyStampToDb(this, mReceipt, mReceipt.storeID);
            		long newReceiptRowId = result.newRowId;
            		
            		if (result.reward != null)
            		{
            			boolean justCompletedCard = result.reward.filledCard;
            			if (justCompletedCard)
            			{
            				showDialog(LOYALTY_CARD_COMPLETED_DIALOG_ID);
            			}
            		}
                	Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI, newReceiptRowId);
                	// The screen is reloaded from the stored row, so it shows what the database
                	// now holds rather than the parsed payload.
                	updateReceiptFromDB(uri);
            		ReceiptsModel.getInstance().setNeedsSynchedOut(this, uri, true);
            	}
        	}
        }
    }

	private void updateStoreUI()
	{
		// The empty string is passed as the fallback; a null result is still replaced by "" so
		// setText never gets null.
		String storeName = ReceiptsModel.getInstance().getStoreNameForDisplay(this, mReceiptCursor, "");
		if (storeName == null)
		{
   			Log.e(TAG, "Store name should be available but is not");
   			storeName = "";
		}
		
		TextView tv = (TextView) findViewById(R.id.store_name);
		if (tv != null)
		{
             tv.setText(storeName);
		}
		
		// Update store logo.
		loadStoreLogoAsync();
	}
	
	// Update the UI from mReceipt
	private void updateReceiptUI()
	{
		Preconditions.checkNotNull(mReceiptCursor);
		Preconditions.checkNotNull(mReceipt);		

		if (mReceipt != null)
		{
			updateBasicInfo();
			
			String receiptText = mReceipt.receiptText;

			TextView tv = (TextView) findViewById(R.id.receiptText);
			if (tv != null)
			{
			    // Empty receipt text leaves the view's layout text in place.
			    if ((receiptText != null) && (receiptText.length() > 0))
			    {
			        tv.setText(receiptText);

				    Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
				    // Make a phone number linkify a tel: url
				    Linkify.addLinks(tv, phonePattern, "tel:");
			    }
			}

			// Decide whether to show the notification that the user earned
			// a stamp with this receipt.
	        View view = findViewById(R.id.loyalty_status);
	        if (view != null)
	        {
	        	Cursor cursorActiveProgram = LoyaltyProgramsModel.getInstance().getLoyaltyCursorForStore(this, mReceipt.storeID, true);
	        	if (cursorActiveProgram != null)
	        	{
	        		try
	        		{		        		
	        			// The banner shows when this receipt earned stamps or cashback, or when
	        			// the store has exactly one active program.
	        			boolean newReward = mReceipt.stamps > 0 || mReceipt.cashback.floatValue() > 0;
	        			boolean haveActiveProgramForStore = cursorActiveProgram.getCount() == 1;
	
	        			if (newReward || haveActiveProgramForStore)	
	        			{
	        				// The program cursor must be on a row before its currency column is
	        				// read below.
	        				cursorActiveProgram.moveToFirst();
	        				view.setVisibility(View.VISIBLE);
	    
	        		        TextView tvLoyaltyMessage = (TextView) findViewById(R.id.loyalty_status_message);
	        		        ImageView iv = (ImageView) findViewById(R.id.loyalty_icon);
	
	        		        String loyaltyMessage;
	        		        // Stamps take precedence: a receipt with 1 stamp and 0.50 cashback
	        		        // shows the stamp message and checkmark.
	        		        if (mReceipt.stamps > 0)
	        		        {
	        		        	// Should generalize this to be based on reward program (program type)
	        		        	iv.setImageResource(R.drawable.checkmark);
	        		        	loyaltyMessage = getString(R.string.earned_one_stamp);
	        		        }
	        		        else if (mReceipt.cashback.floatValue() > 0)
	        		        {
	        		        	// Should generalize this to be based on reward program (program type)
	        		        	iv.setImageResource(R.drawable.green_star);
	
	        		        	BigDecimal cashback = mReceipt.cashback;
	    						String currencySymbol = cursorActiveProgram.getString(cursorActiveProgram.getColumnIndex("currency"));
	    						String amountInCurrency = Utility.getCurrencyValueAsString(cashback, currencySymbol);
	    		        		loyaltyMessage = String.format(getString(R.string.cashback_plus_value), amountInCurrency);
	        		        }
	        		        else
	        		        {
	        		        	loyaltyMessage = getString(R.string.loyalty_status);
	        		        }
	        		        
	        		        tvLoyaltyMessage.setText(loyaltyMessage);
	        		        
	        		        // Handle a receipt that got/has a reward, but wasn't
	        		        // associated with a reward program id..
	        		        if (getLoyaltyProgramServerIdForReceipt() < 1)
	        		        {
        						Log.i("PROX_RECEIPTS", "We got a reward but the phone doesn't know about reward program. Sync now.");
        						LoyaltyProgramsModel.getInstance().syncAllFromServer(this);	        		        	
	        		        }
	        		        
		        			view.setOnClickListener(new View.OnClickListener()
		        			{
		        				public void onClick(View v)
		        				{
		        					Intent i = new Intent(QuickViewActivity.this, LoyaltyCardActivity.class);
		
		        					// The program id is looked up again at tap time, so a sync
		        					// that finished after the screen was drawn can make the card
		        					// available.
		        					long loyaltyProgramServerId = getLoyaltyProgramServerIdForReceipt();
		        					if (loyaltyProgramServerId > 0)
		        					{
		        						i.putExtra("franchise_id", loyaltyProgramServerId);
		        						startActivity(i);
		        					}
		        					else
		        					{
		        						Utility.showMessage(QuickViewActivity.this, getString(R.string.loyalty_info_not_available));
		        					}
		        				}
		        			});
	        			}
	        			else
	        			{
	        				view.setVisibility(View.GONE);
	        			}
	        		}
	        		catch (Exception ex)
	        		{
	        			Log.e("PROX_RECEIPTS", "Exception checking loyalty info: " + ex);
	        		}
	        		finally
	        		{
	        			// Closed on every path, including the exception path.
	        			if (cursorActiveProgram != null)
	        			{
	        				cursorActiveProgram.close();
	        			}
	        		}
	        	}
	        }
		}
	}

	// Get the best matching reward program for this receipt
	// (based on program server id or store id).
	// If there isn't one, then return -1.
	private long getLoyaltyProgramServerIdForReceipt()
	{
		long loyaltyProgramServerId = -1;
		Cursor cursorLoyaltyProgram = null;
		try
		{
			if (mReceipt.serverLoyaltyId > 0)
			{
				String where = "server_id=" + mReceipt.serverLoyaltyId;
				cursorLoyaltyProgram = getContentResolver().query(ReceiptsProviderDefs.LOYALTY_PROGRAMS_URI, null, where, null, null);
				if (cursorLoyaltyProgram != null && cursorLoyaltyProgram.getCount() == 1)
				{
					loyaltyProgramServerId = mReceipt.serverLoyaltyId;
				}				
			}
			else 
			{
				cursorLoyaltyProgram = LoyaltyProgramsModel.getInstance().getLoyaltyCursorForStore(this, mReceipt.storeID, true);
				// A newly returned cursor reports isAfterLast only when it has no rows, so this
				// tests whether the store has any program.
				if (cursorLoyaltyProgram != null && !cursorLoyaltyProgram.isAfterLast())
				{
					cursorLoyaltyProgram.moveToFirst();
					loyaltyProgramServerId = cursorLoyaltyProgram.getLong(cursorLoyaltyProgram.getColumnIndex("server_id"));
				}
			}	
		}
		finally
		{
			if (cursorLoyaltyProgram != null)
			{
				cursorLoyaltyProgram.close();
			}
		}
		
		return loyaltyProgramServerId;		
	}

	private void loadReceiptImageAsync() 
	{	
		// Builds the descriptor from the receipt id, so a receipt with id R1 is fetched from
		// "receipts/R1/imgs/".
		Cache.FileDescriptor fd = Cache.FileDescriptor.forApi("receipts/" + mReceipt.receiptID + "/imgs/", "image", -1, -1, Cache.INTERNAL, true);
		
		// The previous fetcher is cancelled so that only one receipt image load is active at a
		// time.
		if (mReceiptImageFetcher != null) 
		{
			mReceiptImageFetcher.cancel();
			mReceiptImageFetcher = null;
		}
		mReceiptImageFetcher = new FileFetcher();
		
		Log.d("PROX_RECEIPTS", "Load receipt image in background: receiptId=" + mReceipt.receiptID);
		
		mReceiptImageFetcher.loadFileInBackground(this, fd, mDelayBeforeInitialRetrieveAttemptForReceiptImage, mDelayBeforeFirstRetryRetrieveAttempt, mMaxRetries, new FileFetcher.FetchFileListener()
		{
			@Override
			public void gotFile(String path)
			{
				Log.d("PROX_RECEIPTS", "Got back receipt image: receiptId=" + mReceipt.receiptID);
				// The path is kept for the full-screen viewer before the view is shown, so a tap
				// right after gets it; a failed fetch leaves the view as it was.
				mReceiptImageStoragePath = path;
				readyForShowingReceiptImage();
			}
			
			@Override
			public void failed()
			{
			}
		});
	}
	
	private void loadStoreLogoAsync()
	{
		try
		{
			// Read from the receipt, which a store sync's answer updates before the cursor does.
			String logo = mReceipt.storeLogo;
			
			if (TextUtils.isEmpty(logo))
			{
				// Receipts with no logo URL use the configured unknown-store logo.
				logo = Utility.SharedPrefs.getUnknownStoreLogoUrl(this);
			}
			
			if (mLogoImageFetcher != null) 
			{
				mLogoImageFetcher.cancel();
				mLogoImageFetcher = null;
			}
			
			final Cache.FileDescriptor fd = Cache.FileDescriptor.forUrl("store_logo", logo, 70, 70, Cache.INTERNAL, true);
			// mLogoImageFetcher is always null at this point, so each call starts a fresh fetcher.
			if (mLogoImageFetcher == null)
			{
				mLogoImageFetcher = new FileFetcher();
			}
			mLogoImageFetcher.loadFileInBackground(this, fd, mDelayBeforeInitialRetrieveAttemptForLogoImage, mDelayBeforeFirstRetryRetrieveAttempt, mMaxRetries, new FileFetcher.FetchFileListener()
			{
				@Override
				public void gotFile(String path)
				{
					try
					{
						if (path != null)
						{
							ImageView iv;
							iv = (ImageView) findViewById(R.id.store_logo);
							if (iv != null)
							{
								// The bitmap is read from the cache using the same descriptor, not
								// from the path; a null path or a missing bitmap keeps the logo
								// already shown.
								Bitmap bm = Cache.getInstance().getBitmapIfExists(fd);							
								
								if (bm != null)
								{								
									iv.setImageBitmap(bm);
								}
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				@Override
				public void failed()
				{
				}
			});
		}
		catch (Exception e)
		{
			Log.w(TAG, "Exception loading store logo");
			e.printStackTrace();
		}
	}

    @SuppressLint("NewApi")
	NdefMessage[] getNdefMessages(Intent intent)
    {
    	NdefMessage[] msgs = null;
        String action = intent.getAction();
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
            && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
            && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) 
        {
            Log.e(TAG, "Unknown NFC intent action: " + action);
            finish();
        } 
        else 
        {        	
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        	// A tag without NDEF messages yields one message with a single empty TNF_UNKNOWN
        	// record, so callers can always read msgs[0] and its first record.
        	if (rawMsgs == null)
            {
            	// Unknown tag type and hence empty tech list case
                Log.w(TAG, "unknown tag type");
                byte[] empty = new byte[0];
                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
                NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
                msgs = new NdefMessage[] { msg };
            }
            else
            {
            	msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }    
            }
        }
        
        return msgs;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The context menu uses the same menu resource as the options menu, and
        // onContextItemSelected sends its picks to onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.quick_view_menu, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	getMenuInflater().inflate(R.menu.quick_view_menu, menu);
    	return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	return onOptionsItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // With no receipt loaded (a missing row or a failed tag insert) the items have nothing to
        // act on.
        if (mReceiptCursor == null)
        {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId())
        {
            case R.id.share:
            	{
            		// A nonzero has_image flag tells the share helper that an image can be
            		// included.
            		boolean hasImage = (mReceiptCursor.getInt(mReceiptCursor.getColumnIndex("has_image")) != 0);
            		String source = mReceiptCursor.getString(mReceiptCursor.getColumnIndex("source"));
            		ActivityHelper.shareReceipt(this, hasImage, mReceipt.receiptID, mReceiptCursor.getLong(mReceiptCursor.getColumnIndex("_id")), source);
            	}
                return true;

            case R.id.delete:
            	{
                	// The receipt is marked for delete and synced, as the list's Delete does, and the
                	// screen closed; onPause still runs save afterwards.
                	ReceiptsModel.getInstance().markForDeleteAndSync(this, mReceiptCursor.getLong(mReceiptCursor.getColumnIndex("_id")));
                	finish();
            	}
            	
                return true;

            case R.id.label:
            	{
            	    // Final so that the picker callback can use it after this method returns.
            	    final long id = mReceiptCursor.getLong(mReceiptCursor.getColumnIndex("_id"));
            	    
        		    final Activity activity = this;
            	    ActivityHelper.showLabelPicker(this, id, 
            					 					new ActivityHelper.OnPickLabelListener()
            					 					{
            			                             public void onPick(DialogInterface dialog, String label)
            			                             {
            				                             ActivityHelper.saveLabel(QuickViewActivity.this, id, label);

            				                             // Provide immediate feedback to the user (without having to
            				                             // wait for the screen to be refreshed, which could take a while
            				                             // e.g., if the user canceled the current sync, it'd be a few
            				                             // seconds before the screen is refreshed).
            				                             TextView tv = (TextView) findViewById(R.id.label_in_table);
            				                             if (tv != null)
            				                             {
            				                    		    // An empty label shows the "none" string rather than
            				                    		    // blank text.
            				                    		    if (TextUtils.isEmpty(label))
            				                    		    {
            				    		                        tv.setText(activity.getResources().getText(R.string.none));
            				                    		    }
            				                    		    else
            				                    		    {
            				    		                        tv.setText(label);
            				                    		    }
            				                             }
            			                             }
            					 					});
            	}
                
                return true;
                
            case R.id.comment:
            	editReceiptNotes();
            	return true;
            	
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    private void goToReceiptImageView()
    {
		if (mReceipt != null)
		{
	    	// The path is still null if the image fetch has not reported yet.
	    	final Intent i = new Intent(QuickViewActivity.this, ReceiptImageActivity.class);
	    	i.putExtra("image_path", mReceiptImageStoragePath);
			startActivity(i);
		}
    }
    
    private void goToManageScreen()
    {
		final Intent i = new Intent(this, ReceiptsActivity.class);
		// CLEAR_TOP closes any activities above an existing receipts list in this task, and finish
		// then removes this screen too.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
    	finish();  
    }
    
    private void editReceiptNotes()
    {
    	if (mReceipt != null)
    	{
	    	final Intent i = new Intent(QuickViewActivity.this, NotesActivity.class);
			// Moved to the row before reading _id, since a requery may have reset the position.
			mReceiptCursor.moveToFirst();
			final long id = mReceiptCursor.getLong(mReceiptCursor.getColumnIndex("_id"));
	    	final Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI, id);
	    	i.setData(uri);
			startActivity(i);
    	}
    }
    
    private void loadStoreInfoAsync()
    {
    	// This is done regardless of whether there are stamps yet, so we don't have to retrieve the store info
    	// the next time the user comes to the screen.
    	if (mReceipt.storeID > 0)
    	{
		    // Retrieve store info from server. 
		    final Intent intent = new Intent(Intent.ACTION_SYNC, null, this, SyncService.class);
		    intent.putExtra("com.pelromex.receipts.extra.STATUS_RECEIVER", mReceiver);
		    intent.putExtra("category", "store_id");
		    intent.putExtra("id", mReceipt.storeID);
		    startService(intent);
    	}
    }        

    private void loadReceiptInfoAsync()
    {
    	// Sends the receipt id with category "receipt_rid"; a successful answer has _type
    	// "receipt" and is handled first in onReceiveResult.
    	if (mReceipt.receiptID != null)
    	{
		    // Retrieve receipt info from server. 
		    final Intent intent = new Intent(Intent.ACTION_SYNC, null, this, SyncService.class);
		    intent.putExtra("com.pelromex.receipts.extra.STATUS_RECEIVER", mReceiver);
		    intent.putExtra("category", "receipt_rid");
		    intent.putExtra("id", mReceipt.receiptID);
		    startService(intent);
    	}
    }
    
    /**
     * Chooses which of the two SyncService requests to send, away from the main thread.
     */
    private class ASyncOnQuickView extends AsyncTask<Void, Void, Void> {
    	
    	private boolean mQRCode;
    	
    	 public ASyncOnQuickView(boolean qrcode){
    		 this.mQRCode = qrcode;
    	 }
    	
		protected Void doInBackground(Void... voids) {
			if(mQRCode)
			loadReceiptInfoAsync();
			else
				loadStoreInfoAsync();
			return null;
		}
    }

    
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) 
    {
    	// Only successful results are handled; any other result code is ignored.
    	if (resultCode == SyncService.STATUS_SUCCESS)
    	{
    		String type = resultData.getString("_type");
    		if (type != null && type.equals("receipt"))
    		{
    			// Data in the cursor this used to have is now not up-to-date,
    			// so the cursor needs to be requeried, and the UI updated
    			// (Note: the persistence will be taken care of elsewhere)
    			QuickViewActivity.this.mReceiptCursor.requery();
    			mReceiptCursor.moveToFirst();

    			mReceipt = ReceiptsModel.getReceiptFromCursor(this, mReceiptCursor);
        		updateReceiptUI();
        		loadStoreInfoAsync();
    	        Bundle bundle = new Bundle();
    	        bundle.putInt("scale", 100);
    	        bundle.putLong("store_id", mReceipt.storeID);
    	        bundle.putString("store_name", mReceipt.receiptStoreName);
    	        bundle.putString("zone", "qvpos");
    	        if (mBannerAdController != null)
    	        {
    	        	mBannerAdController.cancel();
    	        }
    	        mBannerAdController = new BannerAdController(this, mReceipt, bundle);
    	        mBannerAdController.showAds();	        
    		}
    		else
    		{
	            // Any other result type is taken to be a store, identified by _id in the stores
	            // table.
	            long id = resultData.getLong("_id");
	            Uri uri = ContentUris.withAppendedId(ReceiptsProviderDefs.STORES_URI, id);
	            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
	            if (cursor == null)
	            {
	            	Log.e("PROX_RECEIPTS", "QuickView failed to get cursor for store that was just added and should exist now");
	            }
	            else
	            {
	            	try
	            	{
		                cursor.moveToFirst();
		                if (cursor.isAfterLast())
		                {
		                	Log.e("PROX_RECEIPTS", "QuickView failed to get info on a store that was just added and should exist now");
		                }
		                else
		                {
		                	// The logo is copied onto mReceipt because loadStoreLogoAsync reads it
		                	// from there.
		                	mReceipt.storeLogo = cursor.getString(cursor.getColumnIndexOrThrow("logo"));
		                	updateStoreUI();
		                	// Request any loyalty program info for this
		                	// store and process what comes back.
		                	int minimumMSSinceLastSync = Utility.SECOND_IN_MILLISECS;
							LoyaltyProgramsModel.getInstance().syncLatestFromServer(this, minimumMSSinceLastSync);
							LoyaltyProgressModel.getInstance().syncLatestFromServer(this, 0);
		                }
	            	}
	            	catch (Exception e)
	            	{
	            		Log.e("PROX_RECEIPTS", "QuickViewActivity onReceiveResult exception: " + e.toString());
	            	}
	            	finally
	            	{
	            		if (cursor != null)
	            		{
	            			cursor.close();
	            		}
	            	}
	            }
    		}	        
	    }    	
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        switch (id)
        {
	    	case LOYALTY_CARD_COMPLETED_DIALOG_ID:       		
	    		try
	    		{
	    			// Display dialog saying "Wow, you completed card. Reward: XYZ.
		        	Cursor loyaltyProgramCursor = LoyaltyProgramsModel.getInstance().getLoyaltyCursorForStore(this, mReceipt.storeID, "stamps");
		        	loyaltyProgramCursor.moveToFirst();
		        	String rewardDescription = null;
		        	try
		        	{
		        		rewardDescription = loyaltyProgramCursor.getString(loyaltyProgramCursor.getColumnIndex("reward_description"));
		        	}
		        	finally
		        	{
		        		loyaltyProgramCursor.close();
		        	}
		        	
		        	Dialog dialog = null;
		        	if (rewardDescription != null)
		        	{
		        		dialog = new LoyaltyCardCompletedDialog(this, rewardDescription);
		        	}
		        	return dialog;
	    		}
	    		catch (Exception e)
	    		{
	    			Log.e("PROX_RECEIPTS", "Exception attempting to bring up loyalty card completed dialog: " + e.toString());
	    		}
	        	break;
            case DATE_DIALOG_ID:
            	return mReceiptInfoTableHelper.handleCreateDateDialog();
        }
    	
    	return null;
    }
    
	/**
	 * Collects the modified time, the table fields and the total, updates the row named by the
	 * current intent's URI, and on a change can request an urgent sync. It then asks the server to
	 * match any store name with no local match. It returns false only for an invalid total when
	 * not silent, or when more than one row was updated.
	 */
	private boolean save(boolean silent, boolean requestSyncIfChanged)
	{
		ContentValues values = new ContentValues();

		values.put("modified", System.currentTimeMillis());

		if (mReceiptInfoTableHelper != null)
		{
			mReceiptInfoTableHelper.fillInContentValues(values);
		}
		
		TextView tv = (TextView) findViewById(R.id.total_in_table);
		if (tv != null)
		{
			String total = tv.getText().toString();

			if (!TextUtils.isEmpty(total))
			{
				try
				{
					// Keeps only digits and dots, so "$1,234.50" becomes "1234.50" before it is
					// checked.
					total = total.replaceAll("[^0-9\\.]", "");
					// Used only as a check; if it throws NumberFormatException while silent, the
					// stripped text is still stored.
					Utility.currencyStringToBigDecimal(total);
				}
				catch (NumberFormatException e)
				{
					if (!silent)
					{
						Utility.showMessage(this, getString(R.string.invalid_total));
						return false;
					}
				}
			}

			values.put("total", total);
		}

		Uri uri = getIntent().getData();
		// When the current intent carries no data URI, no row is written, but the store match
		// below still runs.
		if (uri != null)
		{
			int numUpdated = getContentResolver().update(uri, values, null, null);

			// More than one updated row returns false before any sync request or store match.
			if (numUpdated > 1)
			{
				Log.e("PROX_RECEIPTS", "ERROR! Updated more than one receipt, uri=" + uri.toString());
				return false;
			}
			else if (numUpdated > 0)
			{
				if (requestSyncIfChanged)
				{
	    			final Uri updatedUri = ActivityHelper.getReceiptUri(this, mReceiptCursor.getInt(mReceiptCursor.getColumnIndex("_id")));
	    			if (updatedUri != null)
	    			{
	        			ReceiptsModel.getInstance().setNeedsSynchedOut(this, updatedUri, true);
	    			}
				}
			}
		}
		
		if (mReceiptInfoTableHelper != null)
		{
			String storeNamePicked = mReceiptInfoTableHelper.getStoreName();
			long storeIdLocal = mReceiptInfoTableHelper.matchNameToStoreIdLocal(storeNamePicked);
			// -1 means the picked name matched no local store, so the server is asked for a match;
			// no receiver is attached, so no answer comes back to this screen.
			if (storeIdLocal == -1)
			{
				// Use existing store name and get the official name from the server.
				// This has the effect of potentially correcting the user's store name,
				// which generally improves the display .
	    		Intent intent = new Intent(Intent.ACTION_SYNC, null, this, SyncService.class);
	    		intent.putExtra("category", "store_match");
	    		intent.putExtra("store_name", storeNamePicked);
				startService(intent);
			}
		}
		
		return true;
	}	
}
