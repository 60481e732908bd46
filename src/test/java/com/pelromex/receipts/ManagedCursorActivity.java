package com.pelromex.receipts;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.database.Cursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A device deactivates an activity's managed cursors when it stops and requeries them when it
 * comes back (throwing for one closed by hand), and stops its window meanwhile; Robolectric's
 * shadow only kept a list of them and lays out stopped screens. This runs the framework's code.
 * Adds to DeviceShadows.ManagedDialogActivity, for {@code @Config(shadows = ManagedCursorActivity.class)}.
 */
@Implements(Activity.class)
public class ManagedCursorActivity extends DeviceShadows.ManagedDialogActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected void startManagingCursor(Cursor c) {
        reflector(ActivityReflector.class, realActivity).startManagingCursor(c);
    }

    @Implementation
    protected void performStop(boolean preserveWindow, String reason) {
        reflector(ActivityReflector.class, realActivity).performStop(false, reason);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void startManagingCursor(Cursor c);

        @Direct
        void performStop(boolean preserveWindow, String reason);
    }
}
