package com.pelromex.receipts.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.pelromex.receipts.R;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;
import com.pelromex.receipts.ui.InboxMessageActivity;
import com.pelromex.receipts.ui.QuickViewActivity;

import java.util.Calendar;

/**
 * This service is launched by Android. It's triggered using the Android AlarmManager or LocationManager
 * (depending if the reminder is time based or location based). 
 *
 */
public class AlarmTriggeredService extends Service {
	/**
	 * Log tag shared with LocationTracker-free helpers below, so reminder set-up, firing and
	 * cancelling can be filtered together.
	 */
	public final static String TAG_REMINDERS = "ProxReminders";

	public AlarmTriggeredService() {
		
	}
	
	@Override
    public void onCreate() {
		Log.d(TAG_REMINDERS, "onCreate");
	}
	
	/**
	 * Called by Android
	 * The extra "entering" (only present for proximity alerts) decides whether the alarm is handled.
	 * For all handled alarms, we set up a system notification and update the database.
	 * @param intent - The reminder to process
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG_REMINDERS, "onStartCommand, intent data=" + intent.getDataString());
		
		boolean doIt = true;
		// for proximity alerts (ENTER/EXIT): only do something if its an ENTER.
		Bundle extras = intent.getExtras();
        // Only proximity alerts carry KEY_PROXIMITY_ENTERING. Time alarms lack it and always
        // proceed, while a proximity exit event is ignored.
        if ( extras.containsKey(LocationManager.KEY_PROXIMITY_ENTERING)) 
        {
        	boolean isEntering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
        	if ( isEntering == false ) {
        		doIt = false;
        	}
        }
        
        if ( doIt ) {
        	showNotificationCancelAndUpdateDb(intent);
        }
		
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void showNotificationCancelAndUpdateDb(Intent intent) {
		// -1 means the extra was absent. If both ids are set, the receipt wins.
		long inboxMessageId = intent.getLongExtra(SharedHelper.EXTRA_NOTIFICATION_INBOX_MESSAGE_ID, -1);
		long receiptId = intent.getLongExtra(SharedHelper.EXTRA_NOTIFICATION_RECEIPT_ID, -1);
		String title = intent.getStringExtra(SharedHelper.EXTRA_NOTIFICATION_TITLE);
		String details = intent.getStringExtra(SharedHelper.EXTRA_NOTIFICATION_DETAILS);
    	boolean isLocation = intent.getBooleanExtra(SharedHelper.EXTRA_NOTIFICATION_IS_LOCATION_BASED, false);
		
		Log.d(TAG_REMINDERS, "Got intent: EXTRA_NOTIFICATION_TITLE=" + title);
		
		
		Notification notification = new Notification(R.drawable.notification_icon, title, System.currentTimeMillis());
		// Play the default sound and vibrate
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// Set the click intent
		Intent notificationIntent = null;
		// If neither id is present, no notification is shown and neither the reminder nor the
		// database is touched. The service still stops below.
		if ( receiptId != -1 ) {
			notificationIntent = new Intent(this, QuickViewActivity.class);
			notificationIntent.setAction(Intent.ACTION_VIEW);
			notificationIntent.setData(intent.getData());
		} else if ( inboxMessageId != -1 ) {
			notificationIntent = new Intent(this, InboxMessageActivity.class);
			notificationIntent.setData(intent.getData());
			notificationIntent.putExtra(SharedHelper.EXTRA_NOTIFICATION_INBOX_MESSAGE_ID, inboxMessageId);			
		}
		
		if ( notificationIntent != null ) {
			notificationIntent.putExtra(SharedHelper.EXTRA_FROM_REMINDER, true);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = 
					PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Set the pending intent for the notification
			notification.setLatestEventInfo(this, title, details, pendingIntent);
			// Hide the notification after its selected
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			
			// Send a notification
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			// The tag is the reminder URI and the id is fixed, so each reminder has at most one
			// notification. cancelReminder removes it with the same tag and id pair. The cancel
			// call after this passes false so this new notification stays up.
			notificationManager.notify(intent.getData().toString(), R.id.reminder_id, notification);
			
			// stop this reminder setting off again
			SharedHelper.cancelReminder(this, intent.getData(), isLocation ? SharedHelper.CANCEL_LOCATION_REMINDER : SharedHelper.CANCEL_TIME_REMINDER, false); // dont remove main notif!
			
			// update db with the alarm fields
			ContentResolver cr = getContentResolver();
			// Only the flag of the kind that just fired is cleared, so a reminder with both kinds
			// keeps the other one armed.
			ContentValues values = new ContentValues();
			
			// only clear what just went off
			if ( isLocation )
				values.put("location_based_enabled", 0); // effectively "null" this field
			else
				values.put("time_based_enabled", 0); // effectively "null" this field
			String uriString = intent.getData().toString();
			// The URI is escaped as an SQL literal because the where clause is built by
			// concatenation.
			String where = "uri=" + DatabaseUtils.sqlEscapeString(uriString);
			cr.update(ReceiptsProviderDefs.REMINDERS_URI, values, where, null);
			
			// if both location and time reminders are disabled then update the item with reminder_id=0
			clearItemForeignKeyIfNoRemindersEnabled(this, intent.getData());
		}
			
		// Tear down this service it was launched by the alarm
		this.stopSelf();
	}
	
	/**
	 * Sets reminder_id to 0 on the item itself, but only when exactly one reminder row for this
	 * URI has both kinds disabled. With zero or several matching rows, the item is left unchanged.
	 */
	static void clearItemForeignKeyIfNoRemindersEnabled(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		
		String whereClause = "uri=" + DatabaseUtils.sqlEscapeString(uri.toString()) + 
				" AND " + "time_based_enabled" + "=0" + 
				" AND " + "location_based_enabled" + "=0";
		
		Cursor c = cr.query(ReceiptsProviderDefs.REMINDERS_URI, null, whereClause, null, null );
		try {
			if ( c != null && c.getCount() == 1 ) {
				ContentValues values = new ContentValues();
				values.put("reminder_id", 0); // effectively "null" this field
				cr.update(uri, values, null, null );
			}
		} finally {
			if ( c != null ) {
				c.close();
			}
		}
	}

	/**
	 * Helper class for the AlarmTriggeredService: has some methods and attributes that are useful when communicating
	 * with the Service.
	 *
	 */
	public static class SharedHelper {
		
		/**
		 * this id is the inbox_message_id
		 */
		public static final String EXTRA_NOTIFICATION_INBOX_MESSAGE_ID = "inbox_message_id"; 
		/**
		 * receipt id
		 */
		public static final String EXTRA_NOTIFICATION_RECEIPT_ID = "receipt_id"; 
		public static final String EXTRA_NOTIFICATION_TITLE = "notification_title";
		public static final String EXTRA_NOTIFICATION_DETAILS = "notification_details";
		public static final String EXTRA_FROM_REMINDER = "from_reminder";
		public static final String EXTRA_NOTIFICATION_IS_LOCATION_BASED = "location_based";
		
		// choices for reminder cancelling
		public static final int CANCEL_TIME_REMINDER = 1;
		public static final int CANCEL_LOCATION_REMINDER = 2;
		public static final int CANCEL_ANY_REMINDER = 3;
		
		/**
		 * Request code 0 and the item URI as data. PendingIntents match on the intent's data and
		 * class, not extras, so rebuilding one for the same URI finds the one registered earlier
		 * for cancelling.
		 */
		public static PendingIntent getPendingIntent(Context context, Uri  item) {
			Intent intent = new Intent(context, AlarmTriggeredService.class);
			intent.setData(item);
			// The service tells a receipt's reminder from an inbox message's by these extras.
			if (item.getPathSegments().get(0).equals("receipts")) {
				intent.putExtra(EXTRA_NOTIFICATION_RECEIPT_ID, ContentUris.parseId(item));
			} else if (item.getPathSegments().get(0).equals("inbox")) {
				intent.putExtra(EXTRA_NOTIFICATION_INBOX_MESSAGE_ID, ContentUris.parseId(item));
			}
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
			return pendingIntent;
		}		
		
		// convenience method: equivalent to removeAllLocationRemindersFromAndroid() then removeAllLocationRemindersInDb()
		public static void removeAllLocationRemindersFromAndroidAndDb(Context context) {
			// Order matters: the Android removal finds reminders through location_based_enabled=1,
			// so it must run before the database flags are cleared.
			removeAllLocationRemindersFromAndroid(context);
			removeAllLocationRemindersInDb(context);
		}
		
		public static void removeAllLocationRemindersInDb(Context context) {
			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();

			Cursor c = cr.query(ReceiptsProviderDefs.REMINDERS_URI, null,
					"location_based_enabled" + "=1", null, null);

			values.put("location_based_enabled", false);
			// With a null where clause this clears location_based_enabled on every reminder row.
			context.getContentResolver().update(
					ReceiptsProviderDefs.REMINDERS_URI,
					values, null, null); 

			// remove location based reminder foreign key from receipts
			if ( c != null ) {
				try {
					// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop
					// body never runs.
					c.moveToFirst();
					while (!c.isAfterLast()) {
						String uriString = c.getString(c.getColumnIndex("uri"));
						Uri uri = Uri.parse(uriString);

						// The item's reminder_id is cleared only if its time-based reminder is
						// also off.
						AlarmTriggeredService.clearItemForeignKeyIfNoRemindersEnabled(context, uri); 

						// advance the cursor for next use
						c.moveToNext();
					}
				} finally {
					c.close();
				}
			}
		}
		
		public static void removeAllLocationRemindersFromAndroid(Context context) {
			LocationManager lm = (LocationManager) context.getSystemService(Service.LOCATION_SERVICE);

			ContentResolver cr = context.getContentResolver();

			Cursor c = cr.query(ReceiptsProviderDefs.REMINDERS_URI, null,
					"location_based_enabled" + "=1", null, null);
			if ( c != null ) {
				try {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						String uriString = c.getString(c.getColumnIndex("uri"));
						Log.d(TAG_REMINDERS, "Removing all... Remove proximity alert: " + uriString);
						Uri uri = Uri.parse(uriString);
						PendingIntent pendingIntent = AlarmTriggeredService.SharedHelper.getPendingIntent(context, uri);	            
						// The PendingIntent rebuilt from the URI matches the one registered in
						// activateReminderHelper.
						lm.removeProximityAlert(pendingIntent);           
						// advance the cursor for next use
						c.moveToNext();
					}
				} finally {
					c.close();
				}
			}
		}
		
		/**
		 * @param context
		 * @param uri
		 * @param activate - true to register the reminder with Android, false to cancel it
		 */
		public static void activateReminderHelper(Context context, Uri uri, boolean activate) {
			
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			// Registering needs exactly one reminder row for the URI. If location_based_enabled is 1, the
			// proximity alert is set and the time alarm is skipped. If neither flag is 1, nothing
			// is registered.
			if ( activate ) {

				// get the reminder from the db, and set up an Android proximity alert or alarm
				ContentResolver cr = context.getContentResolver();

				Cursor cursor = cr.query(ReceiptsProviderDefs.REMINDERS_URI, null, "uri" + "=?", new String[] { uri.toString() }, null);
				try {
					if ( cursor != null && cursor.getCount() == 1 ) {
						cursor.moveToFirst();

						// activate appropriate alarm type: if multiple alarms exist this one takes priority
						if ( cursor.getInt(cursor.getColumnIndex("location_based_enabled")) == 1) {

							float latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
							float longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
							int radius = cursor.getInt(cursor.getColumnIndex("distance"));

							// An expiration of -1 keeps the proximity alert until it is removed.
							// The radius comes from the "distance" column.
							lm.addProximityAlert(latitude, longitude, radius, -1,
									SharedHelper.getPendingIntent(context, uri));

						} else if ( cursor.getInt(cursor.getColumnIndex("time_based_enabled")) == 1) {
							long fromWhen = cursor.getLong(cursor.getColumnIndexOrThrow("from_when"));
							long delay = cursor.getInt(cursor.getColumnIndexOrThrow("delay"));
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(fromWhen);
							
							// Integer division truncates: a delay of 7200 adds 30 seconds, and any
							// delay under 240 adds none.
							cal.add(Calendar.SECOND, (int) (delay/240));
							
							PendingIntent pendingIntent = SharedHelper.getPendingIntent(context, uri);
							// RTC_WAKEUP fires even while the device sleeps.
							alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
						}                	
					}
				} finally {
					if ( cursor != null ) {
						cursor.close();
					}
				}
			} else {
				// Deactivation cancels both kinds and also removes any shown notification.
				SharedHelper.cancelReminder(context, uri, CANCEL_ANY_REMINDER, true);
			}
		}
		
		
		/**
		 * Only rows with location_based_enabled=1 are visited. Each is re-read through its item URI
		 * by activateReminderHelper.
		 */
		private static void activateAllRemindersHelper(Context context, boolean activate) { 			
			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query(ReceiptsProviderDefs.REMINDERS_URI, null,
					"location_based_enabled" + "=1", null, null);
			try {
				if ( c != null ) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						String uriString = c.getString(c.getColumnIndex("uri"));
						Uri uri = Uri.parse(uriString);
						SharedHelper.activateReminderHelper(context, uri, activate);
						
						// advance the cursor for next use
						c.moveToNext();
					}
				}
			} finally {
				if ( c != null ) {
					c.close();
				}
			}
		}		
		
		/**
		 * Registers all outstanding reminders with Android, ready for fires to occur.
		 * Note: For location only.
		 * @param context
		 */
		public static void reactivateAllReminders(Context context) {
			activateAllRemindersHelper(context, true);
		}
		
		/**
		 * Cancels all outstanding location based reminders registered with Android.
		 * @param context
		 */
		public static void deactivateAllReminders(Context context) {
			activateAllRemindersHelper(context, false);
		}
		
		/**
		 * Cancel location and timed reminders (based on the value of 'cancel')
		 * 
		 * @param context
		 * @param item
		 * @param cancel
		 * @param removeNotification - true if you want to remove the associated notification
		 */
		public static void cancelReminder(Context context, Uri item, int cancel, boolean removeNotification)
		{
			PendingIntent pendingIntent = SharedHelper.getPendingIntent(context, item);
			// 'cancel' is a bit mask: CANCEL_ANY_REMINDER (3) is TIME (1) | LOCATION (2).
			if ((cancel & CANCEL_TIME_REMINDER) != 0 ) { 
				try {
					Log.d(TAG_REMINDERS, "remove time based alarm: " + item.toString());

					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					alarmManager.cancel(pendingIntent);
				} catch (Exception e) {
					// tried to remove something that doesn't exist: ignore
					e.printStackTrace();
				}
			}
			if ((cancel & CANCEL_LOCATION_REMINDER) != 0) {
				try {
					Log.d(TAG_REMINDERS, "remove location based alarm: " + item.toString());
					
					LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					locationManager.removeProximityAlert(pendingIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if ( removeNotification ) { 
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(item.toString(), R.id.reminder_id);
			}
		}
	}	
}
