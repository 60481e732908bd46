package com.pelromex.receipts;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Delivers a ResultReceiver's result on the Handler it was made with, as a device does; Robolectric's
 * own shadow calls onReceiveResult on the sender's thread (SyncService's worker), where the app's
 * dialogs cannot be made.
 */
@Implements(ResultReceiver.class)
public class ShadowHandlerResultReceiver {
    @RealObject
    private ResultReceiver realReceiver;

    @Implementation
    protected void send(final int resultCode, final Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(realReceiver, "mHandler");
        Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(realReceiver, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }
}
