/*
 * Lists inbox messages from the local content provider, opens one when it is tapped, and has an
 * edit mode in which several rows can be picked for deletion. onResume queries the inbox URI and
 * builds a new cursor adapter that shares mSelectedItemsArray with the activity. Each keystroke in
 * the search box replaces mCursor and the adapter with a filtered query. A server sync starts on
 * first creation or from the refresh menu item. Its DetachableResultReceiver calls
 * onReceiveResult, which hides the sync indicator and shows the empty screen or the edit button
 * depending on the current cursor.
 */
package com.pelromex.receipts.ui;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.InboxModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.util.PelromexUtils;

import java.util.ArrayList;

/**
 * Shows a list of the Inbox
 */
public class InboxActivity extends ListActivity implements DetachableResultReceiver.Receiver {

	private EditText mSearchText = null;

	/**
	 * Replaced on every onResume and on every search keystroke; the context menu and
	 * onReceiveResult read whichever cursor was set last.
	 */
	private Cursor mCursor;

	/**
	 * Row ids picked in edit mode; the same list object is handed to each adapter that
	 * connectAdapter builds, so the adapter sees every change made here.
	 */
	private ArrayList<Long> mSelectedItemsArray  =  new ArrayList<Long>();

	private boolean mInEditMode;

	/**
	 * Holds a Handler created when the activity is constructed; it is the callback target for the
	 * sync started in refreshMessagesFromServer.
	 */
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);

		// Setup the UI
		setContentView(R.layout.inbox);
		ActivityHelper.setHeaderTitle(this, R.string.inbox);
		ActivityHelper.setRightActionButton(this, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The right header button switches edit mode on and off.
				enterEditMode(!mInEditMode);
			}
		});
		ListView list = getListView();
		registerForContextMenu(list);
		addClickHandlers();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mInEditMode) {
					//add to the list set checkbox accordingly
					if (mSelectedItemsArray.contains(id)) {
						// id is a primitive long, so it is boxed and remove(Object) is chosen;
						// this removes the matching id rather than the element at an index.
						mSelectedItemsArray.remove(id);
					} else {
						mSelectedItemsArray.add(id);
					}

					CheckBox checkbox = (CheckBox) view.findViewById(R.id.select);
					// The checkbox is flipped in place rather than by rebinding the row; it stays
					// in step with the list because both change on the same click.
					checkbox.setChecked(!checkbox.isChecked());	
				} else {
					onListItemClick(getListView(), view, position, id);
				}
			}
		});

		mSearchText = (EditText)findViewById(R.id.search_box);
		if (mSearchText != null) {
			mSearchText.addTextChangedListener(mFilterTextWatcher);
		}

		mReceiver.setReceiver(this);

		//only refresh from the server on the first creation
		if (savedInstanceState == null || savedInstanceState.getBoolean("first_create", true)) {
			refreshMessagesFromServer();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A recreated instance reads false here, so onCreate skips the server refresh whenever
		// saved state is restored.
		outState.putBoolean("first_create", false);
	}

	/**
	 * listen action button clicks
	 */
	private void addClickHandlers() {
		// The Delete and Done buttons sit in buttons_bar, which enterEditMode shows only while
		// edit mode is on.
		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mark every selected message for deletion and sync.
				for ( long id : mSelectedItemsArray ) {
					InboxModel.getInstance().markForDeleteAndSync(InboxActivity.this, id);
				}
				// Leaving edit mode clears mSelectedItemsArray, so this call has to come after the
				// loop.
				enterEditMode(false);
			}
		});

		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enterEditMode(false);
			}
		});
	}

	/**
	 * @param enterNotExit True if entering edit mode, false if exiting edit mode.
	 */
	private void enterEditMode(boolean enterNotExit) {
		findViewById(R.id.buttons_bar).setVisibility(enterNotExit ? View.VISIBLE : View.GONE);
		// List items cannot take focus in edit mode, so clicks reach the item-click listener that
		// toggles selection.
		getListView().setItemsCanFocus(enterNotExit ? false : true);
		ActivityHelper.setRightActionButtonText(this, enterNotExit ? R.string.cancel : R.string.edit);
		mInEditMode = enterNotExit;
		if (!enterNotExit)
			mSelectedItemsArray.clear();
		// Relies on mListAdapter having been built by connectAdapter in onResume; every caller
		// here is a click handler, and those run only after that.
		mListAdapter.setInEditMode(mInEditMode);
	}

	private void connectAdapter() {
		// Common logic for binding adapter to a cursor of messages from the client db
		int iconSize = (int) getResources().getDimension(R.dimen.logo_inbox_list_size_dp);
		// A new adapter is built on each call, bound to the current mCursor, with the subject
		// column mapped to the message view; the one logo dimension is passed as both width and
		// height.
		mListAdapter = new InboxMessagesCursorAdapter(this,
				R.layout.inbox_row, mCursor,
				new String[] { "subject" }, 
				new int[] { R.id.message }, iconSize, iconSize, mSelectedItemsArray);
		setListAdapter(mListAdapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mSearchText != null) {
			mSearchText.removeTextChangedListener(mFilterTextWatcher);
		}
	}


	/**
	 * Show the message that we are loading messages from the server
	 */
	private void refreshMessagesFromServer(){
		((TextView)findViewById(R.id.synching_message)).setText(R.string.loading_inbox);
		findViewById(R.id.synching_indicator).setVisibility(View.VISIBLE);
		// The result comes back to onReceiveResult through mReceiver.
		InboxModel.getInstance().syncLatestFromServer(InboxActivity.this, 
				0, 8, mReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Requeried on every resume with no selection or sort order, so the list starts from the
		// full inbox.
		mCursor = managedQuery(ReceiptsProviderDefs.INBOX_URI, 
				/*projection*/null, /*where*/null, /*selectionArgs*/null, /*sort*/null);
		connectAdapter();
		ActivityHelper.showHideEmptyScreen(this, mCursor.getCount() == 0);
		Utility.SharedPrefs.saveCurrentActivity(this, Utility.SharedPrefs.ACTIVITY_INBOX);

	}

	/**
	 * on click pass the activity to show the individual inbox message
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// If this call throws, the catch below prints the trace and the message screen is not
			// opened.
			PelromexUtils.getMessageFromServer(InboxActivity.this);

			Intent i = new Intent(InboxActivity.this, InboxMessageActivity.class);
			i.putExtra("inbox_message_id", id);
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.inbox_context_menu, menu);

		// If this item is not a coupon, don't allow sharing
		if ( mCursor.getInt(mCursor.getColumnIndex("is_coupon")) == 0 ) {
			menu.removeItem(R.id.share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean result = false;

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		switch(item.getItemId())
		{
		case R.id.delete:
			// The long-pressed row's id is appended to the inbox URI to address that one message;
			// confirmation and sync are left to ActivityHelper.
			Uri deleteUri = ContentUris.withAppendedId(ReceiptsProviderDefs.INBOX_URI, menuInfo.id);
			ActivityHelper.deleteItemAndSyncIfNecessary(this, InboxModel.getInstance(), deleteUri, 
					R.string.confirm_delete_message, null);
			result = true;
			break;

		case R.id.share:
			Uri savedUri = ContentUris.withAppendedId(ReceiptsProviderDefs.INBOX_URI, menuInfo.id);
			// The single row is queried again to read its name and msg_url; the finally block
			// closes this cursor whether sharing succeeds or throws.
			Cursor savedCursor = getContentResolver().query(savedUri, null, null, null, null);
			try {

				savedCursor.moveToFirst();
				String couponTitle = savedCursor.getString(savedCursor.getColumnIndexOrThrow("name"));
				String emailSubject = String.format(getResources().getString(R.string.emailSubjectForCoupon), couponTitle);

				String CouponUrl = savedCursor.getString(savedCursor.getColumnIndex("msg_url"));
				ActivityHelper.shareCoupon(this, emailSubject, CouponUrl);

			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				if (savedCursor != null){
					savedCursor.close();
				}
			}
			result = true;
			break;

		default:
			result = super.onContextItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		// Back goes to the home screen and finishes this activity instead of using the default
		// back behaviour.
		ActivityHelper.launchHomeAndFinish(this);
	}

	//////////////////////////
	// Search filter Support
	//////////////////////////

	private TextWatcher mFilterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable inputSearchString) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence inputText, int start,
				int before, int count) {

			// Matches rows whose name or subject contains the typed text anywhere; typing cafe
			// gives %cafe% for both placeholders. An empty box gives %%, which matches every
			// non-null value.
			String where = "name" + " LIKE ?" + " OR " + "subject" + " LIKE ?";

			String[] selectionArgs = new String[2];
			String searchString =  "%" + inputText.toString() + "%";
			selectionArgs[0] = searchString;
			selectionArgs[1] = searchString;

			// Every text change runs a new managed query, and connectAdapter then rebuilds the
			// adapter around it.
			mCursor = managedQuery(ReceiptsProviderDefs.INBOX_URI, /*projection*/
					null, 
					where , 
					/*selectionArgs*/
					selectionArgs, 
					/*sort*/null);
			connectAdapter();

			//enables refresh.
			getListView().refreshDrawableState();
		}
	};

	/**
	 * Assigned only in connectAdapter.
	 */
	InboxMessagesCursorAdapter mListAdapter;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.inbox_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch(item.getItemId())
		{
		case R.id.refresh:
			refreshMessagesFromServer();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Once the refresh has finished, hide the sync indicator
	 * and show the empty screen if there are no messages.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		findViewById(R.id.synching_indicator).setVisibility(View.GONE);

		// Counts rows in whichever cursor is current, so after a search this reflects the filtered
		// results.
		boolean haveResults = mCursor.getCount() > 0;
		ActivityHelper.showHideEmptyScreen(this, !haveResults);
		
		// INVISIBLE rather than GONE keeps the edit button's space in the header when there are no
		// rows.
		ActivityHelper.setRightActionButtonVisibility(this, haveResults ? View.VISIBLE : View.INVISIBLE);
	}
}
