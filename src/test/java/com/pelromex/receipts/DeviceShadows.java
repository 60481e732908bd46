package com.pelromex.receipts;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Where Robolectric's own shadows act unlike a device, these run the framework's code instead.
 * src/test/resources/robolectric.properties puts them in force for every test and the start.
 */
public class DeviceShadows {
    /**
     * A device hands a ResultReceiver's result to the Handler it was built with (the main thread
     * for a screen); Robolectric's shadow calls it on the sending thread, SyncService's worker here.
     */
    @Implements(ResultReceiver.class)
    public static class HandlerResultReceiver {
        @RealObject
        private ResultReceiver realReceiver;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            reflector(ResultReceiverReflector.class, realReceiver).send(resultCode, resultData);
        }
    }

    /**
     * A device's showDialog asks onCreateDialog(int, Bundle), whose default asks onCreateDialog(int);
     * Robolectric's shadow asks only onCreateDialog(int), so screens that build their dialogs in
     * the two-argument one showed none. A device also deactivates an activity's managed cursors
     * when it stops and requeries them when it comes back (throwing for one closed by hand and
     * still managed), and stops its window meanwhile; Robolectric's shadow only kept a list of
     * them and laid out stopped screens.
     */
    @Implements(Activity.class)
    public static class ManagedDialogActivity extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void startManagingCursor(Cursor c) {
            reflector(ActivityReflector.class, realActivity).startManagingCursor(c);
        }

        @Implementation
        @Override
        protected void stopManagingCursor(Cursor c) {
            reflector(ActivityReflector.class, realActivity).stopManagingCursor(c);
        }

        @Implementation
        protected void performStop(boolean preserveWindow, String reason) {
            reflector(ActivityReflector.class, realActivity).performStop(false, reason);
        }
    }

    /** A device's Toast.makeText shows an empty toast for null text (the app's target is 23); Robolectric's threw. */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    @ForType(ResultReceiver.class)
    interface ResultReceiverReflector {
        @Direct
        void send(int resultCode, Bundle resultData);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void startManagingCursor(Cursor c);

        @Direct
        void stopManagingCursor(Cursor c);

        @Direct
        void performStop(boolean preserveWindow, String reason);
    }
}
