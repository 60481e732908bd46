/*
 * Shows a camera preview and feeds its frames one at a time to a FrameReceiver, with a
 * still-capture path that turns a frame into a JPEG. Frames pass through a single preallocated
 * buffer. scan clears pending messages and posts CMD_SCAN, the ScanningHandler hands the buffer to
 * the camera, and the frame callback copies the data and posts CMD_IMAGE_COPIED. The handler then
 * passes the buffer to the receiver. The handler runs on a PreviewThread looper and is null until
 * that thread has run. The handler and closeCamera share the preview's monitor, and the frame
 * buffer has its own lock.
 */
package com.pelromex.receipts.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import java.util.concurrent.atomic.AtomicBoolean;

class CameraPreview2 extends SurfaceView implements SurfaceHolder.Callback {
	public  Camera mCamera = null;
	SurfaceHolder mHolder = null;
	private boolean mInPreviewMode = false;
	private Camera.PictureCallback mPictureTakenCallback;
	private boolean mIsMirrored;
	boolean mTakePicture = false;
	boolean mPictureTaken = false;
	private boolean mUseScreenGrab = true;
	private static final String TAG = CameraPreview.class.getSimpleName();
    /**
     * Set true in surfaceCreated; the handler queues the buffer and forwards frames only while it
     * is true.
     */
    AtomicBoolean mPreviewThreadRun = new AtomicBoolean(false);
    Thread mPreviewThread;
	
    //Thread and scanning variables
    private boolean DEBUG = true;
	/**
	 * Single buffer sized for one NV21 frame; it is both handed to the camera and passed to the
	 * frame receiver.
	 */
	private byte[] mLastFrameCopy;
	private Camera.Size mFramePreviewSize;
	private Object mLastFrameCopyLock = new Object();
	private FrameReceiver mFrameReceiver;
	/**
	 * Created on the PreviewThread looper, so its messages run on that thread; it stays null until
	 * that thread runs.
	 */
	ScanningHandler mPreviewHandler;
    public static final int CMD_SCAN = 1;
    public static final int CMD_IMAGE_COPIED = 2;



	CameraPreview2(Context context) {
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


				mFramePreviewSize = mCamera.getParameters().getPreviewSize();
				int pixelsInFrame = mFramePreviewSize.height * mFramePreviewSize.width;
				// NV21 preview frames use 12 bits per pixel
				int bitsPerPixel = 12;

                // NV21 uses 12 bits per pixel, so a 640x480 preview needs 307200 * 12 / 8 = 460800
                // bytes. It is allocated before the callback is set and the scan is posted,
                // because CMD_SCAN hands this array to the camera.
                this.mLastFrameCopy = new byte[pixelsInFrame * bitsPerPixel / 8];

                previewCallbackScan();
                // Set before posting the scan so that CMD_SCAN, when handled, finds the flag on
                // and queues the buffer.
                mPreviewThreadRun.set(true);
                scan();

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setPreviewCallback() {
		assert(mUseScreenGrab);
		mPictureTaken = false;

		setBackgroundDrawable(null);
	}
	
	private void handlePictureTaken(byte[] data) {
		// Cleared first so the following frames go back to the copy path.
		mTakePicture = false;

		mPictureTaken = true;

		try {
			// The size comes from the current parameters; for a 640x480 preview the whole 640x480
			// NV21 frame is encoded at JPEG quality 100.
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

	/**
	 * Holds the same monitor as the CMD_SCAN block, so after release and nulling, the next
	 * CMD_SCAN sees a null camera and queues nothing.
	 */
	public synchronized void closeCamera() {
		if (mCamera != null) {
			if (mInPreviewMode) mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}
	
	public boolean useScreenGrab() {
		return mUseScreenGrab;
	}
	
	public boolean useContinuousFocus() {
        return false;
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
					// mirrored when it faces the user.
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
				if (s.height < 380 || s.width < 380) mUseScreenGrab = false;
			}
			if (mUseScreenGrab || p != null) {
				List<String> modes = p.getSupportedFocusModes();
                // Only auto focus is requested, and only when listed; flash settings are left
                // unchanged.
                if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
                mCamera.setParameters(p);
			}
		} catch (Exception ex) {
			Log.w(TAG, "Exception trying to set camera parameters" + ex);
			mUseScreenGrab = false;
		}
		
		// Looked up by reflection so that a missing method does not break older platforms
		try {
			Method method = Camera.class.getMethod("setDisplayOrientation",int.class);
			method.invoke(mCamera, 90);
		} catch (Exception exh) {}
		
		startPreview();
		
		return true;
	}
	
	public void startPreview() {
		mCamera.startPreview();
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (mUseScreenGrab) setPreviewCallback();
		mInPreviewMode = true;
        // Each start posts a scan, so the camera gets the buffer again and frames resume.
        scan();
	}

	public void setPictureTakenCallback(Camera.PictureCallback jpegCallback) {
		mPictureTakenCallback = jpegCallback;
	}

	public boolean isMirroredPreview() {
		return mIsMirrored;
	}

    public class ScanningHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            if (mPreviewThreadRun == null) {
                Log.d(TAG, "Preview thread is no longer running");
                return;
            }

            switch (msg.what) {
                case CMD_SCAN:
                    // Holds the preview's lock, so closeCamera can't release the camera meanwhile.
                    synchronized (CameraPreview2.this) {
                        if (mPreviewThreadRun.get() && mCamera!= null) {
                            // One queued buffer lets the camera fill at most one frame into it;
                            // the next frame needs another CMD_SCAN from scan().
                            mCamera.addCallbackBuffer(mLastFrameCopy);
                        }
                    }

                    break;

                case CMD_IMAGE_COPIED:
                    if (mPreviewThreadRun.get()) {
                        if(DEBUG) Log.d(TAG, "frame copied");
                        if (mFrameReceiver != null) {
                            // The receiver gets the shared buffer itself, together with the size
                            // read in surfaceCreated.
                            mFrameReceiver.onFrameReceived(getLastFrameCopy(), mFramePreviewSize);
                        }
                    }
                    break;


                default:
                    break;
            }

        }
    }

    public class PreviewThread extends Thread{
        public PreviewThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // prepare must run before the handler is created so the handler attaches to this
            // thread's looper; loop then blocks while it processes messages.
            Looper.prepare();
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // mPreviewHandler stays null until this runs: scan skips it until then, and
            // surfaceCreated scans again.
            mPreviewHandler = new ScanningHandler();

            Looper.loop();
        }
    }

	public interface FrameReceiver {
        public void onFrameReceived(byte[] frame, Camera.Size previewSize);
	}

	public void setFrameReceiver(FrameReceiver listener) {
		if(DEBUG) Log.d(TAG, "set Frame Receiver");
		this.mFrameReceiver= listener;
	}

    public void copyLastFrame(byte[] frame) {
        synchronized (mLastFrameCopyLock) {
            if(DEBUG) Log.d(TAG, "copying frame");
            // Copies frame.length bytes, so a frame must not be larger than the buffer allocated
            // in surfaceCreated.
            System.arraycopy(frame,0, mLastFrameCopy,0,frame.length);
        }
        // Needs mPreviewHandler to exist; the notice is handled on the preview thread after the
        // lock has been released.
        mPreviewHandler.obtainMessage(CMD_IMAGE_COPIED).sendToTarget();
    }

	public byte[] getLastFrameCopy() {
		synchronized (mLastFrameCopyLock) {
			// Returns the shared array, not a copy, so a later frame overwrites what the receiver
			// holds.
			return mLastFrameCopy;
		}
	}

    public void scan() {
        if(DEBUG) Log.d(TAG, "<<<<<<<<<<<<<< scan called >>>>>>>>>>>>>>>>");

        // Dropping both pending kinds leaves just the new CMD_SCAN queued, so repeated calls don't
        // stack scans and a stale frame notice is discarded.
        removeAllMessages();
        if (mPreviewHandler != null) mPreviewHandler.obtainMessage(CMD_SCAN).sendToTarget();
    }

    public void previewCallbackScan() {
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if(data==null) return;

                // Frames normally go to the copy path; while mTakePicture is set, the frame is
                // turned into a JPEG instead.
                if (!mTakePicture) {
                    copyLastFrame(data);
                } else {
                    handlePictureTaken(data);
                }

            }
        });
    }

    public void removeAllMessages() {
        if (mPreviewHandler != null) {
            mPreviewHandler.removeMessages(CMD_SCAN);
            mPreviewHandler.removeMessages(CMD_IMAGE_COPIED);
        }
    }
}
