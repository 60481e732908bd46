package com.pelromex.receipts.provider;

import android.net.Uri;

/**
 * Model class to manage loyalty program redeems.
 */
public class LoyaltyRedeemsModel extends CommonModel
{
    /**
     * Created on first use. Its rows are added by LoyaltyProgressModel.updateForRedeem and flagged
     * for sync to the server.
     */
    static LoyaltyRedeemsModel mInstance = null;
    
    // Declare all fields here to enable easier maintenance
    final static String F_CASHBACK_AMT = "cashback_amt";
    
    private LoyaltyRedeemsModel()
    {
    }

    public static LoyaltyRedeemsModel getInstance()
    {
        if (mInstance == null)
            mInstance = new LoyaltyRedeemsModel();
        return mInstance;
    }
    
    @Override
    public String getCategory()
    {
        return "loyalty_redeems";
    }
    
    @Override
    protected Uri getUri()
    {
        return ReceiptsProviderDefs.LOYALTY_REDEEMS_URI;
    }
}
