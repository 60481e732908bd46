/*
 * Records one ad click as a row holding its token and cost per click, then starts SyncService with
 * the "ad_clicks" category so the click is sent right away.
 */
package com.pelromex.receipts.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelromex.receipts.service.SyncService;

public class AdClicksModel {

    private AdClicksModel() { }

    public static void addClickAndSyncNow(Context c, long adToken, float cpc) {
        try {
            ContentValues values = new ContentValues();
            ContentResolver cr = c.getContentResolver();

            values.put("token", adToken);
            values.put("cpc", cpc);

            // A null Uri means no row was created, so no sync is started; any exception here is
            // only printed and never reaches the caller.
            Uri u = cr.insert(ReceiptsProviderDefs.AD_CLICKS_URI, values);

            if (u != null) {
                // Sync the new click right away.
                Intent i = new Intent(Intent.ACTION_SYNC, null, c, SyncService.class);
                i.putExtra("category", "ad_clicks");
                c.startService(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
