package com.pelromex.receipts.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pelromex.receipts.ui.ActivityHelper;

import java.util.Calendar;

public class PeriodicSyncService extends Service {

	private static final String TAG_PERIODIC_SYNC = "TAG_PERIODIC_SYNC";
	
	/**
	 * 180 minutes, i.e. three hours between syncs.
	 */
	private static final int NUM_MINUTES_BETWEEN_SYNCS = 3*60;
	
	/**
	 * Starts the periodic sync by setting an alarm in Android. The alarm does not wake the
	 * device to trigger our event handler.
	 * @param ctx
	 */
	public static void beginPeriodicSynching(Context ctx) {
		startServiceAfterDelay(ctx);
	}
	private static void startServiceAfterDelay(Context ctx) {
		// Create an intent to pass to the service when it's time to start the sync
		Intent intentForServer  = new Intent(ctx, PeriodicSyncService.class);

		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this service, so at most one
		// sync alarm is outstanding.
		PendingIntent pendingIntent = PendingIntent.getService( ctx, 0, intentForServer, PendingIntent.FLAG_CANCEL_CURRENT );

		// Plain RTC: an alarm due while the device sleeps is delivered at the next wake-up.
		AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis()); // this is what we start off with
		// force delay: periodic alarm
		cal.add(Calendar.MINUTE, NUM_MINUTES_BETWEEN_SYNCS );

		// Set the alarm
		alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
	}

	
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
    	// The next alarm is set only after both syncs return. If either throws, no further alarm
    	// is scheduled here.
    	try {
    		Log.d(TAG_PERIODIC_SYNC, "do periodic sync");
        	// on receiving the alarm, sync with the server
			ActivityHelper.syncForAnyChanges(this);	
			ActivityHelper.syncAnyPendingOutboundChanges(this);
    	
			// tell it to wake up the service later (after NUM_MINUTES_BETWEEN_SYNCS)
			startServiceAfterDelay(this);
    	} catch( Throwable t ) {
    		Log.e("PROX_RECEIPTS", "Exception doing periodic sync: " + t.toString());
    	}
		
        return START_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
    public void onCreate() {
		
	}
}
