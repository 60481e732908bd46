/*
 * Stand-in for the image-recognition SDK that CameraActivity2 scans preview frames with. The SDK
 * is not served by any registry. Only its local barcode search is done here, for real, with ZXing:
 * each NV21 preview frame sent as a message (what 1, obj a YuvImage) is decoded, and the callback
 * gets onResult(..., text, engine 2, callType) when a code is read, or onNoResult(callType, null,
 * null) when none is. Remote and local image search are not available.
 */
package com.galronia.sdk;

import android.app.Activity;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

public class IQE extends Handler {
    public static final int SCAN_FRAME = 1;
    public static final int ENGINE_BARCODE = 2;

    public interface OnResultCallback {
        void onResult(String queryId, String itemId, String objectName, String data, int engine, int callType);

        void onQueryIdAssigned(String queryId, String path, int callType);

        void onNoResult(int callType, Exception exception, File bitmap);
    }

    private final boolean mBarcodeSearch;
    private final OnResultCallback mCallback;
    private final MultiFormatReader mReader = new MultiFormatReader();
    private int mQueryCount;
    private boolean mScanning;

    public IQE(Activity activity, boolean remoteSearch, boolean localSearch, boolean barcodeSearch,
            OnResultCallback callback, String key, String secret) {
        super(Looper.getMainLooper());
        mBarcodeSearch = barcodeSearch;
        mCallback = callback;
    }

    /** Accepts the next frame. */
    public void goScan() {
        mScanning = true;
    }

    public void resume() {
        mScanning = true;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != SCAN_FRAME || !(msg.obj instanceof YuvImage)) {
            return;
        }
        int callType = msg.arg1;
        if (!mScanning || !mBarcodeSearch) {
            mCallback.onNoResult(callType, null, null);
            return;
        }
        YuvImage frame = (YuvImage) msg.obj;
        String queryId = Integer.toString(++mQueryCount);
        mCallback.onQueryIdAssigned(queryId, null, callType);
        String text = decode(frame);
        if (text != null) {
            mCallback.onResult(queryId, null, text, text, ENGINE_BARCODE, callType);
        } else {
            mCallback.onNoResult(callType, null, null);
        }
    }

    private String decode(YuvImage frame) {
        // The Y plane of an NV21 frame is its first width * height bytes: the grey image.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame.getYuvData(),
                frame.getWidth(), frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false);
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            mReader.reset();
        }
    }
}
