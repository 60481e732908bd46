/*
 * Shows a live camera preview on a SurfaceView and captures a still by turning one preview frame
 * into a JPEG. The surface callbacks drive the camera: surfaceChanged calls openCamera, which
 * picks and configures a camera and ends in startPreview, and surfaceDestroyed calls closeCamera.
 * While screen grab is on, the preview callback redraws on each frame until a caller sets
 * mTakePicture. The next frame is then compressed and handed to the callback given to
 * setPictureTakenCallback. mInPreviewMode gates surfaceChanged and surfaceDestroyed so each acts
 * only once per preview.
 */
package com.pelromex.receipts.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.pelromex.receipts.R;
import com.pelromex.receipts.ReceiptsApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	public  Camera mCamera = null;
	SurfaceHolder mHolder = null;
	private boolean mInPreviewMode = false;
	private Camera.PictureCallback mPictureTakenCallback;
	private boolean mIsMirrored;
	boolean mTakePicture = false;
	/**
	 * Set once a frame has been captured, so later requests are ignored until setPreviewCallback
	 * runs again and clears it.
	 */
	boolean mPictureTaken = false;
	/**
	 * Starts true; openCamera turns it off for previews under 380 pixels on either side or when
	 * parameters can't be set, and while it is off startPreview installs no frame callback.
	 */
	private boolean mUseScreenGrab = true;
	private static final String TAG = CameraPreview.class.getSimpleName();
	


	CameraPreview(Context context) {
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
				setPreviewCallback();				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setPreviewCallback() {
		assert(mUseScreenGrab);
		mPictureTaken = false;
		
		setBackgroundDrawable(null);
		Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
			@SuppressLint("NewApi")
			public void onPreviewFrame(byte[] data, Camera camera) {
				
				// With no pending request, a frame only triggers a redraw.
				if (!mTakePicture) {
					invalidate(); //Invalidate to draw the next frame
					return;
				}
				
				// Cleared first so the following frame isn't treated as another request, even when
				// capture is skipped below.
				mTakePicture = false;
				if (mPictureTakenCallback == null)
					return;
				
				if (mPictureTaken) 
					return;
				
				mPictureTaken = true;

				try {
					// Stops the preview before the slow JPEG work, so no further frames arrive
					// while this one is processed.
					camera.stopPreview();
					Camera.Parameters parameters = mCamera.getParameters();
					Camera.Size s = parameters.getPreviewSize();
					int h = 0, w = 0;

					// If the camera preview size is not defined get the
					// width and height of the SurfaceView
					if (s == null) {
						View v = findViewById(R.id.preview);
						if (v == null) Log.e("PROX_RECEIPTS", "Find preview view returned null");
						w = v.getWidth();
						h = v.getHeight();
					} else {
						w = s.width;
						h = s.height;
					}

					// The frame is NV21, so width and height must match the size the camera used
					// to fill data; for a 640x480 preview the full 640x480 rectangle is encoded at
					// quality 100.
					YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, w, h, null);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					yuvimage.compressToJpeg(new Rect(0, 0, w, h), 100, baos);
					byte[] jdata = baos.toByteArray();
					
					Log.d(TAG,"onPreviewFrame finished getting data: " + System.currentTimeMillis());
					mPictureTakenCallback.onPictureTaken(jdata,mCamera);
					Log.d(TAG,"onPreviewFrame onPictureTaken finished: " + System.currentTimeMillis());
					
				} catch (Exception e) {
					Toast.makeText(ReceiptsApp.getAppContext(), R.string.problem_taking_picture, Toast.LENGTH_LONG).show();
				}
			}
		};
		mCamera.setPreviewCallback(previewCallback);
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null && mInPreviewMode) {
			mInPreviewMode = false;
			closeCamera();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mCamera != null && !mInPreviewMode) {
			mInPreviewMode = true;
			openCamera();
		}
	}

	public void closeCamera() {
		if (mCamera != null) {
			// Skipped when the flag is already cleared, which is the case when surfaceDestroyed
			// calls this method.
			if (mInPreviewMode) mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}
	
	public boolean useScreenGrab() {
		return mUseScreenGrab;
	}
	
	public boolean hasContinuousFocus() {
		// Needs an open camera; a null mode list gives false, and either continuous mode gives
		// true.
		Camera.Parameters p = mCamera.getParameters();
		List<String> modes = p.getSupportedFocusModes();
		return modes != null && (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
				|| modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO));
	}
	
	@TargetApi(9)
	public boolean openCamera() {
		// Open the default i.e. the first rear facing camera.
		try {
			if (Build.VERSION.SDK_INT >= 9) {
				Camera.CameraInfo camInfo = new Camera.CameraInfo();
				int numCams = Camera.getNumberOfCameras();
				int camNum;
				
				// First try to find back orientated camera
				for (camNum = 0; mCamera == null && camNum < numCams; camNum++) {
					try {
						Camera.getCameraInfo(camNum, camInfo);
						if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
							mCamera = Camera.open(camNum);
							break;
						}
					} catch(Exception exh) {
						Log.w(TAG, "Exception trying to open a camera: " + exh.toString());
					}
				}
				// If couldn't find back facing camera use the first one
				if (mCamera == null) {
					// Fallback: takes the first camera that opens at all and marks the preview
					// mirrored when it faces the user. getCameraInfo sits outside the per-camera
					// try here, so an exception from it reaches the outer handler and openCamera
					// returns false.
					for (camNum = 0; mCamera == null && camNum < numCams; camNum++) {
						Camera.getCameraInfo(camNum, camInfo);
						try {
							mCamera = Camera.open(camNum);
							if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) mIsMirrored = true;
						} catch(Exception exh) {
							Log.w(TAG, "Exception trying to open a camera: " + exh.toString());
						}
						
					}
				}
			} else {
				mCamera = Camera.open();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception opening camera: " + ex.toString());
			return false;
		}
		if (mCamera == null) {
			Log.e(TAG, "Camera.open returned null");
			return false;
		}
		// If the preview size is too small don't use screen grab.
		try {
			Camera.Parameters p = mCamera.getParameters();
			if (mUseScreenGrab && p != null) {
				Camera.Size s = p.getPreviewSize();
				// Either side under 380 disables screen grab: 352x288 fails on both sides, while
				// 640x480 keeps it on.
				if (s.height < 380 || s.width < 380) mUseScreenGrab = false;
			}
			if (mUseScreenGrab || p != null) {
				List<String> modes = p.getSupportedFocusModes();
				// Focus preference is continuous picture, then continuous video, then auto. The
				// torch is switched on where the camera has one.
				if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
				List<String> flashModes = p.getSupportedFlashModes();
				if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				}
				mCamera.setParameters(p);
			}
		} catch (Exception ex) {
			Log.w(TAG, "Exception trying to set camera parameters" + ex);
			// Any failure while reading or writing the parameters also turns screen grab off.
			mUseScreenGrab = false;
		}
		
		// Looked up by reflection so that a missing method does not break older platforms
		try {
			Method method = Camera.class.getMethod("setDisplayOrientation",int.class);
			// Rotates the preview 90 degrees; if this fails, the preview is left unrotated.
			method.invoke(mCamera, 90);
		} catch (Exception exh) {}
		
		startPreview();
		
		return true;
	}
	
	public void startPreview() {
		// The preview starts before the display is attached; an IOException from attaching is only
		// printed.
		mCamera.startPreview();
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (mUseScreenGrab) setPreviewCallback();
		mInPreviewMode = true;
	}

	public void setPictureTakenCallback(Camera.PictureCallback jpegCallback) {
		mPictureTakenCallback = jpegCallback;
	}

	public boolean isMirroredPreview() {
		return mIsMirrored;
	}

	
}
