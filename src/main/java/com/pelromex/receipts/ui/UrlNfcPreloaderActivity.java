package com.pelromex.receipts.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Log;

import com.pelromex.receipts.R;
import com.pelromex.receipts.service.SyncService;

import java.util.Arrays;

/**
 * Activity to capture the NFC intent with a launch URL. This
 * activity records the scan and opens the URL in a web view.
 *
 */
public class UrlNfcPreloaderActivity extends Activity {
    private static final String TAG = UrlNfcPreloaderActivity.class.getSimpleName();

    // URI prefixes used in URI records in NFC messages
    private static final String[] URI_PREFIXES = {
            "",
            "http://www.",
            "https://www.",
            "http://",
            "https://"
    };

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            processIntent(getIntent());
        }
    }

    @SuppressLint("NewApi")
    void processIntent(Intent intent) {
        // NDEF exchange mode
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);

        // only the first message is used
        if (rawMsgs.length > 0) {
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            NdefRecord[] records = msg.getRecords();
            NdefRecord firstRecord = records[0];
            // extract URI from NDEF message
            try {
                Uri uri = parseUri(firstRecord);
                String scanUrl = uri.toString();
                recordScan(scanUrl);
                launchWebView(intent, scanUrl);
            } catch (FormatException ex) {
                Log.e(TAG, "Exception parsing uri: " + ex.toString());
            }
        }
        finish();
}

    @SuppressLint("NewApi")
	public static final Uri parseUri(NdefRecord record) throws FormatException {
        int tnf = record.getTnf();
        if (tnf == NdefRecord.TNF_ABSOLUTE_URI) {
        	return Uri.parse(new String(record.getType()));
        }

        if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(NdefRecord.RTD_URI,
                record.getType())) {
            byte[] payload = record.getPayload();

            // payload[0] contains the URI Identifier Code, per the NFC FORUM "URI RTD"
            // specification.
            int pre = payload[0];
            if (pre < 0 || pre >= URI_PREFIXES.length) {
                throw new FormatException("Unknown uri prefix: " + pre);
            }

            String prefix = URI_PREFIXES[pre];
            String uriStr = prefix + new String(payload, 1, payload.length - 1);

            return Uri.parse(uriStr);
        }

        if (tnf == NdefRecord.TNF_WELL_KNOWN &&
            Arrays.equals(NdefRecord.RTD_SMART_POSTER, record.getType())) {

            // is a generic NdefMessage we need to go deeper than normal
            // this parses the first record that is a uri, returning the first uri found,
            // otherwise an exception is thrown
            NdefMessage n = new NdefMessage(record.getPayload());

            NdefRecord[] subrecs = n.getRecords();
            for (int i = 0; i < subrecs.length; i++) {
                if (Arrays.equals(NdefRecord.RTD_URI, subrecs[i].getType())) {
                    // grab the payload, which is the method & uri String data
                    byte[] payload = subrecs[i].getPayload();

                    int pre = payload[0];
                    if (pre < 0 || pre >= URI_PREFIXES.length) {
                        throw new FormatException("Unknown uri prefix: " + pre);
                    }

                    String prefix = URI_PREFIXES[pre];
                    String uriStr = prefix + new String(payload, 1, payload.length - 1);
                    return Uri.parse(uriStr);
                }
            }
        }
        throw new FormatException("NdefRecord is not a uri.");
    }

    private void recordScan(String url) {
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, SyncService.class);
        intent.putExtra("url", url);
        intent.putExtra("source", "nfc");
        intent.putExtra("category", "url_scans");
        this.startService(intent);
    }
    
    private void launchWebView(Intent initialIntent, String url){
        Intent intent = initialIntent;
        intent.setClass(this, SimpleWebViewActivity.class);
        intent.putExtra("layout_id", R.layout.simple_web_view);
        intent.putExtra("url", url);
        intent.putExtra("allow_open_in_browser", true);
        intent.putExtra("desktop_mode", true);
        startActivity(intent);
    }
}
