package com.pelromex.receipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import android.net.Uri;

import com.pelromex.receipts.provider.ReceiptsProviderDefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;

    @Before
    public void setUp() {
        host = new DeviceHost();
        host.startBackend();
    }

    @Test
    public void periodicSyncBringsTheServersStoresAndInboxIntoTheProvider() throws Exception {
        host.launch();
        host.signedInUser("periodic@example.com", "secret1");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(0, count(ReceiptsProviderDefs.STORES_URI));

        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        host.settle();

        assertTrue(count(ReceiptsProviderDefs.STORES_URI) > 0);
        assertTrue(count(ReceiptsProviderDefs.INBOX_URI) > 0);
        assertNotNull("the service armed the next alarm", shadowOf(alarms).getNextScheduledAlarm());
    }

    private int count(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
