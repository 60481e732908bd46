/*
 * Shows paired tags, each with its id, a delete button and a thumbnail of its tag type, and opens
 * TagTypesActivity to add one. onCreate requests a tag type sync without a receiver. Each resume
 * rebuilds the rows from the managed tags cursor and requests a tag sync. That sync's result comes
 * back through mReceiver to onReceiveResult, which rebuilds the rows again. For each tag,
 * addTagRow looks up the tag type by its server id. If the type has an image url, the logo is
 * fetched in the background and set on the row when the file arrives.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.FileFetcher;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.provider.TagTypesModel;
import com.pelromex.receipts.provider.TagsModel;

public class ManageTagsActivity extends Activity implements DetachableResultReceiver.Receiver {
	private LayoutInflater m_LayoutInflater;
	private ViewGroup m_PairTagsViewGroup;
	private Cursor m_TagsCursor;
	/**
	 * This receiver is handed to TagsModel's sync so that its result reaches onReceiveResult once
	 * setReceiver has been called.
	 */
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	private FileFetcher mLogoImageFetcher;
	Cache mCache = Cache.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_tags);
		addClickListeners();

		// Change header from logo to text. Must be done after setContentView().
		ActivityHelper.setHeaderTitle(this, R.string.preferences);

		m_PairTagsViewGroup = (ViewGroup) findViewById(R.id.pair_tags_group);
		m_LayoutInflater = this.getLayoutInflater();

		m_TagsCursor = this.managedQuery(ReceiptsProviderDefs.TAG_IDS_URI, null, null, null, null);
		
		// The receiver is attached here in onCreate, before onResume starts the first sync that
		// carries mReceiver.
		mReceiver.setReceiver(this);
		TagTypesModel.getInstance().syncLatestFromServer(this, 0, 8, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requery before rebuilding, so tag changes made while another screen was in front appear
		// on return.
		m_TagsCursor.requery();
		updateUI();
		
		// Runs on every resume, so each return to this screen triggers one more rebuild when the
		// sync reports back.
		TagsModel.getInstance().syncLatestFromServer(this, 0, 8, mReceiver);
	}

	/**
	 * As with labels, addTagRow advances the cursor; the loop depends on that to end. A row whose
	 * tag type is not stored here stops short of its thumbnail; the cursor is then advanced here, so
	 * the rows after it still come.
	 */
	private void updateUI() {
		m_PairTagsViewGroup.removeAllViews();
		try {
			m_TagsCursor.moveToFirst();
			while (!m_TagsCursor.isAfterLast()) {
				try {
					addTagRow(m_TagsCursor);
				} catch (Exception ex) {
					ex.printStackTrace();
					m_TagsCursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	

	/**
	 * A null or empty url does nothing. Each call starts a new fetch for its own row; earlier rows'
	 * fetches keep running.
	 */
	private void loadImageAsync(String url, ImageView view) {

		if ( !TextUtils.isEmpty(url) ) {
			if (mLogoImageFetcher != null) {
				mLogoImageFetcher = null;
			}

			final ImageView iv = view;

			// getDimension returns pixels as a float and the cast truncates it, so 48.75 becomes
			// 48. The logo is requested as a square of that size.
			int logoSize = (int) this.getResources().getDimension(R.dimen.logo_inbox_list_size_dp);

			final Cache.FileDescriptor fileDescriptor =
					Cache.FileDescriptor.forUrl("temp", url, logoSize, logoSize, Cache.INTERNAL, true);

			if (mLogoImageFetcher == null) {
				mLogoImageFetcher = new FileFetcher();
			}

			mLogoImageFetcher.loadFileInBackground(this, fileDescriptor, 250, 500, 10, new FileFetcher.FetchFileListener() {
				@Override
				public void gotFile(String localName) {
					try {
						if (localName != null) {
							if (iv != null) {
								// The bitmap is read from the cache through the same descriptor,
								// not from localName. If the cache has no bitmap, the view keeps
								// whatever it showed before.
								Bitmap bm =  Cache.getInstance().getBitmapIfExists(fileDescriptor);
								if (bm != null) {
									iv.setImageBitmap(bm);
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// On failure the row keeps its current image.
				@Override
				public void failed() {

				}
			});


		}

	}


	private void addTagRow(Cursor tagsCursor) {
		final View tagRow = m_LayoutInflater.inflate(R.layout.tag_pair_row, null);
		m_PairTagsViewGroup.addView(tagRow);

		TextView tagIdEdit = (TextView) tagRow.findViewById(R.id.tag_id_edit);

		final String tagId = tagsCursor.getString(tagsCursor
				.getColumnIndex("tag_id"));
		tagIdEdit.setText(tagId);

		// clientId is a final copy of the local _id, taken for the delete handler because the
		// shared cursor will have moved by the time that handler runs.
		final long clientId = tagsCursor.getLong(tagsCursor
				.getColumnIndex("_id"));

		View deleteButton = tagRow.findViewById(R.id.delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The delete goes through TagsModel, and the list is requeried right after,
				// without waiting for a sync result.
				TagsModel.getInstance().markForDeleteAndSync(ManageTagsActivity.this, clientId);
				
				m_TagsCursor.requery();
				updateUI();

			}
		});

		// Now query for the information associated with the tag (from the tag_type_id)
		long tagTypeId = tagsCursor.getLong(tagsCursor.getColumnIndex("tag_type_id"));

		final String selection = "server_id=?";
		final String selectionArgs[] = { Long.toString(tagTypeId) };

		// managedQuery is called once per row, so every rebuild adds one managed tag-type cursor
		// for each tag.
		Cursor cursorTagTypes = this.managedQuery(ReceiptsProviderDefs.TAG_TYPES_URI, null, selection, selectionArgs, null);

		// Zero matches and duplicate matches are both treated as errors.
		if ( cursorTagTypes.getCount() != 1 ) {
			Utility.logAndThrow("Manage Tag screen started, but error for tag type server id: " + tagTypeId );
		}
		cursorTagTypes.moveToFirst();

		ImageView imageView = (ImageView)tagRow.findViewById(R.id.tag_type_thumbnail);
		if( imageView!=null ) {
			try {
				String url = cursorTagTypes.getString(cursorTagTypes.getColumnIndex("image_url"));
				// A null url leaves the thumbnail the layout provides.
				if (url !=null ) {
					loadImageAsync( url, imageView );
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} 

		// This must stay the last step. If the row fails before it, updateUI advances the cursor
		// instead.
		m_TagsCursor.moveToNext();
	}



	private void addClickListeners() {
		View addTagButton = findViewById(R.id.add_tag_button);
		addTagButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ManageTagsActivity.this, TagTypesActivity.class);
				ManageTagsActivity.this.startActivity(i );
				
			}
		});
	}



	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// The result code and data are ignored; any sync report just reloads the tags and rebuilds
		// the rows.
		m_TagsCursor.requery();
		updateUI();
	}
}
