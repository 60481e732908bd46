/*
 * Shows the main list of receipts from the content provider, with a search box that re-queries the
 * list and an edit mode for picking several receipts to delete together. Each resume and each
 * filter change replaces the receipts cursor, registers a content observer on it and builds a new
 * ReceiptsCursorAdapter around it. Selected ids are kept in one list that this activity and the
 * adapter share. On a fresh start a background task schedules a server sync through the shared
 * handler after a one-second delay, and the sync result arrives in onReceiveResult, which hides
 * the progress bar. The mCancelled flag, set in onPause and onStop and cleared in onStart, stops a
 * pending sync from starting once the screen is no longer active.
 */
package com.pelromex.receipts.ui;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.ReceiptsModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;

import java.util.ArrayList;

// main screen, list of receipts

public class ReceiptsActivity extends ListActivity implements DetachableResultReceiver.Receiver {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.receipts);
		ActivityHelper.setHeaderTitle(this, R.string.receipts);
		ActivityHelper.setRightActionButton(this, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The header's right button toggles edit mode, so the same button both enters and
				// cancels it.
				enterEditMode(!mInEditMode);
			}
		});

		final ListView list = getListView();
		registerForContextMenu(list);
		// Results from the server sync are delivered through mReceiver back to onReceiveResult.
		mReceiver.setReceiver(ReceiptsActivity.this);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// In edit mode a tap toggles the row's id in the shared selection list instead of
				// opening the receipt, and flips the row's checkbox to match.
				if (mInEditMode) {
					if (mSelectedItemsArray.contains(id)) {
						// The id is boxed so that ArrayList.remove(Object) runs; remove(long)
						// would widen to remove(int index) and delete by position instead.
						mSelectedItemsArray.remove(Long.valueOf(id));
					} else {
						mSelectedItemsArray.add(id);
					}

					CheckBox checkbox = (CheckBox) view.findViewById(R.id.select);
					checkbox.setChecked(!checkbox.isChecked());
				} else {
					onListItemClick(getListView(), view, position, id);
				}
			}
		});

		addClickHandlers();

		mFilterText = (EditText) findViewById(R.id.search_box);
		if (mFilterText != null)
			mFilterText.addTextChangedListener(filterTextWatcher);

		// Both observers post to mHandler, so onChange runs on the main thread; either one
		// re-queries the receipts cursor, so a change to stores also refreshes the list.
		mContentChangeObserverReceipts = new ReceiptsActivity.ContentChangeObserver(
				mHandler);
		mContentChangeObserverStores = new ReceiptsActivity.ContentChangeObserver(
				mHandler);

		// Show loading if this is the first time we've run
		if (savedInstanceState == null
				|| savedInstanceState.getBoolean("first_create", true)) {
			// The loading indicator and initial sync run only when there is no saved state or it
			// lacks the flag; onSaveInstanceState stores false, so recreation after rotation skips
			// both.
			showProgress();

			// on the first run of this activity, also do some work
			new ASyncOnReceiptsActivity().execute((Void) null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("first_create", false);
	}

	/**
	 * The empty screen appears only when there are no rows and no filter text, so a search with no
	 * matches keeps the list view instead.
	 */
	private void showHideEmptyScreen() {
		ActivityHelper.showHideEmptyScreen(
				this,
				mCursor.getCount() == 0
						&& (mFilterText == null || TextUtils.isEmpty(mFilterText
								.getText())));
	}

	private void addClickHandlers() {
		View b = findViewById(R.id.delete);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each selected receipt is marked for delete and sync one at a time; leaving edit
				// mode afterwards clears the selection.
				for (Long id : mSelectedItemsArray) {
					ReceiptsModel.getInstance().markForDeleteAndSync(
							ReceiptsActivity.this, id);
				}
				enterEditMode(false);
			}
		});

		b = findViewById(R.id.done);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterEditMode(false);
			}
		});
	}

	/**
	 * Passing true shows the delete/done bar and relabels the header button as cancel; false hides
	 * the bar, restores the edit label and empties the selection list.
	 */
	private void enterEditMode(boolean enterNotExit) {
		findViewById(R.id.buttons_bar).setVisibility(
				enterNotExit ? View.VISIBLE : View.GONE);
		getListView().setItemsCanFocus(!enterNotExit);
		ActivityHelper.setRightActionButtonText(this, enterNotExit ? R.string.cancel
				: R.string.edit);

		mInEditMode = enterNotExit;
		if (!enterNotExit)
			mSelectedItemsArray.clear();
		mAdapter.setInEditMode(enterNotExit);
	}

	private void connectAdapter() {
		int logoSize = (int) getResources().getDimension(R.dimen.logo_receipts_list_size_dp);
		// The from and to arrays pair up by position, so "name" fills textStoreName, "created"
		// fills textDate and so on; the selection list is passed by reference, so the adapter sees
		// later toggles. The logo dimension is used for both width and height.
		mAdapter = new ReceiptsCursorAdapter(this, R.layout.receipt_row, mCursor,
				new String[] { "name", "address", "total", "created", "label" },
				new int[] { R.id.textStoreName, R.id.textStoreAddress, R.id.textTotal,
						R.id.textDate, R.id.label }, logoSize, logoSize,
				mSelectedItemsArray, getListView());
		SimpleCursorAdapter.ViewBinder binder = new ReceiptsListViewBinder(this);
		mAdapter.setViewBinder(binder);
		setListAdapter(mAdapter);
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mFilterText != null) {
			mFilterText.removeTextChangedListener(filterTextWatcher);
		}
		// mRunnable is assigned when the field is initialised, so this hides the sync indicator
		// and cancels a pending sync whenever the activity stops.
		if (mRunnable != null) {
			findViewById(R.id.synching_indicator).setVisibility(View.GONE);
			mCancelled = true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (mFilterText != null) {
			mFilterText.addTextChangedListener(filterTextWatcher);
		}
		mCancelled = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		// The previous cursor is no longer managed, then closed, before a new one replaces it; each
		// resume queries again and builds a new adapter.
		if (mCursor != null) {
			stopManagingCursor(mCursor);
			mCursor.close();
		}

		// The new receipts cursor gets the observer before the adapter is built around it, so
		// provider changes requery this same cursor.
		mCursor = managedQuery(ReceiptsProviderDefs.RECEIPTS_URI, null, null, null, null);
		mCursor.registerContentObserver(mContentChangeObserverReceipts);
		connectAdapter();

		// The stores cursor is not shown in the list; it is kept only so its observer can trigger
		// a refresh of the receipts list.
		mStoresCursor = managedQuery(ReceiptsProviderDefs.STORES_URI, null, null, null,
				null);
		if (mStoresCursor != null) {
			mStoresCursor.registerContentObserver(mContentChangeObserverStores);
		}

		showHideEmptyScreen();
		Utility.SharedPrefs.saveCurrentActivity(this, Utility.SharedPrefs.ACTIVITY_RECEIPTS);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Setting the flag here makes a sync runnable that fires after pausing skip its server
		// call; observers are removed so no requery happens while the screen is hidden.
		mCancelled = true;

		if (mContentChangeObserverReceipts != null && mCursor != null)
			mCursor.unregisterContentObserver(mContentChangeObserverReceipts);

		if (mContentChangeObserverStores != null && mStoresCursor != null)
			mStoresCursor.unregisterContentObserver(mContentChangeObserverStores);
		}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mCursor != null)
			mCursor.close();
		if (mStoresCursor != null)
			mStoresCursor.close();
		}

	@Override
	protected void onListItemClick(ListView listView, View selectedView, int position,
			long id) {
		viewReceipt(id);
	}

	private void viewReceipt(long receiptId) {
		// show the receipt on screen
		Uri receiptUri = ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI,
				receiptId);

		// The receipt is identified only by its content URI, for example RECEIPTS_URI with "/42"
		// appended for id 42.
		Intent intent = new Intent(this, QuickViewActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(receiptUri);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manage_menu, menu);
		return true;
	}

	private void showProgress() {
		((TextView) findViewById(R.id.synching_message)).setText(R.string.loading_receipts);
		findViewById(R.id.synching_indicator).setVisibility(View.VISIBLE);
	}

	/**
	 * The sync is posted with a one-second delay rather than run at once, and the runnable checks
	 * mCancelled when it fires.
	 */
	private void refreshReceiptsFromServer() {
		mCancelled = false;
		mHandler.postDelayed(mRunnable, mDelayBeforeInitialSyncMillisecs);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.add_receipt:
			Intent i = new Intent(this, EditReceiptActivity.class);
			startActivity(i);
			break;

		case R.id.refresh:
			// A manual refresh shows the same loading indicator as the first start and clears the
			// cancel flag before scheduling the sync.
			showProgress();
			refreshReceiptsFromServer();
			break;

		case R.id.edit:
			enterEditMode(true);
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		getMenuInflater().inflate(R.menu.manage_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		// The context menu is registered on the list, so the menu info carries the row id of the
		// long-pressed receipt.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.share:
			ActivityHelper.shareReceipt(this, info.id);
			break;

		case R.id.delete:
			ActivityHelper.deleteReceipt(this, info.id);
			break;

		case R.id.label:
			// The id is copied into a final local so the label picker callback can use it after
			// this method returns.
			final long id = info.id;
			ActivityHelper.showLabelPicker(this, info.id, new ActivityHelper.OnPickLabelListener() {
				@Override
				public void onPick(DialogInterface dialog, String label) {
					ActivityHelper.saveLabel(ReceiptsActivity.this, id, label);
				}
			});
			break;

		case R.id.view:
			viewReceipt(info.id);
			break;

		case R.id.edit:
			editReceipt(info.id);
			break;

		default:
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	private void editReceipt(long receiptId) {
		// show the receipt on screen
		Intent intent = new Intent(this, EditReceiptActivity.class);
		Uri receiptUri = ContentUris.withAppendedId(ReceiptsProviderDefs.RECEIPTS_URI,
				receiptId);
		intent.setData(receiptUri);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back first leaves edit mode; only outside edit mode does it go home and finish.
		if (mInEditMode) {
			enterEditMode(false);
		} else {
			ActivityHelper.launchHomeAndFinish(this);
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Results whose bundle carries "pair" are ignored here; any other result, including a null
		// bundle, ends the loading state and shows the edit button only when the list has rows.
		if (resultData == null || !resultData.containsKey("pair")) {
			findViewById(R.id.synching_indicator).setVisibility(View.GONE);
			showHideEmptyScreen();
			boolean anyReceipts = mCursor.getCount() > 0;
			ActivityHelper.setRightActionButtonVisibility(this,
					anyReceipts ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private class ASyncOnReceiptsActivity extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// This only posts the delayed runnable to the main-thread handler, so the sync itself
			// is started from the main thread.
			refreshReceiptsFromServer();
			return null;
		}
	}

	private class ContentChangeObserver extends ContentObserver {
		public ContentChangeObserver(Handler handler) {
			super(handler);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			try {
				// Requery, notify and invalidate refresh the rows in place; any failure, for
				// example on a cursor already closed, is logged and the list keeps its old
				// contents.
				mCursor.requery();
				mAdapter.notifyDataSetChanged();
				getListView().invalidate();
				getListView().refreshDrawableState();
			} catch (Exception e) {
				Log.w("PROX_RECEIPTS", "ReceiptActivity onChange got exception: " + e);
			}
		}
		}

	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
				}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence inputText, int start, int before, int count) {
			// Typing "cafe" gives the pattern "%cafe%" for each of the four columns, so a row
			// matches when any of name, search text, comment or label contains the text.
			String filter = "name LIKE ? OR search_text LIKE ? OR comment LIKE ? OR label LIKE ?";
			String[] filterArgs = { "%" + inputText.toString() + "%",
					"%" + inputText.toString() + "%", "%" + inputText.toString() + "%",
					"%" + inputText.toString() + "%" };

			// The old cursor loses its observer and is no longer managed before it is closed, so
			// the activity never touches it again.
			if (mCursor != null) {
				mCursor.unregisterContentObserver(mContentChangeObserverReceipts);
				stopManagingCursor(mCursor);
				mCursor.close();
			}
			mCursor = managedQuery(ReceiptsProviderDefs.RECEIPTS_URI, null, filter,
					filterArgs, null);
			mCursor.registerContentObserver(mContentChangeObserverReceipts);
			connectAdapter();
			getListView().refreshDrawableState();
			}
	};

	private static final int SECOND_IN_MILLISECS = 1000;
	private static final int mDelayBeforeInitialSyncMillisecs = 1 * SECOND_IN_MILLISECS;

	/**
	 * Shared between the lifecycle methods and mRunnable; true means a pending sync should not
	 * start.
	 */
	private boolean mCancelled;
	private Handler mHandler = new Handler();
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (!mCancelled) {
					ReceiptsModel receiptsModel = ReceiptsModel.getInstance();
					// The sync result is sent to mReceiver, which passes it to onReceiveResult;
					// exceptions from starting the sync are printed and otherwise ignored.
					receiptsModel.syncLatestFromServer(ReceiptsActivity.this,
							8, mReceiver);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
	};

	private EditText mFilterText = null;
	private ContentChangeObserver mContentChangeObserverReceipts;
	private ContentChangeObserver mContentChangeObserverStores;
	private boolean mInEditMode;
	private Cursor mCursor;
	private Cursor mStoresCursor;
	protected ReceiptsCursorAdapter mAdapter = null;
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(
			new Handler());
	/**
	 * Ids of receipts checked in edit mode; the same list object is given to every adapter built
	 * by connectAdapter.
	 */
	private ArrayList<Long> mSelectedItemsArray = new ArrayList<Long>();
}
