package com.pelromex.receipts.provider;

import java.math.BigDecimal;

/**
 * Class to hold advertisement info
 */
public class Ad {
    public String subject;
    /**
     * Fields without public are set and read only inside the provider package.
     */
    int adToken;
    public boolean isCoupon;
    public String barcode;
    String imageUrl;
    String clickUrl;
    public int serverCouponId;
    public long expirationDate;
    public BigDecimal cpc; // cost per click
    int storeId;
}
