package com.pelromex.receipts.provider;

import android.content.Context;
import android.text.TextUtils;

import com.pelromex.receipts.R;
import com.pelromex.receipts.Utility;

import java.math.BigDecimal;

/**
 * This is a class representing all of the relevant details that will be shown to the user
 */
public class Receipt 
{
    public static final int COMPATIBLE_VERSION_MAX = 200;
    
    public String receiptID;
    public int serverReceiptId;
    public String receiptText;
    public String receiptStoreName;
    public String source;
    public int storeID;
    public String storeAddress;
    public String storeLogo;
    public int hasImage;
    public String surveyUrl;
    public long transactionDate;
    public BigDecimal total;
    public String currency;
    public String label;
    public int rating;
    public long created;
    public String comment;
    /**
     * Above 1, addRewardIfQualifies takes stamps, cashback and serverLoyaltyId straight from this
     * receipt instead of computing them.
     */
    public int version; // Version of the receipt data
    public BigDecimal subtotal;
    public int stamps;  // 0 = none, >0 = yes a stamp was added
    public BigDecimal cashback; // 0 = none, >0 = amount of cash earned
    public int serverLoyaltyId;   // The loyalty program associated with this reward
    
    public String getTotal(Context context, boolean showUnknownIfNull)
    {
        // Stays empty when total is null and showUnknownIfNull is false.
        String strTotal = new String();
        
        if (total == null)
        {
            if (showUnknownIfNull)
                strTotal = context.getText(R.string.unknown).toString();
        }
        else
        {
            strTotal = Utility.getCurrencyValueAsString(total, currency);
        }
        
        return strTotal;
    }
    
    public String getLabelDisplayString(Context context)
    {
        // A null or empty label shows the "none" resource text.
        return TextUtils.isEmpty(this.label) ? context.getText(R.string.none).toString() : this.label; 
    }
}
