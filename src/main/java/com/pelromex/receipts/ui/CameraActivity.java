/*
 * Captures a long receipt as a series of photographed parts saved as JPEGs in the internal cache,
 * and returns their file paths plus an overlap height to the caller. The activity alternates
 * between live preview, where tapping the preview takes a picture, and a frozen state with retake,
 * add-part and finish buttons; mInLivePreviewMode selects the state and updateUI redraws from it.
 * jpegCallback, given both to the camera and to the preview, saves each image, rotates it for
 * portrait and appends its bottom strip, path and bytes to parallel lists. That strip overlays the
 * next live preview so parts can be lined up.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

// Camera preview activity
public class CameraActivity extends Activity {
	private static final String TAG = CameraActivity.class.getSimpleName();

	/**
	 * Size bounds handed to Cache.saveImage; in portrait the first save swaps them because the
	 * camera image is still sideways, and the rotated image is saved with them unswapped.
	 */
	protected
	static final int MAX_WIDTH = 800;
	protected
	static final int MAX_HEIGHT = 5000;
	
	/**
	 * Result extra keys: the ArrayList of part file paths in capture order, and the overlap strip
	 * height in dp.
	 */
	public static final String EXTRA_IMAGE_PART_PATHS = "extra_image_part_paths";
	public static final String EXTRA_OVERLAP_HEIGHT = "extra_overlap_height";

	CameraPreview mPreview;
	Button mClickButton;
	/**
	 * True while the live camera shows and a tap captures; false once a capture starts, which
	 * keeps later taps and focus callbacks from taking a second picture.
	 */
	boolean mInLivePreviewMode = true;
	/**
	 * These three lists hold one entry per part in the same order, and mCurrentPart counts them;
	 * updateUI indexes mBitmapParts with mCurrentPart - 1, so the counter and lists must change
	 * together.
	 */
	private ArrayList<byte[]> mJpegDataImages = new ArrayList<byte[]>();
	private ArrayList<String> mImagePaths = new ArrayList<String>();
	private int mCurrentPart = 0;
	private ArrayList<Bitmap> mBitmapParts = new ArrayList<Bitmap>();
	/**
	 * Whether the last capture added a part, which retake then drops.
	 */
	private boolean mLastPartAdded = false;
	private boolean mHasContinuousFocus = false;

	private static final int PERIODIC_AUTO_FOCUS_DELAY = 3000;
	private Handler mHandler = new Handler();

	/**
	 * Static, so the shutter sound is loaded by the first activity instance and reused by later
	 * ones.
	 */
	private static SoundPool mSoundPool;
	private static int mShutterClickSoundId;

	/**
	 * Requests one autofocus and reposts itself every PERIODIC_AUTO_FOCUS_DELAY ms; setting
	 * mCancelAutoFocus ends the loop at its next run rather than removing the posted callback.
	 */
	private Runnable mAutoFocusRunnable = new Runnable() {
		public void run() {
			try {
				if (!mCancelAutoFocus) {
					mPreview.mCamera.autoFocus(null);
	
					if (!mCancelAutoFocus) {
						mHandler.postDelayed(this, PERIODIC_AUTO_FOCUS_DELAY);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private boolean mCancelAutoFocus;


	/**
	 * Sets the preview's mTakePicture flag and plays the shutter click; SoundPool.play returns 0
	 * when the sound can't play, which is only logged.
	 */
	private Runnable mTakePictureRunnable = new Runnable() {
		public void run() {

			try {
				mPreview.mTakePicture = true;
	
				float volume = 1.0f;
				int rc = mSoundPool.play(mShutterClickSoundId, volume, volume, 1, 0, 0.0f);
	
				if (rc == 0) {
					Log.i(TAG, "Failed to play sound for shutter click");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Stops the periodic focus loop, then captures by one of two routes: with screen grab it
	 * freezes the UI at once and sets the capture flag 100 ms later; otherwise it focuses first
	 * and captures in the focus callback.
	 */
	protected void takePicture() {
		mCancelAutoFocus = true;
		
		if (mPreview.useScreenGrab()) {
			mInLivePreviewMode = false;
			setOverlayText(R.string.please_wait);
			mCancelAutoFocus = true;

			mHandler.postDelayed(mTakePictureRunnable, 100);

		} else {
			setOverlayText(R.string.please_wait);
			
			mPreview.mCamera.autoFocus(new Camera.AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// Only the first focus callback that arrives in live mode captures; clearing
					// the flag before takePicture blocks any repeat.
					if (mInLivePreviewMode) {
						mInLivePreviewMode = false;
						setOverlayText(R.string.please_wait);
			
						System.gc();
						mPreview.mCamera.takePicture(null, null, jpegCallback);
						updateUI();
					}			
				}
			
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);       	
		setContentView(R.layout.camera);

		// Create our Preview view and add it to the preview frame.
		mPreview = new CameraPreview(this);
		FrameLayout preview = (FrameLayout)findViewById(R.id.preview);
		preview.addView(mPreview);
		if (isOrientationChangeSupported()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		ImageView overlayImageView = (ImageView)findViewById(R.id.previous_part);
		overlayImageView.setAlpha(176);
		
		if (mSoundPool == null) {
			mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			mShutterClickSoundId = mSoundPool.load(this, R.raw.shutter_click, 1);
		}
		
		mPreview.setPictureTakenCallback(jpegCallback);

		addClickHandlers();
		updateUI();
	}


	/**
	 * Both the portrait lock and the rotation in jpegCallback hang on this test, true from API
	 * level 8 (FROYO) up.
	 */
	boolean isOrientationChangeSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Closing and reopening the camera restarts the preview after a capture; the part lists stay
	 * untouched, so updateUI puts the previous strip back over it.
	 */
	private void enterLivePreviewMode() {
		mPreview.closeCamera();
		mPreview.openCamera();

		mInLivePreviewMode = true;
		updateUI();

		// If the device does not support continuous focus modes then 
		// request an autofocus every PERIODIC_AUTO_FOCUS_DELAY milliseconds
		mCancelAutoFocus = false; 
		if (!mHasContinuousFocus) {
			mHandler.postDelayed(mAutoFocusRunnable, PERIODIC_AUTO_FOCUS_DELAY);
		}
	}


	private void addClickHandlers() {
		View.OnClickListener clickTakePicture = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInLivePreviewMode) {
					takePicture();
				}
			}
		};
		
		View previewFrame = findViewById(R.id.preview); 
		previewFrame.setOnClickListener(clickTakePicture);
		
		findViewById(R.id.retake).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A mismatch is only logged; the last entry of each list is still dropped when the
				// last capture added one.
				if (mJpegDataImages.size() != mCurrentPart)
				{
					Log.e("PROX_RECEIPTS", "Mismatch between parts counter and number of jpeg images");
				}
				
				// mLastPartAdded is false after a failed capture, so retake then removes nothing
				// and the earlier part survives.
				if (mLastPartAdded) {
					mCurrentPart--;
					
					if (mBitmapParts.size() > 0) mBitmapParts.remove(mBitmapParts.size() - 1);
					if (mImagePaths.size() > 0) mImagePaths.remove(mImagePaths.size() - 1);
					if (mJpegDataImages.size() > 0)  mJpegDataImages.remove(mJpegDataImages.size() - 1);
				}
				
				enterLivePreviewMode();
			}
		});
		
		
		findViewById(R.id.add_part).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With nine parts counted, a toast is shown and the activity stays frozen instead
				// of returning to live preview.
				if (mCurrentPart == 9) {
					Toast.makeText(CameraActivity.this, R.string.maximum_parts_reached, Toast.LENGTH_LONG).show();
				}
				else {
					enterLivePreviewMode();
				}
			}
		});

		findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndFinish();
			}
		});
	}


	private void setOverlayText(int resid) {
		TextView overlayText = (TextView)findViewById(R.id.overlay_message);
		
		if (overlayText != null) {
			overlayText.setText(resid);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		boolean success = mPreview.openCamera();

		// When the camera can't be opened, acknowledging the dialog finishes the activity.
		if (!success) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(R.string.cannot_connect_to_camera)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					CameraActivity.this.finish();
				}
			});
			builder.show();
		}

		try {
			// If the capability test throws, mHasContinuousFocus keeps its earlier value, false on
			// the first resume, so the periodic loop is used.
			mHasContinuousFocus = mPreview.hasContinuousFocus();
		}
		catch (Exception e) {
			Log.w("PROX_RECEIPTS", "Exception trying to test for continuous focus capability: " + e.toString());
		}
		
		// Clears the cancel that onPause set, so the periodic focus starts again.
		mHandler.removeCallbacks(mAutoFocusRunnable);
		// In frozen mode the posted runnable sees the cancel flag and neither focuses nor reposts,
		// so the loop only runs while live.
		mCancelAutoFocus = !mInLivePreviewMode;
		if (!mHasContinuousFocus) {
			mHandler.postDelayed(mAutoFocusRunnable, PERIODIC_AUTO_FOCUS_DELAY);
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing the camera here lets onResume reopen it; the cancel flag ends the focus loop
		// at its next run.
		mPreview.closeCamera();
		if (mAutoFocusRunnable != null) {
			mCancelAutoFocus = true;
		}
	}



	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d(TAG, "onPictureTaken - jpeg");

			boolean failed = false;
			Bitmap bitmap = null;
			// Cleared first so a capture that fails leaves retake with nothing to remove.
			mLastPartAdded = false;
			
			// One path per capture; the portrait branch saves the rotated image to the same path,
			// replacing the first file.
			String path = Cache.getInstance().generateUniquePath("temp", Cache.INTERNAL);

			int maxWidth, maxHeight;
			
			try {
				// Is it portrait or landscape orientation?
				if (isOrientationChangeSupported()) {		
					maxWidth = MAX_HEIGHT;
					maxHeight = MAX_WIDTH;
				}
				else {
					maxWidth = MAX_WIDTH;
					maxHeight = MAX_HEIGHT;
				}
				
				File temp = Cache.getInstance().saveImage(data, path, maxWidth, maxHeight);
				// A null decode result is only logged here.
				bitmap = Cache.getInstance().decodeFileToBitmap(temp, -1, -1);

				if (bitmap == null) {
					Log.e("PROX_RECEIPTS", "decodeFileToBitmap returned null");
				}

			} catch (Exception e) {
				Toast.makeText(CameraActivity.this, getString(R.string.problem_creating_image), Toast.LENGTH_LONG).show();

				failed = true;
			}
			
			// In portrait the saved image is sideways, so it is turned 90 degrees; for a mirrored
			// preview the extra scale by -1, -1 turns it a further 180 degrees, 270 in all.
			if (!failed && isOrientationChangeSupported()) {
				// Rotate the preview image 90 degrees as we will need it below and we are working in portrait mode 
				Matrix mat = new Matrix();
				mat.postRotate(90);
				if (mPreview.isMirroredPreview()) {
					mat.postScale(-1, -1);
				}
				
				Bitmap bitmapRotated;
				
				try {				
					// Constructs a rotated copy of the frozen screenshot image
					bitmapRotated = Bitmap.createBitmap(bitmap, /* x */ 0,  /* y */ 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
					
				} catch (Exception e) {
					Toast.makeText(CameraActivity.this, getString(R.string.problem_creating_image), Toast.LENGTH_LONG).show();
					updateUI();
					// A null bitmap from the first decode makes the createBitmap call throw and
					// land here; returning leaves the lists unchanged and mLastPartAdded false,
					// with the frozen UI showing.
					return;
				}                    
				
				// Compress the rotated image
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmapRotated.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				// From here data holds the rotated JPEG, which is what mJpegDataImages stores.
				data = bos.toByteArray();
				// This will be the version we're going to save
				
				// Save the rotated image to the cache
				File temp = Cache.getInstance().saveImage(data, path, MAX_WIDTH, MAX_HEIGHT);
				
				// Load the bitmap from the cache
				try {
					bitmap = Cache.getInstance().decodeFileToBitmap(temp, -1, -1);
					if (bitmap == null) throw new Exception("decodeFileToBitmap returned null");
	
				} catch (Exception e) {
					Toast.makeText(CameraActivity.this, getString(R.string.problem_saving_image), Toast.LENGTH_LONG).show();
	
					failed = true;
				}
			}
			
			if (!failed) {
				View overlayImage = findViewById(R.id.previous_part);
				// The strip is clipped to the image and cut from its bottom edge: an 800x1200
				// bitmap with a 480x200 overlay view gives the area x 0 to 480, y 1000 to 1200.
				int overlayWidth = overlayImage.getWidth();
				if (overlayWidth > bitmap.getWidth()) overlayWidth = bitmap.getWidth();
				int overlayHeight = overlayImage.getHeight();
				if (overlayHeight > bitmap.getHeight()) overlayHeight = bitmap.getHeight();
				
				Bitmap bitmapLastPart = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - overlayHeight, overlayWidth, overlayHeight); 
				
	
				// The counter and the three lists change only on success.
				mCurrentPart++;
				mLastPartAdded = true;
				
				mBitmapParts.add(bitmapLastPart);
				mImagePaths.add(path);
				mJpegDataImages.add(data);
			}

			// Runs after a failure too; the frozen view then shows whatever bitmap was decoded, or
			// nothing when it is null.
			ImageView iv = (ImageView)findViewById(R.id.preview_frozen);
			iv.setImageBitmap(bitmap);

			updateUI();
		}
	};

	/**
	 * Redraws from mInLivePreviewMode and mCurrentPart: live mode hides the save bar and shows the
	 * tap hint, replacing any please-wait text; frozen mode shows the bar. The previous-part strip
	 * shows only while live and with at least one part.
	 */
	protected void updateUI() {
		findViewById(R.id.button_bar_save).setVisibility(mInLivePreviewMode ? View.GONE : View.VISIBLE);  
		findViewById(R.id.overlay_message).setVisibility(mInLivePreviewMode ? View.VISIBLE : View.GONE);
		((TextView)findViewById(R.id.overlay_message)).setText(R.string.tap_anywhere);

		if (mPreview.useScreenGrab()) { // Screen capture API in operation 
			findViewById(R.id.preview).setVisibility(mInLivePreviewMode ? View.VISIBLE : View.GONE);
			findViewById(R.id.preview_frozen).setVisibility(mInLivePreviewMode ? View.GONE : View.VISIBLE);
		}
		else {
			// Capture API was used. There is no frozen image
			findViewById(R.id.preview_frozen).setVisibility(View.GONE);
		}


		if (mCurrentPart > 0 && mInLivePreviewMode) {
			ImageView iv = (ImageView)findViewById(R.id.previous_part);
			iv.setVisibility(View.VISIBLE);
			iv.setImageBitmap(mBitmapParts.get(mCurrentPart - 1));
		} else {
			findViewById(R.id.previous_part).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The overlap height is the overlay view's on-screen height converted from pixels to dp;
	 * RESULT_OK is set even when no part was captured.
	 */
	private void saveAndFinish() {
		Intent resultIntent = new Intent();
		
		resultIntent.putExtra(EXTRA_IMAGE_PART_PATHS, mImagePaths);
		
		View overlayImage = findViewById(R.id.previous_part);
		int overlayHeightPx = overlayImage.getHeight();
		int overlayHeightDp = (int)Utility.convertPixelsToDp(this, overlayHeightPx);
		
		resultIntent.putExtra(EXTRA_OVERLAP_HEIGHT, overlayHeightDp);

		setResult(RESULT_OK, resultIntent);
		finish();
	}


	/**
	 * Back returns the captured parts just like the finish button instead of cancelling.
	 */
	@Override
	public void onBackPressed() {
		saveAndFinish();
	}
	
}
