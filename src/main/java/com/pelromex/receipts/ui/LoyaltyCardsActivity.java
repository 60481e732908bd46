/*
 * Lists every loyalty program together with its progress, loaded from a joined provider query into
 * LoyaltyCardsCursorAdapter. On a fresh start and on the refresh menu item it syncs programs and
 * progress from the server. Only the progress sync reports to mReceiver, whose onReceiveResult
 * hides the syncing indicator and re-queries the list. Tapping a row opens LoyaltyCardActivity for
 * that program, and Back goes to the home screen.
 */
package com.pelromex.receipts.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.LoyaltyProgramsModel;
import com.pelromex.receipts.provider.LoyaltyProgressModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;

public class LoyaltyCardsActivity extends ListActivity implements DetachableResultReceiver.Receiver  {
	LoyaltyCardsCursorAdapter mListAdapter;
	private Cursor mCursor;
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loyalty_cards);
		ActivityHelper.setHeaderTitle(this, R.string.loyalty_cards);
		ListView listView = getListView(); 

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemClick(getListView(), view, position, id);
			}
		});
		// Registered in onCreate and cleared only in onDestroy.
		mReceiver.setReceiver(this);
		
		// Update list of loyalty cards from server if the activity has just been started
		if (savedInstanceState == null || savedInstanceState.getBoolean("first_create", true)) {
			// "first_create" is saved as false every time, so a recreated activity skips this
			// sync; a missing key counts as true.
			refreshCardsFromServer();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("first_create", false);
	}

	private void refreshCardsFromServer() {
		// Start the loading spinner and update cards from server
		TextView tv = (TextView) findViewById(R.id.synching_message);
		tv.setText(R.string.loading_loyalty_cards);
		findViewById(R.id.synching_indicator).setVisibility(View.VISIBLE);
		LoyaltyProgramsModel.getInstance().syncLatestFromServer(this, Utility.MINUTE_IN_MILLISECS, 8, null);
		// Only the progress sync gets mReceiver, so the programs sync finishing on its own does
		// not refresh the list.
		LoyaltyProgressModel.getInstance().syncLatestFromServer(this, 0, 8, mReceiver);
	}

	private void connectAdapter() {
		int logoSize = (int) getResources().getDimension(R.dimen.logo_inbox_list_size_dp);
		
		// The adapter is bound to the current mCursor, so every re-query in updateList builds a
		// new one.
		mListAdapter = new LoyaltyCardsCursorAdapter(this, R.layout.loyalty_card_row, mCursor, new String[] {"reward_description"}, 
				new int[] {R.id.reward_description}, 
				logoSize,
				logoSize);
		setListAdapter(mListAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateList();
		Utility.SharedPrefs.saveCurrentActivity(this, Utility.SharedPrefs.ACTIVITY_LOYALTY_CARDS);
	}

	private void updateList() {
		// This cursor comes from getContentResolver().query rather than managedQuery, so the
		// activity closes the old one before replacing it, and again in onDestroy.
		if (mCursor != null)
			mCursor.close();
		// Load the loyalty programs together with their progress
		mCursor = getContentResolver().query(ReceiptsProviderDefs.LOYALTY_PROGRAMS_AND_PROGRESS_URI, null, null, null, null);
		connectAdapter();
		getListView().refreshDrawableState();

		// Zero rows switch to the empty screen.
		ActivityHelper.showHideEmptyScreen(this, mCursor.getCount() == 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mReceiver.setReceiver(null);
		if (mCursor != null)
			mCursor.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			Intent i = new Intent(this, LoyaltyCardActivity.class);
			// The row id is sent as the program's server ID, and LoyaltyCardActivity matches it
			// against server_id, so the joined query's row ids must be program server IDs.
			i.putExtra(LoyaltyCardActivity.EXTRA_LOYALTY_PROGRAM_SERVER_ID, id);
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
	}

	@Override
	public void onBackPressed() {
		// Back always launches the home screen and finishes this activity.
		ActivityHelper.launchHomeAndFinish(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.loyalty_cards_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			refreshCardsFromServer();
			return true;        
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Once the loyalty progress has been updated from the server, update the local copy of this list
		findViewById(R.id.synching_indicator).setVisibility(View.GONE);
		// The list is re-queried whatever the result code.
		updateList();
	}
}
