/*
 * Lets the user pair a tag of one known tag type by entering its ID. The tag type's server ID must
 * arrive as an intent extra. Each onResume reloads that single tag-type row and fills the screen
 * from it, showing a cached image at once and fetching it in the background. Saving validates the
 * ID, asks SyncService to pair it and waits behind a progress dialog until onReceiveResult
 * answers, closing with RESULT_OK on success. A help link opens a full-screen dialog with a
 * downloaded help image when the tag type has one.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelromex.receipts.DetachableResultReceiver;
import com.pelromex.receipts.FileFetcher;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.service.SyncService;

public class AddTagActivity extends Activity implements DetachableResultReceiver.Receiver {
	public static final String TAG_TYPES_SERVER_ID = "server_id";
	/**
	 * Positioned on the one tag-type row by onResume; updateUI and onCreateDialog read their
	 * columns from it.
	 */
	Cursor mCursorTagTypes;
	
	private FileFetcher mLogoImageFetcher;
	private ProgressDialog mProgressDialog;
	private final int HELP_DIALOG = 1;
	/**
	 * -1 is the default when the extra is missing, which onCreate rejects.
	 */
	private long mTagTypeServerId;

	/**
	 * Receives status messages from SyncService calls.
	 */
	private DetachableResultReceiver mReceiver = new DetachableResultReceiver(new Handler());
	private FileFetcher mHelpImageFetcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_tag_with_type);
		ActivityHelper.setHeaderTitle(this, R.string.add_tag);
		
		mTagTypeServerId = getIntent().getLongExtra(TAG_TYPES_SERVER_ID, -1);
		if (mTagTypeServerId == -1) {
			Utility.logAndThrow("Add Tag screen started, but server ID missing from extras");
		}

		addClickHandlers();
	}

	void addClickHandlers() {
		Button buttonSave = (Button) findViewById(R.id.save);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleSave();
			}
		});
		Button buttonCancel = (Button) findViewById(R.id.cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		
		String selection = "server_id=?";
		String[] selectionArgs = { Long.toString(mTagTypeServerId) };
		// managedQuery ties the cursor to this activity's lifecycle, and the query runs again on
		// each resume. Any count other than exactly one, including zero, aborts through
		// logAndThrow.
		mCursorTagTypes = managedQuery(ReceiptsProviderDefs.TAG_TYPES_URI, null, selection, selectionArgs, null);
		if (mCursorTagTypes.getCount() != 1) {
			Utility.logAndThrow("Add Tag screen started, but error for tag type server id: " + mTagTypeServerId);
		}
		mCursorTagTypes.moveToFirst();

		// Attached on each resume so results passed to mReceiver reach onReceiveResult here.
		mReceiver.setReceiver(this);
		updateUI();
	}

	public void updateUI() {

			// set tag image
			String imageUrl = mCursorTagTypes.getString(mCursorTagTypes.getColumnIndex("image_url"));

			if (!TextUtils.isEmpty(imageUrl)) {
				ImageView iv = (ImageView) findViewById(R.id.tag_type_image);
				// Only an image already in the cache is shown here; nothing is downloaded until
				// loadImageAsync runs at the end of updateUI.
				Cache.FileDescriptor fileDescriptorBackground = Cache.FileDescriptor.forUrl("temp", imageUrl, true);
				Bitmap bitmap = Cache.getInstance().getBitmapIfExists(fileDescriptorBackground);
				if (bitmap != null)
					iv.setImageBitmap(bitmap);				
			}

		// set tag name
		TextView tagName = (TextView) findViewById(R.id.tag_type_name);
		tagName.setText(mCursorTagTypes.getString(mCursorTagTypes.getColumnIndex("name")));

		// set description text
		TextView tagDescription = (TextView) findViewById(R.id.tag_type_description);
		tagDescription.setText(mCursorTagTypes.getString(mCursorTagTypes.getColumnIndex("description")));

		// set tag id description
		TextView tagIdDescription = (TextView) findViewById(R.id.tag_id_description);
		tagIdDescription.setText(mCursorTagTypes.getString(mCursorTagTypes.getColumnIndex("tag_id_description")));
		
		// set help link; if empty, hide it
		
		View helpLink = findViewById(R.id.show_me);
		String helpImageUrl = mCursorTagTypes.getString(mCursorTagTypes.getColumnIndex("help_image_url"));
		// Without a help image the dialog has nothing to show, so the link is hidden and gets no
		// listener.
		if (TextUtils.isEmpty(helpImageUrl)) {
			helpLink.setVisibility(View.GONE);
		}else {

		helpLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					showHelp();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		}
		
		loadImageAsync();
		
	} // End updateUI()

	private void loadImageAsync() {
		// Try to load logo image from cache, otherwise download it and display
		// if not NULL
		String url = mCursorTagTypes.getString(mCursorTagTypes.getColumnIndex("image_url"));
		if (!TextUtils.isEmpty(url)) {

				// updateUI runs on every resume, so a fetch left over from an earlier resume is
				// cancelled before a new one starts.
				if (mLogoImageFetcher != null) {
					mLogoImageFetcher.cancel();
					mLogoImageFetcher = null;
				}

				final Cache.FileDescriptor fileDescriptor = Cache.FileDescriptor.forUrl("temp", url, 70, 70, Cache.INTERNAL, true);
				if (mLogoImageFetcher == null) {
					mLogoImageFetcher = new FileFetcher();
				}
				mLogoImageFetcher.loadFileInBackground(this, fileDescriptor, 250, 500, 10, new FileFetcher.FetchFileListener() {
					@Override
					public void gotFile(String fname) {
						// A null name means no file arrived; otherwise the bitmap is read back
						// from the cache through the same descriptor used for the fetch.
						if (fname != null) {
							try {
								ImageView iv = (ImageView) findViewById(R.id.tag_type_image);
								if (iv != null) {
									Bitmap bm = Cache.getInstance().getBitmapIfExists(fileDescriptor);
									if (bm != null) {
										iv.setImageBitmap(bm);
									}
								} // End if (iv not null)
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} // End gotFile(..)

					@Override
					public void failed() {
						// not important to handle this in code
					}
				});
		} // End if (not empty url)
	} // End loadImageAsync()

	@Override
	protected void onPause() {
		super.onPause();
	} // End onPause()

	protected boolean validateInput() {
		String noneLabel = getText(R.string.none).toString();
		String tagId = ((EditText) findViewById(R.id.tag_id_edit)).getText().toString();
		// The ID is rejected when empty or equal to the localized none label ignoring case, so
		// NONE fails when that label is None.
		if (TextUtils.isEmpty(tagId) || tagId.compareToIgnoreCase(noneLabel) == 0) {
			ActivityHelper.displayError(this, R.string.tag_id_required);
			return false;
		}
		return true;
	}

	protected void handleSave() {
		if (!validateInput()) {
			return;
		}

		String tagId = ((EditText) findViewById(R.id.tag_id_edit)).getText().toString();

		// The intent carries mReceiver as the status receiver plus tag_id, tag_type_id and
		// category pair_tag; the answer is handled in onReceiveResult.
		Intent intent = new Intent("android.intent.action.SYNC", null, this, SyncService.class);
		intent.putExtra("com.pelromex.receipts.extra.STATUS_RECEIVER", mReceiver);
		intent.putExtra("tag_id", tagId);
		intent.putExtra("tag_type_id", mTagTypeServerId);
		intent.putExtra("category", "pair_tag");

		startService(intent);

		// The dialog is cancelable, and cancelling it, for example with back, closes the whole
		// screen instead of leaving it waiting.
		mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait), true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish(); // e.g., back was pressed
			}
		});
	} // End handleSave()

	/**
	 * This implementation will be called as we receive status messages from a
	 * service task. We are responsible for interpreting any possible result
	 * code, along with extra fields.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// The progress dialog from handleSave is dismissed first, whatever the outcome; on failure
		// the screen stays open so the ID can be changed.
		mProgressDialog.dismiss();
		boolean success = ActivityHelper.handleServerResult(this, resultCode, resultData, R.string.pair_tag_failed);
		if (success) {
			Intent intent = new Intent();
			// When embedded in a parent activity, the result is set on the parent so it reaches
			// the parent's caller.
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, intent);
			} else {
				getParent().setResult(Activity.RESULT_OK, intent);
			}
			finish();
		}
	} // End onReceiveResult(...)

	private void showHelp() {
		try {
			// NOTE: either triggers the onCreateDialog or onPrepareDialog
			showDialog(HELP_DIALOG);
		} catch (Exception e) {
			Log.e("PROX_RECEIPTS", "Exception trying to show Help dialog");
		}
	} // End showHelp()

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog result = null;
		// showDialog creates a managed dialog once per ID and reuses it afterwards, so this help
		// image fetch runs only on first creation.
		if (id == HELP_DIALOG) {
			result = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			final View v = inflater.inflate(R.layout.add_tag_help_dialog, null);
			result.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

			final ImageView welcomeImage = (ImageView) result.findViewById(R.id.add_tag_help_img);

			// Try to load image from cache, otherwise download it
			String url = mCursorTagTypes.getString(mCursorTagTypes.getColumnIndex("help_image_url"));
			if (TextUtils.isEmpty(url)) {
				result = null;
			} else {
				
					if (mHelpImageFetcher != null) {
						mHelpImageFetcher.cancel();
						mHelpImageFetcher = null;
					}
					final Cache.FileDescriptor fileDescriptor = Cache.FileDescriptor.forUrl("temp", url, 200, 200, Cache.INTERNAL, true);
					if (mHelpImageFetcher == null) {
						mHelpImageFetcher = new FileFetcher();

					}
					
					mHelpImageFetcher.loadFileInBackground(this, fileDescriptor, 250, 500, 10, new FileFetcher.FetchFileListener() {
						@Override
						public void gotFile(String fname) {
							try {
								if ((fname != null) && (welcomeImage != null)) {
									// Attempt to read from cache
									Bitmap bm = Cache.getInstance().getBitmapIfExists(fileDescriptor);
									if (bm != null) {
										welcomeImage.setImageBitmap(bm);
									}// End if (bm not null)
								} // End if (file was fetched)
							} catch (Exception e) {
								e.printStackTrace();
							}
						} // End gotFile(..)

						@Override
						public void failed() {
							// not important to handle this in code
						}
					});

				final Dialog dialog = result;
				// Tapping the root view of the help layout closes the dialog.
				result.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			} // End else
		} // End if (help dialog)
		return result;
	} // End onCreateDialog(...)
}
