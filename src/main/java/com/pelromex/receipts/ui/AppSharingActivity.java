/*
 * Implements the result-receiver and click-listener interfaces with empty methods, so received
 * results and clicks have no effect.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelromex.receipts.DetachableResultReceiver;

public class AppSharingActivity extends Activity 
                                    implements DetachableResultReceiver.Receiver, View.OnClickListener {

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
    }
    
    @Override
    public void onClick(View v) {
    }
}
