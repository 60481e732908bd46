package com.pelromex.receipts;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Where Robolectric's own shadows part from what a device does, these do as the device does. */
public final class DeviceShadows {
    private DeviceShadows() {
    }

    /**
     * Delivers a result on the Handler the receiver was made with. Robolectric's shadow calls
     * onReceiveResult on the sender's thread (SyncService's worker), where dialogs cannot be made.
     */
    @Implements(ResultReceiver.class)
    public static class ResultReceiverOnHandler {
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

    /**
     * Runs the framework's managed dialogs. Robolectric's showDialog asks only onCreateDialog(int),
     * so an activity that makes its dialogs in onCreateDialog(int, Bundle) shows none.
     */
    @Implements(Activity.class)
    public static class ActivityDialogs extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
        }

        @ForType(Activity.class)
        interface ActivityDirect {
            @Direct
            boolean showDialog(int id, Bundle args);
        }
    }
}
