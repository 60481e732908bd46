/*
 * Runs the home screen, whose tiles open the receipts, inbox, expense reports, saved coupons,
 * loyalty cards and settings screens, plus a new receipt button that requires a camera. onCreate
 * queries the inbox, checks the initial sync, starts an inbox sync and may open the two-step quick
 * help overlay. Each onResume requeries the inbox and registers a content observer that keeps an
 * unread badge current until onPause unregisters it. It also runs a follow-up inbox sync when a
 * preference flag asks for one, and reminds trial users to sign up at most once per 24 hours. An
 * analytics session spans onStart to onStop, and taps are logged as events.
 */
package com.pelromex.receipts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;
import com.pelromex.receipts.provider.InboxModel;
import com.pelromex.receipts.provider.ReceiptsProviderDefs;

public class HomeActivity extends Activity {

    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Created on the main thread and given to the inbox observer, so onChange runs where views can
     * be updated.
     */
    private Handler mHandler = new Handler();
    /**
     * Managed cursor over the inbox; it carries the content observer, while the badge count uses
     * its own query.
     */
    Cursor mInboxCursor;
    private InboxContentObserver mInboxContentObserver;

    /**
     * The first quick help dialog opens the second when tapped.
     */
    private final int QUICK_HELP_DIALOG = 1;
    private final int QUICK_HELP_DIALOG2 = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        ActivityHelper.setHeaderForHomeActivity(this);

        ImageView newReceiptView = (ImageView) findViewById(R.id.left_button);
        newReceiptView.setImageResource(R.drawable.new_receipt);
        newReceiptView.setVisibility(View.VISIBLE);

        addClickHandlers();

        // managedQuery ties the cursor to the activity lifecycle, so it is not closed by hand
        // here.
        mInboxCursor = managedQuery(ReceiptsProviderDefs.INBOX_URI, null, null, null, null);
        mInboxContentObserver = new InboxContentObserver(mHandler);

        ActivityHelper.ensureInitialSyncDone(this);

        // Get inbox updates
        InboxModel.getInstance().syncLatestFromServer(this, Utility.MINUTE_IN_MILLISECS, 2, null);

        // Help shows on entry while this preference is set; tapping either overlay clears it.
        if (Utility.SharedPrefs.getShowQuickHelp(this)) {
            showQuickHelp();
        }
    }

    /**
     * Add click handlers, one per row view
     */
    void addClickHandlers() {

        // This header button was set to the new receipt image and made visible just above.
        findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("New Receipt Button Tap");
                showAddReceiptActivity();
            }
        });

        findViewById(R.id.home_receipts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Receipts");

                Intent i = new Intent(HomeActivity.this, ReceiptsActivity.class);
                startActivity(i);
            }
        });

        findViewById(R.id.home_inbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Inbox");

                Intent i = new Intent(HomeActivity.this, InboxActivity.class);
                startActivity(i);
            }
        });

        findViewById(R.id.home_reports).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Expense Reports");

                Intent i = new Intent(HomeActivity.this, ExpenseReportsActivity.class);
                startActivity(i);
            }
        });

        findViewById(R.id.home_saved_coupons).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Saved Coupons");

                Intent i = new Intent(HomeActivity.this, SavedCouponsActivity.class);
                startActivity(i);
            }
        });

        findViewById(R.id.home_loyalty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Loyalty Cards");

                Intent i = new Intent(HomeActivity.this, LoyaltyCardsActivity.class);
                startActivity(i);
            }
        });

        // Opens the same two-step help as on entry, and any failure is only logged.
        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Help Button Tap");
                try {
                    showQuickHelp();
                } catch (Exception e) {
                    Log.e("PROX_RECEIPTS", "Exception trying to show Quick Help");
                }
            }
        });

        findViewById(R.id.home_preferences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Preferences");

                Intent i = new Intent(HomeActivity.this, SettingsActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
        case R.id.help: {
            FlurryAgent.logEvent("Help Button Menu Tap");
            showQuickHelp();
            break;
        }
        case R.id.add_receipt: {
            FlurryAgent.logEvent("New Receipt Menu Tap");
            showAddReceiptActivity();
            break;
        }

        default:
            retval = super.onOptionsItemSelected(item);
            break;
        }
        return retval; // True if the event has been fully handled and shouldn't be propagated any
                       // further
    }

    /**
     * A rear camera feature or the front camera feature string is enough; with neither, a toast
     * appears and the receipt editor does not open.
     */
    private void showAddReceiptActivity() {
        boolean hasCamera = false;
        if ((getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
                || getPackageManager().hasSystemFeature("android.hardware.camera.front")) {
            // this device has a camera
            hasCamera = true;
        } else {
            // the emulator or some devices don't have a camera
            hasCamera = false;
        }

        if (!hasCamera) {
            Toast.makeText(this, getResources().getString(R.string.need_a_camera), Toast.LENGTH_LONG).show();
        } else {
            Intent i = new Intent(this, EditReceiptActivity.class);
            startActivity(i);

        }
    }

    /**
     * Show QuickHelp dialog
     */
    @SuppressWarnings("deprecation")
    private void showQuickHelp() {
        // The first showDialog for an ID builds the dialog through onCreateDialog, and later calls
        // reuse it; any exception is logged and ignored.
        try {
            showDialog(QUICK_HELP_DIALOG);
        } catch (Exception e) {
            Log.e("PROX_RECEIPTS", "Exception trying to show Quick Help dialog");
        }

    }

    /**
     * Show QuickHelp2 dialog
     */
    @SuppressWarnings("deprecation")
    private void showQuickHelp2() {
        try {
            showDialog(QUICK_HELP_DIALOG2);
        } catch (Exception e) {
            Log.e("PROX_RECEIPTS", "Exception trying to show Quick Help dialog 2");
        }

    }

    private void updateInboxBadge() {
        // Only unread rows are counted, and the projection asks for _id alone because only the row
        // count is used.
        Cursor cr = getContentResolver().query(ReceiptsProviderDefs.INBOX_URI, new String[] { "_id" },
                "is_read = 0", null, null);

        int count = 0;
        try {
            // The finally block closes the cursor even if getCount throws.
            count = cr.getCount();
        } finally {
            cr.close();
        }

        TextView newMessageCount = (TextView) findViewById(R.id.inbox_message_indicator);
        // The null check lets this run on a layout that lacks the badge view.
        if (newMessageCount != null) {
            // Examples: 0 hides the badge; 5 shows "5" at size 20; 42 shows "42" at size 16; 150
            // shows "99" at size 16. The padding is shifted to suit one or two digits.
            if (count == 0) {
                newMessageCount.setVisibility(View.INVISIBLE);
            } else {
                if (count > 9) {
                    if (count > 99) {
                        // Cap the displayed count at two digits
                        count = 99;
                    }
                    newMessageCount.setTextSize(16);
                    newMessageCount.setPadding(3, 3, 0, 0);
                } else {
                    newMessageCount.setTextSize(20);
                    newMessageCount.setPadding(4, -1, 0, 0);
                }
                newMessageCount.setText(Integer.toString(count));
                newMessageCount.setVisibility(View.VISIBLE);
                newMessageCount.invalidate();
            }
        }

    }

    /**
     * Called on mHandler when the inbox data changes; it refreshes the managed cursor, then
     * recounts unread rows with a fresh query.
     */
    private class InboxContentObserver extends ContentObserver {

        public InboxContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mInboxCursor.requery();
            updateInboxBadge();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records in shared preferences that the home screen is the current activity.
        Utility.SharedPrefs.saveCurrentActivity(this, Utility.SharedPrefs.ACTIVITY_HOME);

        // Refresh the inbox cursor and the unread badge
        mInboxCursor.requery();
        // Paired with the unregister in onPause, so the badge updates live only while this screen
        // is in the foreground.
        mInboxCursor.registerContentObserver(mInboxContentObserver);
        updateInboxBadge();

        // Check for inbox followup messages if flagged
        if (Utility.SharedPrefs.getNeedToCheckForFollowupMessage(this)) {
            // The flag is cleared right after the sync starts, so one flagging triggers one
            // follow-up check.
            Log.i(TAG, "Sync to get any immediate followup messages");
            InboxModel.getInstance().syncLatestFromServer(this, 10000);
            Utility.SharedPrefs.setNeedToCheckForFollowupMessage(this, false);
        }

        // check if this is a trial user, and if so, remind them every 24 hours to register
        // permanently
        if (Utility.SharedPrefs.isTrialMode(this)) {
            long lastTime = Utility.SharedPrefs.getLastSignupReminderTime(this);
            // check if it's been 24 hours
            if ((System.currentTimeMillis() - lastTime) > (1000 * 60 * 60 * 24)) {
                // The time is saved before the dialog appears, so the reminder waits another 24
                // hours whichever button is chosen; "later" just closes it.
                Utility.SharedPrefs.setLastSignupReminderTime(this, System.currentTimeMillis());
                AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.trial_user)
                        .setMessage(R.string.trial_user_reminder).setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton(R.string.later, null)
                        .setPositiveButton(R.string.sign_up, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(HomeActivity.this, RegisterActivity.class);
                                // Tells the registration screen that the sign-up starts from trial
                                // mode.
                                i.putExtra("signing_up_from_trial", true);
                                startActivity(i);

                            }
                        });
                alert.show();

            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both null checks guard the unregister call.
        if (mInboxCursor != null && mInboxContentObserver != null) {
            mInboxCursor.unregisterContentObserver(mInboxContentObserver);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        if (id == QUICK_HELP_DIALOG) {
            dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.quick_help_dialog, null);
            dialog.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // A dim of 0.15 darkens what is behind only slightly, and an alpha of 0.98 keeps the
            // overlay almost opaque; the dim takes effect through FLAG_DIM_BEHIND below.
            lp.dimAmount = (float) .15; // Dim Amount
            lp.alpha = (float) .98; // Transparency level

            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            ImageView iv = (ImageView) dialog.findViewById(R.id.quick_help);
            // The NFC version of the help image is used when the device reports the NFC feature.
            boolean hasNfc = getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);

            if (hasNfc) {
                iv.setImageResource(R.drawable.quick_help_nfc);
            } else {
                iv.setImageResource(R.drawable.quick_help);
            }

            final Dialog d = dialog;
            // Tapping the first overlay clears the show flag, closes it and opens the second
            // overlay.
            dialog.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utility.SharedPrefs.setShowQuickHelp(HomeActivity.this, false);
                    d.dismiss();
                    showQuickHelp2();
                }
            });

        } else if (id == QUICK_HELP_DIALOG2) {
            dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.quick_help_dialog2, null);
            dialog.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = (float) .15; // Dim Amount
            lp.alpha = (float) .98; // Transparency level

            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            final Dialog d = dialog;
            // Tapping the second overlay clears the flag again and just closes it, which ends the
            // help sequence.
            dialog.findViewById(R.id.main2).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utility.SharedPrefs.setShowQuickHelp(HomeActivity.this, false);
                    d.dismiss();
                }
            });

        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each session started here is ended in onStop, so the two calls must stay paired.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        // The stored user id is reported to analytics as a decimal string.
        int user_id = Utility.SharedPrefs.getUserId(this);
        FlurryAgent.setUserId(Integer.toString(user_id));

    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
