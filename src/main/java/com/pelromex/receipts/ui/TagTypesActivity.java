/*
 * Lists tag types from the content provider and opens AddTagActivity for the one the user picks,
 * closing itself once that screen reports success. The list is re-queried on every onResume and
 * whenever the result receiver fires. Each re-query closes the previous cursor and builds a fresh
 * TagTypesCursorAdapter. A first_create flag saved in the instance state limits the server refresh
 * to the first creation, so recreations do not repeat it.
 */
package com.pelromex.receipts.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.DetachableResultReceiver.Receiver;
import com.pelromex.receipts.R;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;

public class TagTypesActivity extends ListActivity implements Receiver {
	/**
	 * Checked in onActivityResult to recognise the result coming back from AddTagActivity.
	 */
	protected static final int ADD_TAG_REQUEST = 123; // value only relevant to this activity

	/**
	 * Owned by this activity: it is closed before each re-query and again in onDestroy.
	 */
	private Cursor mCursor;
	TagTypesCursorAdapter mListAdapter;
	
    private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_types);
		
		ActivityHelper.setHeaderTitle(this, R.string.tag_types);
		
		ListView listView = getListView();
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id passed here comes from TagTypesCursorAdapter.getItemId, so it is the
				// row's server_id.
				onListItemClick(getListView(), view, position, id);
			}
		});
		
		mReceiver.setReceiver(this);
		
		// getBoolean defaults to true, so a restored bundle without the flag also counts as a
		// first creation. onSaveInstanceState always stores false.
		if (savedInstanceState == null || savedInstanceState.getBoolean("first_create", true)) {
			refreshTagTypesFromServer();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("first_create", false);
	}

	private void refreshTagTypesFromServer() {
	}

	private void connectAdapter() {
		// getDimension returns pixels as a float. It is truncated to an int and used for both the
		// logo width and height.
		int logoSize = (int) getResources().getDimension(R.dimen.logo_inbox_list_size_dp);
		mListAdapter = new TagTypesCursorAdapter(this,
				R.layout.tag_type_row, mCursor,
				new String[] { "description" },
				new int[] { R.id.tag_type_description },
				logoSize, logoSize);
		setListAdapter(mListAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateList();
	}
	
	private void updateList() {
		if (mCursor != null)
    		mCursor.close();
		
    	mCursor = getContentResolver().query(ReceiptsProviderDefs.TAG_TYPES_URI, null, null, null, null);
    	
    	connectAdapter();
    	getListView().refreshDrawableState();
    	
    	// Relies on the provider returning a non-null cursor. The empty screen shows exactly when
    	// it has zero rows.
    	ActivityHelper.showHideEmptyScreen(this, mCursor.getCount() == 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mCursor != null)
    		mCursor.close();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Success from AddTagActivity closes this list as well. A cancel or any other request code
		// leaves it open.
		if (requestCode == ADD_TAG_REQUEST && resultCode == RESULT_OK)
			finish();
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {	
        try {
        	Intent i = new Intent(this, AddTagActivity.class);
        	i.putExtra("server_id", id);
        	startActivityForResult(i, ADD_TAG_REQUEST);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	@Override
	public void onReceiveResult(int resultCode, Bundle data) {
		// Hides the syncing indicator whatever the resultCode, then reloads the list from the
		// provider.
		findViewById(R.id.synching_indicator).setVisibility(View.GONE);
		updateList();
	}

}
