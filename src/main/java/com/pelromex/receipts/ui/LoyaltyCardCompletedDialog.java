/*
 * Shows a dialog without a title bar, built from the loyalty_card_completed layout, with the given
 * reward text in its reward_description view; clicking the ok view dismisses it.
 * requestWindowFeature has to run before setContentView, or the platform throws.
 */
package com.pelromex.receipts.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelromex.receipts.R;

/** Tells the user that a loyalty card is full and which reward it earns. */
public class LoyaltyCardCompletedDialog extends Dialog {
    public LoyaltyCardCompletedDialog(Context context, String rewardDescription) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loyalty_card_completed);
        ((TextView) findViewById(R.id.reward_description)).setText(rewardDescription);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
