/*
 * Captures one or more receipt photo parts from a live camera preview, while preview frames are
 * scanned for a QR code through the IQE engine. Camera captures arrive in jpegCallback, which
 * saves a scaled JPEG, turns it for portrait and appends it to a parts counter and two parallel
 * lists; retake and add_part then return the screen to live preview. Preview frames reach
 * CamFrameReceiver, which forwards them to IQE while the preview's shared run flag is set; a
 * barcode result that parses as a prox QR code is stored as a receipt and opens QuickViewActivity
 * instead. Finishing, back, or an imported gallery image return the saved part paths and an
 * overlap height to the caller. mInLivePreviewMode and mCancelAutoFocus decide which taps, focus
 * calls and captures may run, and onResume and onPause open and close the camera around them.
 */
package com.pelromex.receipts.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galronia.sdk.IQE;
import com.pelromex.receipts.QRHelper;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.Cache;
import com.pelromex.receipts.provider.ReceiptsModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CameraActivity2 extends Activity {
  private static final String TAG = CameraActivity.class.getSimpleName();
  private static final int PERIODIC_AUTO_FOCUS_DELAY = 3000; // milliseconds
  private static final int IMAGE_PICKER_REQUEST      = 1;
  private static final String IMAGE_TYPE      = "image/*";
  /**
   * These three flags go to the IQE constructor in initIqSdk, so only barcode search is switched
   * on.
   */
  static boolean SEARCH_OBJECT_BARCODE = true;
  static final boolean SEARCH_OBJECT_REMOTE = false;
  static final boolean SEARCH_OBJECT_LOCAL = false;
  static final String KEY        = "YOUR_IQE_KEY";
  static final String SECRET     = "YOUR_IQE_SECRET";
  /**
   * Static, but a new instance is built in every onCreate; onResume calls resume on it, so
   * onCreate must have run first.
   */
  static IQE iqe;
  /**
   * Created in onCreate on the main thread, so the IQE result callback can post to it and
   * processSearchResult runs on the UI thread.
   */
  private Handler handler;
  CameraPreview2 mPreview;
  Button mClickButton;
  /**
   * True while the camera feed is live and a tap may capture; false from capture until
   * enterLivePreviewMode, and updateUI swaps the button bars on it.
   */
  boolean mInLivePreviewMode = true;
  /**
   * Holds the JPEG bytes of each kept part, index-matched with mImagePaths.
   */
  private ArrayList<byte[]> mJpegDataImages = new ArrayList<byte[]>();
  private ArrayList<String> mImagePaths = new ArrayList<String>();
  /**
   * The maximum allowed height for images from the camera.
   */
  protected static final int MAX_HEIGHT =  5000;

  /**
   * The maximum allowed width for images from the camera.
   */
  protected static final int MAX_WIDTH = 800;
  private boolean mSupportsFlash;
  private static SoundPool mSoundPool;
  private static int mShutterClickSoundId;
  /**
   * Count of kept parts; updateUI uses it minus one to find the latest part's path in mImagePaths.
   */
  private int mCurrentPart = 0;
  /**
   * Whether the last capture added a part, which retake then drops.
   */
  private boolean mLastPartAdded = false;
  public static final String EXTRA_OVERLAP_HEIGHT = "extra_overlap_height";
  private boolean mUseContinuousFocus = false;
  /**
   * Built at field initialisation on the UI thread; runs the periodic auto focus and the delayed
   * screen-grab capture.
   */
  private Handler mHandler =  new Handler();

  /**
   * Setting mCancelAutoFocus first keeps any queued mAutoFocusRunnable from starting its own focus
   * while the capture is under way.
   */
  protected void takePicture() {
    mCancelAutoFocus = true;
    if (mPreview.useScreenGrab()) {
      mInLivePreviewMode = false;
      setOverlayText(R.string.please_wait);
      mCancelAutoFocus = true;
      // The screen-grab path needs no focus round trip; after 100 ms mTakePictureRunnable marks
      // the preview to take the picture.
      mHandler.postDelayed(mTakePictureRunnable, 100);
    } else {
      setOverlayText(R.string.please_wait);

      // perform an auto focus and take a picture after the focus has completed
      mPreview.mCamera.autoFocus(new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
          // The flag makes a capture happen at most once per live session, even if a focus
          // callback arrives after live mode already ended.
          if (mInLivePreviewMode) {
            mInLivePreviewMode = false;
            // Prevent further picture taking (until we're in live preview mode again)
            // Update the UI so indicate that an auto focus and take picture is in progress.
            setOverlayText(R.string.please_wait);

            System.gc();
            mPreview.mCamera.startPreview();
            // Only the JPEG callback is passed, so the shutter and raw stages report nothing and
            // the result lands in jpegCallback.onPictureTaken.
            mPreview.mCamera.takePicture(null, null, jpegCallback);

            updateUI();
          }
        }
      });
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The layout must be set before the preview is added to R.id.preview, and initIqSdk must run
    // here because onResume resumes iqe.
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.camera);
    mPreview = new CameraPreview2(this);
    FrameLayout frameLayout = (FrameLayout)findViewById(R.id.preview);
    frameLayout.addView(mPreview);
    mSupportsFlash = getPackageManager().hasSystemFeature("android.hardware.camera.flash");
    if (isOrientationChangeSupported()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    ImageView ivPreviousPart = (ImageView)findViewById(R.id.previous_part);
    ivPreviousPart.setAlpha(176);

	  // The sound pool is static, so the shutter sound is loaded once and shared by later
	  // instances of this activity.
	  if (mSoundPool == null) {
	    mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	    mShutterClickSoundId = mSoundPool.load(this, R.raw.shutter_click, 1);
	  }

    mPreview.setPictureTakenCallback(jpegCallback);
    addClickHandlers();
    updateUI();
    // The receiver is created here but only attached to the preview in onResume, before the camera
    // opens.
    initIqSdk();
    mreceiver = new CamFrameReceiver();
    handler = new Handler();
    // PreviewThread is an inner class of CameraPreview2, hence the mPreview.new form; it starts
    // before any frame receiver is attached.
    mPreview.mPreviewThread = mPreview.new PreviewThread("Preview Thread");
    mPreview.mPreviewThread.start();
  }

  /**
   * @return true if we are supporting orientation changes in this application
   */
  /* package */ boolean isOrientationChangeSupported() {
    // FROYO is API level 8; on these versions the screen is locked to portrait and captures are
    // turned 90 degrees in jpegCallback.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
  }

  private void enterLivePreviewMode() {
	  // Restarts the preview's scanning, reopens capture and clears the cancel flag so the
	  // periodic focus may run once more after its delay.
	  mPreview.scan();
    mInLivePreviewMode = true;
    updateUI();
    mCancelAutoFocus = false;
    if (!mUseContinuousFocus) {
      mHandler.postDelayed(mAutoFocusRunnable, PERIODIC_AUTO_FOCUS_DELAY);
    }
  }

  /**
   * Reads the image bounds with a first decode, picks an inSampleSize, then opens a second stream
   * for the real decode; an unreadable Uri throws FileNotFoundException.
   */
  private Bitmap getBitmapFromImage(Uri imagePath) throws FileNotFoundException {
    InputStream imageStream = getContentResolver().openInputStream(imagePath);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(imageStream, null, options);
    options.inJustDecodeBounds = false;
    // Find the correct scale value. It should be the power of 2.
    int maxWidth = isOrientationChangeSupported() ? MAX_HEIGHT : MAX_WIDTH;
    int maxHeight = isOrientationChangeSupported() ? MAX_WIDTH : MAX_HEIGHT;
    int imageWidth = options.outWidth;
    int imageHeight = options.outHeight;
    int sampleSize = 2;
    while (true) {
      // With orientation changes supported the limits are 5000 wide by 800 high; a 4000x3000 image
      // gives 2000 < 5000, so the loop stops at once and the image decodes at half size.
      if (imageWidth / 2 < maxWidth || imageHeight / 2 < maxHeight) {
        break;
      }
      maxWidth /= 2;
      maxHeight /= 2;
      sampleSize *= 2;
    }
    BitmapFactory.Options options2 = new BitmapFactory.Options();
    // Use the new compacted values for loading the image
    options2.inSampleSize = sampleSize;
    return BitmapFactory.decodeStream(getContentResolver().openInputStream(imagePath), null, options2);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only IMAGE_PICKER_REQUEST is handled; a cancelled picker just restores the UI, and every
    // request still reaches the superclass.
    switch(requestCode) {
      case IMAGE_PICKER_REQUEST:
        if (resultCode == Activity.RESULT_OK) {
          Uri imagePath = data.getData();
          try {
            Bitmap bitmap = getBitmapFromImage(imagePath);
            String path = Cache.getInstance().generateUniquePath("temp", Cache.INTERNAL);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();  
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos); 
            byte[] imageBytes = bos.toByteArray();
            // execute().get() blocks this thread until the background save returns the file, so
            // the path is recorded only after the image is written.
            File imageFile = new ASyncSaveImage(imageBytes, path, MAX_WIDTH, MAX_HEIGHT).execute().get();
            bitmap = Cache.getInstance().decodeFileToBitmap(imageFile, -1, -1);
            mImagePaths.add(path);
            mJpegDataImages.add(imageBytes);
            // An imported image ends the activity at once, returning all parts recorded so far
            // together with this one.
            saveAndFinish();
          } catch (Exception e) {
            Toast.makeText(this, getString(R.string.problem_saving_image), Toast.LENGTH_LONG).show();
            updateUI();
          }
        } else {
        	updateUI();
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Wires the tap-to-capture preview, the gallery import, manual focus, retake, add part and
   * finish controls.
   */
  private void addClickHandlers() {
    View preview = findViewById(R.id.preview);
    preview.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (mInLivePreviewMode) {
          // Only screen grab shows a frozen image in its place, and updateUI shows it again.
          if (mPreview.useScreenGrab()) findViewById(R.id.preview).setVisibility(View.GONE);
          takePicture();
        }
      }
    });
    View import_photos = findViewById(R.id.import_photos);
    import_photos.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks only for images that can be opened as a
        // stream, which getBitmapFromImage needs.
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType(IMAGE_TYPE);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(
            Intent.createChooser(photoPickerIntent, getString(R.string.select)),
            IMAGE_PICKER_REQUEST);
      }
    });
    View autoFocus = findViewById(R.id.auto_focus);
    if (getPackageManager().hasSystemFeature("android.hardware.camera.autofocus")) {
      autoFocus.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          if (mPreview != null && mAutoFocusRunnable != null) {
            // Clearing the cancel flag before posting lets the runnable actually start a focus,
            // even after an earlier focus had set it.
            mCancelAutoFocus = false;
            mHandler.post(mAutoFocusRunnable);
          }
        }
      });
    } else {
      autoFocus.setVisibility(View.GONE);
    }

    View retakeButton = findViewById(R.id.retake);
    retakeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // A mismatch is only logged; the removal below still goes ahead.
        if (mJpegDataImages.size() != mCurrentPart) {
          Log.e("PROX_RECEIPTS", "Mismatch between parts counter and number of jpeg images");
        }
        // This keeps the counter and both lists in step by dropping the last part, if the last
        // capture added one.
        if (mLastPartAdded) {
          mCurrentPart--;
          if (mImagePaths.size() > 0) {
          	mImagePaths.remove(mImagePaths.size() - 1);
          }
          if (mJpegDataImages.size() > 0) {
            mJpegDataImages.remove(mJpegDataImages.size() - 1);
          }
        }
        enterLivePreviewMode();
      }
    });

    findViewById(R.id.add_part).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Once nine parts are stored, no further live preview is entered through this button.
        if (mCurrentPart == 9) {
          // Max files reached. Inform user
          Toast.makeText(CameraActivity2.this, R.string.maximum_parts_reached, Toast.LENGTH_LONG).show();
        } else {
        enterLivePreviewMode();

        }
      }
    });

    // Finish returns the collected parts to the caller with RESULT_OK through saveAndFinish.
    findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        saveAndFinish();
      }
    });

  }

  /**
   * Used both to read fallback paths from the starting intent and to return the collected paths in
   * the result.
   */
  public static final String EXTRA_IMAGE_PART_PATHS  = "extra_image_part_paths";

  private void setOverlayText(int text) {
    TextView overlay_message = (TextView)findViewById(R.id.overlay_message);
    if (overlay_message != null) {
      overlay_message.setText(text);
    }
  }

  /**
   * This runs once per post and does not re-post itself. Its callback sets mCancelAutoFocus, so
   * later posts do nothing until enterLivePreviewMode, onResume or the focus button clears the flag.
   * Exceptions from autoFocus are only printed.
   */
  private Runnable mAutoFocusRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        if (!mCancelAutoFocus) {
          mPreview.mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
              mCancelAutoFocus = true;
            }
          });
          if (mCancelAutoFocus) {
            return;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  /**
   * Shared by takePicture, the focus runnable, the focus button, enterLivePreviewMode, onResume
   * and onPause; true means queued auto focus posts do nothing.
   */
  private boolean mCancelAutoFocus;

  private boolean DEBUG = true;

  /** {@inheritDoc} */
  @Override
  protected void onResume() {
    // iqe.resume needs the instance from onCreate, and the frame receiver is set before openCamera
    // so frames have a receiver from the start.
    super.onResume();
    iqe.resume();
    if (mPreview != null) {
    	mPreview.setFrameReceiver(mreceiver);
      boolean cameraOpenSuccess = mPreview.openCamera();
      if (!cameraOpenSuccess) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
          .setMessage(R.string.cannot_connect_to_camera)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              CameraActivity2.this.finish();
            }
          });
        dialog.show();
      } else {

        final View toggleLight =  findViewById(R.id.toggle_light);
        if (mSupportsFlash) {
					toggleLight.setOnClickListener(new View.OnClickListener() {
					  public void onClick(View arg0) {
					    // Each tap reads the current flash mode and switches between torch and
					    // off.
					    Camera.Parameters parameters = mPreview.mCamera.getParameters();
					    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())
					              ? Camera.Parameters.FLASH_MODE_OFF
					              : Camera.Parameters.FLASH_MODE_TORCH);
					        mPreview.mCamera.setParameters(parameters);
					      }
					    });

        } else {
        	toggleLight.setVisibility(View.GONE);
        }
      }
        try {
          // This and the focus scheduling below run whether or not the camera opened.
          mUseContinuousFocus = mPreview.useContinuousFocus();
        } catch (Exception e) {
          Log.w("PROX_RECEIPTS", "Exception trying to test for continuous focus capability: " + e.toString());
        }

        // Clears the cancel that onPause set, so the preview is focused again.
        mCancelAutoFocus = !mInLivePreviewMode;
        if (!mUseContinuousFocus) {
          mHandler.postDelayed(mAutoFocusRunnable, PERIODIC_AUTO_FOCUS_DELAY);
        }
      }
    }


  /** {@inheritDoc} */
  @Override
  protected void onPause() {
    // onPause runs on the UI thread, so runOnUiThread runs this block at once: scanning stops via
    // the shared flag, the camera closes and focus posts are cancelled.
    super.onPause();
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        stopScanning();
        if (mPreview != null) {
          mPreview.closeCamera();
        }
        if (mAutoFocusRunnable != null) {
          mCancelAutoFocus = true;
        }
      }
    });
  }

  /**
   * Everything shown depends on mInLivePreviewMode and mCurrentPart, so callers change those first
   * and then call this.
   */
  protected void updateUI() {
    findViewById(R.id.button_bar_preview).setVisibility(mInLivePreviewMode ? View.VISIBLE : View.GONE);
    findViewById(R.id.button_bar_save).setVisibility(mInLivePreviewMode ? View.GONE : View.VISIBLE);
    findViewById(R.id.overlay_message).setVisibility(mInLivePreviewMode ? View.VISIBLE: View.GONE);
    ((TextView)findViewById(R.id.overlay_message)).setText(R.string.tap_scan_anywhere);
    // In screen-grab mode the live preview and the frozen image trade places; otherwise the frozen
    // image stays hidden.
    if (mPreview.useScreenGrab()) {
      findViewById(R.id.preview).setVisibility(mInLivePreviewMode ? View.VISIBLE : View.GONE);
      findViewById(R.id.preview_frozen).setVisibility(mInLivePreviewMode ? View.GONE : View.VISIBLE);
    } else {
      findViewById(R.id.preview_frozen).setVisibility(View.GONE);
    }
    // While live with at least one part kept, the bottom of the latest part is laid over the
    // preview.
    if (mCurrentPart > 0 && mInLivePreviewMode) {
      ImageView iv = (ImageView) findViewById(R.id.previous_part);
      iv.setVisibility(View.VISIBLE);

      BitmapFactory.Options options = new  BitmapFactory.Options();
      options.inJustDecodeBounds =  true;
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      String imagePath = mImagePaths.get(mCurrentPart - 1);
      if (imagePath != null) {
        Bitmap previousPart = Cache.loadBitmap(imagePath);
        View previewReferenceView = findViewById(R.id.previous_part);
        int width = previewReferenceView.getWidth();
        if (width > previousPart.getWidth()) {
          width = previousPart.getWidth();
        }
        int height = previewReferenceView.getHeight();
        if (height > previousPart.getHeight()) {
          height = previousPart.getHeight();
        }
        // The crop takes the bottom-left corner, clamped to the bitmap; for example a 720x200 view
        // over a 600x1000 bitmap gives width 600, height 200, starting at row 800.
        Bitmap croppedBitmap = Bitmap.createBitmap(previousPart, 0,
            previousPart.getHeight() - height, width,
            height);
        previousPart.recycle();
        previousPart = null;
        iv.setImageBitmap(croppedBitmap);
      }
    } else {
      findViewById(R.id.previous_part).setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Callback for a picture being taken.
   */
  Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

    @Override
    public void onPictureTaken(byte[] imageData, Camera camera) {
        Log.d(TAG, "onPictureTaken - jpeg");
        boolean errorSavingImage = false;
        mLastPartAdded = false;
        String imagePath = Cache.getInstance().generateUniquePath("temp", Cache.INTERNAL);
        Bitmap bitmap = null;
        try {
          int maxWidth = isOrientationChangeSupported() ? MAX_HEIGHT : MAX_WIDTH;
          int maxHeight = isOrientationChangeSupported() ? MAX_WIDTH : MAX_HEIGHT;
          if (mPreview.useScreenGrab()) {
            // Screen grabs are capped at 600 on each side; with orientation support the 5000x800
            // limits become 600x600.
            if (maxWidth > 600) {
              maxWidth = 600;
            }
            if (maxHeight > 600) {
              maxHeight = 600;
            }
          }
          File imageFile = Cache.getInstance().saveImage(imageData,  imagePath, maxWidth, maxHeight);
          bitmap = Cache.getInstance().decodeFileToBitmap(imageFile, -1, -1);
          if (bitmap == null) {
            Log.e("PROX_RECEIPTS", "decodeFileToBitmap returned null");
          }
        } catch (Exception e) {
          Toast.makeText(CameraActivity2.this, getString(R.string.problem_creating_image), Toast.LENGTH_LONG).show();
          errorSavingImage =  true;
        }

        // A null bitmap from the first decode also fails in the createBitmap below, since reading
        // its width throws, and lands in that catch.
        if (!errorSavingImage && isOrientationChangeSupported()) {
          Matrix m = new Matrix();
          m.postRotate(90);
          if (mPreview.isMirroredPreview()) {
            // Flipping both axes turns the image a further 180 degrees, so mirrored previews end
            // up turned 270 degrees in all.
            m.postScale(-1, -1);
          }

          Bitmap b;
          try {
            b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
          } catch (Exception e) {
            Toast.makeText(CameraActivity2.this, getString(R.string.problem_creating_image), Toast.LENGTH_LONG).show();
            // Returning here records no part, and the flash reset below is skipped.
            updateUI();
            return;
          }
          ByteArrayOutputStream bos = new ByteArrayOutputStream();  
          b.compress(Bitmap.CompressFormat.JPEG, 90, bos); 
          imageData = bos.toByteArray();
          try {
            // The turned JPEG is saved over the same path, now with the portrait limits 800 wide
            // by 5000 high, and get() waits for the write.
            File imageFile = new ASyncSaveImage(imageData, imagePath, MAX_WIDTH, MAX_HEIGHT).execute().get();
            bitmap = Cache.getInstance().decodeFileToBitmap(imageFile, -1, -1);
            if (bitmap == null) throw new Exception("decodeFileToBitmap returned null");
          } catch (Exception e) {
            Toast.makeText(CameraActivity2.this, getString(R.string.problem_saving_image), Toast.LENGTH_LONG).show();
            errorSavingImage = true;
          }
        }

        // mCurrentPart, mImagePaths and mJpegDataImages move together. updateUI reads
        // mImagePaths.get(mCurrentPart - 1), and retake removes one entry from each that this adds.
        if (!errorSavingImage) {
          // Successfully Received image
          mCurrentPart++;
          mLastPartAdded = true;
          mImagePaths.add(imagePath);
          mJpegDataImages.add(imageData);
        }
        // The frozen view is set even after an error, so it may show a bitmap that was not kept or
        // none at all.
        ImageView imageView = (ImageView) findViewById(R.id.preview_frozen);
        imageView.setImageBitmap(bitmap);

      // The torch is switched off after every capture that reaches this point.
      if (mSupportsFlash) {
        Camera.Parameters parameters = mPreview.mCamera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        mPreview.mCamera.setParameters(parameters);
      }
      updateUI();
    }
  };
    /**
     * Runs Cache.saveImage on a background thread; every caller here waits for it with get(), so
     * the caller's flow stays in order.
     */
    private  class ASyncSaveImage extends AsyncTask<Void, Void, File> {

      private byte[] data;
      private String path;
      private int maxWidth;
      private int maxHeight;


      public ASyncSaveImage(byte[] imageData, String imagePath, int mw, int mh) {
        data = imageData;
        path = imagePath;
        maxWidth = mw;
        maxHeight = mh;
      }

      @Override
      protected File doInBackground(Void... params) {
        File imageFile = Cache.getInstance().saveImage(data, path, maxWidth, maxHeight);
        return imageFile;
      }
    }

   /**
    * Marks the preview through its mTakePicture flag and plays the shutter sound; any exception is
    * only printed.
    */
   private Runnable mTakePictureRunnable = new Runnable() {
     @Override
     public void run() {
     try {
       mPreview.mTakePicture = true;
       float volume = 0;
       // SoundPool.play returns 0 when no stream could be started, which is logged below.
       int streamId = mSoundPool.play(mShutterClickSoundId, volume, volume, 1, 0, 0);
       if (streamId == 0) {
         // The sound could not be played
         Log.i(TAG, "Failed to play sound for shutter click");
       }
     } catch (Exception e) {
       e.printStackTrace();
     }
     }
   };


   /**
    * Barcode results move to the main-thread handler before processing, since processSearchResult
    * may write to the provider, start an activity and finish this one.
    */
   private IQE.OnResultCallback onResultCallback = new IQE.OnResultCallback() {
     public void onResult(final String qId, String itemId, final String oNm,
         final String data, final int engine, int callType) {
      if (engine ==2) { // Barcode
        handler.post(new Runnable() {
          public void run() {
          processSearchResult(qId, oNm, null, 1);

        }
      });
      }
    }

    public void onQueryIdAssigned(String searchId, String path, int callType) {
    }

    // Exceptions are only logged, IOException as a warning; a call type 1 miss without an
    // exception restarts scanning if the preview thread is still meant to run.
    public void onNoResult(int callType, Exception exception, File bitmap) {
      if (exception != null) {
        if (exception instanceof IOException) {
          Log.w(TAG, "Server call failed", exception);
        } else {
          Log.e(TAG, "Unable to complete search", exception);
        }
      } else {
        switch (callType) {
        case 1:
          if (mPreview.mPreviewThreadRun.get()) {
            startScanning();
          }
          break;
        default:
          break;
        }

      }
    }


   };



   /**
    * Sets the shared run flag that CamFrameReceiver checks, then asks IQE and the preview to scan
    * again.
    */
   private void startScanning() {
     if (DEBUG) {
       Log.d(TAG, "start scanning");
     }
     mPreview.mPreviewThreadRun.set(true);
     iqe.goScan();
     mPreview.scan();
   }

   /**
    * Clearing the flag makes CamFrameReceiver ignore later frames; nothing else is torn down.
    */
   private void stopScanning() {
     if (DEBUG) {
       Log.d(TAG, "stop scanning");
     }
     mPreview.mPreviewThreadRun.set(false);
   }

   /**
    * Builds the engine with remote and local object search off and barcode search as set in
    * SEARCH_OBJECT_BARCODE, reporting to onResultCallback.
    */
   private void initIqSdk() {
     iqe = new IQE(this, SEARCH_OBJECT_REMOTE, SEARCH_OBJECT_LOCAL,
         SEARCH_OBJECT_BARCODE, onResultCallback, KEY,
         SECRET);
   }

   @SuppressLint("NewApi")
   private void processImageScan(YuvImage yuvImage) {
     Log.d(TAG, "scan decode message");

       iqe.goScan();
       // Message.obtain with a Handler target means iqe serves as a Handler here; the YUV frame
       // travels as the message object with what 1, arg1 1 and arg2 0.
       Message
       .obtain(iqe, 1, 1, 0, yuvImage)
       .sendToTarget();
   }

   private void processSearchResult(String queryId, String objectName,
       Uri uri, int searchType) {
     // Only a prox QR code whose data parses leads to a saved receipt; anything else restarts
     // scanning.
     boolean qrFound = false;
     if (QRHelper.isProxQrCode(objectName)) {
       qrFound = true;
       QRHelper qrHelper = new QRHelper();
       QRHelper.QrData data = qrHelper.parseProxQrCode(objectName);
       if (data == null) {
         qrFound=false;
       } else {
         saveQrReceipt(data.rid, data.sid, data.total, data.currency);
       }
     }
     if (!qrFound) {
       startScanning();
     }
   }

  private void saveQrReceipt(String rid, String store, String total,
      String currency) {
    // Both transaction_date and modified take the current time in milliseconds.
    ContentValues values = new ContentValues();
    values.put("rid", rid);
    values.put("total", total);
    values.put("currency", currency);
    values.put("transaction_date", System.currentTimeMillis());
    values.put("source", "prox");
    values.put("modified", System.currentTimeMillis());
    if (store != null) {
      // The store id must be numeric, or Integer.parseInt throws NumberFormatException.
      values.put("store_id", Integer.parseInt(store));
    }
    Uri uri = getContentResolver().insert(ReceiptsProviderDefs.RECEIPTS_URI, values);
    long receiptId = Utility.getIdFromContentUri(uri);
    // set needs synch out
    if (uri != null) {
      // The new receipt is flagged for sync only when the insert returned a Uri.
      ReceiptsModel.getInstance().setNeedsSynchedOut(this, uri, true);
    }
    // Open QuickViewActivity on the newly created receipt
    Uri retUri = ContentUris.withAppendedId(
        ReceiptsProviderDefs.RECEIPTS_URI, receiptId);
    Intent i = new Intent(this, QuickViewActivity.class);
    i.setAction(Intent.ACTION_VIEW);
    i.setData(retUri);
    i.putExtra("com.pelromex.receipts.ScanType", "qrcode");
    startActivity(i);
    // The QuickView intent doubles as the result, with RESULT_FIRST_USER telling the caller a QR
    // receipt was made rather than photo parts.
    setResult(RESULT_FIRST_USER, i);
    finish();
  }

   class CamFrameReceiver implements CameraPreview2.FrameReceiver {

     @Override
     public void onFrameReceived(byte[] frameBuffer, Camera.Size framePreviewSize) {
       // Frames arriving while the run flag is clear are dropped, so stopScanning halts decoding
       // without detaching the receiver.
       if (mPreview.mPreviewThreadRun.get()) {
         if (frameBuffer == null) {
           if (DEBUG) {
             Log.d(TAG, "no picture");
           }
         } else {
           // Frames are taken as NV21 at the preview size passed along with them, and no strides
           // are given.
           YuvImage yuv = new YuvImage(frameBuffer,ImageFormat.NV21,
               framePreviewSize.width, framePreviewSize.height, null);
           processImageScan(yuv);
         }
       }
     }

   }

  /**
   * Created in onCreate and attached to the preview in each onResume.
   */
  private CameraPreview2.FrameReceiver mreceiver;

  @Override
  public void onBackPressed() {
    // Back returns the collected parts with RESULT_OK, just as the finish button does.
    saveAndFinish();
  }

  private void saveAndFinish() {
    // With no parts taken, the paths passed in are returned unchanged; if the intent lacks that
    // extra, the list becomes null and null is returned.
    if (mImagePaths == null || mImagePaths.size() <= 0) {
      // Fall back to the paths passed in with the starting intent
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        mImagePaths = extras.getStringArrayList(EXTRA_IMAGE_PART_PATHS);
      }
    }

    Intent intent = new Intent();
    intent.putExtra(EXTRA_IMAGE_PART_PATHS, mImagePaths);
    View previewRef = findViewById(R.id.previous_part);
    // The overlap is the height of the previous-part overlay view, converted from pixels to dp
    // before it is returned.
    int overlapHeight = previewRef.getHeight();
    overlapHeight = (int)Utility.convertPixelsToDp(this, overlapHeight);
    intent.putExtra(EXTRA_OVERLAP_HEIGHT, overlapHeight );
    setResult(RESULT_OK, intent);
    finish();
  }

}
